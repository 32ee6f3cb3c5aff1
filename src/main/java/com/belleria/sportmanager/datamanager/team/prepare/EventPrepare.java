/*
 * Runs the pre-event phase for the local user. Sensor values arrive from the BLE gateway, or
 * random ones in DEBUG. A one-second task turns them into a FieldData and uploads it. The same
 * task fetches the participant list and the other members' prepare values, and writes its own
 * values into the shared member map. Results go back through HandlerMsg, which posts the member
 * map to the EventPrepareListener and sends the FieldData to each registered FieldDataListener.
 * setData must run before start, since the task reads the data and the SyncMemberData it creates;
 * destroy stops the task and drops all listeners.
 */
package com.belleria.sportmanager.datamanager.team.prepare;

import android.os.Handler;
import android.os.Message;

import com.belleria.sportmanager.ble.BLEGateway;
import com.belleria.sportmanager.datamanager.ActivityTime;
import com.belleria.sportmanager.datamanager.FieldDataListener;
import com.belleria.sportmanager.datamanager.MyLog;
import com.belleria.sportmanager.datamanager.datamodel.FieldData;
import com.belleria.sportmanager.datamanager.datamodel.SensorData;
import com.belleria.sportmanager.datamanager.http.HttpGet;
import com.belleria.sportmanager.datamanager.http.HttpParams;
import com.belleria.sportmanager.datamanager.http.HttpPost;
import com.belleria.sportmanager.datamanager.http.HttpRequestListener;
import com.belleria.sportmanager.datamanager.team.route.EventMemberData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EventPrepare {
    public static boolean DEBUG = false;          //控制測試模式，發佈時要改成false
    private SyncMemberData m_SyncMemberData = null;
    private HandlerMsg m_HandlerMsg = new HandlerMsg();
    private SensorData m_SensorData = new SensorData();
    private EventPrepareData m_EventPrepareData = null;
    private EventPrepareListener m_EventPrepareListener = null;
    private HashMap<Long, EventMemberData> m_EventMemberDataMap = new HashMap<>();
    protected ScheduledExecutorService m_ScheduledExecutorService = null;
    private ArrayList<FieldDataListener> m_FieldDataListenerList = new ArrayList<>();

    /**
     * get own sensor values(dist,cadence,power,speed,heart rate) from BLE gateway
     */
    protected BLEGateway.Listener m_BLEGatewayListener = new BLEGateway.Listener(){
        @Override
        public void onValueChanged(double[] value) {
            // Expects at least five values in the order distance m, cadence, power, speed m/s,
            // heart rate; the int casts truncate, e.g. a cadence of 92.7 becomes 92.
            m_SensorData.setDistM((float) value[0]);
            m_SensorData.setCadence((int) value[1]);
            m_SensorData.setPower((int) value[2]);
            m_SensorData.setSpeedMS((float) value[3]);
            m_SensorData.setHeartRate((int) value[4]);
        }
    };

    private Runnable m_PrepareRunnable = new Runnable() {
        @Override
        public void run() {
            // Catching everything keeps the fixed-rate task alive, since an exception escaping run
            // would cancel all later executions; it also hides ticks that fail because setData was
            // not called first.
            try {
                if (DEBUG) {
                    Random random = new Random();
                    float speedMS;
                    int heartRate, power, cadence;

                    // These random values overwrite whatever the BLE listener stored, once per
                    // tick.
                    speedMS = random.nextInt(3) + 5; // 5~7
                    power = random.nextInt(50) + 100; // 100~149
                    heartRate = random.nextInt(50) + 100; // 100~149
                    cadence = random.nextInt(10) + 90; // 90~99

                    m_SensorData.setHeartRate(heartRate);
                    m_SensorData.setPower(power);
                    m_SensorData.setSpeedMS(speedMS);
                    m_SensorData.setDistM(speedMS);
                    m_SensorData.setCadence(cadence);
                }

                float speedMS = m_SensorData.getSpeedMS();
                // A negative speed means no reading and stays -1 in km/h; otherwise, e.g., 5 m/s
                // times 3.6 gives 18 km/h.
                float speedKMH = (speedMS < 0) ? -1 : speedMS * 3.6f;

                int power = m_SensorData.getPower();
                int heartRate = m_SensorData.getHeartRate();
                int cadence = m_SensorData.getCadence();

                FieldData fileData = new FieldData();
                fileData.cadence = cadence;
                fileData.speedMS = speedMS;
                fileData.speedKMH = speedKMH;
                fileData.power = power;
                fileData.heartRate = heartRate;
                fileData.totalDistM = m_SensorData.getTotalDistM();

                // Order matters: the participants fetch is a no-op once the list is known,
                // setFieldData must precede uploadMyData because the upload serializes the stored
                // value, and the real-time fetch does nothing until the list has arrived.
                m_SyncMemberData.fetchAllJoinMembers(m_EventPrepareData.eventID);
                m_SyncMemberData.setFieldData(fileData);
                m_SyncMemberData.uploadMyData(m_EventPrepareData.eventID);
                m_SyncMemberData.fetchMemberRealTimeData(m_EventPrepareData.eventID);
                // Own values are written locally every tick, so the map reported to the listener
                // shows them before any server round trip.
                setMyData(fileData);
                // The post and the message go to the same handler, so for each tick the member
                // callback runs before the field-data listeners.
                m_HandlerMsg.post(m_MemberCallback);

                Message msg = Message.obtain();
                msg.what = HandlerMsg.MSG_FIELD_DATA_CALLBACK;
                msg.obj = fileData;
                m_HandlerMsg.sendMessage(msg);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private Runnable m_MemberCallback = new Runnable() {
        @Override
        public void run() {
            if(m_EventPrepareListener==null) return;

            m_EventPrepareListener.memberCallback(m_EventMemberDataMap);
        }
    };

    /**
     * Runs on the looper of the thread that built EventPrepare; posted runnables bypass
     * handleMessage, so only sent messages reach it.
     */
    public class HandlerMsg extends Handler {
        public static final int MSG_FIELD_DATA_CALLBACK = 0;

        @Override
        public void handleMessage (Message msg){
            super.handleMessage(msg);
            // msg.what is not checked and every message is treated as carrying a FieldData, which
            // matches the single MSG_FIELD_DATA_CALLBACK message the task sends.
            Iterator<FieldDataListener> iterator = m_FieldDataListenerList.iterator();
            while(iterator.hasNext()){
                FieldDataListener listener = iterator.next();
                listener.onDataChange((FieldData)msg.obj);
            }
        }
    }

    public void setData(EventPrepareData data) {
        m_EventPrepareData = data;
        // Passes the server time to ActivityTime before any update times are stamped; the
        // SyncMemberData built next carries the token for both GET and POST.
        ActivityTime.calculateDiffTime(m_EventPrepareData.serverTimeMS);
        m_SyncMemberData = new SyncMemberData(m_EventPrepareData.userToken);
    }

    public void start() {
        m_ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // Both the initial delay and the period are one second, so the first tick runs one second
        // after start.
        m_ScheduledExecutorService.scheduleAtFixedRate(m_PrepareRunnable,
                1, 1, TimeUnit.SECONDS);
        BLEGateway.registerListener(m_BLEGatewayListener);
    }

    public void destroy() {
        if (m_ScheduledExecutorService!=null && !m_ScheduledExecutorService.isShutdown()) {
            // shutdown, unlike shutdownNow, lets a tick already running finish; the null check
            // covers destroy without start.
            m_ScheduledExecutorService.shutdown();
        }
        setEventPrepareListener(null);
        m_FieldDataListenerList.clear();
        BLEGateway.unregisterListener(m_BLEGatewayListener);
    }

    public void registerFieldDataListener(FieldDataListener listener) {
        m_FieldDataListenerList.add(listener);
    }

    public void unregisterFieldDataListener(FieldDataListener listener) {
        m_FieldDataListenerList.remove(listener);
    }

    public void setEventPrepareListener(EventPrepareListener listener){
        m_EventPrepareListener = listener;
    }

    // 把資料填入自己的member
    private void setMyData(FieldData filedData) {
        // The own entry is keyed by userID and is created with userIndex when missing. That
        // happens at first, and again after a participants response replaces the whole map without
        // the own user.
        EventMemberData eventMemberData = m_EventMemberDataMap.get(m_EventPrepareData.userID);
        if(eventMemberData==null){
            eventMemberData = new EventMemberData();
            eventMemberData.memberID = m_EventPrepareData.userID;
            eventMemberData.index = m_EventPrepareData.userIndex;
            m_EventMemberDataMap.put(eventMemberData.memberID,eventMemberData);
        }
        eventMemberData.power = filedData.power;
        eventMemberData.heartRate = filedData.heartRate;
        eventMemberData.cadence = filedData.cadence;
        eventMemberData.speedKMH = filedData.speedKMH;
        eventMemberData.distM = filedData.totalDistM;
        eventMemberData.updateTime = ActivityTime.currentTime();
    }

    /**
     * Holds the HTTP clients and the gate flag; hasMemberData turns true once a participants
     * response parses and is never cleared.
     */
    private class SyncMemberData{
        private HttpPost httpPost = new HttpPost();
        private HttpGet httpGet = new HttpGet();
        private FieldData fieldData = null;
        private boolean hasMemberData = false;
        public SyncMemberData(String token){
            httpGet.setAuthorization(token);
            httpPost.setRequestListener(uploadMyDataCallback);
            httpPost.addHeader("Content-Type", "application/json");
            httpPost.setAuthorization(token);
        }

        public void setFieldData(FieldData data){
            fieldData = data;
        }

        public void fetchMemberRealTimeData(String eventID){
            if(hasMemberData!=true) return;
            httpGet.doGet(null, HttpParams.getEventMemberDataURL(eventID),fetchMemberRealTimeCallback);
        }

        private HttpRequestListener fetchMemberRealTimeCallback = new HttpRequestListener(){
            @Override
            public void result(Object sender, String url, int code, String content) {
                // Merges the others' values into the current map, skipping the own user ID so
                // local sensor values are not overwritten by the server copy.
                EventPrepareJSON.setMemberRealTimeData(m_EventMemberDataMap,content, m_EventPrepareData.userID);
            }
        };

        /**
         * Get a list of all join members
         */
        private void fetchAllJoinMembers(String eventID){
            if(hasMemberData==true) return;
            String url = HttpParams.getEventParticipantsURL(eventID);
            if(httpGet.isRequesting(url)) return;

            httpGet.doGet(null,url,fetchParticipantsCallback);
        }

        private HttpRequestListener fetchParticipantsCallback = new HttpRequestListener(){
            @Override
            public void result(Object obj, String url, int code, String content) {
                HashMap<Long,EventMemberData> memberDataMap = EventPrepareJSON.convert2MemberData(content);
                if(memberDataMap!=null){
                    // Replaces the map reference rather than merging, so own data set earlier is
                    // dropped until setMyData recreates it.
                    m_EventMemberDataMap = memberDataMap;
                    hasMemberData = true;
                }
            }
        };

        private HttpRequestListener uploadMyDataCallback = new HttpRequestListener(){
            @Override
            public void result(Object sender, String url, int code, String content) {
                MyLog.v("uploadMyDataCallback result="+content);
            }
        };

        public void uploadMyData(String eventID){
            try {
                String uploadJson = EventPrepareJSON.convert2UploadJSONStr(fieldData);
                // Uploads to the same member-data URL that the real-time GET reads; the response
                // is only logged.
                httpPost.doPost(HttpParams.getEventMemberDataURL(eventID), uploadJson);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

}
