/*
 * Extends the activity recorder to handle a live team training event. Once setEventTrainData
 * supplies an event, each per-second result is uploaded for this rider. The participant list is
 * requested until it arrives, and after that the other members' live readings are polled. The
 * merged member map is then posted to the registered EventTrainListener. Without an event, the
 * event-related overrides fall back to the base behaviour.
 */
package com.belleria.sportmanager.datamanager.team.train;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.belleria.sportmanager.ble.ProductInfo;
import com.belleria.sportmanager.datamanager.ActivityRecordService;
import com.belleria.sportmanager.datamanager.ActivityTime;
import com.belleria.sportmanager.datamanager.MyLog;
import com.belleria.sportmanager.datamanager.datamodel.FieldData;
import com.belleria.sportmanager.datamanager.datamodel.TrackData;
import com.belleria.sportmanager.datamanager.http.HttpGet;
import com.belleria.sportmanager.datamanager.http.HttpParams;
import com.belleria.sportmanager.datamanager.http.HttpPost;
import com.belleria.sportmanager.datamanager.http.HttpRequestListener;
import com.belleria.sportmanager.datamanager.team.route.EventMemberData;
import com.belleria.sportmanager.training.TrainingPreference;

import java.util.HashMap;

public class TeamTrainRecordService extends ActivityRecordService {
    private MyBinder m_MyBinder = new MyBinder();

    /**
     * Null means there is no event; every override that does event work checks for null first.
     */
    private EventTrainData m_EventTrainData = null;
    private EventTrainListener m_EventTrainListener = null;

    /**
     * Keyed by user ID. The map is replaced as a whole when the participant list arrives and is
     * updated in place by the live data callback.
     */
    private HashMap<Long, EventMemberData> m_EventMemberDataMap = new HashMap<>();

    private SyncMemberData m_SyncMemberData = null;

    /**
     * Reads every field, so data must be non-null. Passes the server time to
     * ActivityTime.calculateDiffTime, loads the event workout and creates the HTTP helper with the
     * user's token.
     */
    public void setEventTrainData(EventTrainData data) {
        m_EventTrainData = data;
        ActivityTime.calculateDiffTime(m_EventTrainData.serverTimeMS);
        setTrainingItem(m_EventTrainData.trainItem);
        m_SyncMemberData = new SyncMemberData(m_EventTrainData.userToken);
    }

    public void setEventTrainListener(EventTrainListener listener) {
        m_EventTrainListener = listener;
    }

    @Override
    public long start(ProductInfo productInfo) {
        return super.start(productInfo);
    }

    @Override
    public long startForRestore(TrackData trackData) {
        return super.startForRestore(trackData);
    }

    @Override
    protected long prepareTrainingExecutor() {
        // With no event (a quick team ride), the workout starts at its first step, as a ride on a workout alone does.
        if (m_EventTrainData == null) {
            return super.prepareTrainingExecutor();
        }
        // Stays -1 when there is no workout, and the caller receives -1 in that case.
        long itemId = -1;
        if (m_TrainingExecutor == null || m_TrainingExecutor.getItem() == null) {
            sendDefaultPower();
        } else {
            itemId = m_TrainingExecutor.getItem().id;
            // The workout's ID is stored as a completed training item as soon as the executor is
            // prepared for the event.
            TrainingPreference.getInstance(getApplicationContext())
                    .saveCompleteTrainingItem( "" + itemId);

            // If the action lookup throws, resistance is set for power 0.
            try {
                // seconds elapsed since the event started
                long currentAction = (ActivityTime.currentTime() - m_EventTrainData.eventStartTimeMS) / 1000L;

                // Moves the workout to the step that matches the event clock. For example, if the
                // event started 59 500 ms ago, the offset is 59 s because integer division
                // truncates. Before the start, the offset is zero or negative.
                m_TrainingExecutor.setCurrentAction(currentAction);
                calculateTargetData(m_TrainingExecutor.getCurAction());
                calculateNextTargetData(m_TrainingExecutor.findNext());

            } catch (Exception e) {
                setNozaResistanceByPower(0);
                e.printStackTrace();
            }
        }
        return itemId;
    }

    @Override
    public void stopSaveActivity() {
        super.stopSaveActivity();
        if (m_EventTrainData == null) {
            return;
        }
        // Uploads the last field data once more through the same path as the per-second upload.
        m_SyncMemberData.uploadMyCompelteData(m_EventTrainData.eventID);
    }


    @Override
    public String getEventTrainID() {
        return m_EventTrainData == null ? null : m_EventTrainData.eventID;
    }

    @Override
    public long getEventTrainStartTimeMS() {
        return m_EventTrainData == null ? -1 : m_EventTrainData.eventStartTimeMS;
    }

    @Override
    public void algorithmPerSecFinish(FieldData algorithmFieldData) {
        super.algorithmPerSecFinish(algorithmFieldData);
        if (m_EventTrainData == null) {
            return;
        }
        m_SyncMemberData.fetchAllJoinMembers(m_EventTrainData.eventID);

        // Milliseconds since the event start, stored in the field data before it is uploaded and
        // copied into the rider's entry.
        algorithmFieldData.eventPassedTimeMS = ActivityTime.currentTime() - m_EventTrainData.eventStartTimeMS;

        m_SyncMemberData.setUserWeight(m_UserData.weight);
        m_SyncMemberData.setUserFTP(m_UserData.userFTP);
        m_SyncMemberData.setFieldData(algorithmFieldData);
        m_SyncMemberData.uploadMyData(m_EventTrainData.eventID);
        m_SyncMemberData.fetchMemberRealTimeData(m_EventTrainData.eventID);

        // The live response skips the rider's own entry, and a new participant map may lack it, so
        // the entry is created here with the event's user index.
        if (m_EventMemberDataMap.get(m_EventTrainData.userID) == null) {
            EventMemberData eventMemberData = new EventMemberData();
            eventMemberData.memberID = m_EventTrainData.userID;
            eventMemberData.index = m_EventTrainData.userIndex;
            m_EventMemberDataMap.put(eventMemberData.memberID, eventMemberData);
        }

        setMyData(m_EventMemberDataMap.get(m_EventTrainData.userID), algorithmFieldData);

        // Every member, the rider included, receives the executor's current action.
        if (m_TrainingExecutor != null) {
            for (EventMemberData member : m_EventMemberDataMap.values()) {
                member.setCurrentAction(m_TrainingExecutor.getCurAction());
            }
        }
        // The listener runs through m_HandlerMsg and receives the live map rather than a copy.
        m_HandlerMsg.post(m_MemberCallback);
    }

