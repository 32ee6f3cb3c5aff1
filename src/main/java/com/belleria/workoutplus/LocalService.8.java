package com.belleria.workoutplus;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import com.teldarix.stravazpot.common.api.StravaConfig;
import com.teldarix.stravazpot.stream.api.StreamAPI;
import com.teldarix.stravazpot.stream.model.Stream;
import com.teldarix.stravazpot.stream.model.StreamType;
import com.belleria.workoutplus.common.Constant;
import com.belleria.workoutplus.common.MyRouteJSONMaker;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.SyncLog;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.setting.PartyDetailFragment;
import com.belleria.workoutplus.view.MyLineChart;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.File;
import java.net.HttpCookie;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalService extends Service{
	public final String TAG = LocalService.class.getSimpleName();
	private Context mContext;
	
	/*
	 * Plan
	 */
	public interface SaveWorkoutListener {
		void onSaveWorkoutSuccess(Plan mPlan);
		void onSaveWorkoutFailed();
	}

	private SaveWorkoutListener mSaveWorkoutListener;

	/**
	 * Turns a workout JSON (params[0]) into a Plan off the main thread and reports to
	 * mSaveWorkoutListener on the main thread. The action picks insert or update, and resync or a
	 * sync-log entry.
	 */
	class SaveWorkout extends AsyncTask<String, Void, Boolean>{
		String mAction = "SAVE_WORKOUT";
		Plan mPlan;

		public SaveWorkout(String action){
			mAction = action;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			try {
				JSONObject wo = new JSONObject(params[0]);
				if(mAction == "SAVE_WORKOUT" || mAction == "DOWNLOAD_WORKOUT_SAVE"){
					mPlan = LocalService.insertDbPlan(wo);
					result = mPlan != null;
				}else if(mAction == "UPDATE_WORKOUT" || mAction == "DOWNLOAD_WORKOUT_UPDATE"){
					mPlan = updateDbPlan(wo);
					result = mPlan != null;
				}
				if(result){
					// Plans the user saved or edited are resynced. Downloaded plans are only
					// logged below, with the plan id, title, current time and plan file name.
					if(mAction == "SAVE_WORKOUT" || mAction == "UPDATE_WORKOUT")
						resyncWorkout(mPlan.getId());
					if(mAction == "DOWNLOAD_WORKOUT_SAVE" || mAction == "DOWNLOAD_WORKOUT_UPDATE"){
						String mLogId = String.valueOf(mPlan.getId());
						String mLogPs = mPlan.getTitle();
						long mLogDt = new Date().getTime();
						String mLogDesc = getPlanFileName(mPlan);
						SyncLog mSyncLog = new SyncLog(mLogId,1,"Self",1,
								"",mLogPs,mLogDt,0,mLogDesc);
						DataBaseUtils.insertSyncLog(mContext,mSyncLog);
					}
				}
			} catch (Exception e) {
				// Any exception leaves result as it was. A failure before the plan is stored
				// reports failure. An exception thrown after a plan was stored still reports
				// success.
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result) {
				Log.d(TAG,"SaveWorkout success");
				if (mSaveWorkoutListener != null)
					mSaveWorkoutListener.onSaveWorkoutSuccess(mPlan);
			}else {
				Log.d(TAG,"SaveWorkout fail");
				if (mSaveWorkoutListener != null)
					mSaveWorkoutListener.onSaveWorkoutFailed();
			}
		}
	}
	
	/*
	 * MyRoute
	 */
	private DownloadStravaRouteListener mDownloadStravaRouteListener;
	
	/*
	 * MyRoute - Belleria
	 */
	public interface DownloadBelleriaRouteListener{
		void onUpdateSuccess();
		void onUpdateFailed();		
	}
	
	private DownloadBelleriaRouteListener mDownloadBelleriaRouteListener;

	/**
	 * Gets the LATLNG and ALTITUDE streams of a Strava route, writes them with the route to
	 * route/Strava/<id>.json under the app's external files, stores the route and logs the
	 * download.
	 */
	private class DownloadRoute_strava extends AsyncTask<MyRoute, Void, MyRoute> {
		MyLineChart mChartAlt;
		List<Object> vertices = null;
		List<Object> altitude = null;
		@Override
		protected MyRoute doInBackground(MyRoute... params) {
			MyRoute mMyRoute = params[0];
			try {
				// This runs before the token is read from the PartyDetail preferences, so the read
				// sees whatever value it leaves there.
				checkStravaToken();
				StravaConfig config = StravaConfig.withToken(getSharedPreferences
						("PartyDetail", MODE_PRIVATE).getString("Strava_Token", null))
						.build();
				StreamAPI mStreamAPI = new StreamAPI(config);
				// The route id is a String. A non-numeric id throws here and is caught below.
				List<Stream> mStreams = mStreamAPI.getRouteStreams(Long.valueOf(mMyRoute.getId())).execute();
				for(Stream s:mStreams) {
					if (s.getType() == StreamType.LATLNG)
						vertices = s.getData();
					else if (s.getType() == StreamType.ALTITUDE)
						altitude = s.getData();
				}
			} catch (Exception e) {
				// A failed stream fetch is swallowed. vertices and altitude keep their values
				// (null if never set), and the JSON file is still built and written.
				e.printStackTrace();
			}
			String DIR = "route";
			String DIRS = "Strava";
			File dir = new File(getExternalFilesDir(null), DIR + File.separator + DIRS);
			String file_name = mMyRoute.getId() + ".json";
			// The file is named by route id, so downloading the same route again writes to the
			// same path.
			File myfile = new File(dir, file_name);
			String file_path = myfile.getPath();
			JSONObject mRouteJSONObj = MyRouteJSONMaker.makeStravaRouteJson(mMyRoute,vertices,altitude);
			if(Utils.saveJsonFile(mRouteJSONObj, file_path) ){
				Bitmap mThumbnail = Utils.getBitmapFromURL(mMyRoute.getPic_url());
				String mThumbnailBase64 = "";
				// A thumbnail that cannot be fetched is stored as an empty string rather than
				// failing the download.
				if(mThumbnail!=null)
					mThumbnailBase64 = Utils.encodeTobase64(mThumbnail);
				mMyRoute.setFilePath(file_path);
				mMyRoute.setThumbnail(mThumbnailBase64);
				long rid = DataBaseUtils.insertRoute(mContext,mMyRoute);
				// -1 means the route row was not inserted. No sync log or chart data is made, and
				// null reports failure.
				if(rid!=-1){
					String mLogId = mMyRoute.getId();
					String mLogPs = mMyRoute.getId();
					String mLogPt = mMyRoute.getName();
					long mLogDt = new Date().getTime();
					String mLogDesc = file_name;
					SyncLog mSyncLog = new SyncLog(mLogId,2,"S",1,
							mLogPs,mLogPt,mLogDt,0,mLogDesc);
					DataBaseUtils.insertSyncLog(mContext,mSyncLog);
					// The type letter matches the sync-log entry above. Belleria routes use "X".
					handleRouteChartString(mRouteJSONObj,mLogId,"S");
					return mMyRoute;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(MyRoute result) {
			super.onPostExecute(result);
			if(result!=null){
				Log.d("DownloadRoute_strava", "download_route_over:"+result.getName());
				if(mDownloadStravaRouteListener!=null)
					mDownloadStravaRouteListener.onUpdateSuccess();
			}else{
				if(mDownloadStravaRouteListener!=null)
					mDownloadStravaRouteListener.onUpdateFailed();
			}
		}
	}
	
	private ArrayList<GetBelleria_GUID_dw> GetBelleria_GUID_dw_list = new ArrayList<GetBelleria_GUID_dw>();
	
	/**
	 * Downloads one Belleria route from route/<id> and saves the raw response as
	 * route/Belleria/<id>.json. It then stores the route and logs it the same way as the Strava
	 * download.
	 */
	private class DownloadRoute_belleria extends AsyncTask<MyRoute, Void, MyRoute> {
		private boolean needBroadCast =false;
		private String id="";
		public void setNeedBroadCast(boolean needBroadCast) {
			this.needBroadCast = needBroadCast;
		}
		
		private void setId(String id) {
			this.id = id;
		}

		@Override
		protected MyRoute doInBackground(MyRoute... params) {
			MyRoute mMyRoute = params[0];
			Log.d(TAG, "DownloadRoute_belleria - id="+mMyRoute.getId());
			Request<String> request = NoHttp.createStringRequest(Constant.webapi_url + "route/" + mMyRoute.getId(), RequestMethod.POST);
			request.addHeader(new HttpCookie("accessToken", PartyDetailFragment.getBelleriaToken(mContext)));
			Response<String> response = NoHttp.startRequestSync(request);
			String response_str = response.get();
			if (response != null && response.isSucceed() && !response_str.isEmpty()) {
				try {
					JSONObject rootObject = new JSONObject(response_str);
					String DIR = "route";
					String DIRS = "Belleria";
					File dir = new File(getExternalFilesDir(null), DIR + File.separator + DIRS);
					String file_name = mMyRoute.getId() + ".json";
					File myfile = new File(dir, file_name);
					String file_path = myfile.getPath();
					// A failed write returns null, so the route is neither stored nor logged.
					if (Utils.saveJsonFile(rootObject, file_path)) {
						mMyRoute.setFilePath(file_path);
						long rid = DataBaseUtils.insertRoute(mContext,mMyRoute);
						if(rid!=-1){
							String mLogId = mMyRoute.getId();
							String mLogPs = mMyRoute.getId();
							String mLogPt = mMyRoute.getName();
							long mLogDt = new Date().getTime();
							String mLogDesc = file_name;
							SyncLog mSyncLog = new SyncLog(mLogId,2,"X",1,
									mLogPs,mLogPt,mLogDt,0,mLogDesc);
							DataBaseUtils.insertSyncLog(mContext,mSyncLog);
							handleRouteChartString(rootObject,mLogId,"X");
							return mMyRoute;
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(MyRoute result) {
			super.onPostExecute(result);
			if (result != null) {
				Log.d("DownloadRoute_belleria", "download_route_over:" + result.getName());
				if (mDownloadBelleriaRouteListener != null)
					mDownloadBelleriaRouteListener.onUpdateSuccess();
			} else {
				if (mDownloadBelleriaRouteListener != null)
					mDownloadBelleriaRouteListener.onUpdateFailed();
			}
		}
	}
	
	/**
	 * Fetches one route from route/my, with the page number as a 1-based position and count fixed
	 * at 1. A totalCount of 3 gives pages 1, 2 and 3, one route each.
	 */
	class GetBelleria_GUID_dw extends AsyncTask<Integer, Void, MyRoute>{
		int totalNum;
		int nowNum;
		public int getTotalNum() {
			return totalNum;
		}

		public void setTotalNum(int totalNum) {
			this.totalNum = totalNum;
		}

		public int getNowNum() {
			return nowNum;
		}

		public void setNowNum(int nowNum) {
			this.nowNum = nowNum;
		}

		@Override
		protected MyRoute doInBackground(Integer... params) {
			if (isCancelled()) return null;
			MyRoute mRoute = new MyRoute();
			Request<String> request = NoHttp.createStringRequest(Constant.webapi_url + "route/my", RequestMethod.POST);
			request.addHeader(new HttpCookie("accessToken", PartyDetailFragment.getBelleriaToken(mContext)));
			request.add("page", params[0].intValue());
			request.add("count", 1);
			Date date = new Date();
			// The key joins the Belleria label, the current time to the second and the page number,
			// so pages requested in the same second still get distinct keys.
			request.setCacheKey(MainApplication.mContext.getString(R.string.thirdparty_Belleria)+
					Utils.getDateTime("yyyy-MM-dd HH:mm:ss",date.getTime())+String.valueOf(params[0].intValue()));
			request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
			Response<String> response = NoHttp.startRequestSync(request);
			if (response != null && response.isSucceed() && !response.get().isEmpty()) {
				String response_str = response.get();
				try{
					JSONObject rootObject = new JSONObject(response_str);
					JSONObject result = new JSONObject(rootObject.getString("result"));
					JSONArray data = new JSONArray(result.getString("data"));
					JSONObject routeObject = data.getJSONObject(0);
					mRoute.setId(routeObject.getString("GUID"));
					mRoute.setType("X");
					// A GUID already stored with type "X" is skipped, and no download is started
					// for it.
					if(DataBaseUtils.isRouteExist(mContext, mRoute.getId(), mRoute.getType())){
						return null;
					}
					mRoute.setName(routeObject.getString("name"));
					mRoute.setDistance(Double.valueOf(routeObject.getString("distance")));
					mRoute.setAscent(Double.valueOf(routeObject.getString("ascent")));
					mRoute.setDescent(Double.valueOf(routeObject.getString("descent")));
					mRoute.setDifficulty(Integer.valueOf(routeObject.getString("difficulty")));
					mRoute.setPic_url(routeObject.getString("thumb"));
					String update = routeObject.getString("updateDatetime");
					String create = routeObject.getString("createDatetime");	
				    // 'Z' expects a numeric offset such as +0800. The parsed instant is stored
				    // again as a "yyyy-MM-dd HH:mm:ss" string.
				    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
					Date mUpdateDate = formatter.parse(update);
					Date mCreateDate = formatter.parse(create);
					mRoute.setDatetimeCreate(Utils.getDateTime("yyyy-MM-dd HH:mm:ss",mCreateDate.getTime()));	
					mRoute.setDatetimeUpdate(Utils.getDateTime("yyyy-MM-dd HH:mm:ss",mUpdateDate.getTime()));
					return mRoute;
				}catch(JSONException e){
					e.printStackTrace();
				}catch (ParseException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(MyRoute result) {
			super.onPostExecute(result);
			if (result != null) {
				// The download runs on its own executor rather than the serial AsyncTask queue, so
				// downloads overlap each other and the remaining page tasks.
				new DownloadRoute_belleria().executeOnExecutor(Executors.newSingleThreadExecutor(), result);
			}
			// Only the task created last (nowNum == totalNum) starts the favorites chain, whether
			// or not it found a new route. Plain execute() runs these page tasks one after
			// another, so it finishes after the other pages, but their route downloads may still
			// be running.
			if(nowNum == totalNum){
				mBelleria_FavoritesCount = new GetBelleria_FavoritesCount();
				mBelleria_FavoritesCount.execute(PartyDetailFragment.getBelleriaToken(mContext));
			}
		}	
	}
	
	private GetBelleria_GUID_dw mBelleriaGUID_dwTask;
	private GetBelleria_GUIDList_ex mBelleriaGUIDList_exTask;
	
	class GetBelleria_GUIDList_ex extends AsyncTask<String, Void, Integer>{
		@Override
		protected Integer doInBackground(String... params) {
			// A count that is not an integer throws here, and the chain stops.
			int mTotalCount = Integer.valueOf(params[0]);
			return mTotalCount;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// A count n above 0 creates n page tasks (pages 1..n). 0 goes straight to the
			// favorites count. A negative count starts nothing.
			if(result>0){
				for(int i=1;i<result+1;i++){
					mBelleriaGUID_dwTask = new GetBelleria_GUID_dw();
					GetBelleria_GUID_dw_list.add(mBelleriaGUID_dwTask);
					mBelleriaGUID_dwTask.setTotalNum(result);
					mBelleriaGUID_dwTask.setNowNum(i);
					mBelleriaGUID_dwTask.execute(i);
				}
			}else if(result==0){
				mBelleria_FavoritesCount = new GetBelleria_FavoritesCount();
				mBelleria_FavoritesCount.execute(PartyDetailFragment.getBelleriaToken(mContext));
			}
		}	
	}

	private ArrayList<GetBelleria_GUIDFavorites_dw> GetBelleria_GUIDFavorites_dw_list = new ArrayList<GetBelleria_GUIDFavorites_dw>();
  
  
	/**
	 * Same per-page fetch as GetBelleria_GUID_dw, but on route/favorites. It has no cancel check and
	 * no counter, so the chain ends here.
	 */
	class GetBelleria_GUIDFavorites_dw extends AsyncTask<Integer, Void, MyRoute>{
		@Override
		protected MyRoute doInBackground(Integer... params) {
			MyRoute mRoute = new MyRoute();
			Request<String> request = NoHttp.createStringRequest(Constant.webapi_url + "route/favorites", RequestMethod.POST);
			request.addHeader(new HttpCookie("accessToken", PartyDetailFragment.getBelleriaToken(mContext)));
			request.add("page", params[0].intValue());
			request.add("count", 1);
			Date date = new Date();
			request.setCacheKey(MainApplication.mContext.getString(R.string.thirdparty_Belleria)+
					Utils.getDateTime("yyyy-MM-dd HH:mm:ss",date.getTime())+String.valueOf(params[0].intValue()));
			request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
			Response<String> response = NoHttp.startRequestSync(request);
			if (response != null && response.isSucceed() && !response.get().isEmpty()) {
				String response_str = response.get();
				try{
					JSONObject rootObject = new JSONObject(response_str);
					JSONObject result = new JSONObject(rootObject.getString("result"));
					JSONArray data = new JSONArray(result.getString("data"));
					JSONObject routeObject = data.getJSONObject(0);
					mRoute.setId(routeObject.getString("GUID"));
					mRoute.setType("X");
					if(DataBaseUtils.isRouteExist(mContext, mRoute.getId(), mRoute.getType())){
						return null;
					}
					mRoute.setName(routeObject.getString("name"));
					mRoute.setDistance(Double.valueOf(routeObject.getString("distance")));
					mRoute.setAscent(Double.valueOf(routeObject.getString("ascent")));
					mRoute.setDescent(Double.valueOf(routeObject.getString("descent")));
					mRoute.setDifficulty(Integer.valueOf(routeObject.getString("difficulty")));
					mRoute.setPic_url(routeObject.getString("thumb"));
					String update = routeObject.getString("updateDatetime");
					String create = routeObject.getString("createDatetime");	
				    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
					Date mUpdateDate = formatter.parse(update);
					Date mCreateDate = formatter.parse(create);
					mRoute.setDatetimeCreate(Utils.getDateTime("yyyy-MM-dd HH:mm:ss",mCreateDate.getTime()));	
					mRoute.setDatetimeUpdate(Utils.getDateTime("yyyy-MM-dd HH:mm:ss",mUpdateDate.getTime()));
					return mRoute;
				}catch(JSONException e){
					e.printStackTrace();
				}catch (ParseException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(MyRoute result) {
			super.onPostExecute(result);
			if (result != null) {
				new DownloadRoute_belleria().executeOnExecutor(Executors.newSingleThreadExecutor(), result);
			}
		}	
	}
	
	private GetBelleria_GUIDFavorites_dw mBelleriaGUIDFavorites_dwTask;
	private GetBelleria_GUIDListFavorites_ex mBelleriaGUIDListFavorites_exTask;
	private GetBelleria_FavoritesCount mBelleria_FavoritesCount;
	
	/**
	 * Returns the favorites totalCount as a string. A bad body gives "" and a failed request gives
	 * null, and either one stops the chain.
	 */
	class GetBelleria_FavoritesCount extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			Request<String> request = NoHttp.createStringRequest(Constant.webapi_url + "route/favorites", RequestMethod.POST);
			request.addHeader(new HttpCookie("accessToken", params[0]));
			Response<String> response = NoHttp.startRequestSync(request);
			String result = "";
			if (response != null && response.isSucceed() && !response.get().isEmpty()) {
				try{
					String response_str = response.get();
					if (response_str != null && !response_str.isEmpty()) {
						JSONObject rootObject = new JSONObject(response_str);
						JSONObject data = new JSONObject(rootObject.getString("result"));
						result = data.getString("totalCount");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
				return result;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result!=null && !result.isEmpty()){
				mBelleriaGUIDListFavorites_exTask = new GetBelleria_GUIDListFavorites_ex();
				mBelleriaGUIDListFavorites_exTask.execute(result);
			}
		}	
	}
	
	class GetBelleria_GUIDListFavorites_ex extends AsyncTask<String, Void, Integer>{
		@Override
		protected Integer doInBackground(String... params) {
			int mTotalCount = Integer.valueOf(params[0]);
			return mTotalCount;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Unlike the route/my list, there is no branch on the count. For 0 or a negative count
			// the loop does not run.
			for(int i=1;i<result+1;i++){
				mBelleriaGUIDFavorites_dwTask = new GetBelleria_GUIDFavorites_dw();
				GetBelleria_GUIDFavorites_dw_list.add(mBelleriaGUIDFavorites_dwTask);
				mBelleriaGUIDFavorites_dwTask.execute(i);
			}
		}	
	}
	
	/**
	 * Entry of the Belleria chain: it reads the user's route count, then one task per page downloads
	 * new routes, and the last page task starts the same sequence for favorites.
	 */
	class GetBelleria_Count extends AsyncTask<String, Void, String>{
		
		@Override
		protected String doInBackground(String... params) {
			Request<String> request = NoHttp.createStringRequest(Constant.webapi_url + "route/my", RequestMethod.POST);
			request.addHeader(new HttpCookie("accessToken", params[0]));
			Response<String> response = NoHttp.startRequestSync(request);
			String result = "";
			if (response != null && response.isSucceed() && !response.get().isEmpty()) {
				try{
					String response_str = response.get();
					if (response_str != null && !response_str.isEmpty()) {
						JSONObject rootObject = new JSONObject(response_str);
						JSONObject data = new JSONObject(rootObject.getString("result"));
						result = data.getString("totalCount");
						Log.d(TAG, "GetBelleria_Count - totalCount="+result);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
				return result;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null && !result.isEmpty()) {
				mBelleriaGUIDList_exTask = new GetBelleria_GUIDList_ex();
				mBelleriaGUIDList_exTask.execute(result);
			}
		}	
	}
	

}
