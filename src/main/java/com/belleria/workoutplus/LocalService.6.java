package com.belleria.workoutplus;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import com.belleria.sportmanager.datamanager.datamodel.ChallengeRouteComputeData;
import com.belleria.workoutplus.common.Constant;
import com.belleria.workoutplus.common.Loog;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Event;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.data.Participant;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.SyncLog;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.event.EventCacheData;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.File;
import java.net.HttpCookie;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalService extends Service {

    public final String TAG = LocalService.class.getSimpleName();
    /**
     * This static field is shared by all instances and is reset to null whenever a challenge
     * record download starts.
     */
    public static ChallengeRouteComputeData mChallengeRouteComputeData = null;

    private Context mContext;

    private GetEventFromCodeListener mGetEventFromCodeListener;

    private JoinEventListener mJoinEventListener;

    DownloadQueue mdownQueue;


    public interface JoinEventListener {  //接口
        void onResult(JoinEventType type, boolean result, String eventId,int errorCode);
    }

    public enum JoinEventType {
        participate,
        exit,
        cancel,

    }


    private class JoinEventTask extends AsyncTask<String, Void, String> {

        private String eventId=null;
        private String type=null;

        @Override
        protected String doInBackground(String... params) {
            eventId=params[0];
            type=params[1];
            // Without a stored token, or without an active network, no request is sent and null is
            // returned.
            SharedPreferences userInfoPreference = getSharedPreferences("PartyDetail", MODE_PRIVATE);
            String token = userInfoPreference.getString("Belleria_Token", null);
            if (token != null && !token.isEmpty()) {
                ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                Log.v("JoinEventTask", "SyncWorkoutFromBelleria network_status chang");
                if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                    Log.d("JoinEventTask",eventId+"/"+type );
                    // The request goes to /events/<eventId>/<type> as a POST, with the token in
                    // the access-token header.
                    Request<String> request = NoHttp.createStringRequest(Constant.workoutplusapi_url + "/events/"+eventId+"/"+type, RequestMethod.POST);
                    request.addHeader("access-token", token);
                    Response<String> response = NoHttp.startRequestSync(request);
                    String s=response.get();
                    if (s != null && !s.isEmpty())
                        return s;
                } else {
                    Log.d("JoinEventTask", "無網路");
                }

            }
            return null;

        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("JoinEventTask", String.valueOf(s));
            boolean bResult = false;
            // -1 stays when there is no token, no network, an empty body or unparsable JSON. 0 is
            // used only for a successful answer.
            int errorCode = -1;
            if (s != null) {

                try {
                    JSONObject json = new JSONObject(s);
                    bResult= json.getBoolean("success");
                    // errorCode is read only on failure. If that field is missing, getInt throws
                    // after bResult is already false, so the listener sees false with -1.
                    if(!bResult)
                        errorCode= json.getInt("errorCode");
                    else
                        errorCode= 0;

                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The type string does double duty: it is the URL path segment and must also be an
            // exact JoinEventType constant name. Otherwise valueOf throws here on the main thread,
            // after the request has already been sent.
            JoinEventType ActionType=JoinEventType.valueOf(type);
            if(bResult) {
                if (ActionType == JoinEventType.participate) {
                    // participate stores joined as true and exit stores false. The database is
                    // changed only when the server reported success.
                    DataBaseUtils.updateEventJoined(MainApplication.mContext,
                            eventId, bResult);
                } else if (ActionType == JoinEventType.exit) {
                    DataBaseUtils.updateEventJoined(MainApplication.mContext,
                            eventId, !bResult);
                } else if (ActionType == JoinEventType.cancel) {
                    // A successful cancel changes the stored status to c instead of the joined
                    // flag.
                    DataBaseUtils.updateEventStatus(MainApplication.mContext, eventId,Event.EventStatus.c);

                }
            }
            if (mJoinEventListener != null)
                mJoinEventListener.onResult(ActionType,bResult,eventId,errorCode);
        }
    }


    public interface GetEventFromCodeListener {  //接口
        void onGetEvent(String qrcode);
    }

    public interface GetEventListener {  //接口
        void onGetEvent_Participants(boolean result, List<Object> participants);
        void onGetEvent_Workout(boolean result, String eventId);
        void onGetEvent_Route(boolean result, String eventId);

        void onGetEvent_Status(Event.EventStatus status);
    }

    private GetEventListener mGetEventListener;



    private class GetEventTask extends AsyncTask<Void, String, Boolean> {

        String url=Constant.workoutplusapi_url + "/events";
        boolean bGetQRCodeString=false;
        String  qrcodeString=null;
        List<Object> listParticipants = new ArrayList<Object>();
        Event.EventStatus eventStatus=null;
        /**
         * A non-empty event id wins over the code, and code 0 means no code. With neither, the URL
         * stays at the plain events endpoint and the task runs in event mode, not QR mode.
         */
        public GetEventTask(String events,int code) {

            super();
            if(events!=null && !events.isEmpty()) {
                url += "/" + events;
            }
            else if(code!=0) {
                url +="/code/"+code;
                bGetQRCodeString =true;
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            SharedPreferences userInfoPreference = getSharedPreferences("PartyDetail", MODE_PRIVATE);
            String token = userInfoPreference.getString("Belleria_Token", null);
            if (token != null && !token.isEmpty()) {
                ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                Log.v("GetEventTask", "SyncWorkoutFromBelleria network_status chang");
                if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                    Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
                    request.addHeader("access-token", token);
                    Response<String> response = NoHttp.startRequestSync(request);
                    String s = response.get();

                    if (s != null && !s.isEmpty())
                        try {
                            Log.d("GetEventTask", s);
                            JSONObject json = new JSONObject(s);
                            boolean bResult = json.getBoolean("success");
                            if (!bResult)
                                return false;
                            else {
                                JSONObject eventData = json.getJSONObject("data");
                                try {
                                    // In QR mode only this JSON string is built. Participants,
                                    // status and content are not touched, and any missing field
                                    // leaves qrcodeString null.
                                    if(bGetQRCodeString){
                                        JSONObject qrcodeobj = new JSONObject();
                                        // The built object always carries version 1 and copies the
                                        // server fields under the key names shown.
                                        qrcodeobj.put("version", 1);
                                        qrcodeobj.put("id", eventData.getString("uId"));
                                        qrcodeobj.put("title", eventData.getString("title"));
                                        JSONObject creator= eventData.getJSONObject("creator");
                                        qrcodeobj.put("ownerName", creator.getString("nickName"));
                                        qrcodeobj.put("ownerId", creator.getString("userId"));
                                        qrcodeobj.put("startTime", eventData.getString("startDatetime"));
                                        qrcodeobj.put("endTime", eventData.getString("endDatetime"));
                                        qrcodeobj.put("description", eventData.getString("description"));
                                        qrcodeobj.put("code", eventData.getInt("code"));
                                        qrcodeobj.put("content",eventData.getString("content"));
                                        qrcodeobj.put("type",eventData.getString("type"));
                                        qrcodeString=qrcodeobj.toString();
                                    }else {
                                        String eventId = eventData.getString("uId");
                                        String eStr = eventData.getString("type");
                                        String statusStr=eventData.getString("status");
                                        String fileUrl=eventData.getString("file");
                                        // An unknown status name throws and is caught by the inner
                                        // catch. eventStatus stays null, and onGetEvent_Status is
                                        // then skipped.
                                        eventStatus=Event.EventStatus.valueOf(statusStr);
                                        Loog.d("GetEventTask", " " +
                                                eventId+
                                                "/"+eStr+
                                                "/"+statusStr);

                                        Event.EventType EventType=Event.EventType.valueOf(eStr);
                                        // Content is fetched only when nothing is stored locally
                                        // for this event: no EVENT route with this id, or no plan
                                        // rows for it. An existing local copy is kept and never
                                        // refreshed here.
                                        boolean bGetContent=true;
                                        if( EventType== Event.EventType.route ){
                                            if (DataBaseUtils.readMyRoute(MainApplication.mContext, eventId,"EVENT") != null) {
                                                bGetContent =false;
                                            }
                                        }
                                        else {
                                            // For non-route events the id must parse as a long, or
                                            // parsing stops here and no participants are read.
                                            List<Plan> list = DataBaseUtils.queryDataFromId(MainApplication.mContext,
                                                    Long.parseLong(eventId));
                                            if (!list.isEmpty()) {
                                                //我抓過的課表檔案 保留
                                                bGetContent =false;
                                            }
                                        }
                                        Loog.d("GetEventTask"," bGetContent~"+Boolean.toString(bGetContent));
                                        if(bGetContent) {
                                            // The same access token header is sent to the file URL
                                            // as to the API.
                                            request = NoHttp.createStringRequest(fileUrl, RequestMethod.GET);
                                            request.addHeader("access-token", token);
                                            response = NoHttp.startRequestSync(request);
                                            String jsonStr = response.get();

                                            if (EventType == Event.EventType.route) {
                                                // The content task reports on its own through
                                                // onGetEvent_Route or onGetEvent_Workout, separately
                                                // from the participant result of this task.
                                                new CreateEvent_RouteTask(jsonStr, eventId).execute();
                                            } else if (EventType == Event.EventType.workout) {
                                                new CreateEvent_WorkoutTask(jsonStr, eventId).execute();
                                            }
                                        }
                                        JSONArray participants = eventData.optJSONArray("participants");
                                        if (participants != null) {
                                            for (int i = 0, nCount = participants.length(); i < nCount; i++) {
                                                JSONObject participant = participants.getJSONObject(i);
                                                int userId = participant.getInt("userId");
                                                String nickName = participant.optString("nickName");
                                                String headURL = participant.optString("headURL");

                                                JSONObject activity = participant.optJSONObject("activity");
                                                Participant user = new Participant(userId, nickName,headURL);
                                                if (activity != null) {
                                                    String finishDatetime = activity.optString("finishDatetime");
                                                    String file = activity.optString("file");
                                                    // -1 marks an absent completionRate, so a real rate
                                                    // is set only when the server sent one.
                                                    int completionRate = activity.optInt("completionRate", -1);
                                                    if (finishDatetime != null) {
                                                        user.setActivity_finishDatetime(finishDatetime);
                                                    }
                                                    if (file != null) {
                                                        user.setActivity_file(file);
                                                    }
                                                    if(completionRate!=-1) {
                                                        user.setActivity_completionRate(completionRate);
                                                    }
                                                }
                                                // userIndex is the participant's position in the
                                                // server array, starting at 0.
                                                user.setUserIndex(i);
                                                listParticipants.add(user);
                                            }
                                        }
                                    }
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // True only means the server answered with success true. Failures
                            // inside the inner try are swallowed, so the caller can get true with
                            // an empty participant list, a null QR string or a null status.
                            return true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                }
                else{
                    Log.d("GetEventTask", "無網路");
                }

            }
            return false;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // In QR mode only the code listener is called, and it gets null on any failure. In
            // event mode the participant callback always fires, even with an empty list, and the
            // status callback fires only when a status was parsed.
            if(bGetQRCodeString){
                if(mGetEventFromCodeListener!=null)
                    mGetEventFromCodeListener.onGetEvent(qrcodeString);
            }
            else {
                if (mGetEventListener != null) {
                    mGetEventListener.onGetEvent_Participants(result, listParticipants);
                    if(eventStatus !=null)
                        mGetEventListener.onGetEvent_Status(eventStatus);
                }
            }
        }
    }


    private class CreateEvent_WorkoutTask extends AsyncTask<Void, Void, Boolean> {
        private String eventId=null;
        private String json=null;
        public CreateEvent_WorkoutTask(String item, String id) {
            super();
            json=item;
            eventId=id;
        }


        @Override
        protected Boolean doInBackground(Void... params) {

            boolean bResult = false;
            try {
                long now=System.currentTimeMillis();
                // The event id must be numeric, because it becomes the plan's database id.
                long DbId=Long.parseLong(eventId);
                Log.d(TAG,"CreateEvent_WorkoutTask DbId="+DbId);
                JSONObject jsonObject = new JSONObject(json);
                JSONObject data = jsonObject.getJSONObject("data");
                // The event id overwrites the id of the plan, of every topic and of every item, so
                // the whole plan is keyed by the event.
                data.put("id",DbId);
                JSONArray topics = data.getJSONArray("topics");
                for (int i = 0, nTopics = topics.length(); i < nTopics; i++) {
                    JSONObject topic = topics.getJSONObject(i);
                    topic.put("id",DbId);
                    JSONArray items = topic.getJSONArray("items");
                    for (int j = 0, nItems = items.length(); j < nItems; j++) {
                        JSONObject item = items.getJSONObject(j);
                        item.put("id",DbId);
                    }
                }
                // The stored update time is the moment of insertion. The Z pattern writes the zone
                // offset without a colon, such as "+0800".
                data.put("updateDatetime",Utils.getDateTime("yyyy-MM-dd'T'HH:mm:ssZ",now));

                Plan plan=insertDbPlan(jsonObject);
                // A SyncLog row is written only when insertDbPlan returned a plan. Otherwise the
                // result stays false.
                if(plan !=null) {
                    String id=String.valueOf(plan.getId());
                    String name = plan.getTitle();
                    long logTime = new Date().getTime();
                    String  path=getPlanFileName(plan);
                    SyncLog log=new SyncLog(id,1,"EVENT",1,"",name,logTime,0,path);
                    DataBaseUtils.insertSyncLog(MainApplication.mContext, log);
                    bResult=true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return bResult;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Both listeners are told, and either may be null.
            if (mCreateEventListener != null)
                mCreateEventListener.onResult(result,eventId);
            if (mGetEventListener != null)
                mGetEventListener.onGetEvent_Workout(result,eventId);
        }
    }

    private class CreateEvent_RouteTask extends AsyncTask<Void, Void, Boolean> {
        private String eventId=null;

        private String json=null;
        public CreateEvent_RouteTask(String item,String id) {
            super();
            json=item;
            eventId=id;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean bResult = false;
            try {
                long now=System.currentTimeMillis();
                String GUID=eventId;
                JSONObject jsonObject = new JSONObject(json);
                JSONObject result = jsonObject.getJSONObject("result");
                // GUID is put into the JSON before it is saved, so the saved file carries the
                // event id.
                result.put("GUID",GUID);
                MyRoute route = new MyRoute();
                route.setId(GUID);
                route.setType("EVENT");
                // An already stored EVENT route leaves bResult false. Callers cannot tell "already
                // present" from "failed".
                boolean bExist = DataBaseUtils.isRouteExist(MainApplication.mContext, route.getId(), route.getType());
                if(!bExist) {
                    route.setName(result.getString("name"));
                    // Numbers are read as strings and parsed. A non-numeric value throws and the
                    // whole task reports false.
                    route.setDistance(Double.valueOf(result.getString("distance")));
                    route.setAscent(Double.valueOf(result.getString("ascent")));
                    route.setDescent(Double.valueOf(result.getString("descent")));
                    route.setDifficulty(Integer.valueOf(result.getString("difficulty")));
                    route.setPic_url(result.getString("thumb"));
                    String updateDatetimeStr=result.getString("updateDatetime");
                    // The server time must carry an offset like "+0800". A "Z" suffix or an offset
                    // with a colon fails the parse, and no route is stored.
                    SimpleDateFormat updateDatetimeFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                    Date d =updateDatetimeFormat.parse(updateDatetimeStr);
                    // The time is kept in local time without an offset, in the format "yyyy-MM-dd
                    // HH:mm:ss".
                    route.setDatetimeUpdate(Utils.getDateTime("yyyy-MM-dd HH:mm:ss",d.getTime()));
                    route.setDatetimeCreate(Utils.getDateTime("yyyy-MM-dd HH:mm:ss",now));
                    // The file is saved as route/event/<id>.json under the app's external files
                    // directory.
                    File dir = new File(getExternalFilesDir(null), "route" + File.separator + "event");
                    String fileName=route.getId() + ".json";
                    String filePath=new File(dir, fileName).getPath();

                    // The database row is inserted only after the file is saved, so a stored route
                    // always has its file path set.
                    if (Utils.saveJsonFile(jsonObject, filePath)) {
                        route.setFilePath(filePath);

                        // -1 from insertRoute means the row was not inserted. In that case no sync
                        // log or chart data is written.
                        if (DataBaseUtils.insertRoute(MainApplication.mContext, route) != -1) {
                            String id=route.getId();
                            String GUIDStr=route.getId();
                            String name=route.getName();
                            long logTime=new Date().getTime();
                            // This log stores only the file name, while the workout log stores the
                            // value from getPlanFileName.
                            SyncLog log=new SyncLog(id,2,"EVENT",1,GUIDStr,name,logTime,0,fileName);
                            DataBaseUtils.insertSyncLog(MainApplication.mContext, log);
                            handleRouteChartString(jsonObject,id,"EVENT");
                            bResult=true;
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bResult;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mCreateEventListener != null)
                mCreateEventListener.onResult(result,eventId);
            if (mGetEventListener != null)
                mGetEventListener.onGetEvent_Route(result,eventId);
        }
    }




    public interface CreateEventListener {  //接口
        void onResult(boolean result, String eventId);
    }

    private CreateEventListener mCreateEventListener;

    private class CreateEventTask extends AsyncTask<Void, Void, String> {
        /**
         * route is the default, but the constructor always overwrites it with the given type.
         */
        Event.EventType type= Event.EventType.route;
        String name,startDatetime,endDatetime,content,description;
        File sportFile =null;

        public CreateEventTask(Event.EventType type,String name,String startDatetime,String endDatetime,
                               String content,String description,String sportFile) {
            super();
            this.type=type;
            this.name=name;
            this.startDatetime=startDatetime;
            this.endDatetime=endDatetime;
            this.content=content;
            this.description=description;
            // sportFile is kept only when the path exists. Otherwise it stays null and is still
            // passed as uploadFile.
            if(sportFile!=null) {
                File file = new File(sportFile);
                if (file.exists()) {
                    this.sportFile = file;
                }
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            SharedPreferences userInfoPreference = getSharedPreferences("PartyDetail", MODE_PRIVATE);
            String token = userInfoPreference.getString("Belleria_Token", null);
            if (token != null && !token.isEmpty()) {
                ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                Log.v("CreateEventTask", "SyncWorkoutFromBelleria network_status chang");
                if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                    Request<String> request = NoHttp.createStringRequest(Constant.workoutplusapi_url + "/events", RequestMethod.POST);
                    request.addHeader("access-token", token);

                    request.add("title", name);
                    request.add("type",type.name());
                    request.add("startDatetime",startDatetime);
                    request.add("endDatetime",endDatetime);
                    request.add("content",content);
                    request.add("description",description);
                    // Events created here are always sent with privacy "p".
                    request.add("privacy","p");
                    request.add("uploadFile",sportFile);
                    Response<String> response = NoHttp.startRequestSync(request);
                    String s=response.get();
                    if (s != null && !s.isEmpty())
                        return s;
                }
                else{
                    Log.d("CreateEventTask", "無網路");
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null) {
                Log.d("CreateEventTask", s);
               try {
                   JSONObject json = new JSONObject(s);
                   boolean bResult = json.getBoolean("success");
                   if (bResult) {
                       JSONObject data = json.getJSONObject("data");
                       String id;
                       int code;
                       try {
                           id = data.getString("id");
                           code = data.getInt("code");
                           Loog.d("CreateEventTask", " "+id+"/"+code);
                           Event event = new Event(id, type);
                           // The server id is used for both the event id and the content id. For
                           // workout events it must be numeric, as CreateEvent_WorkoutTask parses
                           // it as a long.
                           event.setContent_id(id);
                           event.setName(name);
                           event.setStart_DATETIME(startDatetime);
                           event.setEnd_DATETIME(endDatetime);
                           event.setDescription(description);
                           event.setServerCode(code);
                           event.setContent(content);
                           // The creator is stored as already joined to the new event.
                           event.setIsJoind(true);
                           SharedPreferences userInfoPreference = getSharedPreferences("PartyDetail", MODE_PRIVATE);
                           String userId = userInfoPreference.getString("Belleria_UserId", null);
                           String nickName = userInfoPreference.getString("Belleria_NickName", null);
                           try {
                               // A missing or non-numeric stored user id throws here. That skips
                               // the owner name as well, but the event is still inserted.
                               event.setOwnerId(Integer.parseInt(userId));
                               event.setOwnerName(nickName);
                           }catch (Exception e) {
                               e.printStackTrace();
                           }
                           DataBaseUtils.insertEvent(MainApplication.mContext, event);
                           // With no kept sport file this throws, and the outer catch handles it
                           // after the event row is already inserted, so no content task starts.
                           String fileStr=Utils.readTextFile(sportFile.getPath());
                           if( type== Event.EventType.route ){
                                new CreateEvent_RouteTask(fileStr,id).execute();
                           }
                           else if(type== Event.EventType.workout){
                               new CreateEvent_WorkoutTask(fileStr,id).execute();
                           }
                       } catch (Exception e) {
                           e.printStackTrace();
                       }
                   }
               }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else{
                Log.d("CreateEventTask", "s=null");
            }
        }
    }

    class DonwloadChallengeRouteRecordFit extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... param) {
            SharedPreferences userInfoPreference = getSharedPreferences("PartyDetail", MODE_PRIVATE);
            String token = userInfoPreference.getString("Belleria_Token", null);
            if(token !=null && !token.isEmpty()){
                File fileCache = EventCacheData.getFileCachePath(MainApplication.mContext);
                DownloadRequest downloadRequest = NoHttp.createDownloadRequest(param[0],
                        fileCache.getPath(), "ChallengeRouteRecord.fit", true,true);
                // This request sends the token as an "accessToken" cookie, not as the access-token
                // header the other requests use.
                downloadRequest.addHeader(new HttpCookie("accessToken", token));

                // The last path segment of the URL becomes the queue's request id. It stays 0 when
                // that segment is not an integer.
                int routeId=0;
                try {
                    Uri uri = Uri.parse(param[0]);
                    routeId = Integer.parseInt(uri.getLastPathSegment());
                }catch (Exception e) {
                    e.printStackTrace();
                }
                // mdownQueue is used without a null check and must exist before this task runs.
                // The download finishes later in the queue, so this task always returns null.
                mdownQueue.add(routeId, downloadRequest, mdownloadChallengeRouteListener);


            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The shared compute data is cleared on the main thread before each new download
            // starts, so no earlier result stays visible while the new one loads.
            mChallengeRouteComputeData =null;

        }
    }

    public interface DonwloadChallengeRouteRecordListener {
        void onResult(boolean bGetFit);
    }
}
