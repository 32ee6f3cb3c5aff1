/*
 * Converts between the app's ride data and the JSON used by the team event server.
 * convert2UploadJSONStr wraps the rider's readings for upload. convert2MemberData builds the
 * participant map from the member list. setMemberRealTimeData writes live readings from a later
 * response into that same map. Both reading methods key members by userId, so the IDs in the two
 * responses must match.
 */
package com.belleria.sportmanager.datamanager.team.train;

import com.belleria.sportmanager.datamanager.ActivityTime;
import com.belleria.sportmanager.datamanager.datamodel.FieldData;
import com.belleria.sportmanager.datamanager.team.route.EventMemberData;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventTrainJSON {
    private final static String KEY_DATA = "data";
    private final static String KEY_SUCCESS = "success";
    private final static String KEY_USER_ID = "userId";

    private final static String KEY_NICK_NAME = "nickName";
    private final static String KEY_HEAD_URL = "headURL";

    private final static String KEY_COMPETITION = "competition";
    private final static String KEY_POWER = "power";
    private final static String KEY_SPEED_KMH = "speedKMH";
    private final static String KEY_HEARTRATE = "heartRate";
    private final static String KEY_CADENCE = "cadence";
    private final static String KEY_DISTANCE = "distance";
    private final static String KEY_WEIGHT = "weight";
    private final static String KEY_FTP = "ftp";
    private final static String KEY_UPDATE_TIME = "updateTime";

    /**
     * Builds {"data":{"competition":{...}}} from power, speed, cadence, heart rate, total
     * distance, the given weight and FTP, and ActivityTime.currentTime(). Any exception, including
     * one from a null fieldData, is printed, and the method returns null.
     */
    public static String convert2UploadJSONStr(FieldData fieldData, float userWeight, int userFTP) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonData = new JSONObject();
            JSONObject competition = new JSONObject();

            competition.put(KEY_POWER, fieldData.power);
            competition.put(KEY_SPEED_KMH, fieldData.speedKMH);
            competition.put(KEY_CADENCE, fieldData.cadence);
            competition.put(KEY_HEARTRATE, fieldData.heartRate);
            competition.put(KEY_DISTANCE, fieldData.totalDistM);
            competition.put(KEY_WEIGHT, userWeight);
            competition.put(KEY_FTP, userFTP);
            competition.put(KEY_UPDATE_TIME, ActivityTime.currentTime());

            jsonData.put(KEY_COMPETITION, competition);
            jsonObject.put(KEY_DATA, jsonData);

            return jsonObject.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when success is false or any required key is missing or malformed, so it never
     * returns a partial list. Each member's index is its position in the data array.
     */
    public static HashMap<Long, EventMemberData> convert2MemberData(String jsonStr) {
        HashMap<Long, EventMemberData> eventMemberDataMap = new HashMap();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (!jsonObject.getBoolean(KEY_SUCCESS)) {
                return null;
            }
            JSONArray jsonArray = jsonObject.getJSONArray(KEY_DATA);
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);

                EventMemberData eventMemberData = new EventMemberData();
                eventMemberData.memberID = jsonObject.getLong(KEY_USER_ID);
                eventMemberData.nickName = i + jsonObject.getString(KEY_NICK_NAME + "");
                eventMemberData.headURL = jsonObject.getString(KEY_HEAD_URL);
                eventMemberData.index = i;

                // If a userId appears twice, the later entry replaces the earlier one.
                eventMemberDataMap.put(eventMemberData.memberID, eventMemberData);
            }
        } catch (Exception e) {
            return null;
        }
        return eventMemberDataMap;

    }

    /**
     * Updates existing map entries in place. If success is false, nothing changes.
     */
    public static void setMemberRealTimeData(HashMap<Long, EventMemberData> eventMemberDataMap, String jsonStr, long myUserId) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (!jsonObject.getBoolean(KEY_SUCCESS)) {
                return;
            }
            JSONArray jsonArray = jsonObject.getJSONArray(KEY_DATA);

            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);

                long userId = jsonObject.getLong(KEY_USER_ID);
                // The caller's own entry is skipped because the service fills it from local sensor
                // data.
                if(userId == myUserId){
                    continue;
                }

                EventMemberData eventMemberData = eventMemberDataMap.get(userId);
                JSONObject competition = jsonObject.optJSONObject(KEY_COMPETITION);

                // Users not in the map are ignored rather than added. A member without a
                // competition object keeps its previous readings.
                if(eventMemberData==null || competition == null){
                    continue;
                }
                // Distance, power, speed, cadence and heart rate are required. If one is missing,
                // an exception ends the loop: earlier members keep their new values and later
                // members stay unchanged.
                eventMemberData.distM = (float)competition.getDouble(KEY_DISTANCE);
                eventMemberData.power = competition.getInt(KEY_POWER);
                eventMemberData.speedKMH = (float)competition.getDouble(KEY_SPEED_KMH);
                eventMemberData.cadence = competition.getInt(KEY_CADENCE);
                eventMemberData.heartRate = competition.getInt(KEY_HEARTRATE);
                // Weight, FTP and update time are optional and fall back to 65, 200 and the
                // current time. The weight and FTP defaults match the ones SyncMemberData starts
                // with.
                eventMemberData.weight = (float)competition.optDouble(KEY_WEIGHT, 65);
                eventMemberData.FTP = competition.optInt(KEY_FTP, 200);
                eventMemberData.updateTime = competition.optLong(KEY_UPDATE_TIME, ActivityTime.currentTime());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
