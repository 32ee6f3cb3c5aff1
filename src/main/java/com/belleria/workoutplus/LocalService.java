package com.belleria.workoutplus;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import com.github.mikephil.charting.data.Entry;
import com.goebl.simplify.PointExtractor;
import com.belleria.sportmanager.datamanager.FitParserCallback;
import com.belleria.sportmanager.datamanager.datamodel.ChallengeRouteComputeData;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.sportmanager.datamanager.fitconverter.FitCreaterData;
import com.belleria.sportmanager.datamanager.fitconverter.FitCreaterListener;
import com.belleria.sportmanager.datamanager.fitconverter.FitParser;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Event;
import com.belleria.workoutplus.data.FitUploadstatus;
import com.belleria.workoutplus.data.NewsInfo;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.SyncLog;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.setting.PartyDetailFragment;
import com.belleria.workoutplus.training.TrainingFrom;
import com.belleria.workoutplus.training.trainingpeaks.TPDownloadFinishedListener;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadQueue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs work both as a started service, where the intent action picks the job, and as a bound
 * service, where clients set listeners through LocalBinder.
 */
public class LocalService extends Service {

	public final String TAG = LocalService.class.getSimpleName();

	public static final String ACTION_saveWorkout = "SAVE_WORKOUT";
	public static final String ACTION_updateWorkout = "UPDATE_WORKOUT";
	public static final String ACTION_sync_Workout = "SYNC_WORKOUT";
	public static final String ACTION_resync_Workout = "RE_SYNC_WORKOUT";
	public static final String ACTION_sync_Record = "SYNC_RECORD";
	public static final String ACTION_downloadAllPlan = "DOWNLOAD_ALL_PLAN";
	public static final String ACTION_deletePlan = "DELETE_PLAN";
	public static final String ACTION_downloadTPFile = "DOWNLOAD_TP_FILE";
	public static final String ACTION_deleteTPFile = "DELETE_TP_FILE";
	public static final String ACTION_startFitCreater = "START_FIT_CREATER";
	public static final String ACTION_download_Workout_save = "DOWNLOAD_WORKOUT_SAVE";
	public static final String ACTION_download_Workout_update = "DOWNLOAD_WORKOUT_UPDATE";
	public static final String ACTION_upload_log = "UPLOAD_LOG";
	public static final String ACTION_reUpload_log = "RE_UPLOAD_LOG";
	public static final String ACTION_upload_Workout = "UPLOAD_WORKOUT";
	public static final String ACTION_downloadRoute_strava = "DOWNLOAD_Route_strava";
	public static final String ACTION_downloadRoute_belleria = "DOWNLOAD_Route_belleria";
	public static final String ACTION_GET_NEWS = "GET_NEWS";

	public static final String uploadAllLog = "UPLOADALLLOG";

	/**
	 * These sets are static, so every instance of the service shares them and they outlive any one
	 * instance.
	 */
	public static HashSet<Long> setFitCreater = new HashSet<Long>();
	public static HashSet<String> uploadSet_Strava = new HashSet<String>();
	public static HashSet<String> uploadSet_Belleria = new HashSet<String>();
	public static HashSet<String> uploadSet_Trainingpeaks = new HashSet<String>();
	public static HashSet<String> uploadSet_BelleriaCN = new HashSet<String>();
	public static HashSet<String> uploadSet_Xingzhe = new HashSet<String>();
	private Context mContext;
	private NotificationManager mnotificationManager;
	private FitParser mfitParser;
	public static boolean isNetworkOn = false;
	/**
	 * Holds the last challenge parse result and is written by onChallengeResult.
	 */
	public static ChallengeRouteComputeData mChallengeRouteComputeData = null;

	// Extracts x/y coordinates of chart entries for line simplification
	private static PointExtractor<Entry> EntryPointExtractor = new PointExtractor<Entry>() {
		@Override
		public double getX(Entry entry) {
			return entry.getX();
		}

		@Override
		public double getY(Entry entry) {
			return entry.getY();
		}
	};

	// Binder given to clients
	private final IBinder mBinder = new LocalBinder();
	private TPDownloadFinishedListener tpDownloadFinishedListener;

	/**
	 * Class used for the client Binder.
	 */
	public class LocalBinder extends Binder {
		public LocalService getService() {
			// Return this instance of LocalService so clients can call public methods
			return LocalService.this;
		}
	}

