/*
 * Translates prepare-phase JSON. It builds the upload body with values nested under data.prepare,
 * parses the participants response into a map keyed by user ID, and merges other members' prepare
 * values into such a map. Both parsers require a boolean success field and read the data array.
 */
package com.belleria.sportmanager.datamanager.team.prepare;

import com.belleria.sportmanager.datamanager.ActivityTime;
import com.belleria.sportmanager.datamanager.datamodel.FieldData;
import com.belleria.sportmanager.datamanager.team.route.EventMemberData;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventPrepareJSON {
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_DATA = "data";
    private static final String KEY_PREPARE = "prepare";
    private static final String KEY_POWER = "power";
    private static final String KEY_SPEED_KMH = "speedKMH";
    private static final String KEY_CADENCE = "cadence";
    private static final String KEY_HEARTRATE = "heartRate";
    private static final String KEY_DISTANCE = "distance";
    private static final String KEY_UPDATE_TIME ="updateTime";
    private static final String KEY_NICK_NAME = "nickName";
    private static final String KEY_HEAD_URL = "headURL";
    private static final String KEY_USER_ID = "userId";



    public static String convert2UploadJSONStr(FieldData data){
        try {
            JSONObject json = new JSONObject();
            JSONObject jData = new JSONObject();

            JSONObject jPrepare = new JSONObject();
            jPrepare.put(KEY_POWER, data.power);
            jPrepare.put(KEY_SPEED_KMH, data.speedKMH);
            jPrepare.put(KEY_CADENCE, data.cadence);
            jPrepare.put(KEY_HEARTRATE, data.heartRate);
            // The distance field carries the cumulative totalDistM, and updateTime is the
            // ActivityTime clock at serialization, not a FieldData value.
            jPrepare.put(KEY_DISTANCE, data.totalDistM);
            jPrepare.put(KEY_UPDATE_TIME, ActivityTime.currentTime());

            jData.put(KEY_PREPARE, jPrepare);
            json.put(KEY_DATA, jData);

            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, such as a null data argument, yields null instead of a string.
        return null;
    }

    public static HashMap<Long, EventMemberData> convert2MemberData(String content) {
        HashMap<Long, EventMemberData> map = new HashMap<Long, EventMemberData>();
        try {
            JSONObject jmain = new JSONObject(content);
            boolean ret = jmain.getBoolean(KEY_SUCCESS);
            // A false success flag returns null like a parse error, so callers keep their previous
            // map.
            if (!ret) return null;

            JSONArray jdata = jmain.getJSONArray(KEY_DATA);
            for (int index = 0; index < jdata.length(); ++index) {
                JSONObject memberObj = jdata.getJSONObject(index);

                EventMemberData data = new EventMemberData();
                data.memberID = memberObj.getLong(KEY_USER_ID);
                // The nickname gets its array position prefixed, e.g. index 2 and "rider" give
                // "2rider".
                data.nickName = index+memberObj.getString(KEY_NICK_NAME);
                data.headURL = memberObj.getString(KEY_HEAD_URL);
                data.index = index;
                // Duplicate user IDs overwrite the earlier entry, keeping the later index.
                map.put(data.memberID, data);
            }
        } catch (Exception e) {
            // One malformed member discards the whole list.
            return null;
        }
        return map;
    }

    public static void setMemberRealTimeData(HashMap<Long, EventMemberData> map, String content,  long userID) {
        try {
            JSONObject jmain = new JSONObject(content);
            boolean ret = jmain.getBoolean(KEY_SUCCESS);
            if (!ret) return;

            JSONArray memberDataArray = jmain.getJSONArray(KEY_DATA);
            for (int index = 0; index < memberDataArray.length(); ++index) {
                JSONObject memberObj = memberDataArray.getJSONObject(index);

                long memberID = memberObj.getLong(KEY_USER_ID);
                if (memberID == userID) {// 不是自己，才赋值
                    continue;
                }

                // Members absent from the map are ignored, never added, and entries without a
                // prepare object keep their old values.
                EventMemberData eventMemberData = map.get(memberID);
                JSONObject data = memberObj.optJSONObject(KEY_PREPARE);
                if (eventMemberData != null && data != null) {
                    // A missing numeric key throws and aborts the remaining members, while those
                    // already updated keep their new values; updateTime falls back to the current
                    // time when absent.
                    eventMemberData.power = data.getInt(KEY_POWER);
                    eventMemberData.speedKMH = (float) data.getDouble(KEY_SPEED_KMH);
                    eventMemberData.cadence = data.getInt(KEY_CADENCE);
                    eventMemberData.heartRate = data.getInt(KEY_HEARTRATE);
                    eventMemberData.distM = (float) data.getDouble(KEY_DISTANCE);
                    eventMemberData.updateTime = data.optLong(KEY_UPDATE_TIME, ActivityTime.currentTime());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
