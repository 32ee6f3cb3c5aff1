/*
 * Translates between the event server's JSON and the member model. convert2UploadJSONStr wraps the
 * local rider's latest figures as data.competition for posting. convert2MemberData turns the
 * participants list into a new map keyed by user ID, and setMemberRealTimeData then writes live
 * figures into the entries of that existing map. A roster from convert2MemberData must therefore
 * exist before real-time data has anywhere to go, because unknown user IDs are skipped.
 */
package com.belleria.sportmanager.datamanager.team.route;

import com.belleria.sportmanager.datamanager.ActivityTime;
import com.belleria.sportmanager.datamanager.datamodel.FieldData;
import com.belleria.sportmanager.datamanager.datamodel.LatLong;
import com.belleria.sportmanager.datamanager.datamodel.RouteData;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventRouteJSON {
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_DATA = "data";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_ALTITUDE = "altitude";
    private static final String KEY_UPDATE_TIME = "updateTime";

    private static final String KEY_COMPLETE_TIME_MS = "completeTimeMS";
    private static final String KEY_WEIGHT = "weight";
    private static final String KEY_SPEED_KMH = "speedKMH";
    private static final String KEY_CADENCE = "cadence";
    private static final String KEY_HEARTRATE = "heartRate";
    private static final String KEY_DISTANCE = "distance";
    private static final String KEY_REMAIN_DISTANCE_M = "remainDistanceM";
    private static final String KEY_POWER = "power";
    private static final String KEY_HEAD_URL = "headURL";
    private static final String KEY_NICK_NAME = "nickName";
    private static final String KEY_COMPETITION = "competition";

    /**
     * Returns null if building fails, for example because org.json rejects a NaN or infinite
     * number. The update time is stamped here with ActivityTime.currentTime() rather than taken
     * from fieldData.
     */
    public static String convert2UploadJSONStr(FieldData fieldData, float weight) {
        try {
            JSONObject root = new JSONObject();
            JSONObject data = new JSONObject();
            JSONObject competition = new JSONObject();

            competition.put(KEY_COMPLETE_TIME_MS, fieldData.completeTimeMS);
            competition.put(KEY_POWER, fieldData.power);
            competition.put(KEY_SPEED_KMH, fieldData.speedKMH);
            competition.put(KEY_CADENCE, fieldData.cadence);
            competition.put(KEY_HEARTRATE, fieldData.heartRate);
            competition.put(KEY_DISTANCE, fieldData.totalDistM);
            competition.put(KEY_WEIGHT, weight);
            competition.put(KEY_UPDATE_TIME, ActivityTime.currentTime());
            competition.put(KEY_REMAIN_DISTANCE_M, fieldData.remainDistOnRoute);

            // Position keys are sent only when a current fix exists, so receivers must treat them
            // as optional.
            if (fieldData.getNowLatLong() != null) {
                LatLong latLong = fieldData.getNowLatLong();
                competition.put(KEY_LATITUDE, latLong.latitude);
                competition.put(KEY_LONGITUDE, latLong.longitude);
                competition.put(KEY_ALTITUDE, latLong.altitude);
            }

            data.put(KEY_COMPETITION, competition);
            root.put(KEY_DATA, data);

            return root.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null, not an empty map, when success is false or any participant lacks userId,
     * nickName or headURL, so a caller can keep its previous roster. A repeated userId replaces
     * the earlier entry.
     */
    public static HashMap<Long, EventMemberData> convert2MemberData(String jsonStr) {

        HashMap<Long, EventMemberData> eventMemberDataMap = new HashMap<>();

        try {
            JSONObject root = new JSONObject(jsonStr);

            if (root.getBoolean(KEY_SUCCESS) == false) {
                return null;
            }

            JSONArray participants = root.getJSONArray(KEY_DATA);

            for (int i = 0; i < participants.length(); i++) {
                JSONObject participant = participants.getJSONObject(i);

                EventMemberData eventMemberData = new EventMemberData();
                eventMemberData.memberID = participant.getLong(KEY_USER_ID);

                // The array position becomes both the index and a name prefix: the third entry
                // named Rider gets index 2 and nickName "2Rider".
                eventMemberData.nickName = i + participant.getString(KEY_NICK_NAME);
                eventMemberData.headURL = participant.getString(KEY_HEAD_URL);
                eventMemberData.index = i;

                eventMemberDataMap.put(eventMemberData.memberID, eventMemberData);
            }

            return eventMemberDataMap;

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Updates entries in place and returns nothing. A failure partway through leaves earlier
     * participants updated and later ones untouched.
     */
    public static void setMemberRealTimeData(HashMap<Long, EventMemberData> eventMemberDatas,
                                             String jsonStr, RouteData routeData, long myUserID) {
        try {
            JSONObject root = new JSONObject(jsonStr);

            if (root.getBoolean(KEY_SUCCESS) == false) {
                return;
            }

            JSONArray participants = root.getJSONArray(KEY_DATA);

            for (int i = 0; i < participants.length(); i++) {
                JSONObject participant = participants.getJSONObject(i);

                long userID = participant.getLong(KEY_USER_ID);

                // The local rider is skipped because that entry is filled from local sensor data
                // through setMyData instead.
                if (userID == myUserID) {
                    continue;
                }

                EventMemberData data = eventMemberDatas.get(userID);
                JSONObject competition = participant.optJSONObject(KEY_COMPETITION);

                // Participants missing from the roster, or without a competition object yet, keep
                // their old values.
                if (data == null || competition == null) {
                    continue;
                }

                // Power, speed, cadence, heart rate and distance are required, so a missing one
                // throws and ends the loop. Completion, remaining distance, weight and update time
                // fall back to -1, -1, 65 and the current time.
                data.completeTimeMS = competition.optLong(KEY_COMPLETE_TIME_MS, -1);
                data.power = competition.getInt(KEY_POWER);
                data.speedKMH = (float) competition.getDouble(KEY_SPEED_KMH);
                data.cadence = competition.getInt(KEY_CADENCE);
                data.heartRate = competition.getInt(KEY_HEARTRATE);
                data.distM = (float) competition.getDouble(KEY_DISTANCE);
                data.remainDistOnRoute = (float) competition.optDouble(KEY_REMAIN_DISTANCE_M, -1);
                // Distance along the route is derived locally from the reported total distance
                // rather than read from the JSON.
                data.distMOnRoute = routeData.calculateDistOnRoute(data.distM);
                data.weight = (float) competition.optDouble(KEY_WEIGHT, 65);
                data.updateTime = competition.optLong(KEY_UPDATE_TIME, ActivityTime.currentTime());

                // A new position is built only when all three coordinates are present; otherwise
                // the previous latLong is kept.
                if (competition.has(KEY_LATITUDE) && competition.has(KEY_LONGITUDE) && competition.has(KEY_ALTITUDE)) {

                    data.latLong = new LatLong();
                    data.latLong.latitude = competition.getDouble(KEY_LATITUDE);
                    data.latLong.longitude = competition.getDouble(KEY_LONGITUDE);
                    data.latLong.altitude = (float) competition.getDouble(KEY_ALTITUDE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