	List<RecordData> noUploadFile_Strava = new ArrayList<RecordData>();
	List<RecordData> noUploadFile_Belleria = new ArrayList<RecordData>();
	List<RecordData> noUploadFile_Trainingpeaks = new ArrayList<RecordData>();
	List<RecordData> noUploadFile_BelleriaCN = new ArrayList<>();
	List<RecordData> noUploadFile_Xingzhe = new ArrayList<>();

	private SaveWorkoutListener mSaveWorkoutListener;
	private UploadListener mUploadListener;
	private RefreshListener mRefreshListener;
	private UploadWorkoutListener mUploadWorkoutListener;
	private DownloadStravaRouteListener mDownloadStravaRouteListener;
	private DownloadBelleriaRouteListener mDownloadBelleriaRouteListener;
	private DownloadPlanFinishedListener mDownloadPlanFinishedListener;
	private FitCreatedListener mFitCreatedListener;
	private CreateEventListener mCreateEventListener;
	private JoinEventListener mJoinEventListener;
	private GetEventListener mGetEventListener;
	private GetEventFromCodeListener mGetEventFromCodeListener;
	private DownloadTeamRideFinishedListener mDownloadTeamRideFinishedListener;
	private DonwloadChallengeRouteRecordListener mDonwloadChallengeRouteRecordListener;
	private NewsInfoListener mNewsInfoListener;

	private GetBelleria_Count mBelleriaCountTask;
	private GetBelleria_GUIDFavorites_dw mBelleriaGUIDFavorites_dwTask;
	private GetBelleria_GUIDListFavorites_ex mBelleriaGUIDListFavorites_exTask;
	private GetBelleria_GUIDList_ex mBelleriaGUIDList_exTask;
	private GetBelleria_GUID_dw mBelleriaGUID_dwTask;
	private GetBelleria_FavoritesCount mBelleria_FavoritesCount;
	private ArrayList<GetBelleria_GUID_dw> GetBelleria_GUID_dw_list = new ArrayList<>();
	private ArrayList<GetBelleria_GUIDFavorites_dw> GetBelleria_GUIDFavorites_dw_list = new ArrayList<>();

	DownloadQueue mdownQueue;
	private static NewsInfo mNewsInfo = null;

	/**
	 * Starts at finish, so a new service reports no upload in progress.
	 */
	private FitUploadstatus mUploadStatus = FitUploadstatus.finish;

