package com.belleria.workoutplus;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;
import com.teldarix.stravazpot.common.api.StravaConfig;
import com.teldarix.stravazpot.route.api.RouteAPI;
import com.teldarix.stravazpot.route.model.Route;
import com.belleria.sportmanager.datamanager.math.GeographyMath;
import com.belleria.workoutplus.common.Loog;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Introduction;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.SyncLog;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.route.GMap;
import com.belleria.workoutplus.setting.PartyDetailFragment;
import com.belleria.workoutplus.training.trainingpeaks.TPDownloadFinishedListener;
import com.belleria.workoutplus.training.trainingpeaks.TPWorkout;
import com.belleria.workoutplus.training.trainingpeaks.TPWorkoutList;
import com.belleria.workoutplus.training.trainingpeaks.TrainingPeakJsonParser;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalService extends Service {


    public final String TAG = LocalService.class.getSimpleName();

    private Context mContext;


    private DownloadPlanFinishedListener mDownloadPlanFinishedListener;

    private DownloadTeamRideFinishedListener mDownloadTeamRideFinishedListener;

    /**
     * Reports the outcome of each plan download, once per plan.
     */
    public interface DownloadPlanFinishedListener {
        public void onUpdateSuccess();

        public void onUpdateFailed();
    }


    public interface UploadListener {
        public void uploadFinished(boolean success);
    }

    private TPDownloadFinishedListener tpDownloadFinishedListener;

    public interface DownloadStravaRouteListener {
        public void onUpdateSuccess();

        public void onUpdateFailed();
    }


    public interface FitCreatedListener {
        public void onFitCreated();
    }

    class DonwloadAllPlan extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... aurl) {

            Request<String> requeststr = NoHttp.createStringRequest(aurl[0]);
            Response<String> response = NoHttp.startRequestSync(requeststr);
            String jsonstr = response.get();
            if (jsonstr == null || jsonstr.isEmpty()) return null;

            return jsonstr;


        }

        @Override
        protected void onPostExecute(String jsonstr) {
            super.onPostExecute(jsonstr);

            if (jsonstr != null) {
                try {
                    Loog.d(TAG, "DonwloadAllPlan json= " + jsonstr);
                    JSONObject jobj = new JSONObject(jsonstr);
                    // "data" is read as a string and parsed again as an array.
                    JSONArray array = new JSONArray(jobj.getString("data"));
                    Loog.d(TAG, "DonwloadAllPlan jsonArray.length()= " + array.length());

                    for (int i = 0; i < array.length(); i++) {
                        Introduction introduction = new Introduction();
                        introduction.setId(array.getJSONObject(i).getInt("id"));

                        // Only plans not yet stored under "X" are fetched, each one in its own
                        // task. If every plan already exists, or the JSON fails to parse, no
                        // listener is called.
                        if (!DataBaseUtils.isDataExist(mContext, introduction.getId(), "X"))
                            new DonwloadIntroduction().execute((long) introduction.getId());
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // An empty or missing body is the only case where failure is reported from here.
                if (mDownloadPlanFinishedListener != null)
                    mDownloadPlanFinishedListener.onUpdateFailed();
            }

        }
    }


    /**
     * Downloads one plan by id and stores it. Each finished task notifies both listeners once.
     */
    private class DonwloadIntroduction extends AsyncTask<Long, Void, Plan> {
        private long id;
        private boolean needBroadCast = false;

        public void setNeedBroadCast(boolean needBroadCast) {
            this.needBroadCast = needBroadCast;
        }

        @Override
        protected Plan doInBackground(Long... aurl) {
            // The id is kept so onPostExecute can pass it to the team ride listener.
            id = aurl[0];

            String url = "https://training.belleria.com/workout/api/v1/plans/" + String.valueOf(id);
            Loog.d(TAG, "DonwloadIntroduction url= " + url);
            Request<String> requeststr = NoHttp.createStringRequest(url);
            Response<String> response = NoHttp.startRequestSync(requeststr);
            String jsonstr = response.get();
            if (jsonstr == null || jsonstr.isEmpty()) return null;

            Loog.d(TAG, "DonwloadIntroduction json= " + jsonstr);
            try {
                JSONObject jobj = new JSONObject(jsonstr);
                // Any parse or insert exception returns null, and null is reported as failure.
                Plan plan = insertDbPlan(jobj);
                return plan;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Plan result) {
            super.onPostExecute(result);

            if (result != null) {

                if (mDownloadPlanFinishedListener != null)
                    mDownloadPlanFinishedListener.onUpdateSuccess();

                if (mDownloadTeamRideFinishedListener != null)
                    mDownloadTeamRideFinishedListener.onPlanFinished(true, id);

            } else {
                if (mDownloadPlanFinishedListener != null)
                    mDownloadPlanFinishedListener.onUpdateFailed();

                if (mDownloadTeamRideFinishedListener != null)
                    mDownloadTeamRideFinishedListener.onPlanFinished(false, id);
            }

        }
    }


    class DownloadWorkout_Detail extends AsyncTask<Integer, Void, Integer> {

        /**
         * Starts at 200, so an empty workout list reports success without making any request.
         */
        private int mHttpStatus = 200;
        List<TPWorkout> mWorkoutList;

        DownloadWorkout_Detail(List<TPWorkout> workoutList) {
            this.mWorkoutList = workoutList;
        }

        private Integer createRequest() {
            Loog.d(TAG, "DownloadWorkout_Detail mWorkoutList.size()= " + mWorkoutList.size());
            //| query | 要求回傳的資料類型 | json：課表資料為json物件格式|
            for (int i = 0; i < mWorkoutList.size(); i++) {

                // Workouts already stored under "TP" are not requested again, so a retry only
                // fetches the ones still missing.
                if (!DataBaseUtils.isDataExist(mContext, mWorkoutList.get(i).getId(), "TP")) {

                    Request<String> request = NoHttp.createStringRequest("https://api.trainingpeaks.com/v1/workouts/wod/file/" + mWorkoutList.get(i).getId() + "/?format=json");
                    // If the network request fails, a cached response is read instead.
                    request.setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE);
                    request.addHeader("Authorization", PartyDetailFragment.getTPLocalToken(mContext));
                    Response<String> response = NoHttp.startRequestSync(request);
                    // mHttpStatus holds the status of the last request made, and onPostExecute
                    // decides success from that value alone.
                    mHttpStatus = response.getHeaders().getResponseCode();

                    if (mHttpStatus == 200) {
                        String jsonstr = response.get();
                        TrainingPeakJsonParser.parserWorkoutDetail(mWorkoutList.get(i), jsonstr);

                    } else if (mHttpStatus == 401) {
                        // refresh token if 401
                        Log.d(TAG, "DownloadWorkout_Detail~~~~onProgressUpdate:401");
                        String refresh_tokenUrl = "https://oauth.trainingpeaks.com/oauth/token";
                        // The TrainingPeaks tokens live in the "PartyDetail" preferences, the same
                        // file the refresh task writes to.
                        SharedPreferences preferences = mContext.getSharedPreferences("PartyDetail", MODE_PRIVATE);
                        String refresh_token = preferences.getString("TrainingPeaks_refresh_token", null);
                        RefreshTPTokenTask refreshTPToken = new RefreshTPTokenTask();
                        refreshTPToken.setListener(new ResponseListener() {

                            @Override
                            public void response(int statusCode) {
                                if (statusCode == 200) {
                                    // retry
                                    DownloadWorkout_Detail download = new DownloadWorkout_Detail(mWorkoutList);
                                    download.execute();
                                }
                            }
                        });
                        refreshTPToken.execute(refresh_tokenUrl, refresh_token);

                    } else if (mHttpStatus == 400) {
                        Log.d(TAG, "DownloadTPWorkout HTTP 400, Bad Request");
                        // A 400 marks the workout as having no detail, so the storing loop below
                        // skips it.
                        mWorkoutList.get(i).setHasDetail(false);
                    } else {
                        // Any other status stops at once, and nothing from this run is written to
                        // the plan table.
                        return mHttpStatus;
                    }
                }
            }

            //Plan
            for (TPWorkout workout : mWorkoutList) {
                if (workout.hasDetail()) {
                    JSONObject jobj = TrainingPeakJsonParser.WorkoutToJson(workout);

                    try {

                        Plan dbplan = LocalService.insertDbPlan(jobj);
                        if (dbplan != null) {

                            String planId = String.valueOf(dbplan.getId());
                            String workoutId = String.valueOf(workout.getId());
                            String title = dbplan.getTitle();
                            String plannedStr = getPlannedString(dbplan);
                            if (!TextUtils.isEmpty(plannedStr)) {
                                // A title gains a suffix only when a duration or a distance is
                                // planned.
                                title = title + " - " + plannedStr;
                            }

                            long datetimeCreate = new Date().getTime();
                            String filename = getPlanFileName(dbplan);
                            // The workout id is kept with the plan id so the sync log can link the
                            // stored plan back to its TrainingPeaks workout.
                            SyncLog syncLog = new SyncLog(planId, 1, "TP", 1, workoutId, title, datetimeCreate, 0, filename);


                            DataBaseUtils.insertSyncLog(mContext, syncLog);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            return mHttpStatus;

        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return createRequest();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // 400 counts as success because those workouts are skipped rather than failed.
            if (mHttpStatus != 200 && mHttpStatus != 400) {
                if (tpDownloadFinishedListener != null)
                    tpDownloadFinishedListener.onUpdateFailed();
            } else {
                if (tpDownloadFinishedListener != null)
                    tpDownloadFinishedListener.onUpdateSuccess(true);
            }

        }

        /**
         * Builds "<duration>/<distance>". When only one of them is positive, only that part
         * appears. When both are 0, the result is "" and the title stays as it is.
         */
        private String getPlannedString(Plan plan) {

            double distance_meter = plan.getDistance();
            int duration_sec = plan.getDuration_sec();

            String planned = "";
            if (duration_sec > 0)
                planned = Utils.getDuration(duration_sec);

            if (distance_meter > 0) {
                if (!TextUtils.isEmpty(planned)) {
                    planned = planned + "/";
                }
                planned = planned + Utils.getDistance(distance_meter);
            }

            return planned;
        }

    }


    class DownloadTPWorkout extends AsyncTask<String, Void, Integer> {
        private String mDate;
        private int mHttpStatus = 200;

        private Integer createRequest() {


            // Requests the seven days starting at mDate.
            Request<String> request = NoHttp.createStringRequest("https://api.trainingpeaks.com/v1/workouts/wod/" + mDate + "?numberOfDays=7&includeDescription=true");
            request.setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE);
            request.addHeader("Authorization", PartyDetailFragment.getTPLocalToken(mContext));
            Response<String> response = NoHttp.startRequestSync(request);
            mHttpStatus = response.getHeaders().getResponseCode();
            if (mHttpStatus == 200) {
                String jsonstr = response.get();
                if (jsonstr != null && !jsonstr.isEmpty()) {
                    Loog.d(TAG, "DownloadTPWorkout json= " + jsonstr);
                    TPWorkoutList list = new TPWorkoutList(jsonstr);
                    DownloadWorkout_Detail getDetailTask = new DownloadWorkout_Detail(list.getWorkoutList());
                    // The detail download gets its own single-thread executor, so it does not wait
                    // behind AsyncTask's shared serial queue.
                    getDetailTask.executeOnExecutor(Executors.newSingleThreadExecutor());

                } else {
                    // This callback runs on the background thread, not the main thread.
                    if (tpDownloadFinishedListener != null)
                        tpDownloadFinishedListener.onUpdateSuccess(false);

                }


            } else if (mHttpStatus == 401) {
                // refresh token if 401
                Log.d(TAG, "DownloadTPWorkout~~~~onProgressUpdate:401");
                String refresh_tokenUrl = "https://oauth.trainingpeaks.com/oauth/token";
                SharedPreferences preferences = mContext.getSharedPreferences("PartyDetail", MODE_PRIVATE);
                String refresh_token = preferences.getString("TrainingPeaks_refresh_token", null);
                RefreshTPTokenTask refreshTPToken = new RefreshTPTokenTask();
                refreshTPToken.setListener(new ResponseListener() {

                    @Override
                    public void response(int statusCode) {
                        if (statusCode == 200) {
                            // retry
                            DownloadTPWorkout download = new DownloadTPWorkout();
                            download.executeOnExecutor(Executors.newSingleThreadExecutor(), mDate);
                        }
                    }
                });
                refreshTPToken.execute(refresh_tokenUrl, refresh_token);
            }


            return mHttpStatus;


        }

        @Override
        protected Integer doInBackground(String... datetime) {
            mDate = datetime[0];
            return createRequest();
        }


        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // A 401 is handled by the token refresh and its retry, so no failure is reported for
            // it here. A 200 with content reports its result from DownloadWorkout_Detail.
            if (mHttpStatus != 200 && mHttpStatus != 401) {
                if (tpDownloadFinishedListener != null)
                    tpDownloadFinishedListener.onUpdateFailed();

            }


        }
    }

    /*
     * 查看 TP 平台目前使用的 refresh token 還能不能用
     * 如果可用，就把取得的 token 更新到 SharedPreferences
     * */

    interface ResponseListener {
        void response(int status);
    }

    private class RefreshTPTokenTask extends AsyncTask<String, Void, String> {
        ResponseListener mlistener;

        void setListener(ResponseListener listener) {
            mlistener = listener;
        }

        @Override
        protected String doInBackground(String... aurl) {
            String url = aurl[0];
            Log.d(TAG, "RefreshTokenTask doInBackground");
            // Only whether a refresh token is present is logged, never its value.
            Log.d(TAG, " refresh_token present: " + !TextUtils.isEmpty(aurl[1]));

            Request<String> request = NoHttp.createStringRequest(url, RequestMethod.POST);
            request.add("client_id", "YOUR_CLIENT_ID");
            request.add("client_secret", "YOUR_CLIENT_SECRET");
            request.add("grant_type", "refresh_token");
            request.add("refresh_token", aurl[1]);

            Response<String> response = NoHttp.startRequestSync(request);

            String access_token = null;
            String token_type = null;
            String expires_in = null;
            String refresh_token = null;
            String scope = null;


            // The array entries are read by position: access token, token type, expiry, refresh
            // token, scope.
            String[] keys = getResources().getStringArray(R.array.TrainingPeaks_getTolek);

            try {
                // A null body makes the JSONObject constructor throw, so it ends up in the catch
                // blocks with all fields left null.
                JSONObject jobj = new JSONObject(response.get());
                if (!response.get().isEmpty()) {

                    access_token = (String) jobj.get(keys[0]);
                    token_type = (String) jobj.get(keys[1]);
                    // String.valueOf is used here because the expiry may come back as a number
                    // rather than a string.
                    expires_in = String.valueOf(jobj.get(keys[2]));
                    Log.d(TAG, "expires_in=" + expires_in);
                    refresh_token = (String) jobj.get(keys[3]);
                    scope = (String) jobj.get(keys[4]);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception err) {
                err.printStackTrace();
                Log.e(TAG, "RefreshTPTokenTask err: " + err.toString());
            }

            // The five fields are joined with "/" and split back by position in onPostExecute, so
            // no value may contain "/". A null or unparsable body leaves every field null, which
            // concatenation turns into the text "null".
            return (access_token + "/" + token_type + "/" + expires_in + "/" + refresh_token + "/" + scope);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String[] arr = result.split("/");
            long milliseconds = new Date().getTime();
            String sync_time = milliseconds + "", sync_time1 = Utils.getDateTime("yyyy/MM/dd HH:mm", milliseconds);


            int status_label = 0;

            // "null" is checked because a failed parse arrives as that literal text, not as a Java
            // null.
            if (arr[0] == null || arr[0].isEmpty() || arr[0].contentEquals("null")) {
                Log.d(TAG, " RefreshTPTokenTask response(-1)");
                status_label = 1;
                mlistener.response(-1);
            } else {

                Log.d(TAG, " RefreshTPTokenTask response(200)");
                mlistener.response(200);
                // Each token is committed separately, so a crash partway through can leave a mix
                // of old and new values.
                SharedPreferences preferences = getSharedPreferences("PartyDetail", MODE_PRIVATE);
                preferences.edit().putString("TrainingPeaks_access_token", arr[0]).commit();
                preferences.edit().putString("TrainingPeaks_token_type", arr[1]).commit();
                preferences.edit().putString("TrainingPeaks_expires_in", arr[2]).commit();
                preferences.edit().putString("TrainingPeaks_refresh_token", arr[3]).commit();
                preferences.edit().putString("TrainingPeaks_scope", arr[4]).commit();
            }

            // This records every refresh attempt, successful or not, as a type 3 "TP" entry.
            // status_label is 0 on success and 1 on failure.
            SyncLog save_TP_SyncResult = new SyncLog(sync_time, 3, "TP", 1, "", sync_time1, milliseconds, status_label, "", "");
            DataBaseUtils.insertSyncLog(mContext, save_TP_SyncResult);
        }
    }

    /**
     * Lets clients bound in the same process call this service's public methods directly.
     */
    public class LocalBinder extends Binder {
        public LocalService getService() {
            // 返回当前对象LocalService,这样我们就可在客户端调用Service的公共方法了
            return LocalService.this;
        }
    }

    /*
        * get Strava routes
        * */
    private class GetStrava_ListRoute extends AsyncTask<Void, Void, List<Route>> {

        @Override
        protected List<Route> doInBackground(Void... voids) {
            // The token check runs before the stored Strava token is read.
            checkStravaToken();
            SharedPreferences preferences = getSharedPreferences("PartyDetail", MODE_PRIVATE);
            String accessToken = preferences.getString("Strava_Token", null);
            long athleteId = preferences.getLong("Strava_AthleteId", 0l);

            StravaConfig config = StravaConfig.withToken(accessToken)
                    .debug()
                    .build();

            RouteAPI routeAPI = new RouteAPI(config);
            List<Route> list = null;
            try {
                list = routeAPI.listRoutes((int) athleteId).execute();
                Log.d("GetStrava_ListRoute", " routes size: " + list.size());
                return list;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("GetStrava_ListRoute", "listRoute error: " + e.getMessage());
            }

            // After an error this returns null, and onPostExecute ignores null the same way as an
            // empty list.
            return list;
        }


        @Override
        protected void onPostExecute(List<Route> list) {
            super.onPostExecute(list);


            if (list != null && !list.isEmpty()) {
                for (Route listroute : list) {

                    MyRoute route = new MyRoute();
                    long id = listroute.getID();
                    route.setId(id + "");
                    // The id together with type "S" is the existence key, so known routes are
                    // skipped before any other field is filled in.
                    route.setType("S");

                    boolean isExisted = DataBaseUtils.isRouteExist(mContext, route.getId(), route.getType());

                    if (isExisted)
                        continue;

                    route.setName(listroute.getName());
                    route.setDistance(listroute.getDistance().getMeters());
                    route.setAscent(listroute.getElevationGain().getMeters());
                    // Difficulty is derived from distance and ascent, both in metres.
                    route.setDifficulty(GeographyMath.calculateLevel(route.getDistance(), route.getAscent()));

                    String polyline = listroute.getMap().getSummaryPolyline();

                    // A route without a polyline keeps its default picture URL. A static map image
                    // is built only when the Google map type is selected, otherwise the URL is "".
                    if (polyline != null) {
                        String picurl = "";
                        if (Utils.getMapSwitchType(mContext).contentEquals("Google")) {
                            picurl = GMap.getStaticMapUrl(polyline);
                        }
                        route.setPic_url(picurl);
                    }

                    // The Strava timestamp is in seconds and is multiplied by 1000L to get
                    // milliseconds in a long. For example, 1,500,000,000 s becomes
                    // 1,500,000,000,000 ms.
                    String createTime = Utils.getDateTime("yyyy-MM-dd HH:mm:ss", listroute.getTimestamp() * 1000L);


                    // Creation and update times start out equal.
                    route.setDatetimeCreate(createTime);
                    route.setDatetimeUpdate(createTime);
                    DownloadRoute_strava downloadRoute_strava = new DownloadRoute_strava();
                    // Each new route is downloaded on its own single-thread executor.
                    downloadRoute_strava.executeOnExecutor(Executors.newSingleThreadExecutor(), route);
                }
            }


        }
    }


}
