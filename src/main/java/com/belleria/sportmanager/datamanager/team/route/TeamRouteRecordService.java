/*
 * Extends the activity recording service so the rider can ride a shared route event alongside
 * other members. After setEventRouteData supplies the event and creates the sync helper, each
 * per-second algorithm tick does several things in order. It fetches the roster once, uploads the
 * rider's figures, refreshes other members from the server (or from a simulator when MEMBER_DEBUG
 * is set), merges the local rider's own entry, and posts listener callbacks through m_HandlerMsg.
 * m_EventMemberDataMap is shared state that HTTP callbacks and the simulator replace wholesale.
 * Viewer mode replays the route without writing locations, laps or track data to the database.
 */
package com.belleria.sportmanager.datamanager.team.route;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.belleria.sportmanager.ble.BLEGateway;
import com.belleria.sportmanager.datamanager.ActivityRecordService;
import com.belleria.sportmanager.datamanager.ActivityTime;
import com.belleria.sportmanager.datamanager.MyLog;
import com.belleria.sportmanager.datamanager.datamodel.FieldData;
import com.belleria.sportmanager.datamanager.datamodel.LatLong;
import com.belleria.sportmanager.datamanager.datamodel.LogData;
import com.belleria.sportmanager.datamanager.datamodel.RouteData;
import com.belleria.sportmanager.datamanager.datamodel.TrackData;
import com.belleria.sportmanager.datamanager.http.HttpGet;
import com.belleria.sportmanager.datamanager.http.HttpParams;
import com.belleria.sportmanager.datamanager.http.HttpPost;
import com.belleria.sportmanager.datamanager.http.HttpRequestListener;
import com.belleria.sportmanager.datamanager.math.CalculateNewSlope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class TeamRouteRecordService extends ActivityRecordService {
    /**
     * When true, algorithmPerSecFinish uses SimulatorMember instead of server real-time data;
     * MEMBER_DEBUG_COUNT sets how many fake riders it creates.
     */
    public static boolean MEMBER_DEBUG = false;
    public static int MEMBER_DEBUG_COUNT = 5;

    private SimulatorMember m_SimulatorMember = null;

    private MyBinder m_MyBinder = new MyBinder();
    private EventRouteData m_EventRouteData = null;
    private EventRouteListener m_EventRouteListener = null;
    private HashMap<Long, EventMemberData> m_EventMemberDataMap = new HashMap<>();

    private boolean m_EventTimesUp = false;
    private SyncMemberData m_SyncMemberData = null;
    private boolean m_IsViewMode = false;

    /**
     * Posted to m_HandlerMsg each tick. It reads m_EventMemberDataMap when it runs, so the
     * listener gets whichever map instance is current at that moment.
     */
    private Runnable m_MemberCallback = new Runnable() {
        @Override
        public void run() {
            if (m_EventRouteListener == null) {
                return;
            }
            m_EventRouteListener.memberCallback(m_EventMemberDataMap);
        }
    };

    /**
     * Posted at most once, guarded by m_EventTimesUp, which is set when the post is made.
     */
    private Runnable m_EventTimesUP = new Runnable() {
        @Override
        public void run() {
            if (m_EventRouteListener == null) {
                return;
            }
            m_EventRouteListener.eventTimesUp();
        }
    };

    @Override
    public long startForRestore(TrackData trackData) {
        sendDefaultPower();
        return super.startForRestore(trackData);
    }

    /**
     * Must run before ticks do any event work, since it creates m_SyncMemberData. The server time
     * is handed to ActivityTime before any syncing, so later event timing from
     * ActivityTime.currentTime() uses it. Calling this again creates a fresh sync helper, so the
     * roster is fetched anew.
     */
    public void setEventRouteData(EventRouteData eventRouteData) {
        m_EventRouteData = eventRouteData;
        setRouteData(m_EventRouteData.routeData);
        ActivityTime.calculateDiffTime(eventRouteData.serverTimeMS);
        m_SyncMemberData = new SyncMemberData(m_EventRouteData.userToken);
    }

    public void setEventRouteListener(EventRouteListener eventRouteListener) {
        m_EventRouteListener = eventRouteListener;
    }

    /**
     * After the base stop, a final upload carries the route's completion time. Nothing is sent
     * when no event was set, or when no tick has yet supplied field data.
     */
    @Override
    public void stopSaveActivity() {
        super.stopSaveActivity();

        if (m_EventRouteData == null) {
            return;
        }

        m_SyncMemberData.uploadMyCompelteData(m_EventRouteData.eventID, m_RouteData.getCompleteTimeMS());

    }

    /**
     * Clears the end time, listens to the BLE gateway and rewinds the mock route before resuming,
     * so a replay starts from the beginning.
     */
    public void startViewerMode() {
        m_IsViewMode = true;
        m_TrackData.mEndTime = -1;

        BLEGateway.registerListener(m_BLEGatewayListener);
        m_RouteData.resetModeRouteIndex();
        resume();

    }

    public void stopViewerMode() {
        BLEGateway.unregisterListener(m_BLEGatewayListener);

        setNozaResistanceByPower(30);

        if (m_ScheduledExecutorService != null && m_ScheduledExecutorService.isShutdown() == false) {
            m_ScheduledExecutorService.shutdown();
        }

        if (m_ScheduledExecutorServicePause != null && m_ScheduledExecutorServicePause.isShutdown() == false) {
            m_ScheduledExecutorServicePause.shutdown();

        }
        // The slope calculator is a shared instance, so its state is reset here and also whenever
        // the replay loops.
        CalculateNewSlope.getInstance().resetValue();
        m_IsViewMode = false;
    }

    public boolean isViewMode() {
        return m_IsViewMode;
    }

    /**
     * Viewer mode uses its own mock position stepping; otherwise positions follow the trip
     * distance.
     */
    @Override
    protected ArrayList<LatLong> getPassedLatLongList(float distanceM) {
        return m_IsViewMode ? m_RouteData.calculateMockPosOnRouteByViewMode(distanceM)
                : m_RouteData.calculateMockPosOnRouteByTripDist(distanceM);
    }

    @Override
    public void algorithmPerSecFinish(FieldData fieldData) {
        super.algorithmPerSecFinish(fieldData);
        if (m_EventRouteData == null) {
            return;
        }

        // Does nothing once the roster has arrived, so it repeats only until a participants
        // response parses successfully.
        m_SyncMemberData.fetchAllJoinMembers(m_EventRouteData.eventID);

        // Elapsed event time: a tick at 1,060,000 ms for an event starting at 1,000,000 ms gives
        // 60,000 ms.
        fieldData.eventPassedTimeMS = ActivityTime.currentTime() - m_EventRouteData.eventStartTimeMS;
        // Weight and field data must be set before uploadMyData, which serializes both.
        m_SyncMemberData.setUserWeight(m_UserData.weight);
        m_SyncMemberData.setFieldData(fieldData);
        m_SyncMemberData.uploadMyData(m_EventRouteData.eventID);

        if (MEMBER_DEBUG) {
            if (m_SimulatorMember == null) {
                m_SimulatorMember = new SimulatorMember(fieldData);
            } else {
                m_SimulatorMember.simulate(fieldData);
            }
        } else {
            // Real-time data is requested only after the roster exists; responses update the map
            // in place through the callback.
            m_SyncMemberData.fetchMemberRealTimeData(m_EventRouteData.eventID);
            EventMemberData myData = m_EventMemberDataMap.get(m_EventRouteData.userID);

            // The own entry is created when the roster has not arrived yet or lacks this user. A
            // newly received roster replaces the whole map and drops this entry, so it is
            // recreated on the next tick.
            if (myData == null) {
                myData = new EventMemberData();
                myData.memberID = m_EventRouteData.userID;
                myData.index = m_EventRouteData.userIndex;
                m_EventMemberDataMap.put(myData.memberID, myData);
            }
            setMyData(m_EventMemberDataMap.get(m_EventRouteData.userID), fieldData);
        }

        m_HandlerMsg.post(m_MemberCallback);

        // Fires only while the route is unfinished and the event end time has passed. It fires
        // only once because m_EventTimesUp is not cleared in this class.
        if (m_RouteData.isRouteFinish() == false && ActivityTime.currentTime() >=
                m_EventRouteData.eventEndTimeMS && m_EventTimesUp == false) {
            m_HandlerMsg.post(m_EventTimesUP);
            m_EventTimesUp = true;
        }

        // In viewer mode the replay loops: reaching the last mock index rewinds the route and
        // resets the slope state.
        if (m_IsViewMode && m_RouteData.isLastMockIndex()) {
            m_RouteData.resetModeRouteIndex();
            CalculateNewSlope.getInstance().resetValue();

        }
    }

    /**
     * The three persistence hooks from here on are skipped in viewer mode, so replays leave no
     * stored activity.
     */
    @Override
    protected void storeLocation(LogData logData) {
        if (m_IsViewMode) {
            return;
        }
        super.storeLocation(logData);
    }

    @Override
    protected void updateTrackDataToDatabase(long endTime, RouteData routeData, float headwindVelocityKMH) {
        if (m_IsViewMode) {
            return;
        }
        super.updateTrackDataToDatabase(endTime, routeData, headwindVelocityKMH);
    }

    @Override
    protected void saveLapDataToDatabase(long startTime) {
        if (m_IsViewMode) {
            return;
        }
        super.saveLapDataToDatabase(startTime);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return m_MyBinder;
    }

    /**
     * Returned from onBind so a local client can call the service directly.
     */
    public class MyBinder extends Binder {
        public TeamRouteRecordService getService() {
            return TeamRouteRecordService.this;
        }
    }

    /**
     * Copies the local rider's live figures into a member entry. Weight comes from the user
     * profile and updateTime is set to now, so the entry counts as online.
     */
    private void setMyData(EventMemberData myData, FieldData mFieldData) {

        myData.completeTimeMS = mFieldData.completeTimeMS;
        myData.power = mFieldData.power;
        myData.heartRate = mFieldData.heartRate;
        myData.cadence = mFieldData.cadence;
        myData.speedKMH = mFieldData.speedKMH;
        myData.distM = mFieldData.totalDistM;
        myData.remainDistOnRoute = mFieldData.remainDistOnRoute;
        myData.latLong = mFieldData.getNowLatLong();
        myData.distMOnRoute = mFieldData.distMOnRoute;
        myData.weight = m_UserData.weight;
        myData.updateTime = ActivityTime.currentTime();
    }

    /**
     * Both getters report no event (null and -1) until setEventRouteData is called.
     */
    @Override
    public String getRouteEventID() {
        return m_EventRouteData == null ? null : m_EventRouteData.eventID;
    }

    @Override
    public long getRouteEventStartTime() {
        return m_EventRouteData == null ? -1 : m_EventRouteData.eventStartTimeMS;
    }

    /**
     * Owns the authorized HTTP clients for one event session. hasMemberData holds back real-time
     * fetches until a roster has been parsed, and fieldData and userWeight hold the latest values
     * for upload.
     */
    private class SyncMemberData {
        private HttpPost httpPost = new HttpPost();
        private float userWeight = 65;
        private HttpGet httpGet = new HttpGet();
        private FieldData fieldData = null;
        private boolean hasMemberData = false;

        private HttpRequestListener fetchParticipantsCallback = new HttpRequestListener() {
            @Override
            public void result(Object o, String s, int resultCode, String s1) {

                // A null result keeps the old map and leaves hasMemberData false, so the roster
                // request is retried on the next tick.
                HashMap<Long, EventMemberData> map = EventRouteJSON.convert2MemberData(s1);

                if (map != null) {
                    m_EventMemberDataMap = map;
                    hasMemberData = true;
                }

            }
        };

        private HttpRequestListener fetchMemberRealTimeCallback = new HttpRequestListener() {
            @Override
            public void result(Object o, String s, int resultCode, String s1) {
                EventRouteJSON.setMemberRealTimeData(m_EventMemberDataMap, s1, m_RouteData, m_EventRouteData.userID);
            }
        };

        private HttpRequestListener uploadMyDataCallback = new HttpRequestListener() {
            @Override
            public void result(Object o, String s, int resultCode, String s1) {
                MyLog.v("uploadMyDataCallback result=" + s1);
            }
        };

        /**
         * The token is set on both clients; the POST client also sends a JSON content type and
         * reports to uploadMyDataCallback.
         */
        public SyncMemberData(String userToken) {

            MyLog.v("uploadMyDataJSONStr userToken set");

            httpGet.setAuthorization(userToken);

            httpPost.setRequestListener(uploadMyDataCallback);
            httpPost.addHeader("Content-Type", "application/json");
            httpPost.setAuthorization(userToken);
        }

        public void setFieldData(FieldData fieldData) {
            this.fieldData = fieldData;
        }

        public void setUserWeight(float userWeight) {
            this.userWeight = userWeight;
        }

        public void fetchMemberRealTimeData(String eventID) {
            if (hasMemberData) {
                httpGet.doGet(null, HttpParams.getEventMemberDataURL(eventID), fetchMemberRealTimeCallback);
            }
        }

        private void fetchAllJoinMembers(String eventID) {

            if (hasMemberData) {
                return;
            }

            String url = HttpParams.getEventParticipantsURL(eventID);
            // Skips a new request while one for the same URL is still in flight, so repeated ticks
            // do not pile up duplicates.
            if (httpGet.isRequesting(url)) {
                return;
            }
            httpGet.doGet(null, url, fetchParticipantsCallback);
        }

        /**
         * Overwrites completeTimeMS on the shared field data object before the final upload.
         */
        public void uploadMyCompelteData(String eventID, long completeTime) {
            if (fieldData == null) {
                return;
            }
            fieldData.completeTimeMS = completeTime;
            uploadMyData(eventID);
        }

        /**
         * The body is rebuilt from the latest fieldData and userWeight on every call.
         */
        public void uploadMyData(String eventID) {
            try {
                String jsonStr = EventRouteJSON.convert2UploadJSONStr(fieldData, userWeight);
                httpPost.doPost(HttpParams.getEventMemberDataURL(eventID), jsonStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Generates fake riders with IDs 0 to MEMBER_DEBUG_COUNT-1 plus the local rider. It installs
     * its own map as m_EventMemberDataMap when created and on every simulate call.
     */
    private class SimulatorMember {
        private HashMap<Long, EventMemberData> memberDataHashMap = new HashMap<>();

        public SimulatorMember(FieldData fieldData) {
            int memberIndex = 0;

            // Display indexes skip the local user's userIndex: with 5 riders and userIndex 2, they
            // get indexes 0, 1, 3, 4 and 5.
            for (int i = 0; i < MEMBER_DEBUG_COUNT; i++) {

                // skip the index reserved for the local user
                if (memberIndex == m_EventRouteData.userIndex) {
                    memberIndex++;
                }

                Random ran = new Random();
                // Each tick advances 0 to 2 metres, treated as metres per second, so 2 m gives 7.2
                // km/h.
                float distM = ran.nextInt(3);

                EventMemberData eventMemberData = new EventMemberData();
                eventMemberData.memberID = i;
                eventMemberData.power = ran.nextInt(50) + 100;
                eventMemberData.heartRate = ran.nextInt(50) + 100;
                eventMemberData.cadence = ran.nextInt(10) + 90;
                eventMemberData.speedKMH = distM * 3.6f;
                eventMemberData.distM += distM;
                eventMemberData.latLong = m_RouteData.calculateUserTripDist(eventMemberData.memberID, eventMemberData.distM);
                // Remaining distance clamps at 0 once the route total is reached, and completion
                // time is stamped only on the first tick that reaches 0.
                eventMemberData.remainDistOnRoute = eventMemberData.distM >= m_RouteData.getTotalDisM() ? 0 :
                        m_RouteData.getTotalDisM() - eventMemberData.distM;
                eventMemberData.distMOnRoute = m_RouteData.calculateDistOnRoute(eventMemberData.distM);

                if (eventMemberData.completeTimeMS == -1 && eventMemberData.remainDistOnRoute == 0) {
                    eventMemberData.completeTimeMS = ActivityTime.currentTime();
                }
                eventMemberData.index = memberIndex;
                memberIndex++;

                memberDataHashMap.put(eventMemberData.memberID, eventMemberData);
            }

            EventMemberData myData = new EventMemberData();
            myData.memberID = m_EventRouteData.userID;
            myData.index = m_EventRouteData.userIndex;
            setMyData(myData, fieldData);
            memberDataHashMap.put(myData.memberID, myData);

            m_EventMemberDataMap = memberDataHashMap;
        }

        public void simulate(FieldData fieldData) {
            for (int i = 0; i < MEMBER_DEBUG_COUNT; i++) {

                Random ran = new Random();
                float distM = ran.nextInt(3);

                // The int is cast to long so the boxed key matches the Long memberID keys.
                EventMemberData eventMemberData = memberDataHashMap.get((long) i);
                eventMemberData.power = ran.nextInt(50) + 100;
                eventMemberData.heartRate = ran.nextInt(50) + 100;
                eventMemberData.cadence = ran.nextInt(10) + 90;
                eventMemberData.speedKMH = distM * 3.6f;
                eventMemberData.distM += distM;
                eventMemberData.latLong = m_RouteData.calculateUserTripDist(eventMemberData.memberID, eventMemberData.distM);
                eventMemberData.remainDistOnRoute = eventMemberData.distM >= m_RouteData.getTotalDisM() ? 0 :
                        m_RouteData.getTotalDisM() - eventMemberData.distM;
                eventMemberData.distMOnRoute = m_RouteData.calculateDistOnRoute(eventMemberData.distM);

                if (eventMemberData.completeTimeMS == -1 && eventMemberData.remainDistOnRoute == 0) {
                    eventMemberData.completeTimeMS = ActivityTime.currentTime();
                }
            }

            // The local rider's entry is refreshed from the real field data on each call.
            EventMemberData myData = memberDataHashMap.get(m_EventRouteData.userID);
            setMyData(myData, fieldData);
            m_EventMemberDataMap = memberDataHashMap;
        }
    }
}