	/**
	 * get Upload Status
	 * @return
	 */
	public FitUploadstatus getUploadStatus() {
		return mUploadStatus;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A client is binding to the service with bindService()
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		Log.d(TAG, " flags = " + flags + "/ startId = " + startId);
		// A null intent or action has nothing to dispatch, so only the default start mode is
		// returned.
		if (intent == null || intent.getAction() == null)
			return super.onStartCommand(intent, flags, startId);

		String action = intent.getAction();
		Log.d(TAG, " action = " + action);
		if (action.equals(ACTION_downloadAllPlan)) {
			DonwloadAllPlan mDonwloadAllPlan = new DonwloadAllPlan();
			String url = "https://plans.example/workout/api/v1/plans";
			mDonwloadAllPlan.execute(url);
		} else if (action.equals(ACTION_deletePlan)) {
			Bundle mBundle = intent.getExtras();
			Plan mPlan = (Plan) mBundle.getSerializable("plan");
			DataBaseUtils.deletePlan(this, mPlan);
		} else if (action.equals(ACTION_downloadTPFile)) {
			Date now = new Date();
			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// The task argument is today's date in yyyy-MM-dd form, not a URL.
			String url = mSimpleDateFormat.format(now.getTime());

			// Each call gets its own single-thread executor, so this download does not queue
			// behind tasks on the default AsyncTask executor.
			new DownloadTPWorkout().executeOnExecutor(Executors.newSingleThreadExecutor(), url);
		} else if (action.equals(ACTION_deleteTPFile)) {
			// Only TP plans are touched. A plan row is removed only when its JSON file existed, so
			// plans with an empty path or a missing file keep their row.
			List<Plan> mlist = DataBaseUtils.queryAllData(this, "_type=?", new String[]{"TP"});
			for (Plan mPlan : mlist) {
				String JsonFilePath = mPlan.getJsonFilePath();
				if (!JsonFilePath.equals("")) {
					File file = new File(JsonFilePath);
					if (file.exists()) {
						file.delete();
						DataBaseUtils.deletePlan(this, mPlan);
					}
				}
			}
		} else if (action.equals(ACTION_startFitCreater)) {
			Bundle mBundle = intent.getExtras();
			// Without a trackID extra the request is ignored.
			if (mBundle != null && mBundle.containsKey("trackID")) {
				startFitCreater(mBundle.getLong("trackID"));
			}
		} else if (action.equals(ACTION_downloadRoute_strava)) {
			GetStrava_ListRoute mDownloadStravaRouteTask = new GetStrava_ListRoute();
			mDownloadStravaRouteTask.execute();
		} else if (action.equals(ACTION_downloadRoute_belleria)) {
			mBelleriaCountTask = new GetBelleria_Count();

			// Uses the application context saved in onCreate.
			String userToken =
					PartyDetailFragment.getBelleriaToken(mContext);
			mBelleriaCountTask.execute(userToken);
		} else if (action.equals(ACTION_upload_log)) {
			uploadLogThirtyParty();
		} else if (action.equals(ACTION_reUpload_log)) {
			Bundle mBundle = intent.getExtras();
			// Both extras are needed, or nothing is re-uploaded.
			if (mBundle != null && mBundle.containsKey("trackID") && mBundle.containsKey("sourceType")) {
				reUploadLogThirtyParty(mBundle.getLong("trackID"), mBundle.getString("sourceType"));
			}
		} else if (action.equals(ACTION_saveWorkout) || action.equals(ACTION_updateWorkout)) {
			Bundle mBundle = intent.getExtras();
			// Save and update share one task, and the action string tells it which one to do.
			if (mBundle != null && mBundle.containsKey("planString")) {
				String Plan_String = mBundle.getString("planString");

				SaveWorkout mSaveWorkout = new SaveWorkout(action);
				mSaveWorkout.execute(Plan_String);
			}
		} else if (action.equals(ACTION_sync_Workout)) {
			syncWorkout();
		} else if (action.equals(ACTION_resync_Workout)) {
			Bundle mBundle = intent.getExtras();
			if (mBundle != null && mBundle.containsKey("Plan_Id")) {
				resyncWorkout(mBundle.getLong("Plan_Id"));
			}
		} else if (action.equals(ACTION_sync_Record)) {
			syncRecord();
		} else if (action.equals(ACTION_GET_NEWS)) {
			getNews();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		mnotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mdownQueue = NoHttp.getDownloadQueueInstance();

		// Keep this paired with the removal in onDestroy. The callback uses this service's fields
		// and listeners.
		mfitParser = FitParser.getInstance(MainApplication.mContext);
		mfitParser.registerFitParserCallback(m_FitParserCallback);
	}

	@Override
	public void onDestroy() {
		// The callback is removed before super.onDestroy, so no parse result reaches a service
		// that is being torn down.
		mfitParser.unregisterFitParserCallback(m_FitParserCallback);

		super.onDestroy();
	}

	public void setDownloadPlanFinishedListener(DownloadPlanFinishedListener mDownloadPlanFinishedListener) {
		this.mDownloadPlanFinishedListener = mDownloadPlanFinishedListener;
	}

	public void unRegisterDownloadPlanFinishedListener() {
		this.mDownloadPlanFinishedListener = null;
	}

	/**
	 * Builds a Plan from a wrapper whose "data" member holds the plan as a JSON string, so it is
	 * parsed a second time. Returns null if "data", id, totalTime, topics or updateDatetime is
	 * missing. Missing optional numbers become -1 and missing optional texts become "".
	 */
	public static Plan jsonToPlan(JSONObject mJsonObject) {

		Plan mPlan = new Plan();

		try {
			mPlan.setJsonVersion(mJsonObject.optInt("version", -1));
			JSONObject Data = new JSONObject(mJsonObject.getString("data"));
			mPlan.setId(Data.getLong("id"));
			// The type comes from the id's source. An id matching none of these four sources
			// leaves the type unset.
			if (TrainingFrom.getTrainningFrom(mPlan.getId()) == TrainingFrom.Trainingpeaks) {
				mPlan.setType("TP");
			} else if (TrainingFrom.getTrainningFrom(mPlan.getId()) == TrainingFrom.SelfWorkout) {
				mPlan.setType("Self");
			}else if (TrainingFrom.getTrainningFrom(mPlan.getId()) == TrainingFrom.EXTERNAL_IMPORT) {
				mPlan.setType("EXT");
			}else if (TrainingFrom.getTrainningFrom(mPlan.getId()) == TrainingFrom.Event) {
				mPlan.setType("EVENT");
			}
			mPlan.setTitle(Data.optString("title", ""));
			mPlan.setWeek(Data.optInt("week", -1));
			mPlan.setLevel(Data.optInt("level", -1));
			mPlan.setSport(Data.optString("sport"));
			JSONArray mArray = Data.optJSONArray("accessories");
			// Accessories are kept as the raw JSON array text, or as null when absent.
			mPlan.setAccessories(mArray==null?null:mArray.toString());
			mPlan.setDuration(Data.getString("totalTime"));
			mPlan.setDistance(Data.optInt("totalDistance", -1));
			mPlan.setDescription(Data.optString("description", ""));
			// A missing or empty image is stored as null rather than "".
			mPlan.setImage(TextUtils.isEmpty(Data.optString("image"))?null:Data.getString("image"));
			mPlan.setCoach(Data.optString("coach"));
			mPlan.setTopics(Data.getString("topics"));
			mPlan.setUpdateDatetime(Data.getString("updateDatetime"));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return mPlan;
	}

	private FitCreaterListener m_FitCreaterListener = new FitCreaterListener() {

		@Override
		public void onResult(FitCreaterData trunkData, String msg) {
			Log.d(TAG, "FitCreaterListener:" + msg);
			// The track leaves setFitCreater before the third-party upload starts, whatever msg
			// says.
			setFitCreater.remove(trunkData.trackID);

			uploadLogThirtyParty();

			if (mFitCreatedListener != null) {
				mFitCreatedListener.onFitCreated();
			}
		}
	};

	private DownloadListener mdownlistener = new DownloadListener() {

		@Override
		public void onDownloadError(int what, Exception exception) {
			Log.e("DonwloadRecordFit", "onDownloadError:  " + exception.getMessage());
		}

		@Override
		public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
			Log.v("DonwloadRecordFit", "onStart:  " + Thread.currentThread().getName());
		}

		@Override
		public void onProgress(int what, int progress, long fileCount, long speed) {
			Log.v("DonwloadRecordFit", "onProgress:  " + progress);
		}

		@Override
		public void onFinish(int what, String filePath) {
			Log.d("DonwloadRecordFit", "onFinish:  " + filePath);
			// The download id is passed on as the parse tag, and the result arrives in
			// m_FitParserCallback.onResult.
			mfitParser.parse(filePath, String.valueOf(what));
		}

		@Override
		public void onCancel(int what) {
		}
	};

	private DownloadListener mdownloadChallengeRouteListener = new DownloadListener() {

		@Override
		public void onDownloadError(int what, Exception exception) {
			Log.e("DonwloadChallenge_Fit", "onDownloadError:  " + exception.getMessage());
		}

		@Override
		public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
			Log.e("DonwloadChallenge_Fit", "onStart:  " + Thread.currentThread().getName());
		}

		@Override
		public void onProgress(int what, int progress, long fileCount, long speed) {
			Log.e("DonwloadChallenge_Fit", "onProgress:  " + progress);
		}

		@Override
		public void onFinish(int what, String filePath) {
			Log.e("DonwloadChallenge_Fit", "onFinish:  " + filePath);
			// Challenge files use a separate parse path whose result arrives in onChallengeResult.
			mfitParser.parseForChanllengeData(filePath, String.valueOf(what));
		}

		@Override
		public void onCancel(int what) {
		}
	};