    private void setMyData(EventMemberData eventMemberData, FieldData algorithmFieldData) {
        eventMemberData.completeTimeMS = algorithmFieldData.completeTimeMS;
        eventMemberData.power = algorithmFieldData.power;
        eventMemberData.heartRate = algorithmFieldData.heartRate;
        eventMemberData.cadence = algorithmFieldData.cadence;
        eventMemberData.speedKMH = algorithmFieldData.speedKMH;
        eventMemberData.distM = algorithmFieldData.totalDistM;
        eventMemberData.remainDistOnRoute = algorithmFieldData.remainDistOnRoute;
        eventMemberData.latLong = algorithmFieldData.getNowLatLong();
        eventMemberData.distMOnRoute = algorithmFieldData.distMOnRoute;
        eventMemberData.weight = m_UserData.weight;
        eventMemberData.FTP = m_UserData.userFTP;
        eventMemberData.updateTime = ActivityTime.currentTime();
    }

    /**
     * Does nothing until a listener is set, so updates that arrive before setEventTrainListener is
     * called are dropped.
     */
    private Runnable m_MemberCallback = new Runnable() {
        @Override
        public void run() {
            if (m_EventTrainListener == null) {
                return;
            }
            m_EventTrainListener.memberCallback(m_EventMemberDataMap);
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        return m_MyBinder;
    }

    public class MyBinder extends Binder {
        public TeamTrainRecordService getService() {
            return TeamTrainRecordService.this;
        }
    }

    /**
     * Holds the upload state and the HTTP clients for one event. hasMemberData switches the
     * polling mode: while false, the participant list is requested each second; once true, live
     * member data is requested instead.
     */
    private class SyncMemberData {
        /**
         * These defaults are overwritten every second from the user data before each upload.
         */
        private float userWeight = 65;
        private int FTP = 200;
        private HttpPost httpPost = new HttpPost();
        private HttpGet httpGet = new HttpGet();
        private FieldData fieldData = null;
        private boolean hasMemberData = false;

        private HttpRequestListener fetchParticipantsCallback = new HttpRequestListener() {
            @Override
            public void result(Object obj, String url, int httpResultCode, String jsonStr) {

                HashMap<Long, EventMemberData> tmpEventMemberDataMap =
                        EventTrainJSON.convert2MemberData(jsonStr);

                if (tmpEventMemberDataMap != null) {
                    // A failed or unsuccessful response leaves hasMemberData false, so the list is
                    // requested again on the next second. On success the old map is dropped,
                    // including any entry added locally for the rider.
                    m_EventMemberDataMap = tmpEventMemberDataMap;
                    hasMemberData = true;
                }
            }
        };

        private HttpRequestListener fetchMemberRealTimeCallback = new HttpRequestListener() {
            @Override
            public void result(Object obj, String url, int httpResultCode, String jsonStr) {
                // Passes the rider's ID so the server's values do not overwrite the rider's own
                // entry.
                EventTrainJSON.setMemberRealTimeData(m_EventMemberDataMap, jsonStr, m_EventTrainData.userID);
            }
        };

        private HttpRequestListener uploadMyDataCallback = new HttpRequestListener() {
            @Override
            public void result(Object obj, String url, int httpResultCode, String jsonStr) {
                MyLog.v("uploadMyDataCallback result=" + jsonStr);
            }
        };

        public SyncMemberData(String userToken) {
            httpGet.setAuthorization(userToken);
            // Every POST reports to the same callback, which only logs the response.
            httpPost.setRequestListener(uploadMyDataCallback);
            httpPost.addHeader("Content-Type", "application/json");
            httpPost.setAuthorization(userToken);
        }

        public void setFieldData(FieldData data) {
            fieldData = data;
        }

        public void setUserWeight(float weight) {
            userWeight = weight;
        }

        public void setUserFTP(int ftp) {
            FTP = ftp;
        }

        public void fetchMemberRealTimeData(String eventID) {
            if (!hasMemberData) {
                return;
            }
            String url = HttpParams.getEventMemberDataURL(eventID);
            httpGet.doGet(null, url, fetchMemberRealTimeCallback);
        }

        private void fetchAllJoinMembers(String eventID) {
            if (hasMemberData) {
                return;
            }
            String url = HttpParams.getEventParticipantsURL(eventID);
            // Avoids starting a second participant request while one for the same URL is still in
            // progress.
            if (!httpGet.isRequesting(url)) {
                httpGet.doGet(null, url, fetchParticipantsCallback);
            }
        }

        public void uploadMyCompelteData(String eventID) {
            uploadMyData(eventID);
        }

        public void uploadMyData(String eventID) {
            try {
                String jsonStr = EventTrainJSON
                        .convert2UploadJSONStr(fieldData, userWeight, FTP);
                String url = HttpParams.getEventMemberDataURL(eventID);
                httpPost.doPost(url, jsonStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
