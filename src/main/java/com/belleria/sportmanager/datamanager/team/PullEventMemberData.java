/*
 * Polls a team event's member data on a background scheduler and hands the resulting map to
 * registered listeners through a Handler. start builds a SyncMemberData for the token and event
 * and schedules it at a fixed rate. Each tick requests the participants list until one parses,
 * then requests real-time values. It parses these with the train or route helper, depending on
 * whether setRouteData was called, and posts a notification runnable. stop shuts the scheduler
 * down, clears listeners and replaces the singleton, so a fresh instance serves the next start.
 */
package com.belleria.sportmanager.datamanager.team;

import android.os.Handler;

import com.belleria.sportmanager.datamanager.datamodel.RouteData;
import com.belleria.sportmanager.datamanager.http.HttpGet;
import com.belleria.sportmanager.datamanager.http.HttpParams;
import com.belleria.sportmanager.datamanager.http.HttpRequestListener;
import com.belleria.sportmanager.datamanager.team.route.EventMemberData;
import com.belleria.sportmanager.datamanager.team.route.EventRouteJSON;
import com.belleria.sportmanager.datamanager.team.train.EventTrainJSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PullEventMemberData{
    /**
     * Bound to the looper of the thread that constructs the instance; listener notification runs
     * there, not on the executor thread.
     */
    private final Handler m_Handler = new Handler();
    /**
     * Created at class load; stop replaces it, so a reference obtained earlier keeps pointing at
     * the stopped instance and callers must call getInstance again.
     */
    private static PullEventMemberData INSTANCE = new PullEventMemberData();


    private SyncMemberData m_SyncMemberData = null;
    private int m_PullSec = 5;

    protected ScheduledExecutorService m_ScheduledExecutorService = null;
    private ArrayList<PullEventListener> m_PullEventListenerList = new ArrayList<>();
    private HashMap<Long, EventMemberData> m_EventMemberDataMap = new HashMap<>();


    private String m_EventID = null;
    private RouteData m_RouteData = null;
    private Status m_Status=Status.none;
    private Type m_Type = Type.Train;
    public enum Status{
        none,pulling
    }
    private enum Type
    {
        Route,Train
    }

    private PullEventMemberData(){}

    public static PullEventMemberData getInstance(){
        return INSTANCE;
    }

    /**
     * start pull event member data
     * @param eventID event id
     * @param token user token
     */
    public void start(String eventID, String token) {
        // A second start while pulling is ignored, even for another event; the status never
        // returns to none on this instance, so restarting relies on stop swapping in a fresh one.
        if(m_Status==Status.pulling) return;
        m_SyncMemberData = new SyncMemberData(token,eventID);

        m_EventID = eventID;
        m_Status=Status.pulling;
        m_ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // Zero initial delay runs the first pull at once; the period is read here, so setPullSec
        // only affects later starts, and a value of 0 or less makes scheduleAtFixedRate throw
        // IllegalArgumentException.
        m_ScheduledExecutorService.scheduleAtFixedRate(m_Runnable_PullData,0,m_PullSec,TimeUnit.SECONDS);
    }

    /**
     * stop pull event member data
     */
    public void stop(){
        // shutdownNow attempts to interrupt a running pull and drops pending ticks.
        m_ScheduledExecutorService.shutdownNow();
        m_PullEventListenerList.clear();
        INSTANCE = new PullEventMemberData();
    }

    /**
     * set pull interval in seconds
     */
    public void setPullSec(int sec){
        m_PullSec = sec;
    }

    /**
     * register listener for notify member data
     * @param listener PullEventListener
     */
    public void registerListener(PullEventListener listener){
        m_PullEventListenerList.add(listener);
    }

    /**
     * unregister listener for notify member data
     * @param listener PullEventListener
     */
    public void unregisterListener(PullEventListener listener){
        m_PullEventListenerList.remove(listener);
    }

    /**
     * Switches real-time parsing to the route variant with this route; only the fresh instance
     * created by stop goes back to Train.
     */
    public void setRouteData(RouteData route)
    {
        m_RouteData =route;
        m_Type = Type.Route;
    }

    private class SyncMemberData{
        private HttpGet httpGet = new HttpGet();
        /**
         * Gates the two phases: false until a participants response parses, after which each tick
         * fetches real-time data instead.
         */
        private boolean hasMemberData = false;
        private String eventID = null;
        public SyncMemberData(String t_token, String t_eventID){
            eventID = t_eventID;
            httpGet.setAuthorization(t_token);
        }

        public void run(){
            //if not get members data, try to get
            if(hasMemberData){
                fetchMemberRealTimeData();
            }else{
                fetchAllJoinMembers();
            }
        }

        /**
         * Get all members realTime data(speed,power..,etc)
         */
        public void fetchMemberRealTimeData(){
            if(hasMemberData!=true) return;
            httpGet.doGet(null,HttpParams.getEventMemberDataURL(eventID),fetchMemberRealTimeCallback);
        }

        private HttpRequestListener fetchMemberRealTimeCallback = new HttpRequestListener(){
            @Override
            public void result(Object obj, String url, int code, String content) {
                if(m_Type == Type.Train)
                    EventTrainJSON.setMemberRealTimeData(m_EventMemberDataMap,content,-1);
                else
                    EventRouteJSON.setMemberRealTimeData(m_EventMemberDataMap,content,m_RouteData,-1);
                // Listeners are notified after every real-time response, whether or not parsing
                // changed anything.
                m_Handler.post(m_Runnable_NotifyListener);
            }
        };


        /**
         * Get a list of all join members
         */
        private void fetchAllJoinMembers(){
            if(hasMemberData==true) return;

            String url = HttpParams.getEventParticipantsURL(eventID);
            // Skips a second participants request while one to the same URL is still outstanding,
            // e.g. when responses take longer than the pull period.
            if(httpGet.isRequesting(url)) return;

            httpGet.doGet(null,url,fetchParticipantsCallback);
        }

        private HttpRequestListener fetchParticipantsCallback = new HttpRequestListener(){
            @Override
            public void result(Object obj, String url, int code, String content) {
                // The participants list is parsed with the route helper in both Train and Route
                // mode; on a null result the previous map stays and hasMemberData stays false.
                HashMap<Long,EventMemberData> memberDataMap = EventRouteJSON.convert2MemberData(content);
                if(memberDataMap!=null){
                    m_EventMemberDataMap = memberDataMap;
                    hasMemberData = true;
                }

                // Called unconditionally; it returns at once when the list failed to parse, so the
                // next tick retries the participants request.
                fetchMemberRealTimeData();      //Get member data after get member list
            }
        };

    }

    private Runnable m_Runnable_PullData = new Runnable() {
        @Override
        public void run() {
            m_SyncMemberData.run();
        }
    };

    private Runnable m_Runnable_NotifyListener = new Runnable() {
        @Override
        public void run() {
            Iterator<PullEventListener> iterator = m_PullEventListenerList.iterator();
            while(iterator.hasNext()){
                PullEventListener listener = iterator.next();
                // Each listener receives the shared map itself, which later callbacks may mutate
                // or replace.
                listener.memberCallback(m_EventMemberDataMap);
            }
        }
    };

    public interface PullEventListener{
        void memberCallback(HashMap<Long, EventMemberData> map);
    }
}