	private FitParserCallback m_FitParserCallback = new FitParserCallback() {

		@Override
		public void onResult(long route_id, String fitPath, Object mServerId) {
			Log.d(TAG, "FitParserCallback onResult");
			Log.d(TAG, " trackID=" + route_id);
			Log.d(TAG, " fitPath=" + fitPath);

			String externalId;
			int status = 0;
			String itemSi = "X";
			// mServerId must be a String or null. Any other type fails the cast, and the result is
			// dropped with no sync log and no listener call.
			try {
				externalId = (String) mServerId;
				Log.d(TAG, " serverId=" + externalId);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			String id = String.valueOf(route_id);

			String content = Utils.getSyncLogContent(mContext, id);

			long modifyTime = (new Date()).getTime();
			// A new log row starts with status 0 and item "X" and is stamped with the current time
			// in milliseconds.
			SyncLog mSyncLog = new SyncLog(id, status, itemSi, 1, externalId, content, modifyTime, 0, fitPath, "");
			Log.d(TAG, "insertSyncLog id=" + id + " ,externalId=" + externalId);

			DataBaseUtils.insertSyncLog(mContext, mSyncLog);


			if (mFitCreatedListener != null) {
				mFitCreatedListener.onFitCreated();
			}
		}

		@Override
		public void onChallengeResult(String filePath, ChallengeRouteComputeData mChallengeRouteComputeData, Object mServerId) {
			Log.d(TAG, "FitParserCallback onChallengeResult");

			// The static field always holds the latest result, so a failed parse also clears any
			// earlier data. The listener gets false in that case.
			LocalService.mChallengeRouteComputeData = mChallengeRouteComputeData;
			if (LocalService.mChallengeRouteComputeData == null) {
				Log.d(TAG, " mChallengeRouteComputeData == null");
				if (mDonwloadChallengeRouteRecordListener != null) {
					mDonwloadChallengeRouteRecordListener.onResult(false);
				}

			} else {
				Log.d(TAG, "mChallengeRouteComputeData != null");
				if (mDonwloadChallengeRouteRecordListener != null) {
					mDonwloadChallengeRouteRecordListener.onResult(true);
				}
			}


		}
	};

	public interface SaveWorkoutListener {
		void onSaveWorkoutSuccess(Plan mPlan);
		void onSaveWorkoutFailed();
	}

	public static interface UploadListener {
		void uploadFinished(boolean isVerified);
	}

	public interface UploadWorkoutListener {
		void uploadFinished(long id);
	}

	public interface RefreshListener {
		void onRefreshPlan();

		void onRefreshRoute();

		void onRefreshRecord();
	}

	public interface DownloadStravaRouteListener {
		void onUpdateSuccess();

		void onUpdateFailed();
	}

	public interface DownloadBelleriaRouteListener {
		void onUpdateSuccess();

		void onUpdateFailed();
	}

	public interface DownloadPlanFinishedListener {
		void onUpdateSuccess();

		void onUpdateFailed();
	}

	public interface DownloadTeamRideFinishedListener {
		void onPlanFinished(boolean result, long planId);

		void onRouteFinished(boolean result, String Uid);
	}

	public interface FitCreatedListener {
		void onFitCreated();
	}

	public interface DonwloadChallengeRouteRecordListener {
		void onResult(boolean result);
	}

	public interface CreateEventListener {
		void onResult(boolean result, String id);
	}

	public interface JoinEventListener {
		void onResult(JoinEventType mType, boolean result, String uid, int code);
	}

	public interface GetEventListener {
		void onGetEvent_Status(Event.EventStatus status);
		void onGetEvent_Route(boolean result, String route);
		void onGetEvent_Participants(boolean result, List<Object> items);
		void onGetEvent_Workout(boolean result, String json);
	}

	public interface GetEventFromCodeListener {
		void onGetEvent(String eventStr);
	}

	public interface NewsInfoListener {
		void onRefresh(NewsInfo info);
	}

	class GetBelleria_GUIDListFavorites_ex extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			// The only argument is the count as text. Non-numeric text throws
			// NumberFormatException on the worker thread.
			int size = Integer.valueOf(params[0]);
			return size;
		}

		@Override
		protected void onPostExecute(Integer size) {
			super.onPostExecute(size);

			// Indexes are 1-based, so a size of 3 starts downloads for 1, 2 and 3, and a size of
			// zero or less starts none. Every task is kept in the list, but the field keeps only
			// the last one.
			for (int i = 1; i < size+1; i++) {
				mBelleriaGUIDFavorites_dwTask = new GetBelleria_GUIDFavorites_dw();
				GetBelleria_GUIDFavorites_dw_list.add(mBelleriaGUIDFavorites_dwTask);
				mBelleriaGUIDFavorites_dwTask.execute(new Integer[]{i});
			}
		}
	}
}
