package com.belleria.workoutplus;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import com.belleria.workoutplus.common.Constant;
import com.belleria.workoutplus.common.Loog;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.FileSource;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.SyncLog;
import com.belleria.workoutplus.data.UploadFile;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.device.ProductInfoProvider;
import com.belleria.workoutplus.setting.PartyDetailFragment;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.File;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalService extends Service {
    public final String TAG = LocalService.class.getSimpleName();

    private DownloadTeamRideFinishedListener mDownloadTeamRideFinishedListener;
    private UploadWorkoutListener mUploadWorkoutListener;
    private Context mContext;

    /**
     * Called after a workout upload the server accepted.
     */
    public interface UploadWorkoutListener {
        void uploadFinished(long planId);
    }


    /**
     * Reports team ride downloads; onRouteFinished gets the GUID that was requested.
     */
    public interface DownloadTeamRideFinishedListener {
        void onPlanFinished(boolean success, long planId);

        void onRouteFinished(boolean success, String id);
    }


    public interface RefreshListener {
        void onRefreshPlan();

        void onRefreshRecord();
        void onRefreshRoute();
    }

    /**
     * Fetches one route by GUID, stores it as a JSON file and a route row, and reports the outcome
     * to the team ride listener.
     */
    private class DownloadRouteByGUID extends AsyncTask<String, Void, MyRoute> {
        private boolean needBroadCast = false;
        private String id = "";

        public void setNeedBroadCast(boolean flag) {
            needBroadCast = flag;
        }

        protected MyRoute doInBackground(String... strings) {
            String json = null;

            MyRoute myRoute = new MyRoute();

            // Stored in a field so onPostExecute can report the same id to the listener.
            id = strings[0];
            Log.d(TAG, "DownloadRouteByGUID - id=" + id);

            Request<String> route_request = NoHttp.createStringRequest(Constant.webapi_url + "route/" + id, RequestMethod.POST);
            route_request.addHeader(new HttpCookie("accessToken", PartyDetailFragment.getBelleriaToken(mContext)));

            Response<String> routeResponse = NoHttp.startRequestSync(route_request);
            json = routeResponse.get();

            Log.d(TAG, "json=" + json);

            if (routeResponse == null || !routeResponse.isSucceed() || json.isEmpty()) {
                Log.d(TAG, "Exception:" + "111");
                return null;
            }

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(json);
                // "result" is read as a string and parsed again as its own object.
                JSONObject jsonRoute = new JSONObject(jsonObject.getString("result"));
                myRoute.setId(jsonRoute.getString("GUID"));
                myRoute.setType("X");

                // A route already stored under this GUID and type "X" returns null, so the
                // listener reports false for it as well.
                if (DataBaseUtils.isRouteExist(mContext, myRoute.getId(), myRoute.getType())) {
                    return null;
                }

                myRoute.setName(jsonRoute.getString("name"));
                myRoute.setDistance(Double.valueOf(jsonRoute.getString("distance")));
                myRoute.setAscent(Double.valueOf(jsonRoute.getString("ascent")));
                myRoute.setDescent(Double.valueOf(jsonRoute.getString("descent")));
                myRoute.setDifficulty(Integer.valueOf(jsonRoute.getString("difficulty")));
                myRoute.setPic_url(jsonRoute.getString("thumb"));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "JSONException:" + e.toString());
                return null;
            }

            try {
                File dir = new File(getExternalFilesDir(null), "route" + File.separator + "Belleria");
                String json_file_name = myRoute.getId() + ".json";
                String json_filepath = new File(dir, json_file_name).getPath();

                // The JSON file is written first; the route row, the sync log and the chart data
                // are only created when both the save and the insert succeed.
                if (Utils.saveJsonFile(jsonObject, json_filepath)) {
                    myRoute.setFilePath(json_filepath);
                    long result = DataBaseUtils.insertRoute(mContext, myRoute);
                    if (result != -1) {
                        String act_id = myRoute.getId();
                        String act_guid = myRoute.getId();
                        String act_title = myRoute.getName();
                        long act_create_time = new Date().getTime();
                        int act_action = 1;
                        // 0 = success
                        int act_status = 0;

                        // data type 2 = route
                        SyncLog syncLog = new SyncLog(act_id, 2, "X", act_action, act_guid, act_title, act_create_time, act_status, json_file_name);
                        DataBaseUtils.insertSyncLog(mContext, syncLog);

                        // Runs after the sync log is written and only for a newly inserted route.
                        LocalService.handleRouteChartString(jsonObject, act_id, "X");
                        return myRoute;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Exception:" + e.toString());
                return null;
            }

            // Reached when the file save failed or insertRoute returned -1; nothing is logged to
            // the sync table then.
            return null;
        }

        @Override
        protected void onPostExecute(MyRoute result) {
            super.onPostExecute(result);

            if (result != null) {
                Log.d("DownloadRouteByGUID", "download_route_over:" + result.getName());
                if (mDownloadTeamRideFinishedListener != null) {
                    mDownloadTeamRideFinishedListener.onRouteFinished(true, id);
                }
            } else {
                if (mDownloadTeamRideFinishedListener != null) {
                    mDownloadTeamRideFinishedListener.onRouteFinished(false, id);
                }
            }

        }
    }
    DownloadQueue mdownQueue;

    /**
     * Queues a FIT file download for one record id into the app's "fit" folder when a token is
     * stored.
     */
    class DownloadRecordFit extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... strings) {
            SharedPreferences settings = getSharedPreferences("PartyDetail", 0);
            String accessToken = settings.getString("Belleria_Token", null);
            // A missing or empty token makes the task do nothing and return null.
            if (accessToken != null && !accessToken.isEmpty()) {
                String fileName = strings[0] + ".fit";
                File dir = MainApplication.mContext.getExternalFilesDir("fit");

                DownloadRequest request = NoHttp.createDownloadRequest(Constant.webapi_url + "record/download/" + strings[0], dir.getPath(), fileName, true, false);
                request.addHeader(new HttpCookie("accessToken", accessToken));
                // The record id must be numeric: it becomes the download queue's request id, and
                // parseInt throws on anything else.
                int id = Integer.parseInt(strings[0]);
                mdownQueue.add(id, request, mdownlistener);

            }

            return null;
        }

        protected void onPostExecute(String json) {
            super.onPostExecute(json);
        }
    }

    /**
     * Lists records between two times for this user's devices and queues FIT downloads for those
     * not yet handled locally.
     */
    class SyncRecordFromBelleria extends AsyncTask<Long, Void, String> {

        protected String doInBackground(Long... params) {

            SharedPreferences settings = getSharedPreferences("PartyDetail", 0);
            String accessToken = settings.getString("Belleria_Token", null);
            if (accessToken != null && !accessToken.isEmpty()) {

                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                Log.v("SyncRecordFromBelleria", "SyncRecordFromBelleria network_status chang");
                if (activeNetwork != null && activeNetwork.isAvailable()) {

                    // Joins the product IDs with commas, e.g. [A, B, C] gives "A,B,C"; an empty
                    // list sends "".
                    ArrayList allProductIDArray = ProductInfoProvider.getAllProductID();
                    String espProductID = "";
                    for (int i = 0; i < allProductIDArray.size(); i++) {
                        espProductID += allProductIDArray.get(i);
                        if (i != allProductIDArray.size() - 1) {
                            espProductID += ",";
                        }
                    }

                    long sTime = params[0];
                    long eTime = params[1];

                    int count = -1;

                    Log.d("SyncRecordFromBelleria", "sTime=" + Utils.getDateTime("yyyy-MM-dd HH:mm:ss", sTime));
                    Log.d("SyncRecordFromBelleria", "eTime=" + Utils.getDateTime("yyyy-MM-dd HH:mm:ss", eTime));

                    Request<String> request = NoHttp.createStringRequest(Constant.webapi_url + "record/my_lists", RequestMethod.POST);
                    request.addHeader(new HttpCookie("accessToken", accessToken));
                    request.add("sTime", sTime);
                    request.add("eTime", eTime);
                    request.add("count", count);
                    request.add("devices", espProductID);

                    Response<String> response = NoHttp.startRequestSync(request);
                    String json = response.get();

                    if (response != null && response.isSucceed() && !json.isEmpty()) {
                        Log.d("SyncRecordFromBelleria", json + "");
                        return json;
                    }

                } else {
                    Log.d("SyncRecordFromBelleria", "無網路");

                }
            }

            return null;
        }

        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            // Null means no token, no network, or a failed or empty reply.
            if (json == null) return;

            try {
                JSONObject jObject = new JSONObject(json);
                JSONObject jObjResult = jObject.getJSONObject("result");

                JSONArray jsonArray = jObjResult.getJSONArray("data");

                Loog.d("SyncRecordFromBelleria", "SyncRecordFromBelleria jsonArray.length()= " + jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        String recordID = jsonArray.getJSONObject(i).getString("id");
                        String GUID = jsonArray.getJSONObject(i).getString("GUID");

                        List<SyncLog> _downedSyncLog_list = DataBaseUtils.queryDownedRecordSyncLog(MainApplication.mContext, recordID);
                        // Only the first download log for this record is checked; status 0 there
                        // means it is already downloaded.
                        if (_downedSyncLog_list != null && !_downedSyncLog_list.isEmpty()) {
                            if(_downedSyncLog_list.get(0).status == 0) {
                                continue;
                            }
                        }
                        // A record whose GUID has any upload log came from this app and is not
                        // fetched again.
                        List<SyncLog> _uploadedSyncLog_list = DataBaseUtils.queryUploadedRecordSyncLog(MainApplication.mContext, GUID);
                        if (_uploadedSyncLog_list != null && !_uploadedSyncLog_list.isEmpty()) {
                            continue;
                        }
                        // The value is discarded; a record without "beginDatetime" throws here and
                        // is skipped by the catch.
                        jsonArray.getJSONObject(i).getString("beginDatetime");
                        new DownloadRecordFit().execute(recordID);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads one plan's JSON file and logs the result as a workout sync entry.
     */
    class UploadWorkoutJSON extends AsyncTask<String, Void, String> {

        String mAction = "UPLOAD_WORKOUT";
        Plan plan;
        public UploadWorkoutJSON(String mAction,Plan plan) {
            this.mAction = mAction;
            this.plan = plan;
            Loog.d("UploadWorkoutJSON","Plan: " +plan.getId());
        }

        protected String doInBackground(String... params) {

            SharedPreferences settings = getSharedPreferences("PartyDetail", 0);
            String accessToken = settings.getString("Belleria_Token", null);
            // Needs a non-empty token and a plan; otherwise nothing is sent and nothing is logged.
            if (accessToken != null && !accessToken.isEmpty() && plan != null) {
                UploadFile uploadFile = newUploadFile(FileSource.WORKOUTPLUS,plan.getJsonFilePath());
                // A missing file returns before the try, so no sync log row is written for it.
                if (uploadFile == null || !uploadFile.exists()) return null;

                String mimeType = Utils.getMimeType(uploadFile.getPath());
                Loog.d("UploadWorkoutJSON","mimeType="+mimeType);
                // Only files whose type Utils.getMimeType gives as exactly "json" are uploaded.
                if (mimeType == null || !mimeType.equals("json")) return null;

                // action 0 = upload; status 0 = success, 1 = failure
                int actionType = 0;
                // Starts as failure; only a reply with "success" true sets it to 0, so every other
                // path is logged as a failed upload.
                int status = 1;
                String errorMsg = "";
                // The plan id doubles as the server uId and, on success, as the logged upload
                // name.
                String guid = String.valueOf(plan.getId());
                String title = plan.getTitle();
                String file_name = uploadFile.getName();
                String uploadName = "";
                try {
                    Request<String> request = NoHttp.createStringRequest(Constant.workoutplusapi_url+"/storage/workout", RequestMethod.POST);
                    request.addHeader("access-token", accessToken);
                    request.add("uId", guid);
                    request.add("updateTime", plan.getUpdateDatetime());
                    request.add("uploadFile",uploadFile);

                    Response<String> response = NoHttp.startRequestSync(request);
                    String json = response.get();

                    if (response == null || !response.isSucceed() || json.isEmpty()) {
                        errorMsg = "ResponseCode: "+response.responseCode();
                        status = 1;
                    } else {
                        Log.d("UploadWorkoutJSON","("+guid+"/"+plan.getUpdateDatetime()+")"+json);
                        JSONObject jObject = null;
                        boolean success = false;
                        int errorCode =0;
                        try {
                            jObject = new JSONObject(json);
                            errorCode = jObject.optInt("errorCode");
                            success = jObject.optBoolean("success");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            success = false;
                        }
                        if(success) {
                            status = 0;
                            uploadName = guid;
                            errorMsg = "";
                        } else {
                            status = 1;
                            uploadName = "";
                            // The server's error code is kept as the log's error text.
                            errorMsg = String.valueOf(errorCode);
                        }
                        // This return still runs the finally block below, so a parsed reply,
                        // success or not, is written to the sync log before the task ends.
                        return null;
                    }

                } catch (Exception e) {
                    errorMsg = e.getMessage();
                    status = 1;
                    uploadName = "";
                } finally {
                    long act_create_time = new Date().getTime();
                    // data type 1 = workout
                    SyncLog syncLog = new SyncLog(guid, 1, "Self", actionType, uploadName, title, act_create_time, status, file_name,errorMsg);
                    DataBaseUtils.insertSyncLog(mContext, syncLog);

                    // This listener call happens inside doInBackground, so it runs on the worker
                    // thread rather than in onPostExecute.
                    if(status == 0 && mUploadWorkoutListener != null) {
                        mUploadWorkoutListener.uploadFinished(plan.getId());
                    }
                }
            }

            return null;
        }

        protected void onPostExecute(String json) {
            super.onPostExecute(json);
        }
    }

    /**
     * Checks one workout on the server and uploads the local copy when the server lacks it (code
     * 201) or the comparison is positive.
     */
    class ReSyncWorkoutFromBelleria extends AsyncTask<Long, Void, String> {
        long dataId;
        public ReSyncWorkoutFromBelleria() {
            super();
            dataId =0;
        }

        protected String doInBackground(Long... params) {

            SharedPreferences settings = getSharedPreferences("PartyDetail", 0);
            String accessToken = settings.getString("Belleria_Token", null);
            if (accessToken != null && !accessToken.isEmpty()) {

                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                Log.v("ReSyncWorkoutFromBelleria", "ReSyncWorkoutFromBelleria network_status chang");
                if (activeNetwork != null && activeNetwork.isAvailable()) {

                    // Kept in a field so onPostExecute can find the plan for the 201 case.
                    dataId = params[0];
                    Log.d("ReSyncWorkoutFromBelleria", "mPlan id=" + dataId);

                    Request<String> request = NoHttp.createStringRequest(Constant.workoutplusapi_url+"/storage/workout/"+dataId, RequestMethod.GET);
                    request.addHeader("access-token", accessToken);

                    Response<String> response = NoHttp.startRequestSync(request);
                    String json = response.get();

                    // The body is returned whatever the HTTP status is; any non-empty reply is
                    // parsed in onPostExecute.
                    if (json != null && !json.isEmpty()) {
                        return json;
                    }

                } else {
                    Log.d("ReSyncWorkoutFromBelleria", "無網路");

                }
            }

            return null;
        }

        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            if (json == null) return;

            JSONObject jData = null;
            try {
                jData = new JSONObject(json);
                // getBoolean and getInt throw if the field is missing, and the outer catch drops
                // the reply.
                boolean success = jData.getBoolean("success");
                if(!success) {
                    int errorCode = jData.getInt("errorCode");
                    Loog.d("ReSyncWorkoutFromBelleria", "errorCode=" + errorCode);
                    // Error code 201 makes this task upload the local plan for dataId; other error
                    // codes are only logged.
                    if(errorCode == 201) {
                        try {
                            List<Plan> plans = DataBaseUtils.queryDataFromId(mContext, dataId);
                            // An empty result makes get(0) throw, and the catch turns that into no
                            // upload.
                            Plan plan = plans.get(0);
                            new UploadWorkoutJSON("UPLOAD_WORKOUT",plan).execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    JSONObject data = jData.getJSONObject("data");
                    try {
                        String uId = data.getString("uId");
                        String updateTime = data.getString("updateTime");
                        long _uid = Long.parseLong(uId);
                        long update_time = Utils.stringDateToTime("yyyy-MM-dd'T'HH:mm:ssZ", updateTime);
                        int compareValue = DataBaseUtils.compareDataNewer(mContext, _uid, "Self", update_time);
                        Loog.d("ReSyncWorkoutFromBelleria", " " + uId + "/" + updateTime + "/" + compareValue);
                        // Only a positive comparison uploads here; unlike the list sync, this task
                        // never downloads.
                        if(compareValue > 0) {
                            try {
                                List<Plan> plans = DataBaseUtils.queryDataFromId(mContext, _uid);
                                Plan plan = plans.get(0);
                                new UploadWorkoutJSON("UPLOAD_WORKOUT",plan).execute();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares the server workout list for a time range with local data, uploading or downloading
     * each entry, then uploads local workouts absent from the list.
     */
    class SyncWorkoutFromBelleria extends AsyncTask<Long, Void, String> {

        protected String doInBackground(Long... params) {

            SharedPreferences settings = getSharedPreferences("PartyDetail", 0);
            String accessToken = settings.getString("Belleria_Token", null);
            if (accessToken != null && !accessToken.isEmpty()) {

                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                Log.v("SyncWorkoutFromBelleria", "SyncWorkoutFromBelleria network_status chang");
                if (activeNetwork != null && activeNetwork.isAvailable()) {
                    long start = params[0];
                    long end = params[1];
                    Log.d("SyncWorkoutFromBelleria", "start=" + Utils.getDateTime("yyyy-MM-dd HH:mm:ss", start));
                    Log.d("SyncWorkoutFromBelleria", "end=" + Utils.getDateTime("yyyy-MM-dd HH:mm:ss", end));

                    Request<String> request = NoHttp.createStringRequest(Constant.workoutplusapi_url+"/storage/workout?start="+start+"&end="+end, RequestMethod.GET);
                    request.addHeader("access-token", accessToken);

                    Response<String> response = NoHttp.startRequestSync(request);
                    String json = response.get();

                    if (json != null && !json.isEmpty()) {
                        return json;
                    }

                } else {
                    Log.d("SyncWorkoutFromBelleria", "無網路");

                }
            }

            return null;
        }

        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            if (json == null) return;

            try {
                HashSet<String> uidSet = new HashSet<String>();

                JSONObject jObject = new JSONObject(json);
                String _data = jObject.getString("data");
                JSONArray jsonArray = new JSONArray(_data);

                Loog.d("SyncWorkoutFromBelleria", "SyncWorkoutFromBelleria jsonArray.length()= " + jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        String uId = jsonArray.getJSONObject(i).getString("uId");
                        // The uId is added before the status check and before the other fields are
                        // read, so even rows with a status other than "y", or rows that later
                        // throw, count as known to the server and are left out of the upload pass
                        // below.
                        uidSet.add(uId);
                        String updateTime = jsonArray.getJSONObject(i).getString("updateTime");
                        String status = jsonArray.getJSONObject(i).getString("status");
                        // Only rows with status "y" (any case) are compared with local data.
                        if(status.equalsIgnoreCase("y")) {
                            String file = jsonArray.getJSONObject(i).getString("file");
                            long _uid = Long.parseLong(uId);
                            long update_time = Utils.stringDateToTime("yyyy-MM-dd'T'HH:mm:ssZ", updateTime);
                            int compareValue = DataBaseUtils.compareDataNewer(mContext, _uid, "Self", update_time);
                            Loog.d("SyncWorkoutFromBelleria", " "+uId+"/" + updateTime + "/" + status+"/"+compareValue+"/"+file);
                            // A positive result uploads the local plan; 0 does nothing; -1
                            // downloads with DOWNLOAD_WORKOUT_SAVE; any other nonzero value
                            // downloads with DOWNLOAD_WORKOUT_UPDATE.
                            if(compareValue > 0) {
                                try {
                                    List<Plan> plans = DataBaseUtils.queryDataFromId(mContext, _uid);
                                    Plan plan = plans.get(0);
                                    new UploadWorkoutJSON("UPLOAD_WORKOUT",plan).execute();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if(compareValue != 0) {
                                String action = "DOWNLOAD_WORKOUT_SAVE";
                                if(compareValue != -1) {
                                    action = "DOWNLOAD_WORKOUT_UPDATE";
                                }
                                new DonwloadWorkoutJSON(action).execute(file);
                            }
                        } else {
                            Loog.d("SyncWorkoutFromBelleria", " "+uId+"/" + updateTime + "/" + status+"/");
                        }

                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // upload every local workout the server does not know yet
                String[] selects = {"Self"};
                // Only shown plans of type "Self" are considered; any of them whose id did not
                // appear as a uId in the server list is uploaded.
                List<Plan> _plans = DataBaseUtils.queryAllData(mContext, "_isShow=1 AND _type=?", selects,"");
                Iterator<Plan> planIterator = _plans.iterator();
                while (planIterator.hasNext()) {
                    Plan plan = planIterator.next();
                    boolean isContain = uidSet.contains(String.valueOf(plan.getId()));
                    if(isContain) {
                        // Removal goes through the iterator; removing from the list inside a
                        // for-each loop would throw ConcurrentModificationException.
                        planIterator.remove();
                    }
                }
                for(Plan plan :_plans) {
                    new UploadWorkoutJSON("UPLOAD_WORKOUT",plan).execute();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Fetches a workout JSON from the given URL and hands it to SaveWorkout.
     */
    class DonwloadWorkoutJSON extends AsyncTask<String, Void, String> {

        String mAction = "DOWNLOAD_WORKOUT_SAVE";

        public DonwloadWorkoutJSON(String action) {
            this.mAction = action;
            Loog.d("DonwloadWorkoutJSON","mAction: " +mAction);
        }

        @Override
        protected String doInBackground(String... urls) {
            SharedPreferences settings = getSharedPreferences("PartyDetail", 0);
            String accessToken = settings.getString("Belleria_Token", null);
            if (accessToken != null && !accessToken.isEmpty()) {

                Loog.d("DonwloadWorkoutJSON", "file= " + urls[0]);
                Request<String> request = NoHttp.createStringRequest(urls[0]);
                request.addHeader("access-token", accessToken);

                Response<String> response = NoHttp.startRequestSync(request);
                String json = response.get();
                if (json != null && !json.isEmpty()) {
                    return json;
                }
            }

            return null;
        }

        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            // The downloaded JSON goes to SaveWorkout with the action picked by the list sync.
            if (json == null) return;
            new SaveWorkout(mAction).execute(json);
        }
    }
}
