package com.belleria.workoutplus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import com.github.mikephil.charting.data.Entry;
import com.goebl.simplify.PointExtractor;
import com.belleria.sportmanager.datamanager.FitParserCallback;
import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.sportmanager.datamanager.datamodel.ChallengeRouteComputeData;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.sportmanager.datamanager.datamodel.RouteData;
import com.belleria.sportmanager.datamanager.fitconverter.FitCreater;
import com.belleria.sportmanager.datamanager.fitconverter.FitCreaterData;
import com.belleria.sportmanager.datamanager.fitconverter.FitCreaterListener;
import com.belleria.sportmanager.datamanager.fitconverter.FitParser;
import com.belleria.sportmanager.datamanager.math.GeographyMath;
import com.belleria.workoutplus.common.Constant;
import com.belleria.workoutplus.common.Loog;
import com.belleria.workoutplus.common.MyRouteJSONMaker;
import com.belleria.workoutplus.common.MyRouteJSONParser;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Event;
import com.belleria.workoutplus.data.FileSource;
import com.belleria.workoutplus.data.FitUploadstatus;
import com.belleria.workoutplus.data.Introduction;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.data.NewsInfo;
import com.belleria.workoutplus.data.Participant;
import com.belleria.workoutplus.data.PartyData;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.Profile;
import com.belleria.workoutplus.data.Step;
import com.belleria.workoutplus.data.SyncLog;
import com.belleria.workoutplus.data.TopicItems;
import com.belleria.workoutplus.data.TopicSteps;
import com.belleria.workoutplus.data.Topics;
import com.belleria.workoutplus.data.TrainerFitCreater;
import com.belleria.workoutplus.data.UploadFile;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.device.ProductInfoProvider;
import com.belleria.workoutplus.event.EventCacheData;
import com.belleria.workoutplus.route.GMap;
import com.belleria.workoutplus.setting.NewsActivity;
import com.belleria.workoutplus.setting.PartyDetailFragment;
import com.belleria.workoutplus.setting.ProfileActivity;
import com.belleria.workoutplus.training.ItemSummaryFragment;
import com.belleria.workoutplus.training.TrainingFrom;
import com.belleria.workoutplus.training.trainingpeaks.TPDownloadFinishedListener;
import com.belleria.workoutplus.training.trainingpeaks.TPWorkout;
import com.belleria.workoutplus.training.trainingpeaks.TPWorkoutList;
import com.belleria.workoutplus.training.trainingpeaks.TrainingPeakJsonParser;
import com.belleria.workoutplus.view.MyLineChart;
import com.belleria.workoutplus.view.TrainPaintView;
import com.example.news.ModuleType;
import com.example.news.News;
import com.example.news.NewsData;
import com.example.news.NewsListener;
import com.goebl.simplify.Simplify;
import com.teldarix.stravazpot.common.api.StravaConfig;
import com.teldarix.stravazpot.common.api.exception.StravaAPIException;
import com.teldarix.stravazpot.route.api.RouteAPI;
import com.teldarix.stravazpot.route.model.Route;
import com.teldarix.stravazpot.stream.api.StreamAPI;
import com.teldarix.stravazpot.stream.model.Stream;
import com.teldarix.stravazpot.stream.model.StreamType;
import com.teldarix.stravazpot.upload.api.UploadAPI;
import com.teldarix.stravazpot.upload.model.DataType;
import com.teldarix.stravazpot.upload.model.UploadActivityType;
import com.teldarix.stravazpot.upload.model.UploadStatus;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.Priority;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpCookie;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalService extends Service {

	/**
	 * Instance field, so the static helpers cannot use it: insertDbPlan logs under the literal
	 * "LocalService" and handleRouteChartString under its own method name.
	 */
	public final String TAG = LocalService.class.getSimpleName();

	/**
	 * Action strings matched with equals in onStartCommand. The save, update and DOWNLOAD_WORKOUT_
	 * values are also written out as literals in SaveWorkout, SyncWorkoutFromBelleria and
	 * DonwloadWorkoutJSON, so changing one of these values means changing those literals too.
	 */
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
	 * Track IDs whose FIT file is being generated. startFitCreater adds an ID after starting
	 * FitCreater and m_FitCreaterListener removes it when the result arrives, so repeated upload
	 * attempts for the same record do not start a second generator while one runs. Being static,
	 * it is shared by every instance of the service in the process.
	 */
	public static HashSet<Long> setFitCreater = new HashSet<Long>();
	/**
	 * Keys of uploads in flight, one set per target, each key being a track ID as text. An upload
	 * adds its key before sending and removes it in its finally block, and checkUploadStatus ends
	 * the pass only when all five sets are empty; a key that stays in a set keeps mUploadStatus
	 * from returning to finish.
	 */
	public static HashSet<String> uploadSet_Strava = new HashSet<String>();
	public static HashSet<String> uploadSet_Belleria = new HashSet<String>();
	public static HashSet<String> uploadSet_Trainingpeaks = new HashSet<String>();
	public static HashSet<String> uploadSet_BelleriaCN = new HashSet<String>();
	public static HashSet<String> uploadSet_Xingzhe = new HashSet<String>();
	private Context mContext;
	private NotificationManager mnotificationManager;
	private FitParser mfitParser;
	/**
	 * Written by uploadLogThirtyParty from its network check; true only after a check that found
	 * an available network.
	 */
	public static boolean isNetworkOn = false;
	/**
	 * Result of the last challenge FIT parse. DonwloadChallengeRouteRecordFit clears it before
	 * each download and onChallengeResult sets it, so readers see null while a download is pending
	 * or when parsing produced nothing.
	 */
	public static ChallengeRouteComputeData mChallengeRouteComputeData = null;

	// Extracts x/y coordinates of chart entries for line simplification
	private static PointExtractor<Entry> EntryPointExtractor = new PointExtractor<Entry>() {
		@Override
		public double getX(Entry entry) {
			// In handleRouteChartString the x value is the vertex distance from RouteData and y
			// the altitude, so the simplify tolerance applies to both of them at once.
			return entry.getX();
		}

		@Override
		public double getY(Entry entry) {
			return entry.getY();
		}
	};

	// Binder given to clients
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Single listener for the TrainingPeaks workout download. DownloadTPWorkout and
	 * DownloadWorkout_Detail report through it, and an empty list reply reports success(false)
	 * from the worker thread rather than from onPostExecute.
	 */
	private TPDownloadFinishedListener tpDownloadFinishedListener;

	/**
	 * Class used for the client Binder.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Bound clients cast the IBinder from onBind to LocalBinder and call this to reach the
		 * service's public methods and listener setters; all callers share this one instance.
		 */
		public LocalService getService() {
			// Return this instance of LocalService so clients can call public methods
			return LocalService.this;
		}
	}

	/**
	 * Records still to upload per target. prepareUploadData rebuilds them at the start of each
	 * pass, startUploadFit walks them, and checkUploadStatus clears them when the pass ends.
	 */
	List<RecordData> noUploadFile_Strava = new ArrayList<RecordData>();
	List<RecordData> noUploadFile_Belleria = new ArrayList<RecordData>();
	List<RecordData> noUploadFile_Trainingpeaks = new ArrayList<RecordData>();
	List<RecordData> noUploadFile_BelleriaCN = new ArrayList<>();
	List<RecordData> noUploadFile_Xingzhe = new ArrayList<>();

	/**
	 * Each listener slot holds one client at a time: a set call replaces the previous client, the
	 * unRegister call clears it, and every call site checks for null first. Most callbacks come
	 * from onPostExecute on the main thread. UploadListener is called from checkUploadStatus,
	 * which can run on an upload worker thread, and UploadWorkoutListener is called from
	 * UploadWorkoutJSON.doInBackground.
	 */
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

	/**
	 * Latest instance of each step of the route download chain, kept so
	 * cancelDownloadBelleriaRoute can cancel it. There are many per-page tasks, so every one of
	 * them is also kept in the two lists below.
	 */
	private GetBelleria_Count mBelleriaCountTask;
	private GetBelleria_GUIDFavorites_dw mBelleriaGUIDFavorites_dwTask;
	private GetBelleria_GUIDListFavorites_ex mBelleriaGUIDListFavorites_exTask;
	private GetBelleria_GUIDList_ex mBelleriaGUIDList_exTask;
	private GetBelleria_GUID_dw mBelleriaGUID_dwTask;
	private GetBelleria_FavoritesCount mBelleria_FavoritesCount;
	private ArrayList<GetBelleria_GUID_dw> GetBelleria_GUID_dw_list = new ArrayList<>();
	private ArrayList<GetBelleria_GUIDFavorites_dw> GetBelleria_GUIDFavorites_dw_list = new ArrayList<>();

	/**
	 * NoHttp's shared download queue, obtained in onCreate. Record and challenge downloads are
	 * added with a numeric what value; it comes back in the listener's onFinish and is handed to
	 * the FIT parser as the server ID.
	 */
	DownloadQueue mdownQueue;
	/**
	 * Static, so the last news result stays readable through getNewsInfo across service instances
	 * in the same process; it is null until the first News callback.
	 */
	private static NewsInfo mNewsInfo = null;

	/**
	 * State of the upload pass. finish means idle and lets uploadLogThirtyParty start a pass, and
	 * prepare is set while the lists are built. uploading and network_error are the only states
	 * checkUploadStatus moves back to finish.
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
		// The system passes a null intent when it restarts a service that was killed after
		// returning a sticky result, so a missing intent or action means there is nothing to
		// dispatch.
		if (intent == null || intent.getAction() == null)
			return super.onStartCommand(intent, flags, startId);

		String action = intent.getAction();
		Log.d(TAG, " action = " + action);
		if (action.equals(ACTION_downloadAllPlan)) {
			DonwloadAllPlan mDonwloadAllPlan = new DonwloadAllPlan();
			// The plan list is fetched from a fixed address; DonwloadAllPlan then fetches each
			// listed plan on its own through DonwloadIntroduction.
			String url = "https://plans.example/workout/api/v1/plans";
			mDonwloadAllPlan.execute(url);
		} else if (action.equals(ACTION_deletePlan)) {
			Bundle mBundle = intent.getExtras();
			// Expects extras holding the Plan as a Serializable under the key "plan".
			Plan mPlan = (Plan) mBundle.getSerializable("plan");
			DataBaseUtils.deletePlan(this, mPlan);
		} else if (action.equals(ACTION_downloadTPFile)) {
			Date now = new Date();
			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// Today's date in yyyy-MM-dd form becomes the start of the TrainingPeaks request,
			// which asks for seven days from that date.
			String url = mSimpleDateFormat.format(now.getTime());

			ExecutorService workoutExecutor = Executors.newSingleThreadExecutor();
			// A fresh single-thread executor runs this task outside AsyncTask's shared serial
			// queue. Calling shutdown right after submission still lets the queued task finish,
			// and the thread ends after it.
			new DownloadTPWorkout().executeOnExecutor(workoutExecutor, url);
			workoutExecutor.shutdown();
		} else if (action.equals(ACTION_deleteTPFile)) {
			// Only plans stored with type TP are touched. A plan leaves the database only when its
			// JSON path is non-empty and the file exists, so a TP row whose file is already gone
			// stays in the table.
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
			// trackID is the local record ID; startFitCreater ignores it while a generator for the
			// same ID is still running.
			if (mBundle != null && mBundle.containsKey("trackID")) {
				startFitCreater(mBundle.getLong("trackID"));
			}
		} else if (action.equals(ACTION_downloadRoute_strava)) {
			GetStrava_ListRoute mDownloadStravaRouteTask = new GetStrava_ListRoute();
			mDownloadStravaRouteTask.execute();
		} else if (action.equals(ACTION_downloadRoute_belleria)) {
			// Starts the route download chain: the count of own routes, one task per route page,
			// then the same steps for favorites.
			mBelleriaCountTask = new GetBelleria_Count();

			String userToken =
					PartyDetailFragment.getBelleriaToken(mContext);
			mBelleriaCountTask.execute(userToken);
		} else if (action.equals(ACTION_upload_log)) {
			// Starts an upload pass only when no pass is running; otherwise the request has no
			// effect.
			uploadLogThirtyParty();
		} else if (action.equals(ACTION_reUpload_log)) {
			Bundle mBundle = intent.getExtras();
			if (mBundle != null && mBundle.containsKey("trackID") && mBundle.containsKey("sourceType")) {
				// sourceType selects the target: "S" for Strava, "X" for UploadToBelleria and "TP"
				// for TrainingPeaks. Any other value uploads nothing.
				reUploadLogThirtyParty(mBundle.getLong("trackID"), mBundle.getString("sourceType"));
			}
		} else if (action.equals(ACTION_saveWorkout) || action.equals(ACTION_updateWorkout)) {
			Bundle mBundle = intent.getExtras();
			// Both actions go to SaveWorkout with the action string, which picks insertDbPlan for
			// a save and updateDbPlan for an update. planString must hold the full plan envelope
			// that jsonToPlan reads.
			if (mBundle != null && mBundle.containsKey("planString")) {
				String Plan_String = mBundle.getString("planString");

				SaveWorkout mSaveWorkout = new SaveWorkout(action);
				mSaveWorkout.execute(Plan_String);
			}
		} else if (action.equals(ACTION_sync_Workout)) {
			// syncWorkout and syncRecord cover the last three months; resync checks one plan by
			// its local ID.
			syncWorkout();
		} else if (action.equals(ACTION_resync_Workout)) {
			Bundle mBundle = intent.getExtras();
			if (mBundle != null && mBundle.containsKey("Plan_Id")) {
				resyncWorkout(mBundle.getLong("Plan_Id"));
			}
		} else if (action.equals(ACTION_sync_Record)) {
			syncRecord();
		} else if (action.equals(ACTION_GET_NEWS)) {
			// Fetches news through the News module; the result lands in the static mNewsInfo and,
			// when it is new, in a notification.
			getNews();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context is kept because the worker threads use it for database calls and
		// notification builders after this method returns.
		mContext = getApplicationContext();
		mnotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mdownQueue = NoHttp.getDownloadQueueInstance();

		// FitParser is a shared instance built on the application context. This registration is
		// paired with the unregister in onDestroy, so parse results stop reaching this instance
		// once it is destroyed.
		mfitParser = FitParser.getInstance(MainApplication.mContext);
		mfitParser.registerFitParserCallback(m_FitParserCallback);
	}

	@Override
	public void onDestroy() {
		mfitParser.unregisterFitParserCallback(m_FitParserCallback);

		super.onDestroy();
	}

	/**
	 * Receives onUpdateSuccess for each plan that DonwloadIntroduction stores, and onUpdateFailed
	 * when the plan list or a single plan fails to download.
	 */
	public void setDownloadPlanFinishedListener(DownloadPlanFinishedListener mDownloadPlanFinishedListener) {
		this.mDownloadPlanFinishedListener = mDownloadPlanFinishedListener;
	}

	public void unRegisterDownloadPlanFinishedListener() {
		this.mDownloadPlanFinishedListener = null;
	}

	/**
	 * Parses the plan envelope: the top level carries version and data, and data holds the plan
	 * fields. id, totalTime, topics and updateDatetime are required, and a missing one throws
	 * JSONException so the method returns null. The other fields fall back to -1, an empty string
	 * or null; a plan without week gets week -1, which insertDbPlan and updateDbPlan treat
	 * specially.
	 */
	public static Plan jsonToPlan(JSONObject mJsonObject) {

		Plan mPlan = new Plan();

		try {
			mPlan.setJsonVersion(mJsonObject.optInt("version", -1));
			// On Android, getString turns a nested object into its JSON text, so data may arrive
			// either as an object or as a string holding JSON; both are parsed again here.
			JSONObject Data = new JSONObject(mJsonObject.getString("data"));
			mPlan.setId(Data.getLong("id"));
			// The plan type follows from the id through TrainingFrom; an id that maps to none of
			// these four sources leaves the type unset.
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
			// Accessories are kept as the raw JSON array text, or as null when the field is
			// missing or not an array.
			mPlan.setAccessories(mArray==null?null:mArray.toString());
			mPlan.setDuration(Data.getString("totalTime"));
			mPlan.setDistance(Data.optInt("totalDistance", -1));
			mPlan.setDescription(Data.optString("description", ""));
			// optString yields an empty string for a missing image, so a missing or blank image is
			// stored as null rather than "".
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

	/**
	 * Called when FitCreater finishes. The ID leaves setFitCreater first so a later attempt can
	 * regenerate it. A new upload pass is then requested so records whose file was missing are
	 * tried again; that pass only starts if no other pass is running.
	 */
	private FitCreaterListener m_FitCreaterListener = new FitCreaterListener() {

		@Override
		public void onResult(FitCreaterData trunkData, String msg) {
			Log.d(TAG, "FitCreaterListener:" + msg);
			setFitCreater.remove(trunkData.trackID);

			uploadLogThirtyParty();

			if (mFitCreatedListener != null) {
				mFitCreatedListener.onFitCreated();
			}
		}
	};

	/**
	 * Listener for record downloads queued by DownloadRecordFit. Only onFinish acts: the finished
	 * file goes to the FIT parser, whose result arrives in m_FitParserCallback.onResult. Errors
	 * and cancellations are only logged.
	 */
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
			// The download's what value is the server record ID. It goes to the parser as text and
			// comes back as mServerId.
			mfitParser.parse(filePath, String.valueOf(what));
		}

		@Override
		public void onCancel(int what) {
		}
	};

	/**
	 * Same shape as mdownlistener, but the finished file goes to parseForChanllengeData and the
	 * result arrives in onChallengeResult. A download error never reaches
	 * DonwloadChallengeRouteRecordListener.
	 */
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
			mfitParser.parseForChanllengeData(filePath, String.valueOf(what));
		}

		@Override
		public void onCancel(int what) {
		}
	};

	private FitParserCallback m_FitParserCallback = new FitParserCallback() {

		// Records a downloaded FIT as a SyncLog row. The row holds the local track ID, the server
		// ID as external ID, the sync-log content for that track and the FIT path. The second
		// argument is the data type, 0 as in the record uploads; the fourth is action 1 as in the
		// other download paths; the status argument is 0 for success.
		@Override
		public void onResult(long route_id, String fitPath, Object mServerId) {
			Log.d(TAG, "FitParserCallback onResult");
			Log.d(TAG, " trackID=" + route_id);
			Log.d(TAG, " fitPath=" + fitPath);

			String externalId;
			int status = 0;
			String itemSi = "X";
			try {
				// A server ID that is not a String makes the cast throw, and the record is then
				// dropped without a SyncLog row. mdownlistener always passes the ID to the parser
				// as text.
				externalId = (String) mServerId;
				Log.d(TAG, " serverId=" + externalId);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			String id = String.valueOf(route_id);

			String content = Utils.getSyncLogContent(mContext, id);

			long modifyTime = (new Date()).getTime();
			SyncLog mSyncLog = new SyncLog(id, status, itemSi, 1, externalId, content, modifyTime, 0, fitPath, "");
			Log.d(TAG, "insertSyncLog id=" + id + " ,externalId=" + externalId);

			DataBaseUtils.insertSyncLog(mContext, mSyncLog);


			// FitCreatedListener is told after the row is written, so a listener that reloads
			// records sees this one.
			if (mFitCreatedListener != null) {
				mFitCreatedListener.onFitCreated();
			}
		}

		@Override
		public void onChallengeResult(String filePath, ChallengeRouteComputeData mChallengeRouteComputeData, Object mServerId) {
			Log.d(TAG, "FitParserCallback onChallengeResult");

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

	/**
	 * Called from SaveWorkout.onPostExecute on the main thread; on success it carries the stored
	 * Plan with its JSON file path set.
	 */
	public interface SaveWorkoutListener {
		void onSaveWorkoutSuccess(Plan mPlan);
		void onSaveWorkoutFailed();
	}

	/**
	 * checkUploadStatus calls this only with true, once an upload pass ends, and it may run on an
	 * upload worker thread.
	 */
	public static interface UploadListener {
		void uploadFinished(boolean isVerified);
	}

    /**
     * Called from UploadWorkoutJSON.doInBackground, off the main thread, with the plan ID after
     * the server accepted the workout.
     */
    public interface UploadWorkoutListener {
        void uploadFinished(long planId);
    }

	/**
	 * refreshPlan, refreshRoute and refreshRecord forward to these methods and do nothing when no
	 * listener is set.
	 */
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
        public void onUpdateSuccess();

        public void onUpdateFailed();
    }


    /**
     * onPlanFinished comes from DonwloadIntroduction with the plan ID. onRouteFinished comes from
     * DownloadRouteByGUID with the requested GUID, and it also reports false when that route was
     * already stored.
     */
    public interface DownloadTeamRideFinishedListener {
        void onPlanFinished(boolean success, long planId);

        void onRouteFinished(boolean success, String id);
    }

	/**
	 * Fired after a FitCreater result and after the parser callback has logged a downloaded
	 * record.
	 */
	public interface FitCreatedListener {
		void onFitCreated();
	}

	public interface DonwloadChallengeRouteRecordListener {
		void onResult(boolean result);
	}

	/**
	 * Called by both event content tasks with the event ID. result is false when the content could
	 * not be stored or when an event route already existed.
	 */
	public interface CreateEventListener {
		void onResult(boolean result, String id);
	}

	/**
	 * code is 0 on success and the server's errorCode on a reported failure. It is -1 when there
	 * was no token, no network or no body, or when the body did not parse.
	 */
	public interface JoinEventListener {
		void onResult(JoinEventType mType, boolean result, String uid, int code);
	}

	/**
	 * Status and participants come from GetEventTask.onPostExecute; route and workout come from
	 * the content tasks that GetEventTask may start.
	 */
	public interface GetEventListener {
		void onGetEvent_Status(Event.EventStatus status);
		void onGetEvent_Route(boolean result, String route);
		void onGetEvent_Participants(boolean result, List<Object> items);
		void onGetEvent_Workout(boolean result, String json);
	}

	/**
	 * Receives the compact event JSON built by GetEventTask in code mode, or null when that lookup
	 * failed.
	 */
	public interface GetEventFromCodeListener {
		void onGetEvent(String eventStr);
	}

	public interface NewsInfoListener {
		void onRefresh(NewsInfo info);
	}

	/**
	 * Turns the favorites count into one GetBelleria_GUIDFavorites_dw per page, numbered from 1,
	 * and each page task fetches a single route. A count of 0 starts nothing, and text that is not
	 * a whole number makes Integer.valueOf throw in doInBackground.
	 */
	class GetBelleria_GUIDListFavorites_ex extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			int size = Integer.valueOf(params[0]);
			return size;
		}

		@Override
		protected void onPostExecute(Integer size) {
			super.onPostExecute(size);

			// The tasks are created on the main thread in onPostExecute; started with execute,
			// they run one after another on AsyncTask's serial executor. Example: a count of 3
			// runs pages 1, 2 and 3.
			for (int i = 1; i < size+1; i++) {
				mBelleriaGUIDFavorites_dwTask = new GetBelleria_GUIDFavorites_dw();
				GetBelleria_GUIDFavorites_dw_list.add(mBelleriaGUIDFavorites_dwTask);
				mBelleriaGUIDFavorites_dwTask.execute(new Integer[]{i});
			}
		}
	}

    /**
     * Stores a plan from its JSON envelope in four steps. First the plan row, then the topics,
     * items, step groups and steps beneath it, then the derived start time, training values and
     * chart string, and finally the JSON file, whose path goes into the row. null means one step
     * failed, and rows written by earlier steps stay in place. Being static, it uses
     * MainApplication.mContext and can be called from any task.
     */
    public static Plan insertDbPlan(JSONObject jsonObject) {
        Log.d("LocalService", "insertDbPlan");
        Plan plan = jsonToPlan(jsonObject);
        if (plan == null) {
            return null;
        }

        // insertData returns -1 when the row was not inserted, and then nothing beneath the plan
        // is written.
        long row = DataBaseUtils.insertData(MainApplication.mContext, plan).longValue();
        if (row == -1) {
            Log.d("LocalService", " insertData rows=-1");
            return null;
        }


        // Children are inserted parent before child, walking every level in full.
        List<Topics> topicsList = plan.getTopicsList();
        for (Topics topics : topicsList) {
            DataBaseUtils.insertTopics(MainApplication.mContext, topics);
            List<TopicItems> topicItemsList = topics.getTopicItemsList();
            for (TopicItems topicItems : topicItemsList) {
                DataBaseUtils.insertItems(MainApplication.mContext, topicItems);
                List<TopicSteps> topicStepsList = topicItems.getTopicStepsList();
                for (TopicSteps topicSteps : topicStepsList) {
                    DataBaseUtils.insertSteps(MainApplication.mContext, topicSteps);
                    List<Step> stepList = topicSteps.getTopicStepList();
                    for (Step step : stepList) {
                        DataBaseUtils.insertStep(MainApplication.mContext, step);
                    }
                }
            }
        }

        // week is -1 when the JSON has no week field, the optInt default in jsonToPlan. Such plans
        // take their start date from the first topic's workout time, stored as a yyyyMMdd string.
        // They get their training values from the first item of that topic.
        if (plan.getWeek() == -1) {
            try {
                List<Topics> _topicsList = plan.getTopicsList();
                if (_topicsList != null && !_topicsList.isEmpty()) {

                    plan.setStartTime(Utils.getDateTime("yyyyMMdd", _topicsList.get(0).getWorkoutDatetimeInMillis()));
                    DataBaseUtils.updateDataStartTime(MainApplication.mContext, plan.getId(), plan.getStartTime());


                    List<TopicItems> items = _topicsList.get(0).getTopicItemsList();
                    if (items != null && !items.isEmpty()){
                        TopicItems item = items.get(0);
                        if (item != null)
                            ItemSummaryFragment.calculationTSSIF(MainApplication.mContext,plan, item);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The chart string joins the drawn path points as x,y pairs separated by semicolons.
        // Example: points (0, 1.5) and (10, 2) give "0.0,1.5;10.0,2.0", since the values are
        // Float. With no points the chart column is left untouched.
        String chartPath = "";
        List<Map<String, Float>> pathList = TrainPaintView.getPathValues(plan);
        if (pathList != null) {
            int count = pathList.size();
            for (int j = 0; j < count; j++) {
                Map<String, Float> map = pathList.get(j);
                chartPath += (map.get("X") + "," + map.get("Y"));
                if (j != (count - 1))
                    chartPath += ";";
            }
        }
        if (!chartPath.isEmpty()) {
            DataBaseUtils.updateDataChartString(MainApplication.mContext, plan.getId(), chartPath);
        }

        // The file goes under plan in the app's external files directory, named by
        // getPlanFileName. The original JSON is saved, not the parsed Plan. A failed save returns
        // null although the rows are already in the database.
        String filename = getPlanFileName(plan);
        File planFile = new File(MainApplication.mContext.getExternalFilesDir(null), "plan");
        File targetFile = new File(planFile, filename);
        String savePath = targetFile.getPath();
        if (Utils.saveJsonFile(jsonObject, savePath)) {
            DataBaseUtils.updateDatajsonFilePath(MainApplication.mContext, plan.getId(), savePath);
            plan.setJsonFilePath(savePath);
            return plan;
        } else
            return null;
    }


    /**
     * Repeats the steps of insertDbPlan for an existing plan. The row is updated, its topics are
     * deleted and the tree is inserted again, then start time, training values, chart string and
     * file are redone. It uses the service context, so it is an instance method. updateData's
     * result is not checked, so only a parse or file failure returns null.
     */
    private Plan updateDbPlan(JSONObject jsonObject) {
        Plan plan = jsonToPlan(jsonObject);
        if (plan == null)
            return null;

        DataBaseUtils.updateData(mContext, plan);
        // Deleting the topics first means only the newly inserted tree describes the plan
        // afterwards.
        DataBaseUtils.deleteTopics(mContext, plan);
        List<Topics> topicsList = plan.getTopicsList();
        for (Topics topics : topicsList) {
            DataBaseUtils.insertTopics(mContext, topics);
            List<TopicItems> topicItemsList = topics.getTopicItemsList();
            for (TopicItems topicItems : topicItemsList) {
                DataBaseUtils.insertItems(mContext, topicItems);
                List<TopicSteps> topicStepsList = topicItems.getTopicStepsList();
                for (TopicSteps topicSteps : topicStepsList) {
                    DataBaseUtils.insertSteps(mContext, topicSteps);
                    List<Step> stepList = topicSteps.getTopicStepList();
                    for (Step step : stepList) {
                        DataBaseUtils.insertStep(mContext, step);
                    }
                }
            }
        }
        if (plan.getWeek() == -1){
            try {
                List<Topics> _topicsList = plan.getTopicsList();
                if (_topicsList != null && !_topicsList.isEmpty()) {
                    plan.setStartTime(Utils.getDateTime("yyyyMMdd", _topicsList.get(0).getWorkoutDatetimeInMillis()));
                    DataBaseUtils.updateDataStartTime(this, plan.getId(), plan.getStartTime());
                    List<TopicItems> itemList = _topicsList.get(0).getTopicItemsList();
                    if (itemList != null && !itemList.isEmpty()) {
                        TopicItems item = itemList.get(0);
                        if (item != null)
                            ItemSummaryFragment.calculationTSSIF(this,plan, item);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String chartPath = "";
        List<Map<String, Float>> pathList = TrainPaintView.getPathValues(plan);
        if (pathList != null) {
            int count = pathList.size();
            for (int j = 0; j < count; j++) {
                Map<String, Float> map = pathList.get(j);
                chartPath += (map.get("X") + "," + map.get("Y"));
                if (j != (count - 1))
                    chartPath += ";";
            }
        }
        if (!chartPath.isEmpty()) {
            DataBaseUtils.updateDataChartString(mContext, plan.getId(), chartPath);
        }

        String filename = getPlanFileName(plan);
        File planFile = new File(getExternalFilesDir(null), "plan");
        File targetFile = new File(planFile, filename);
        String savePath = targetFile.getPath();
        if(Utils.saveJsonFile(jsonObject, savePath)){
            DataBaseUtils.updateDatajsonFilePath(mContext, plan.getId(), savePath);
            plan.setJsonFilePath(savePath);
            return plan;
        }
        else
            return null;
    }

    /**
     * Self and other plans are stored as <id>.json. TrainingPeaks plans add the first topic's
     * workout time, so ID 123 becomes tp_123_, then that time as yyyyMMddHHmmss, then .json. Such
     * a plan must have at least one topic, or get(0) throws.
     */
    public static String getPlanFileName(Plan plan) {
        String filename = plan.getId() + ".json";
        if (TrainingFrom.getTrainningFrom(plan.getId()) == TrainingFrom.Trainingpeaks) {
            Topics topics = plan.getTopicsList().get(0);
            long dateTime = Utils.stringDateToTime("yyyy-MM-dd'T'HH:mm:ssZ", topics.getWorkoutDatetime());
            String time = Utils.getDateTime("yyyyMMddHHmmss", dateTime);
            filename = "tp_" + plan.getId() + "_" + time + ".json";
        }
        return filename;
    }

    public void setTPDownloadFinishedListener(TPDownloadFinishedListener tpDownloadFinishedListener) {
        this.tpDownloadFinishedListener = tpDownloadFinishedListener;
    }

    public void unRegisterTPDownloadFinishedListener() {
        this.tpDownloadFinishedListener = null;
    }


    /**
     * Starts one Strava upload of a track's FIT file. false means nothing was started: there is no
     * token, the file is not FIT, or there is no file at all, in which case FIT generation is
     * started for the track. true means a worker thread was started; that thread gives up without
     * a trace if another thread already holds the same track's key.
     */
    public boolean UploadToStrava(Context context, final File file, final String uploadLog) {

      Loog.d(TAG,"UploadToStrava");

        final SharedPreferences sp = context.getSharedPreferences("PartyDetail", MODE_PRIVATE);
        String token = sp.getString("Strava_Token", null);
        if (token == null) {

           Loog.d(TAG," token == null");

            return false;
        }
        if (file != null && file.exists()) {
           Loog.d(TAG," file=" + file.getPath());
            String mimeType = Utils.getMimeType(file.getPath());
           Loog.d(TAG," mimeType=" + mimeType);
            // getMimeType is expected to give the bare extension. Only "fit" goes on; anything
            // else ends with false and nothing is logged.
            if (mimeType == null || !mimeType.equals("fit"))
                return false;
        } else {
            // file does not exist, start creating the fit file
            try {
                // uploadLog carries the track ID as text. If it is not a number, no generator is
                // started and the call still returns false.
                startFitCreater(Long.parseLong(uploadLog));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return false;
        }


      Loog.d(TAG,"start");
        Log.d("UploadToStrava",file.getPath());

        new Thread(new Runnable() {
            @Override
            public void run() {
                  // The token is read again after checkStravaToken, so a token stored by a refresh
                  // inside that call is the one used.
                  checkStravaToken();

                StravaConfig config = StravaConfig.withToken(sp.getString("Strava_Token", null))
                        .debug()
                        .build();

               UploadAPI uploadAPI = new UploadAPI(config);

                final String channelId = "com.belleria.workoutplus.channel";

                boolean claimed;
                // add returns false when the track's key is already present. Of two threads racing
                // for the same track only one sends, and the other skips everything, including the
                // final checkUploadStatus.
                synchronized (uploadSet_Strava) {
                    claimed = uploadSet_Strava.add(uploadLog);
                }
                if (claimed) {

                    String file_id = uploadLog;
                    String m_id = "";
                    String wod = Utils.getSyncLogContent(mContext, file_id);
                    String file_name = file.getName();

                    // counts as failed unless the upload or a duplicate activity is confirmed
                    boolean isFailed = true;
                    String msg = "";

                    try {
                          // The file's name goes out as the external ID. A returned status with no
                          // error counts as success, and its upload ID becomes the external ID of
                          // the sync row.
                          UploadStatus uploadStatus = uploadAPI.uploadFile(file)
                                  .withDataType(DataType.FIT)
                                  .withActivityType(UploadActivityType.VIRTUAL_RIDE)
                                  .withName("A complete ride around the city")
                                  .withDescription("No description")
                                  .isPrivate(false)
                                  .hasTrainer(false)
                                  .isCommute(false)
                                  .withExternalID(file.getName())
                                  .execute();

                          if (uploadStatus.getError() == null) {
                            m_id = String.valueOf(uploadStatus.getId());
                              isFailed = false;
                         } else {
                            Log.e("UploadToStrava","error: " + uploadStatus.getError());
                            msg = uploadStatus.getError();
                              isFailed = true;
                        }
                    } catch(StravaAPIException stravaAPIException)  {

                        String errmsg = stravaAPIException.getMessage();

                        Log.e("UploadToStrava","StravaAPIException: " + errmsg);

                        // A duplicate counts as success. The message is expected to be JSON
                        // carrying the existing activity's id and the error text; if it is not,
                        // the row keeps an empty external ID but still records success.
                        if (errmsg.contains("duplicate of activity")) {
                            Log.e("UploadToStrava","StravaAPIException: "+ file.getName() + " duplicate of activity");

                            try {
                                JSONObject jsonObject = new JSONObject(errmsg);
                                m_id = String.valueOf(jsonObject.getLong("id"));
                                msg = jsonObject.getString("error");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            isFailed = false;

                        } else {
                            msg = errmsg;
                            isFailed = true;
                        }

                    } catch(Exception e) {

                        e.printStackTrace();
                        Log.e("UploadToStrava","uploadFile error: " + e.getMessage());

                        msg = e.getMessage();
                        isFailed = true;

                    } finally {

                        // Exactly one SyncLog row is written per attempt, with source "S", action
                        // 0 for an upload and status 1 on failure. The key is released right
                        // after, before the failure notification is built.
                        long updateDate = (new Date()).getTime();
                        SyncLog syncLog = new SyncLog(file_id, 0, "S", 0, m_id, wod, updateDate, isFailed? 1 : 0, file_name, msg);

                        DataBaseUtils.insertSyncLog(mContext, syncLog);

                        synchronized (uploadSet_Strava) {
                            uploadSet_Strava.remove(uploadLog);
                        }

                        // Strava failures share notification id 1, so a later failure replaces the
                        // earlier notification instead of adding another.
                        if (isFailed) {

                            Notification.Builder builder = null;
                            builder = new Notification.Builder(mContext)
                                    .setSmallIcon(R.drawable.icn_note_normal)
                                    .setColor(getResources().getColor(R.color.colorBlue))
                                    .setTicker("Strava " + getString(R.string.upload_failed))
                                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                    .setContentTitle("Strava " + getString(R.string.upload_failed));

                            showNotification(channelId, getString(R.string.belleria_notification_channel),
                                         1, builder.build());
                        }

                    }

                    // Runs after the key is released, so the last upload to finish is the one that
                    // sees every set empty and ends the pass.
                    checkUploadStatus();
                }

            }
        }).start();

        return true;
    }

    /**
     * Uploads one record's FIT file, to the event activity endpoint when the record belongs to an
     * event and to record/upload otherwise. false covers a missing token, a non-FIT file and a
     * missing file, in which case FIT generation is started. true means the file was FIT, whether
     * a thread started or an upload for the same track was already in flight.
     */
    public boolean UploadToBelleria(final Context context, final File file, final RecordData recordData) {
        Loog.d(TAG, "UploadToBelleria");
        SharedPreferences preferences = context.getSharedPreferences("PartyDetail", Context.MODE_PRIVATE);
        final String token = preferences.getString("Belleria_Token", null);
        if (token == null) {
            Loog.d(TAG, " token == null");
            return false;
        }
        if (file != null && file.exists()) {
            Loog.d(TAG, " file=" + file.getPath());
            String mimeType = Utils.getMimeType(file.getPath());
            Loog.d(TAG, " mimeType=" + mimeType);
            if (mimeType != null && mimeType.equals("fit")) {
                Loog.d(TAG, "start");
                Log.d("UploadToBelleria", file.getPath());
                final String uploadLog = String.valueOf(recordData.trackID);
                // A track already in uploadSet_Belleria is skipped. Its key is added on this
                // thread before the worker starts, so checkUploadStatus counts the upload at once.
                if (token != null && !token.isEmpty() && !uploadSet_Belleria.contains(uploadLog)) {
                    uploadSet_Belleria.add(uploadLog);
                    new Thread() {
                        public void run() {
                            boolean isError = true;
                            // stays false when an Error escapes; the upload status is then not rechecked
                            boolean finished = false;
                            String syncLogConent = Utils.getSyncLogContent(mContext, uploadLog);
                            String TAG_Syncing = "X";
                            String fileName = file.getName();
                            Request<String> request = null;
                            String strResponse = "";
                            String errorCode = "";
                            String rerDateGUID = "";
                            int rerDateId = 0;
                            try {
                                // The activity name is the file name up to its first dot;
                                // "123.fit" gives "123".
                                String[] s = file.getName().split("\\.");
                                // Event records go to the event endpoint with an access-token
                                // header and extra fields. These are the finish time as
                                // yyyy-MM-dd'T'HH:mm:ssZ, the completion rate, the moving time cut
                                // to a whole number by the int cast, the average speed and a fixed
                                // powerWeightRatio of -1.
                                if (recordData.hasEvenID()) {
                                    String eventID = recordData.getEventID();
                                    request = NoHttp.createStringRequest(Constant.workoutplusapi_url + "/events/" + eventID + "/belleriaActivity", RequestMethod.POST);
                                    request.addHeader("access-token", token);
                                    request.add("name", s[0]);
                                    request.add("privacy", "p");
                                    String finishDatetime = Utils.getDateTime("yyyy-MM-dd'T'HH:mm:ssZ", recordData.endTime.getTime());
                                    request.add("finishDatetime", finishDatetime);
                                    request.add("uploadFile", file);
                                    request.add("completionRate", recordData.getCompletionRate());
                                    int movingTime = (int) recordData.movingTime;
                                    request.add("movingTime", movingTime);
                                    request.add("avgSpeed", recordData.avgSpeed);
                                    request.add("powerWeightRatio", -1);
                                } else {
                                    // Other records use the cookie-based record/upload call with
                                    // only name, privacy and the file.
                                    request = NoHttp.createStringRequest(Constant.webapi_url + "record/upload", RequestMethod.POST);
                                    request.addHeader(new HttpCookie("accessToken", token));
                                    request.add("name", s[0]);
                                    request.add("privacy", "p");
                                    request.add("fileUpload", file);
                                }

                                Response<String> response = NoHttp.startRequestSync(request);
                                String body = response.get();
                                if (response != null && response.isSucceed() && !body.isEmpty()) {
                                    Log.d(TAG, body);
                                    String guid = "";
                                    JSONObject resultObj;
                                    try {
                                        JSONObject reObj = new JSONObject(body);
                                        // Both spellings of the error code are read; when both
                                        // exist the numeric errorCode wins because it is read
                                        // last. Codes 0, 15 and 204 count as success and carry the
                                        // GUID, under result for 0 and under data for the others.
                                        // Example: {"errorCode":204,"data":{"GUID":"g1"}} stores
                                        // g1 with status 0. Any other code becomes the row's
                                        // message.
                                        if (reObj.has("error_code")) {
                                            errorCode = reObj.getString("error_code");
                                        }
                                        if (reObj.has("errorCode")) {
                                            errorCode = String.valueOf(reObj.getInt("errorCode"));
                                        }
                                        if (errorCode.equals("0")) {
                                            resultObj = reObj.optJSONObject("result");
                                            guid = resultObj.getString("GUID");
                                            resultObj.optInt("id");
                                        } else if (errorCode.equals("15") || errorCode.equals("204")) {
                                            resultObj = reObj.optJSONObject("data");
                                            guid = resultObj.getString("GUID");
                                            resultObj.optInt("id");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (!errorCode.equals("0") && !errorCode.equals("15") && !errorCode.equals("204")) {
                                        strResponse = errorCode;
                                    } else {
                                        rerDateGUID = guid;
                                        isError = false;
                                    }
                                } else {
                                    // A failed or empty response records the HTTP code as the
                                    // message.
                                    strResponse = "ResponseCode: " + response.responseCode();
                                }
                                finished = true;

                            } catch (Exception e) {
                                strResponse = e.getMessage();
                                finished = true;
                            } finally {
                                long time = new Date().getTime();
                                // rerDateId stays 0, the action value for an upload, and the GUID
                                // from a successful reply becomes the external ID.
                                SyncLog syncLog = new SyncLog(uploadLog, 0, TAG_Syncing, rerDateId, rerDateGUID, syncLogConent, time, isError ? 1 : 0, fileName, strResponse);
                                DataBaseUtils.insertSyncLog(mContext, syncLog);
                                uploadSet_Belleria.remove(uploadLog);
                                if (isError) {
                                    Notification.Builder builder = new Notification.Builder(mContext)
                                            .setSmallIcon(R.drawable.icn_note_normal)
                                            .setColor(getResources().getColor(R.color.colorBlue))
                                            .setTicker("Belleria " + getString(R.string.upload_failed))
                                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                            .setContentTitle("Belleria " + getString(R.string.upload_failed));

                                    // Notification id 2 keeps these failures apart from Strava's
                                    // id 1.
                                    showNotification("com.belleria.workoutplus.channel", getString(R.string.belleria_notification_channel), 2, builder.build());
                                }
                                if (finished) {
                                    checkUploadStatus();
                                }
                            }
                        }
                    }.start();

                }
                return true;
            }
        } else {
            try {
                startFitCreater(recordData.trackID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /*--Online data upload to third-party server--*/

    public void setFitCreatedListener(FitCreatedListener listener){
        mFitCreatedListener=listener;
    }

    public void unRegisterFitCreatedListener(){
        mFitCreatedListener=null;
    }

    /**
     * Generates the FIT file for a track from its stored data and the user's profile. The ID goes
     * into setFitCreater right after the generator is started, and m_FitCreaterListener removes it
     * again when the generator reports.
     */
    private void startFitCreater(long trackID){
        if (!setFitCreater.contains(trackID)) {
            Log.d(TAG, "startFitCreater:" + trackID);

            Profile profile=ProfileActivity.getProfile(this);
            TrainerFitCreater fitCreater=new TrainerFitCreater(trackID,profile);
            FitCreater creater=new FitCreater(this,fitCreater);
            creater.setFitCreaterListener(m_FitCreaterListener);
            creater.execute();
            setFitCreater.add(trackID);
        }
    }

    public void setDownloadStravaRouteListener(DownloadStravaRouteListener listener){
        mDownloadStravaRouteListener=listener;
    }

    public void unRegisterDownloadStravaRouteListener(){
        mDownloadStravaRouteListener=null;
    }

    /**
     * Sends one stored record again to one target. The target must still be logged in with auto
     * upload on, or nothing is sent. The status is set to uploading first, so the
     * checkUploadStatus call at the end can close the pass when nothing is in flight.
     */
    private void reUploadLogThirtyParty(long trackID, String party){
        Log.d(TAG, "reUploadLogThirtyParty");

        RecordData data=new DatabaseHelper(this).readSummaryRecordDataForTrackID(trackID);
        if(data==null){
            return;
        }

        mUploadStatus = FitUploadstatus.uploading;
        File fitfile;

        if (party.contentEquals("S")){
            PartyData dataParty= DataBaseUtils.queryParty_name(mContext,"Strava");
            if ((dataParty!=null)&&(dataParty.isLoginStatus())&&(dataParty.isAutoUpload())){
                fitfile=newUploadFile(FileSource.WORKOUTPLUS,data.fitPath);
                UploadToStrava(this,fitfile,String.valueOf(data.trackID));
            }
        }

        if (party.contentEquals("X")){
            PartyData dataParty= DataBaseUtils.queryParty_name(mContext,"Belleria");
            if ((dataParty!=null)&&(dataParty.isLoginStatus())&&(dataParty.isAutoUpload())){
                fitfile=newUploadFile(FileSource.WORKOUTPLUS,data.fitPath);
                UploadToBelleria(this,fitfile, data);
            }
        }

        if (party.contentEquals("TP")){
            PartyData dataParty= DataBaseUtils.queryParty_name(mContext,"TrainingPeaks");
            if ((dataParty!=null)&&(dataParty.isLoginStatus())&&(dataParty.isAutoUpload())){
                fitfile=newUploadFile(FileSource.WORKOUTPLUS,data.fitPath);
                UploadToTrainingPeaks(this,fitfile, String.valueOf(data.trackID));
            }
        }

        checkUploadStatus();
    }

    /**
     * Builds the per-target lists for a pass. For each target that is logged in with auto upload
     * on, the list holds every summary record from time 0 to now whose track ID has no uploaded
     * sync entry for that target's code. Targets that fail this test keep their list as it was,
     * which is empty after the previous pass was cleared.
     */
    private void prepareUploadData(){
        mUploadStatus = FitUploadstatus.prepare;

        /*Query data of party */
        PartyData dataStrava = DataBaseUtils.queryParty_name(mContext, "Strava");
        PartyData dataBelleria = DataBaseUtils.queryParty_name(mContext, "Belleria");
        PartyData dataTP = DataBaseUtils.queryParty_name(mContext, "TrainingPeaks");
        DataBaseUtils.queryParty_name(mContext, "BelleriaCN");

        if ((dataStrava!=null)&&(dataStrava.isLoginStatus())&&(dataStrava.isAutoUpload())) {
            // The uploaded IDs for code "S" are compared as text with each record's track ID.
            noUploadFile_Strava = filterNoUploadedList(new DatabaseHelper(mContext).readSummaryRecordDataForDate(0, new Date().getTime()), DataBaseUtils.queryUploadedRecordId(mContext, "S"));
        }

        if ((dataBelleria!=null)&&(dataBelleria.isLoginStatus())&&(dataBelleria.isAutoUpload())) {
            noUploadFile_Belleria = filterNoUploadedList(new DatabaseHelper(mContext).readSummaryRecordDataForDate(0, new Date().getTime()), DataBaseUtils.queryUploadedRecordId(mContext, "X"));
        }

        if ((dataTP!=null)&&(dataTP.isLoginStatus())&&(dataTP.isAutoUpload())){
            noUploadFile_Trainingpeaks=filterNoUploadedList(new DatabaseHelper(mContext).readSummaryRecordDataForDate(0,new Date().getTime()),DataBaseUtils.queryUploadedRecordId(mContext,"TP"));
        }
    }

    /*
    *This is prepare start upload data
    * */
    private void uploadLogThirtyParty(){
        // Only an idle service starts a pass, so calls from the FIT generator and from
        // onStartCommand cannot run two passes at once. Trace with no network and nothing in
        // flight: finish, prepare, network_error, then the closing checkUploadStatus sets finish
        // and tells the UploadListener.
        if (mUploadStatus==FitUploadstatus.finish) {

            prepareUploadData();

            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            Log.v(TAG, "FitReceiver network_status chang");

            if (networkInfo != null && networkInfo.isAvailable()) {
                isNetworkOn = true;
                Log.d(TAG, "當前網路名稱：" +
                        networkInfo.getTypeName());
                // startUploadFit sets the state to uploading and starts every upload of the pass
                // before the check below runs.
                startUploadFit();
            } else {
                mUploadStatus = FitUploadstatus.network_error;
                isNetworkOn = false;
                Log.d(TAG, "無網路");
            }

            // When no record needed sending, every set is empty here and the pass ends at once.
            checkUploadStatus();
        }
    }

    public void setUploadListener(UploadListener listener){
        mUploadListener =listener;
    }

    public void unRegisterUploadListener(){
        mUploadListener=null;
    }

    /**
     * Ends a pass, only from uploading or network_error and only when no target has a key in
     * flight. The lists are cleared before the state goes to finish, and the listener always
     * receives true. It is synchronized on the service like startUploadFit, so it waits while a
     * pass is still starting its uploads.
     */
    public synchronized void checkUploadStatus(){

        if (((mUploadStatus==FitUploadstatus.uploading)||(mUploadStatus== FitUploadstatus.network_error)) &&
                ((uploadSet_Belleria.size()==0)&&(uploadSet_Trainingpeaks.size()==0)&&(uploadSet_Strava.size()==0)&&(uploadSet_BelleriaCN.size()==0)&&(uploadSet_Xingzhe.size()==0))){

            noUploadFile_Strava.clear();
            noUploadFile_Belleria.clear();
            noUploadFile_Trainingpeaks.clear();
            noUploadFile_BelleriaCN.clear();
            noUploadFile_Xingzhe.clear();

            mUploadStatus = FitUploadstatus.finish;
            if (mUploadListener!=null){
                mUploadListener.uploadFinished(true);
            }
        }
    }

    /**
     * Sends one FIT file to TrainingPeaks as Base64 text in form fields. The Authorization value
     * is the stored token type, a space and the access token: type Bearer and token abc give
     * "Bearer abc", and a missing type gives a leading space. Return values follow UploadToStrava,
     * except that an in-flight track is skipped before any thread starts.
     */
    private boolean UploadToTrainingPeaks(final Context context,final File file,final String uploadLog){
        Loog.d(TAG,"UploadToTrainingPeaks");

        final SharedPreferences sharedPreferences= context.getSharedPreferences("PartyDetail",MODE_PRIVATE);
        String access_token = sharedPreferences.getString("TrainingPeaks_access_token", null);
        String token_type = sharedPreferences.getString("TrainingPeaks_token_type", "");
        final String authorization = token_type + " " + access_token;

        if (access_token == null){
            return false;
        }

        if ((file != null) && file.exists()) {

            Loog.d(TAG," file="+file.getPath());

            String mime = Utils.getMimeType(file.getPath());
            Loog.d(TAG," mimeType="+mime);

            if ((mime != null) && (mime.equals("fit"))) {

                Loog.d(TAG,"start");
                // The key is added here on the calling thread, so checkUploadStatus counts this
                // upload as soon as the method returns true.
                if ((access_token != null) && (!access_token.isEmpty()) && (!uploadSet_Trainingpeaks.contains(uploadLog))) {

                    uploadSet_Trainingpeaks.add(uploadLog);

                    new Thread() {
                        public void run() {

                            String message="";
                            String id = "";
                            int errorState=1;

                            String payload=Utils.getSyncLogContent(mContext,uploadLog);
                            String fileName=file.getName();

                            try {
                                // The buffer is sized to the file length plus 100 bytes and filled
                                // by one read, and only the count bytes read are encoded.
                                // Base64.DEFAULT inserts line breaks into the encoded text.
                                byte content[] = new byte[(int) file.length() + 100];

                                FileInputStream inputStream = new FileInputStream(file);
                                int count;
                                try {
                                    count = inputStream.read(content);
                                } finally {
                                    inputStream.close();
                                }

                                String myContent = new String(Base64.encode(content, 0, count, Base64.DEFAULT));

                                Request<String> request = NoHttp.createStringRequest("https://api.trainingpeaks.com/v1/file" , RequestMethod.POST);
                                request.addHeader("Authorization", authorization);
                                request.setPriority(Priority.DEFAULT);

                                request.add("UploadClient", "Belleria");
                                request.add("FileName", file.getName());
                                request.add("Data", myContent);

                                Response<String> response = NoHttp.startRequestSync(request);
                                Log.d(TAG, "Upload file:" + file.getName());

                                // The status is read as text from the ResponseCode header entry.
                                // 200 and 422 both count as success, with 422 recorded as a
                                // duplicate; 401 starts a token refresh; every other code is a
                                // failure. A null entry means no status was recorded, and the
                                // request's exception message becomes the row's message.
                                String m = response.getHeaders().getValue("ResponseCode");
                                if (m != null) {
                                    Log.d(TAG, "ResponseCode=" + m);

                                    if (m.equals("200")) {
                                        errorState=0;
                                        m = "200 Ok";
                                        Log.d(TAG, "success!!");

                                        String body = response.get();
                                        Log.d(TAG, body);
                                        try {
                                            JSONArray bodyArray = new JSONArray(body);
                                            JSONObject bodyObject = bodyArray.getJSONObject(0);
                                            // The TrainingPeaks file ID comes from the first
                                            // element of the returned array. If the body does not
                                            // parse, success is still recorded with an empty ID.
                                            id = bodyObject.getString("Id");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    } else if (m.equals("422")) {
                                        errorState=0;
                                        m = "422 duplicate";
                                    } else if (m.equals("401")) {
                                        errorState=1;
                                        m = "401 Token Unavailable";

                                        // The refresh runs as a separate task. This attempt still
                                        // logs a failure and releases its key in finally. When the
                                        // refresh succeeds, the listener removes the key again and
                                        // calls this method once more, which reads the newly
                                        // stored token.
                                        String ref_token = sharedPreferences.getString("TrainingPeaks_refresh_token",null);

                                        String tokenURL="https://oauth.trainingpeaks.com/oauth/token";

                                        RefreshTPTokenTask refreshTPTokenTask = new RefreshTPTokenTask();
                                        refreshTPTokenTask.setListener(new ResponseListener() {
                                            @Override
                                            public void response(int code) {
                                                uploadSet_Trainingpeaks.remove(uploadLog);
                                                if (code==200){
                                                    UploadToTrainingPeaks(context, file,uploadLog);
                                                }
                                            }
                                        });
                                        refreshTPTokenTask.execute(tokenURL,ref_token);
                                    } else if (m.equals("415")) {
                                        errorState=1;
                                        m = "415 Unsupported Media Type";
                                    } else if (m.equals("501")) {
                                        errorState=1;
                                        m = "501 Not Implemented";
                                    } else if (m.equals("503")) {
                                        errorState=1;
                                        m = "503 Service Unavailable";
                                    } else {
                                        errorState=1;
                                    }
                                    message = m;

                                } else {
                                    Exception e = response.getException();
                                    Log.d(TAG, "Exception m=" + e.getMessage());
                                    errorState=1;
                                    message = e.getMessage();
                                }
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                Log.e(TAG,"UploadToTrainingPeaks err:"+e1.toString());
                                errorState=1;
                                message=e1.getMessage();
                            }catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "UploadToTrainingPeaks err2:" + e.toString());
                                errorState=1;
                                message=e.getMessage();
                            }finally {
                                long time = new Date().getTime();
                                SyncLog syncLog=new SyncLog(uploadLog,0,"TP",0,id,payload,time,errorState,fileName,message);
                                DataBaseUtils.insertSyncLog(mContext,syncLog);

                                uploadSet_Trainingpeaks.remove(uploadLog);

                                if (errorState==1){
                                    Notification.Builder m_Builder = new Notification.Builder(mContext)
                                            .setSmallIcon(R.drawable.icn_note_normal)
                                            .setColor(getResources().getColor(R.color.colorBlue))
                                            .setTicker("TrainingPeaks " + getString(R.string.upload_failed))
                                            .setContentTitle("TrainingPeaks " + getString(R.string.upload_failed))
                                            .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
                                    // The id argument is the IMPORTANCE_DEFAULT constant, giving
                                    // TrainingPeaks failures their own notification slot apart
                                    // from ids 1 and 2 and the news id 4.
                                    showNotification("com.belleria.workoutplus.channel", getString(R.string.belleria_notification_channel), NotificationManager.IMPORTANCE_DEFAULT, m_Builder.build());
                                }
                            }
                            // Runs after the finally block, once the key is released.
                            checkUploadStatus();
                        }
                    }.start();
                }
                return true;
            } else {

                return false;

            }
        } else {

            try {
                startFitCreater(Long.parseLong(uploadLog));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

	/**
	 * Keeps the records whose track ID, as text, is not in filterList. Track IDs 1, 2 and 3 with
	 * filter {"2"} give 1 and 3, and an empty filter keeps every record.
	 */
	private List<RecordData> filterNoUploadedList(List<RecordData> list, HashSet<String> filterList) {
		List<RecordData> result = new ArrayList<>();
		for(RecordData item : list)
		{
			if(!filterList.contains(String.valueOf(item.trackID))) {
				result.add(item);
			}
		}
		return result;
	}


    /**
     * Returns null when UploadFile rejects the path. The upload methods then see no file, return
     * false and start FIT generation for that track.
     */
    private UploadFile newUploadFile(FileSource source, String file) {
        UploadFile uploadFile = null;
        try {
            uploadFile = new UploadFile(source,file);
        } catch (Exception e) {
            e.printStackTrace();
            Loog.e(TAG,"newUploadFile:"+e.toString());
        }
        return uploadFile;
    }


    /**
     * The status is set to uploading before any upload starts. The Strava, Belleria and
     * TrainingPeaks lists are then walked in that order, and null records are skipped.
     */
    private synchronized void startUploadFit() {
        mUploadStatus = FitUploadstatus.uploading;
        new HashSet<>();

		// Every record gets its own call. An upload that returns false, such as one whose FIT file
		// is missing, leaves no key behind and does not hold the pass open.
		for (RecordData item : noUploadFile_Strava) {

			if (item != null) {
				UploadToStrava(this, newUploadFile(FileSource.WORKOUTPLUS, item.fitPath),String.valueOf(item.trackID));
			}
		}

		for (RecordData item : noUploadFile_Belleria) {

			if (item != null) {
                UploadToBelleria(this, newUploadFile(FileSource.WORKOUTPLUS, item.fitPath),item);
			}
		}

		for (RecordData item : noUploadFile_Trainingpeaks) {

			if (item != null) {
				UploadToTrainingPeaks(this, newUploadFile(FileSource.WORKOUTPLUS, item.fitPath),String.valueOf(item.trackID));
			}
		}

    }

	// region Belleria Route

	public void setDownloadBelleriaRouteListener(DownloadBelleriaRouteListener listener) {
		mDownloadBelleriaRouteListener = listener;
	}

	public void unRegisterDownloadBelleriaRouteListener() {
		mDownloadBelleriaRouteListener = null;
	}

	/**
	 * Cancels, with interruption, every task of the route download chain that is not cancelled
	 * yet. Of these tasks only GetBelleria_GUID_dw checks isCancelled, and only before its
	 * request. Route downloads already handed to DownloadRoute_belleria are not tracked here.
	 */
	private void cancelDownloadBelleriaRoute() {
		if(mBelleriaCountTask != null && !mBelleriaCountTask.isCancelled()) {
			Loog.d(TAG,"cancel BelleriaCountTask");
			mBelleriaCountTask.cancel(true);
		}

		if(mBelleriaGUIDList_exTask != null && !mBelleriaGUIDList_exTask.isCancelled()) {
			Loog.d(TAG,"cancel BelleriaGUIDList_exTask");
			mBelleriaGUIDList_exTask.cancel(true);
		}

		for(GetBelleria_GUID_dw task : GetBelleria_GUID_dw_list) {
			if(task != null && !task.isCancelled()) {
				Loog.d(TAG,"cancel BelleriaGUID_dwTask");
				task.cancel(true);
			}
		}

		if(mBelleria_FavoritesCount != null && !mBelleria_FavoritesCount.isCancelled()) {
			Loog.d(TAG,"cancel Belleria_FavoritesCount");
			mBelleria_FavoritesCount.cancel(true);
		}

		if(mBelleriaGUIDListFavorites_exTask != null && !mBelleriaGUIDListFavorites_exTask.isCancelled()) {
			Loog.d(TAG,"cancel BelleriaGUIDListFavorites_exTask");
			mBelleriaGUIDListFavorites_exTask.cancel(true);
		}

		for(GetBelleria_GUIDFavorites_dw task : GetBelleria_GUIDFavorites_dw_list) {
			if(task != null && !task.isCancelled()) {
				Loog.d(TAG,"cancel BelleriaGUIDFavorites_dwTask");
				task.cancel(true);
			}
		}
	}

	// endregion Belleria Route
	// region DonwloadIntroduction

	public void setSaveWorkoutListener(SaveWorkoutListener listener) {
		mSaveWorkoutListener = listener;
	}

	public void unRegisterSaveWorkoutListener() {
		mSaveWorkoutListener = null;
	}

	public void setDownloadTeamRideFinishedListener(DownloadTeamRideFinishedListener listener) {
		mDownloadTeamRideFinishedListener = listener;
	}

	public void unRegisterDownloadTeamRideFinishedListener() {
		mDownloadTeamRideFinishedListener = null;
	}

	/**
	 * The result arrives through DownloadTeamRideFinishedListener.onPlanFinished and, if one is
	 * set, through DownloadPlanFinishedListener too.
	 */
	public void downloadTeamRidePlan(long planId)
	{
        Log.d(TAG,"downloadTeamRidePlan~" + planId);
		new DonwloadIntroduction().execute(planId);
	}

	/**
	 * Stores the route with this GUID and reports through onRouteFinished; a route that is already
	 * stored also reports false.
	 */
	public void downloadTeamRideRoute(String routeGuid)
	{
		new DownloadRouteByGUID().execute(routeGuid);
	}

	// endregion DonwloadIntroduction

	public static void handleRouteChartString(JSONObject routeObject, String routeId, String source) {
		try {
			List<HashMap<String, String>> vertices = new MyRouteJSONParser().parseVertices(routeObject);
			RouteData routeData = new RouteData();
			routeData.id = routeId;
			for (HashMap<String, String> vertex : vertices) {
				double lat = Double.parseDouble(vertex.get("lat"));
				double lng = Double.parseDouble(vertex.get("lng"));
				double alt = Double.parseDouble(vertex.get("alt"));
				routeData.addVertexPos(lat, lng);
				routeData.addVertexAltM((float) alt);
			}
			List<Entry> values = new ArrayList<>();
			ArrayList<Float> distList = routeData.getVertexDistM();
			ArrayList<Float> altList = routeData.getVertexAltMList();
			// Entries are indexed by the distance list, so the altitude list must be at least as
			// long.
			int size = distList.size();
			for (int i = 0; i < size; i++) {
				float dist = distList.get(i).floatValue();
				float alt = altList.get(i).floatValue();
				values.add(new Entry(dist, alt));
			}
			// Simplify the elevation profile, raising the tolerance step by step until it holds at most 500 points
			if (values.size() > 500) {
				Log.d("handleRouteChartString", "values size = " + values.size());
				// The starting tolerance grows with the point count: 800 points start at 0.8, 2000
				// at 1.5, 3500 at 2.0 and 12000 at 6.0.
				double tolerance = values.size() > 10000 ? 6.0
						: values.size() > 6000 ? 5.0
						: values.size() > 5000 ? 4.0
						: values.size() > 4000 ? 3.0 : values.size() > 3000 ? 2.0 : values.size() > 1500 ? 1.5 : 0.8;
				// The empty array only supplies the element type for the library's result arrays.
				Simplify<Entry> simplify = new Simplify<>(new Entry[0], EntryPointExtractor);
				while (true) {
					// Each pass simplifies the full original list, not the previous result. The
					// tolerance is raised before the size check, so the kept result is the one
					// made with the value before the raise. Example with 800 points: if a pass at
					// 0.8 still returns more than 500 points, the next runs at 1.0, then 1.3,
					// until a result holds 500 or fewer.
					Entry[] simplified = simplify.simplify(values.toArray(new Entry[0]), tolerance, false);
					Log.d("handleRouteChartString", " ~simplified.length = " + simplified.length + " (" + tolerance + ")");
					if (tolerance < 1.0) {
						tolerance += 0.2;
					} else if (tolerance < 2.0) {
						tolerance += 0.3;
					} else if (tolerance < 3.0) {
						tolerance += 0.4;
					} else if (tolerance < 4.0) {
						tolerance += 0.5;
					} else if (tolerance < 5.0) {
						tolerance += 0.6;
					} else if (tolerance < 6.0) {
						tolerance += 0.7;
					} else if (tolerance < 7.0) {
						tolerance += 0.8;
					} else if (tolerance < 8.0) {
						tolerance += 0.9;
					} else {
						tolerance += 1.0;
					}
					if (simplified == null || simplified.length <= 500) {
						values.clear();
						values.addAll(Arrays.asList(simplified));
						break;
					}
				}
			}
			int valueCount = values.size();
			String thumbnail = "";
			String chartString = "";
			// The chart text lists x,y pairs separated by semicolons; entries (0, 12.5) and (35.5,
			// 13) give "0.0,12.5;35.5,13.0". An empty list writes nothing.
			for (int i = 0; i < valueCount; i++) {
				Entry entry = values.get(i);
				chartString = chartString + entry.getX() + "," + entry.getY();
				if (i != valueCount - 1) {
					chartString = chartString + ";";
				}
			}
			if (!chartString.isEmpty()) {
				DataBaseUtils.updateRouteChartString(MainApplication.mContext, routeId, source, chartString);
			}
			// Only "X" routes get a thumbnail here. The vertices are encoded as a polyline and
			// fetched as a static map when the map type is Google; with any other map type an
			// empty URL is requested. An empty thumbnail text is not stored.
			if (source.contentEquals("X")) {
				String encodedPath = Utils.encodePoly2(vertices);
				if (encodedPath != null) {
					Bitmap bitmap = Utils.getBitmapFromURL(Utils.getMapSwitchType(MainApplication.mContext)
							.contentEquals("Google") ? GMap.getStaticMapUrl(encodedPath) : "");
					if (bitmap != null) {
						thumbnail = Utils.encodeTobase64(bitmap);
					}
					if (!thumbnail.isEmpty()) {
						DataBaseUtils.updateRouteThumbnail(MainApplication.mContext, routeId, source, thumbnail);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The three refresh methods forward to RefreshListener and do nothing when none is set.
	 */
	public void refreshRoute() {
		if(mRefreshListener != null) {
			mRefreshListener.onRefreshRoute();
		}
	}

	public void refreshPlan() {
		if(mRefreshListener != null) {
			mRefreshListener.onRefreshPlan();
		}
	}

	public void refreshRecord() {
		if(mRefreshListener != null) {
			mRefreshListener.onRefreshRecord();
		}
	}


    /**
     * The window runs from local midnight three months back until now, in milliseconds.
     * Calendar.add clamps the day, so day 31 going back into a 30-day month becomes day 30.
     */
    private void syncWorkout() {
        Calendar calendar = Calendar.getInstance();
        long endDate = calendar.getTimeInMillis();
        calendar.add(Calendar.MONTH, -3);
        calendar.add(Calendar.DATE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startDate = calendar.getTimeInMillis();
        new SyncWorkoutFromBelleria().execute(startDate,endDate);
    }

    /**
     * The ID is the local plan ID, which is also the uId the workout is stored under on the
     * server.
     */
    private void resyncWorkout(long guid)
    {
    	new ReSyncWorkoutFromBelleria().execute(guid);
    }

	public void setUploadWorkoutListener(UploadWorkoutListener listener) {
		mUploadWorkoutListener = listener;
	}

	public void unRegisterUploadWorkoutListener() {
		mUploadWorkoutListener = null;
	}

	/**
	 * Same three-month window as syncWorkout, sent to record/my_lists.
	 */
	private void syncRecord() {
		Calendar calendar = Calendar.getInstance();
		long endDate = calendar.getTimeInMillis();
		calendar.add(Calendar.MONTH, -3);
		calendar.add(Calendar.DATE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long startDate = calendar.getTimeInMillis();
		new SyncRecordFromBelleria().execute(startDate,endDate);
	}

	// region ChallengeRouteRecord

	public void setDonwloadChallengeRouteRecordListener(DonwloadChallengeRouteRecordListener listener) {
		mDonwloadChallengeRouteRecordListener = listener;
	}

	public void unRegisterDonwloadChallengeRouteRecordListener() {
		mDonwloadChallengeRouteRecordListener = null;
	}

	/**
	 * The URL's last path segment must be the numeric route ID, which becomes the download's what
	 * value. Without a stored token nothing is queued and the listener is never called.
	 */
	public void donwloadChallengeRouteRecord(String downloadURL) {
		new DonwloadChallengeRouteRecordFit().execute(downloadURL);
	}

	// endregion ChallengeRouteRecord
	// region Event

	public void setCreateEventListener(CreateEventListener listener) {
		mCreateEventListener = listener;
	}

	public void unRegisterCreateEventListener() {
		mCreateEventListener = null;
	}

	/**
	 * CreateEventTask's constructor takes the seven values in this order and treats the last one
	 * as a file path; the file is attached only when it exists.
	 */
	public void createEvent(Event.EventType type, String name, String eventPlace, String eventRoute,
							String startTime, String endTime, String notes) {
		new CreateEventTask(type, name, eventPlace, eventRoute, startTime, endTime, notes).execute();
	}

	public void setGetEventListener(GetEventListener listener) {
		mGetEventListener = listener;
	}

	public void unRegisterGetEventListener() {
		mGetEventListener = null;
	}

	public void setGetEventFromCodeListener(GetEventFromCodeListener listener) {
		mGetEventFromCodeListener = listener;
	}

	public void unRegisterGetEventFromCodeListener() {
		mGetEventFromCodeListener = null;
	}

	/**
	 * A non-empty eventId fetches that event. Otherwise a non-zero category is used as an event
	 * code, which switches GetEventTask to building the compact code JSON.
	 */
	public void getEvent(String eventId, int category) {
		new GetEventTask(eventId,category).execute();
	}

	/**
	 * The constant names are sent as the last URL segment and read back with valueOf, so renaming
	 * one changes the request.
	 */
	public enum JoinEventType {
		participate,
		exit,
		cancel
	}

	public void setJoinEventListener(JoinEventListener listener) {
		mJoinEventListener = listener;
	}

	public void unRegisterJoinEventListener() {
		mJoinEventListener = null;
	}

    /**
     * POSTs to /events/<id>/<type>; the result updates the event row and reaches
     * JoinEventListener.
     */
    public void joinEvent(String eventID,JoinEventType type) {
		new JoinEventTask().execute(eventID, type.name());
	}

	// endregion Event
	// region News

	
	private static final int NOTIFICATION_ID = 4;

	public void setNewsInfoListener(NewsInfoListener listener) {
		mNewsInfoListener = listener;
	}

	public void unRegisterNewsInfoListener() {
		mNewsInfoListener = null;
	}

    /**
     * Stays null until the first News result arrives.
     */
    public NewsInfo getNewsInfo() {
    	if(mNewsInfo == null) {
    		Loog.v(TAG, "mNewsInfo=null");
    	}
    	return mNewsInfo;
    }

    /**
     * Starts the News module and handles its result. The list and the new flag replace the
     * contents of the static mNewsInfo, the listener is told, and a notification that opens the
     * news is posted when the news is new.
     */
    private void getNews() {
        Loog.v( TAG, "getNews");
        News news = new News(this, ModuleType.WorkoutPlus);
        news.setNewsListener(new NewsListener() {
            @Override
            public void onResult(ArrayList<NewsData> newsDataList, boolean isNew) {
            	Loog.v( TAG, "isNew="+isNew);
            	Loog.v( TAG, "newsDataList size="+newsDataList.size());
            	for(NewsData newsData : newsDataList) {
            		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");  
            		Date date = new Date(newsData.dateTimeMS);  
            		Loog.v( TAG, "date="+sdf.format(date));
            		Loog.v( TAG, "title="+newsData.title);
            		Loog.v( TAG, "content="+newsData.content);
            		Loog.v( TAG, "picture="+newsData.picture);
            		Loog.v( TAG, "hasTitle="+newsData.hasTitle());
            		Loog.v( TAG, "hasContent="+newsData.hasContent());
            		Loog.v( TAG, "hasPicture="+newsData.hasPicture());
            	}
            	if(mNewsInfo == null)
            		mNewsInfo = new NewsInfo();
            	mNewsInfo.setIsNew(isNew);
            	mNewsInfo.setList(newsDataList);
            	if(mNewsInfoListener != null)
            		mNewsInfoListener.onRefresh(mNewsInfo);
            	if(isNew) {
					// The notification opens MainActivity with the NewsActivity class name as the
					// start_activity extra. Request code 0 with FLAG_UPDATE_CURRENT reuses an
					// existing matching PendingIntent and replaces its extras.
					Intent intent = new Intent(mContext,MainActivity.class);
					intent.putExtra("start_activity", NewsActivity.class.getName());
					PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					Notification notification =
							new NotificationCompat.Builder(mContext,"com.belleria.workoutplus.channel")
									.setSmallIcon(R.drawable.btn_navi_cadence_01)
									.setContentTitle(getString(R.string.setting_news))
									.setContentText(getString(R.string.new_news))
									.setContentIntent(pi)
									.setAutoCancel(true)
									.build();
					// News uses id 4, so a newer news notice replaces the older one.
					showNotification("com.belleria.workoutplus.channel",getString(R.string.belleria_notification_channel),NOTIFICATION_ID,notification);
            	}
            }
        });
        news.start();
    }

	/**
	 * From API level O on, a notification needs a channel. Creating a channel whose ID already
	 * exists does not change its importance, so the LOW importance set here applies only when the
	 * channel is first created. On those versions the channel's settings take the place of the
	 * defaults set on each builder.
	 */
	private void showNotification(final String channelId, final String channelName, final int id, final Notification notification) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
			mChannel.setShowBadge(false);
			mnotificationManager.createNotificationChannel(mChannel);
		}
		mnotificationManager.notify(id, notification);
	}

	/**
	 * Strava_Expires_at is stored in seconds and compared in milliseconds, so a stored 3600
	 * becomes 3,600,000. A missing value reads as 0, so with no expiry stored the refresh runs
	 * every time.
	 */
	private void checkStravaToken() {
    	SharedPreferences sharedPref = MainApplication.mContext.getSharedPreferences("PartyDetail", Context.MODE_PRIVATE);
    	long expired_time = sharedPref.getLong("Strava_Expires_at", 0) * 1000;
    	Calendar calendar = Calendar.getInstance();
		long currentTimeMS = calendar.getTimeInMillis();
		if(expired_time < currentTimeMS) {
			PartyDetailFragment.RefreshStravaToken();
		}
	}

    // endregion News
	// region common

	public void setRefreshListener(RefreshListener listener) {
		mRefreshListener = listener;
	}

	public void unRegisterRefreshListener() {
		mRefreshListener = null;
	}

	// endregion common


    private class JoinEventTask extends AsyncTask<String, Void, String> {

        /**
         * Filled in doInBackground and read in onPostExecute, which runs after it.
         */
        private String eventId=null;
        private String type=null;

        @Override
        protected String doInBackground(String... params) {
            eventId=params[0];
            type=params[1];
            // Without a token, a network or a non-empty body, the task returns null and
            // onPostExecute reports failure with code -1.
            SharedPreferences userInfoPreference = getSharedPreferences("PartyDetail", MODE_PRIVATE);
            String token = userInfoPreference.getString("Belleria_Token", null);
            if (token != null && !token.isEmpty()) {
                ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                Log.v("JoinEventTask", "SyncWorkoutFromBelleria network_status chang");
                if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                    Log.d("JoinEventTask",eventId+"/"+type );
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
            int errorCode = -1;
            if (s != null) {

                try {
                    JSONObject json = new JSONObject(s);
                    // A body without success, or a failure without errorCode, throws, leaving the
                    // result false or the code at -1.
                    bResult= json.getBoolean("success");
                    if(!bResult)
                        errorCode= json.getInt("errorCode");
                    else
                        errorCode= 0;

                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // type always holds a JoinEventType name here, since joinEvent passes type.name().
            JoinEventType ActionType=JoinEventType.valueOf(type);
            // Only a confirmed success changes the database: participate marks the event joined,
            // exit marks it not joined, and cancel sets its status to c.
            if(bResult) {
                if (ActionType == JoinEventType.participate) {
                    DataBaseUtils.updateEventJoined(MainApplication.mContext,
                            eventId, bResult);
                } else if (ActionType == JoinEventType.exit) {
                    DataBaseUtils.updateEventJoined(MainApplication.mContext,
                            eventId, !bResult);
                } else if (ActionType == JoinEventType.cancel) {
                    DataBaseUtils.updateEventStatus(MainApplication.mContext, eventId,Event.EventStatus.c);

                }
            }
            if (mJoinEventListener != null)
                mJoinEventListener.onResult(ActionType,bResult,eventId,errorCode);
        }
    }



    private class GetEventTask extends AsyncTask<Void, String, Boolean> {

        /**
         * The constructor completes the URL: /events/<id> for an ID, /events/code/<code> with
         * bGetQRCodeString set for a code, or plain /events when neither is given.
         */
        String url=Constant.workoutplusapi_url + "/events";
        boolean bGetQRCodeString=false;
        String  qrcodeString=null;
        List<Object> listParticipants = new ArrayList<Object>();
        Event.EventStatus eventStatus=null;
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
                                    if(bGetQRCodeString){
                                        // Code mode copies selected fields into a version-1 JSON
                                        // object, with the creator's nickName and userId as owner.
                                        // Any missing field throws, the inner catch logs it, and
                                        // qrcodeString stays null while the task still returns
                                        // true.
                                        JSONObject qrcodeobj = new JSONObject();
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
                                        // An unknown status makes valueOf throw; the inner catch
                                        // then leaves eventStatus null and the status callback is
                                        // skipped.
                                        eventStatus=Event.EventStatus.valueOf(statusStr);
                                        Loog.d("GetEventTask", " " +
                                                eventId+
                                                "/"+eStr+
                                                "/"+statusStr);

                                        Event.EventType EventType=Event.EventType.valueOf(eStr);
                                        // Content is fetched only when it is not stored yet. A
                                        // route event checks for an EVENT route with this uId, and
                                        // any other type checks for a plan whose id equals the
                                        // uId.
                                        boolean bGetContent=true;
                                        if( EventType== Event.EventType.route ){
                                            if (DataBaseUtils.readMyRoute(MainApplication.mContext, eventId,"EVENT") != null) {
                                                bGetContent =false;
                                            }
                                        }
                                        else {
                                            // Workout events are stored as plans under the numeric
                                            // event uId, and CreateEvent_WorkoutTask writes that
                                            // same ID into the plan.
                                            List<Plan> list = DataBaseUtils.queryDataFromId(MainApplication.mContext,
                                                    Long.parseLong(eventId));
                                            if (!list.isEmpty()) {
                                                //我抓過的課表檔案 保留
                                                bGetContent =false;
                                            }
                                        }
                                        Loog.d("GetEventTask"," bGetContent~"+Boolean.toString(bGetContent));
                                        if(bGetContent) {
                                            // The content file is downloaded on this thread and
                                            // handed to the matching create task, which queues
                                            // behind this one on the serial executor. A type other
                                            // than route or workout downloads the file but stores
                                            // nothing.
                                            request = NoHttp.createStringRequest(fileUrl, RequestMethod.GET);
                                            request.addHeader("access-token", token);
                                            response = NoHttp.startRequestSync(request);
                                            String jsonStr = response.get();

                                            if (EventType == Event.EventType.route) {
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
                                                    int completionRate = activity.optInt("completionRate", -1);
                                                    // optString returns an empty string for missing
                                                    // keys, so in that case these setters receive "".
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
                                                // The index records the participant's position in
                                                // the server's list.
                                                user.setUserIndex(i);
                                                listParticipants.add(user);
                                            }
                                        }
                                    }
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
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


    /**
     * Stores an event workout as a plan. The event ID replaces data.id and the id of every topic
     * and every item, and updateDatetime is set to now before insertDbPlan stores it. Example:
     * event 57 gives data.id 57 and an id of 57 in every topic and every item. A non-numeric ID,
     * or missing topics or items, throws and the result is false.
     */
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
                long DbId=Long.parseLong(eventId);
                Log.d(TAG,"CreateEvent_WorkoutTask DbId="+DbId);
                JSONObject jsonObject = new JSONObject(json);
                JSONObject data = jsonObject.getJSONObject("data");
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
                data.put("updateDatetime",Utils.getDateTime("yyyy-MM-dd'T'HH:mm:ssZ",now));

                Plan plan=insertDbPlan(jsonObject);
                if(plan !=null) {
                    String id=String.valueOf(plan.getId());
                    String name = plan.getTitle();
                    long logTime = new Date().getTime();
                    String  path=getPlanFileName(plan);
                    // Logged as data type 1 from source EVENT, with action 1, status 0 and the
                    // plan file name.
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
            // This task serves both createEvent and getEvent, so it tells both listeners.
            super.onPostExecute(result);
            if (mCreateEventListener != null)
                mCreateEventListener.onResult(result,eventId);
            if (mGetEventListener != null)
                mGetEventListener.onGetEvent_Workout(result,eventId);
        }
    }

    /**
     * Stores an event route from its JSON, with the event ID as GUID and type EVENT. It returns
     * false when such a route already exists, when a field is missing or not numeric, or when the
     * file save or row insert fails. On success it logs a sync row and builds the chart.
     */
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
                result.put("GUID",GUID);
                MyRoute route = new MyRoute();
                route.setId(GUID);
                route.setType("EVENT");
                boolean bExist = DataBaseUtils.isRouteExist(MainApplication.mContext, route.getId(), route.getType());
                if(!bExist) {
                    route.setName(result.getString("name"));
                    route.setDistance(Double.valueOf(result.getString("distance")));
                    route.setAscent(Double.valueOf(result.getString("ascent")));
                    route.setDescent(Double.valueOf(result.getString("descent")));
                    route.setDifficulty(Integer.valueOf(result.getString("difficulty")));
                    route.setPic_url(result.getString("thumb"));
                    String updateDatetimeStr=result.getString("updateDatetime");
                    // The update time is parsed with a zone offset such as +0800 and stored again
                    // as local yyyy-MM-dd HH:mm:ss; text that does not parse makes the task return
                    // false.
                    SimpleDateFormat updateDatetimeFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                    Date d =updateDatetimeFormat.parse(updateDatetimeStr);
                    route.setDatetimeUpdate(Utils.getDateTime("yyyy-MM-dd HH:mm:ss",d.getTime()));
                    route.setDatetimeCreate(Utils.getDateTime("yyyy-MM-dd HH:mm:ss",now));
                    // Files go to route/event/<id>.json under the external files directory.
                    File dir = new File(getExternalFilesDir(null), "route" + File.separator + "event");
                    String fileName=route.getId() + ".json";
                    String filePath=new File(dir, fileName).getPath();

                    if (Utils.saveJsonFile(jsonObject, filePath)) {
                        route.setFilePath(filePath);

                        if (DataBaseUtils.insertRoute(MainApplication.mContext, route) != -1) {
                            String id=route.getId();
                            String GUIDStr=route.getId();
                            String name=route.getName();
                            long logTime=new Date().getTime();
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

    /**
     * Creates an event on the server. On success it stores the event locally and starts the
     * matching content task with the attached file's text.
     */
    private class CreateEventTask extends AsyncTask<Void, Void, String> {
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
            // A path that is null or names no existing file leaves sportFile null.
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
                           event.setContent_id(id);
                           event.setName(name);
                           event.setStart_DATETIME(startDatetime);
                           event.setEnd_DATETIME(endDatetime);
                           event.setDescription(description);
                           event.setServerCode(code);
                           event.setContent(content);
                           event.setIsJoind(true);
                           SharedPreferences userInfoPreference = getSharedPreferences("PartyDetail", MODE_PRIVATE);
                           String userId = userInfoPreference.getString("Belleria_UserId", null);
                           String nickName = userInfoPreference.getString("Belleria_NickName", null);
                           try {
                               // A missing or non-numeric stored user ID throws; both owner fields
                               // are then left unset, and the event is still inserted.
                               event.setOwnerId(Integer.parseInt(userId));
                               event.setOwnerName(nickName);
                           }catch (Exception e) {
                               e.printStackTrace();
                           }
                           DataBaseUtils.insertEvent(MainApplication.mContext, event);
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

    /**
     * Downloads a challenge route record into the event cache directory as
     * ChallengeRouteRecord.fit; the result arrives through mdownloadChallengeRouteListener and
     * onChallengeResult.
     */
    class DonwloadChallengeRouteRecordFit extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... param) {
            SharedPreferences userInfoPreference = getSharedPreferences("PartyDetail", MODE_PRIVATE);
            String token = userInfoPreference.getString("Belleria_Token", null);
            if(token !=null && !token.isEmpty()){
                File fileCache = EventCacheData.getFileCachePath(MainApplication.mContext);
                DownloadRequest downloadRequest = NoHttp.createDownloadRequest(param[0],
                        fileCache.getPath(), "ChallengeRouteRecord.fit", true,true);
                downloadRequest.addHeader(new HttpCookie("accessToken", token));

                int routeId=0;
                try {
                    Uri uri = Uri.parse(param[0]);
                    // The last path segment becomes the queue's what value: a URL ending in /987
                    // gives 987, and a non-numeric ending leaves 0.
                    routeId = Integer.parseInt(uri.getLastPathSegment());
                }catch (Exception e) {
                    e.printStackTrace();
                }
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
            // Runs on the main thread before the download, so readers see null until the new parse
            // result arrives.
            mChallengeRouteComputeData =null;

        }
    }

    private class DownloadRouteByGUID extends AsyncTask<String, Void, MyRoute> {
        private boolean needBroadCast = false;
        private String id = "";

        public void setNeedBroadCast(boolean flag) {
            needBroadCast = flag;
        }

        /**
         * Fetches route/<id> with the user's cookie and stores the route as type X. It returns
         * null, and so onRouteFinished(false), for a failed request, an already stored route, a
         * missing field, or a failed save or insert.
         */
        protected MyRoute doInBackground(String... strings) {
            String json = null;

            MyRoute myRoute = new MyRoute();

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
                // The result field is read as text and parsed again, so it may be an object or a
                // JSON string.
                JSONObject jsonRoute = new JSONObject(jsonObject.getString("result"));
                myRoute.setId(jsonRoute.getString("GUID"));
                myRoute.setType("X");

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
                // The full response, not only result, is saved and later passed to
                // handleRouteChartString.
                File dir = new File(getExternalFilesDir(null), "route" + File.separator + "Belleria");
                String json_file_name = myRoute.getId() + ".json";
                String json_filepath = new File(dir, json_file_name).getPath();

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

                        LocalService.handleRouteChartString(jsonObject, act_id, "X");
                        return myRoute;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Exception:" + e.toString());
                return null;
            }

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

    /**
     * Queues the record file download. The ID must be numeric because it is parsed into the
     * queue's what value, and the file is saved as <id>.fit in the external fit directory.
     */
    class DownloadRecordFit extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... strings) {
            SharedPreferences settings = getSharedPreferences("PartyDetail", 0);
            String accessToken = settings.getString("Belleria_Token", null);
            if (accessToken != null && !accessToken.isEmpty()) {
                String fileName = strings[0] + ".fit";
                File dir = MainApplication.mContext.getExternalFilesDir("fit");

                // Range download on, delete-old off.
                DownloadRequest request = NoHttp.createDownloadRequest(Constant.webapi_url + "record/download/" + strings[0], dir.getPath(), fileName, true, false);
                request.addHeader(new HttpCookie("accessToken", accessToken));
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
     * Lists the server's records for a time window and downloads the FIT files of those not yet on
     * the device.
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

                    ArrayList allProductIDArray = ProductInfoProvider.getAllProductID();
                    String espProductID = "";
                    // Product IDs are joined with commas: IDs 12 and 34 give "12,34", and no IDs
                    // give an empty string.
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
                    // count is sent as -1 together with the window.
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
            // A record is skipped when its first downloaded sync row has status 0, or when any
            // uploaded sync row carries its GUID. beginDatetime is only read here, so an entry
            // without it throws and is skipped. Every other record is queued for download.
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
                        if (_downedSyncLog_list != null && !_downedSyncLog_list.isEmpty()) {
                            if(_downedSyncLog_list.get(0).status == 0) {
                                continue;
                            }
                        }
                        List<SyncLog> _uploadedSyncLog_list = DataBaseUtils.queryUploadedRecordSyncLog(MainApplication.mContext, GUID);
                        if (_uploadedSyncLog_list != null && !_uploadedSyncLog_list.isEmpty()) {
                            continue;
                        }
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
     * Uploads a stored plan's JSON file to storage/workout under its plan ID and update time, and
     * writes one SyncLog row per attempt. The constructor reads plan.getId, so plan must not be
     * null.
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
            if (accessToken != null && !accessToken.isEmpty() && plan != null) {
                UploadFile uploadFile = newUploadFile(FileSource.WORKOUTPLUS,plan.getJsonFilePath());
                // No token, no file or a non-JSON file returns at once without a sync row.
                if (uploadFile == null || !uploadFile.exists()) return null;

                String mimeType = Utils.getMimeType(uploadFile.getPath());
                Loog.d("UploadWorkoutJSON","mimeType="+mimeType);
                if (mimeType == null || !mimeType.equals("json")) return null;

                // action 0 = upload; status 0 = success, 1 = failure
                int actionType = 0;
                int status = 1;
                String errorMsg = "";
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
                            errorMsg = String.valueOf(errorCode);
                        }
                        // Returning here still runs the finally block, so both reply outcomes
                        // write exactly one sync row; on success the plan ID is stored as the
                        // upload name.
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

                    // The listener runs on this background thread, and only after a confirmed
                    // success.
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
     * Fetches the server's copy of one plan by ID. Error code 201, or a server copy for which
     * compareDataNewer returns a positive value, leads to uploading the local plan; nothing is
     * downloaded here.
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

                    // dataId is set only when the request is made; onPostExecute reads it for the
                    // 201 case.
                    dataId = params[0];
                    Log.d("ReSyncWorkoutFromBelleria", "mPlan id=" + dataId);

                    Request<String> request = NoHttp.createStringRequest(Constant.workoutplusapi_url+"/storage/workout/"+dataId, RequestMethod.GET);
                    request.addHeader("access-token", accessToken);

                    Response<String> response = NoHttp.startRequestSync(request);
                    String json = response.get();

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
                boolean success = jData.getBoolean("success");
                if(!success) {
                    int errorCode = jData.getInt("errorCode");
                    Loog.d("ReSyncWorkoutFromBelleria", "errorCode=" + errorCode);
                    if(errorCode == 201) {
                        try {
                            // An unknown local ID leaves the list empty, so get(0) throws and the
                            // catch logs it.
                            List<Plan> plans = DataBaseUtils.queryDataFromId(mContext, dataId);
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
     * Compares the server's workout list for the window with the local Self plans. Entries with
     * status y go by compareDataNewer: a positive value uploads the local plan, 0 does nothing, -1
     * downloads and saves, and any other value downloads and updates. Afterwards every shown local
     * Self plan whose ID was not listed is uploaded.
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
                        // The uId is collected before the status test, so an entry with any status
                        // keeps the local plan out of the final upload.
                        uidSet.add(uId);
                        String updateTime = jsonArray.getJSONObject(i).getString("updateTime");
                        String status = jsonArray.getJSONObject(i).getString("status");
                        if(status.equalsIgnoreCase("y")) {
                            String file = jsonArray.getJSONObject(i).getString("file");
                            long _uid = Long.parseLong(uId);
                            long update_time = Utils.stringDateToTime("yyyy-MM-dd'T'HH:mm:ssZ", updateTime);
                            int compareValue = DataBaseUtils.compareDataNewer(mContext, _uid, "Self", update_time);
                            Loog.d("SyncWorkoutFromBelleria", " "+uId+"/" + updateTime + "/" + status+"/"+compareValue+"/"+file);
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
                // Example: server uIds 5 and 7 with local shown plans 5 and 9 leave only plan 9
                // for upload here.
                List<Plan> _plans = DataBaseUtils.queryAllData(mContext, "_isShow=1 AND _type=?", selects,"");
                Iterator<Plan> planIterator = _plans.iterator();
                while (planIterator.hasNext()) {
                    Plan plan = planIterator.next();
                    boolean isContain = uidSet.contains(String.valueOf(plan.getId()));
                    if(isContain) {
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
     * Fetches one workout file with a GET and hands its text to SaveWorkout with the action chosen
     * by SyncWorkoutFromBelleria.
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
            if (json == null) return;
            new SaveWorkout(mAction).execute(json);
        }
    }

	/*
	 * Plan
	 */

	class SaveWorkout extends AsyncTask<String, Void, Boolean>{
		/**
		 * Stores or updates a plan from JSON text. Saves and updates made on the device are
		 * followed by a resync of that plan; downloaded ones get a download sync row and no
		 * resync.
		 */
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
				// A false result skips all follow-up work, and the listener hears
				// onSaveWorkoutFailed.
				if(result){
					if(mAction == "SAVE_WORKOUT" || mAction == "UPDATE_WORKOUT")
						resyncWorkout(mPlan.getId());
					if(mAction == "DOWNLOAD_WORKOUT_SAVE" || mAction == "DOWNLOAD_WORKOUT_UPDATE"){
						String mLogId = String.valueOf(mPlan.getId());
						String mLogPs = mPlan.getTitle();
						long mLogDt = new Date().getTime();
						String mLogDesc = getPlanFileName(mPlan);
						// Logged as data type 1 from source Self, with action 1, status 0 and the
						// plan file name.
						SyncLog mSyncLog = new SyncLog(mLogId,1,"Self",1,
								"",mLogPs,mLogDt,0,mLogDesc);
						DataBaseUtils.insertSyncLog(mContext,mSyncLog);
					}
				}
			} catch (Exception e) {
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

	/*
	 * MyRoute - Belleria
	 */

	private class DownloadRoute_strava extends AsyncTask<MyRoute, Void, MyRoute> {
		MyLineChart mChartAlt;
		List<Object> vertices = null;
		List<Object> altitude = null;
		@Override
		protected MyRoute doInBackground(MyRoute... params) {
			// Fetches the route's LATLNG and ALTITUDE streams from Strava. A failure is only
			// logged and leaves either list null. The route JSON is still built from whatever
			// arrived, saved as route/Strava/<id>.json and stored with a thumbnail taken from the
			// route's picture URL.
			MyRoute mMyRoute = params[0];
			try {
				checkStravaToken();
				StravaConfig config = StravaConfig.withToken(getSharedPreferences
						("PartyDetail", MODE_PRIVATE).getString("Strava_Token", null))
						.build();
				StreamAPI mStreamAPI = new StreamAPI(config);
				List<Stream> mStreams = mStreamAPI.getRouteStreams(Long.valueOf(mMyRoute.getId())).execute();
				for(Stream s:mStreams) {
					if (s.getType() == StreamType.LATLNG)
						vertices = s.getData();
					else if (s.getType() == StreamType.ALTITUDE)
						altitude = s.getData();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			String DIR = "route";
			String DIRS = "Strava";
			File dir = new File(getExternalFilesDir(null), DIR + File.separator + DIRS);
			String file_name = mMyRoute.getId() + ".json";
			File myfile = new File(dir, file_name);
			String file_path = myfile.getPath();
			JSONObject mRouteJSONObj = MyRouteJSONMaker.makeStravaRouteJson(mMyRoute,vertices,altitude);
			if(Utils.saveJsonFile(mRouteJSONObj, file_path) ){
				// A thumbnail that fails to load is stored as an empty string.
				Bitmap mThumbnail = Utils.getBitmapFromURL(mMyRoute.getPic_url());
				String mThumbnailBase64 = "";
				if(mThumbnail!=null)
					mThumbnailBase64 = Utils.encodeTobase64(mThumbnail);
				mMyRoute.setFilePath(file_path);
				mMyRoute.setThumbnail(mThumbnailBase64);
				long rid = DataBaseUtils.insertRoute(mContext,mMyRoute);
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
			// Each route reports on its own, so the listener hears once per route that
			// GetStrava_ListRoute started.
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
			// mMyRoute arrives with its fields already filled from the route list. Only the file
			// path is added here, and handleRouteChartString supplies the thumbnail for type X.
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
			// Each route reports on its own, so the listener hears once per route the chain hands
			// over.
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
	 * Fetches page N of the user's routes, one route per page, and hands a route not yet stored to
	 * DownloadRoute_belleria on its own executor. GetBelleria_GUIDList_ex sets totalNum and
	 * nowNum, and the task whose nowNum equals totalNum starts the favorites count. The page tasks
	 * run in order on the serial executor, so that task is the last page, though route downloads
	 * started earlier may still be running.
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
			// A cancelled task stops only here, before its request. AsyncTask then skips
			// onPostExecute, so cancelling the last page also stops the chain before favorites.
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
					// data must hold at least one entry; an empty page throws and yields null.
					JSONObject routeObject = data.getJSONObject(0);
					mRoute.setId(routeObject.getString("GUID"));
					mRoute.setType("X");
					// An already stored route returns null, but onPostExecute still checks the
					// counter, so the chain goes on.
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
				ExecutorService routeExecutor = Executors.newSingleThreadExecutor();
				// Route downloads run on their own executor, so they do not wait behind the
				// remaining page tasks in the serial queue.
				new DownloadRoute_belleria().executeOnExecutor(routeExecutor, result);
				routeExecutor.shutdown();
			}
			if(nowNum == totalNum){
				mBelleria_FavoritesCount = new GetBelleria_FavoritesCount();
				mBelleria_FavoritesCount.execute(PartyDetailFragment.getBelleriaToken(mContext));
			}
		}	
	}
	
	/**
	 * Parses the route count and starts one page task per route. Example: 3 starts pages 1 to 3
	 * with totalNum 3 and nowNum 1, 2 and 3. A count of 0 goes straight to the favorites count,
	 * and a negative value starts nothing.
	 */
	class GetBelleria_GUIDList_ex extends AsyncTask<String, Void, Integer>{
		@Override
		protected Integer doInBackground(String... params) {
			int mTotalCount = Integer.valueOf(params[0]);
			return mTotalCount;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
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
				ExecutorService routeExecutor = Executors.newSingleThreadExecutor();
				new DownloadRoute_belleria().executeOnExecutor(routeExecutor, result);
				routeExecutor.shutdown();
			}
		}	
	}
	
	/**
	 * Reads result.totalCount from route/favorites. A failed request returns null and a reply that
	 * does not parse returns an empty string; either one stops the chain in onPostExecute.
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
	
	/**
	 * Entry of the Belleria chain: it reads the user's route count, then one task per page downloads
	 * new routes, and the last page task starts the same sequence for favorites.
	 */
	class GetBelleria_Count extends AsyncTask<String, Void, String>{
		
		@Override
		protected String doInBackground(String... params) {
			// Same shape as GetBelleria_FavoritesCount, on route/my: null for a failed request, an
			// empty string for an unreadable reply, and only a non-empty count continues the
			// chain.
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

    /**
     * Downloads the plan list and fetches each listed plan whose ID is not stored as type X.
     * Failure is reported only when the list body is missing or empty, and an unreadable list is
     * only logged. When every plan is already stored, no listener hears anything.
     */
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
                    JSONArray array = new JSONArray(jobj.getString("data"));
                    Loog.d(TAG, "DonwloadAllPlan jsonArray.length()= " + array.length());

                    for (int i = 0; i < array.length(); i++) {
                        Introduction introduction = new Introduction();
                        introduction.setId(array.getJSONObject(i).getInt("id"));

                        // Each missing plan starts its own DonwloadIntroduction, and each reports
                        // success or failure on its own.
                        if (!DataBaseUtils.isDataExist(mContext, introduction.getId(), "X"))
                            new DonwloadIntroduction().execute((long) introduction.getId());
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (mDownloadPlanFinishedListener != null)
                    mDownloadPlanFinishedListener.onUpdateFailed();
            }

        }
    }


    /**
     * Fetches one plan by ID and stores it with insertDbPlan; the plan listener and the team-ride
     * listener both hear the result.
     */
    private class DonwloadIntroduction extends AsyncTask<Long, Void, Plan> {
        private long id;
        private boolean needBroadCast = false;

        public void setNeedBroadCast(boolean needBroadCast) {
            this.needBroadCast = needBroadCast;
        }

        @Override
        protected Plan doInBackground(Long... aurl) {
            // id is kept for onPostExecute, which passes it to onPlanFinished.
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


    /**
     * Fetches the detail of every listed TrainingPeaks workout not yet stored as TP. It then
     * stores each workout that has detail as a plan and logs it. Details are stored only after the
     * whole list is fetched, so a run that stops halfway stores nothing.
     */
    class DownloadWorkout_Detail extends AsyncTask<Integer, Void, Integer> {

        private int mHttpStatus = 200;
        List<TPWorkout> mWorkoutList;

        DownloadWorkout_Detail(List<TPWorkout> workoutList) {
            this.mWorkoutList = workoutList;
        }

        private Integer createRequest() {
            Loog.d(TAG, "DownloadWorkout_Detail mWorkoutList.size()= " + mWorkoutList.size());
            //| query | 要求回傳的資料類型 | json：課表資料為json物件格式|
            for (int i = 0; i < mWorkoutList.size(); i++) {

                if (!DataBaseUtils.isDataExist(mContext, mWorkoutList.get(i).getId(), "TP")) {

                    Request<String> request = NoHttp.createStringRequest("https://api.trainingpeaks.com/v1/workouts/wod/file/" + mWorkoutList.get(i).getId() + "/?format=json");
                    request.setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE);
                    request.addHeader("Authorization", PartyDetailFragment.getTPLocalToken(mContext));
                    Response<String> response = NoHttp.startRequestSync(request);
                    // Only the last request's status is kept. onPostExecute reports success for
                    // 200 and 400 and failure otherwise, so a 401 reports failure before its retry
                    // can report again.
                    mHttpStatus = response.getHeaders().getResponseCode();

                    if (mHttpStatus == 200) {
                        String jsonstr = response.get();
                        TrainingPeakJsonParser.parserWorkoutDetail(mWorkoutList.get(i), jsonstr);

                    } else if (mHttpStatus == 401) {
                        // refresh token if 401
                        Log.d(TAG, "DownloadWorkout_Detail~~~~onProgressUpdate:401");
                        String refresh_tokenUrl = "https://oauth.trainingpeaks.com/oauth/token";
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
                        // After a successful refresh the retry starts over with the same list;
                        // workouts already stored as TP are skipped by the check above.
                        refreshTPToken.execute(refresh_tokenUrl, refresh_token);
                        // The retry after the refresh fetches the remaining workouts.
                        return mHttpStatus;

                    } else if (mHttpStatus == 400) {
                        Log.d(TAG, "DownloadTPWorkout HTTP 400, Bad Request");
                        // A 400 marks only this workout as having no detail, and the loop goes on.
                        mWorkoutList.get(i).setHasDetail(false);
                    } else {
                        // Any other status ends the loop, and nothing from this run is stored.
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
                            // The title gains the planned duration and distance: with both set it
                            // reads title - duration/distance, and with neither it stays as it is.
                            String plannedStr = getPlannedString(dbplan);
                            if (!TextUtils.isEmpty(plannedStr)) {
                                title = title + " - " + plannedStr;
                            }

                            long datetimeCreate = new Date().getTime();
                            String filename = getPlanFileName(dbplan);
                            // Logged as data type 1 from source TP, with the TrainingPeaks workout
                            // ID as the external ID.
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

            if (mHttpStatus != 200 && mHttpStatus != 400) {
                if (tpDownloadFinishedListener != null)
                    tpDownloadFinishedListener.onUpdateFailed();
            } else {
                if (tpDownloadFinishedListener != null)
                    tpDownloadFinishedListener.onUpdateSuccess(true);
            }

        }

        /**
         * Distance is left out when it is not positive, and so is duration; the slash appears only
         * when both are present.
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


    /**
     * Fetches seven days of TrainingPeaks workouts from mDate and hands the list to
     * DownloadWorkout_Detail on its own executor.
     */
    class DownloadTPWorkout extends AsyncTask<String, Void, Integer> {
        private String mDate;
        private int mHttpStatus = 200;

        private Integer createRequest() {


            Request<String> request = NoHttp.createStringRequest("https://api.trainingpeaks.com/v1/workouts/wod/" + mDate + "?numberOfDays=7&includeDescription=true");
            request.setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE);
            request.addHeader("Authorization", PartyDetailFragment.getTPLocalToken(mContext));
            Response<String> response = NoHttp.startRequestSync(request);
            mHttpStatus = response.getHeaders().getResponseCode();
            // An empty 200 reply reports success(false) directly from this background thread.
            if (mHttpStatus == 200) {
                String jsonstr = response.get();
                if (jsonstr != null && !jsonstr.isEmpty()) {
                    Loog.d(TAG, "DownloadTPWorkout json= " + jsonstr);
                    TPWorkoutList list = new TPWorkoutList(jsonstr);
                    DownloadWorkout_Detail getDetailTask = new DownloadWorkout_Detail(list.getWorkoutList());
                    ExecutorService detailExecutor = Executors.newSingleThreadExecutor();
                    getDetailTask.executeOnExecutor(detailExecutor);
                    detailExecutor.shutdown();

                } else {
                    if (tpDownloadFinishedListener != null)
                        tpDownloadFinishedListener.onUpdateSuccess(false);

                }


            } else if (mHttpStatus == 401) {
                // refresh token if 401
                Log.d(TAG, "DownloadTPWorkout~~~~onProgressUpdate:401");
                String refresh_tokenUrl = "https://oauth.trainingpeaks.com/oauth/token";
                SharedPreferences preferences = mContext.getSharedPreferences("PartyDetail", MODE_PRIVATE);
                String refresh_token = preferences.getString("TrainingPeaks_refresh_token", null);
                // After a successful refresh the whole request is retried for the same date on a
                // new executor. A failed refresh ends here with no further report.
                RefreshTPTokenTask refreshTPToken = new RefreshTPTokenTask();
                refreshTPToken.setListener(new ResponseListener() {

                    @Override
                    public void response(int statusCode) {
                        if (statusCode == 200) {
                            // retry
                            DownloadTPWorkout download = new DownloadTPWorkout();
                            ExecutorService workoutExecutor = Executors.newSingleThreadExecutor();
                            download.executeOnExecutor(workoutExecutor, mDate);
                            workoutExecutor.shutdown();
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

            // Failure is reported for every status except 200 and 401: a 200 leaves reporting to
            // the detail task, and a 401 leaves it to the retry.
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
        /**
         * status is 200 when a new token was stored, and -1 otherwise.
         */
        void response(int status);
    }

    /**
     * Exchanges the stored TrainingPeaks refresh token for new tokens. doInBackground reads five
     * fields, named by the TrainingPeaks_getTolek string array: access token, token type, expiry,
     * refresh token and scope, in that order, and joins them with slashes. onPostExecute splits
     * them again, stores them and tells the listener, so setListener must be called before
     * execute.
     */
    private class RefreshTPTokenTask extends AsyncTask<String, Void, String> {
        ResponseListener mlistener;

        void setListener(ResponseListener listener) {
            mlistener = listener;
        }

        @Override
        protected String doInBackground(String... aurl) {
            String url = aurl[0];
            Log.d(TAG, "RefreshTokenTask doInBackground");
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


            // The five keys come from resources in the order they are read below.
            String[] keys = getResources().getStringArray(R.array.TrainingPeaks_getTolek);

            try {
                JSONObject jobj = new JSONObject(response.get());
                if (!response.get().isEmpty()) {

                    access_token = (String) jobj.get(keys[0]);
                    token_type = (String) jobj.get(keys[1]);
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

            // Missing values join as the text null, so a failed request gives
            // null/null/null/null/null.
            return (access_token + "/" + token_type + "/" + expires_in + "/" + refresh_token + "/" + scope);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An arr[0] that is null, empty or the text null means no access token came back: the
            // listener gets -1 and nothing is stored. Example: abc/Bearer/3600/def/read gives
            // access token abc, type Bearer, expiry 3600, refresh token def and scope read.
            String[] arr = result.split("/");
            long milliseconds = new Date().getTime();
            String sync_time = milliseconds + "", sync_time1 = Utils.getDateTime("yyyy/MM/dd HH:mm", milliseconds);


            int status_label = 0;

            if (arr[0] == null || arr[0].isEmpty() || arr[0].contentEquals("null")) {
                Log.d(TAG, " RefreshTPTokenTask response(-1)");
                status_label = 1;
                mlistener.response(-1);
            } else {

                Log.d(TAG, " RefreshTPTokenTask response(200)");
                SharedPreferences preferences = getSharedPreferences("PartyDetail", MODE_PRIVATE);
                // Each value is committed on its own before the listener is told.
                preferences.edit().putString("TrainingPeaks_access_token", arr[0]).commit();
                preferences.edit().putString("TrainingPeaks_token_type", arr[1]).commit();
                preferences.edit().putString("TrainingPeaks_expires_in", arr[2]).commit();
                preferences.edit().putString("TrainingPeaks_refresh_token", arr[3]).commit();
                preferences.edit().putString("TrainingPeaks_scope", arr[4]).commit();
                // The retry reads the stored token, so it is told only once the new one is stored.
                mlistener.response(200);
            }

            // Every refresh attempt is logged as data type 3 from source TP. The row is keyed by
            // the current time in milliseconds, has the yyyy/MM/dd HH:mm time as title, and has
            // status 1 on failure.
            SyncLog save_TP_SyncResult = new SyncLog(sync_time, 3, "TP", 1, "", sync_time1, milliseconds, status_label, "", "");
            DataBaseUtils.insertSyncLog(mContext, save_TP_SyncResult);
        }
    }

    /*
        * get Strava routes
        * */
    private class GetStrava_ListRoute extends AsyncTask<Void, Void, List<Route>> {

        @Override
        protected List<Route> doInBackground(Void... voids) {
            checkStravaToken();
            SharedPreferences preferences = getSharedPreferences("PartyDetail", MODE_PRIVATE);
            String accessToken = preferences.getString("Strava_Token", null);
            // The athlete ID is stored as a long and cast to int for the request; a missing ID
            // reads as 0.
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
                    route.setType("S");

                    boolean isExisted = DataBaseUtils.isRouteExist(mContext, route.getId(), route.getType());

                    if (isExisted)
                        continue;

                    route.setName(listroute.getName());
                    route.setDistance(listroute.getDistance().getMeters());
                    route.setAscent(listroute.getElevationGain().getMeters());
                    // GeographyMath derives the difficulty from distance and ascent; descent is
                    // not set for Strava routes.
                    route.setDifficulty(GeographyMath.calculateLevel(route.getDistance(), route.getAscent()));

                    // The picture URL is a static map of the summary polyline when the map type is
                    // Google and an empty string otherwise; it stays unset when there is no
                    // polyline.
                    String polyline = listroute.getMap().getSummaryPolyline();

                    if (polyline != null) {
                        String picurl = "";
                        if (Utils.getMapSwitchType(mContext).contentEquals("Google")) {
                            picurl = GMap.getStaticMapUrl(polyline);
                        }
                        route.setPic_url(picurl);
                    }

                    // The route timestamp is in seconds, so 1000 becomes 1,000,000 ms before
                    // formatting, and both the create and update times get this value.
                    String createTime = Utils.getDateTime("yyyy-MM-dd HH:mm:ss", listroute.getTimestamp() * 1000L);


                    route.setDatetimeCreate(createTime);
                    route.setDatetimeUpdate(createTime);
                    // Each route gets its own single-thread executor, so route downloads run side
                    // by side instead of waiting in the serial queue.
                    DownloadRoute_strava downloadRoute_strava = new DownloadRoute_strava();
                    ExecutorService routeExecutor = Executors.newSingleThreadExecutor();
                    downloadRoute_strava.executeOnExecutor(routeExecutor, route);
                    routeExecutor.shutdown();
                }
            }


        }
    }
}
