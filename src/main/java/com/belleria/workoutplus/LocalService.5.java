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
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.example.news.ModuleType;
import com.example.news.News;
import com.example.news.NewsData;
import com.example.news.NewsListener;
import com.github.mikephil.charting.data.Entry;
import com.goebl.simplify.PointExtractor;
import com.goebl.simplify.Simplify;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.sportmanager.datamanager.datamodel.RouteData;
import com.belleria.workoutplus.common.Loog;
import com.belleria.workoutplus.common.MyRouteJSONParser;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Event;
import com.belleria.workoutplus.data.FileSource;
import com.belleria.workoutplus.data.FitUploadstatus;
import com.belleria.workoutplus.data.NewsInfo;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.UploadFile;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.route.GMap;
import com.belleria.workoutplus.setting.NewsActivity;
import com.belleria.workoutplus.setting.PartyDetailFragment;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import org.json.JSONObject;

public class LocalService extends Service{

    public final String TAG = LocalService.class.getSimpleName();

	private static NewsInfo mNewsInfo = null;

	private Context mContext;

	private NotificationManager mnotificationManager;

    /**
     * This maps a chart Entry to simplify coordinates: x is the distance along the route and y is
     * the altitude.
     */
    private static PointExtractor<Entry> EntryPointExtractor = new PointExtractor<Entry>() {
        @Override
        public double getX(Entry point) {
            return point.getX();
        }
        @Override
        public double getY(Entry point) {
            return point.getY();
        }
    };


    List<RecordData> noUploadFile_Strava = new ArrayList<RecordData>();
    List<RecordData> noUploadFile_Belleria = new ArrayList<RecordData>();
    List<RecordData> noUploadFile_Trainingpeaks = new ArrayList<RecordData>();

    private FitUploadstatus mUploadStatus = FitUploadstatus.finish;

	/**
	 * This returns a new list of records whose trackID, as a string, is not in filterList. The
	 * input list is left unchanged. An empty input gives an empty result.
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
     * This returns null if the UploadFile constructor throws. Callers receive that null as the
     * file argument.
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
    private void startUploadFit() {
        mUploadStatus = FitUploadstatus.uploading;
        new HashSet<>();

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
	public interface DownloadBelleriaRouteListener {
		void onUpdateSuccess();
		void onUpdateFailed();
	}

	public void setDownloadBelleriaRouteListener(DownloadBelleriaRouteListener listener) {
		mDownloadBelleriaRouteListener = listener;
	}

	public void unRegisterDownloadBelleriaRouteListener() {
		mDownloadBelleriaRouteListener = null;
	}

	private DownloadBelleriaRouteListener mDownloadBelleriaRouteListener;

	private GetBelleria_Count mBelleriaCountTask;
	private GetBelleria_GUIDList_ex mBelleriaGUIDList_exTask;
	private GetBelleria_FavoritesCount mBelleria_FavoritesCount;
	private GetBelleria_GUIDListFavorites_ex mBelleriaGUIDListFavorites_exTask;
	private ArrayList<GetBelleria_GUID_dw> GetBelleria_GUID_dw_list = new ArrayList<>();
	private ArrayList<GetBelleria_GUIDFavorites_dw> GetBelleria_GUIDFavorites_dw_list = new ArrayList<>();

	class GetBelleria_GUIDListFavorites_ex extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			// The first parameter must be an integer string, or valueOf throws
			// NumberFormatException inside the task.
			return Integer.valueOf(params[0]).intValue();
		}

		/**
		 * This runs on the main thread after doInBackground. Every task started here is kept in
		 * GetBelleria_GUIDFavorites_dw_list so cancelDownloadBelleriaRoute can reach it. A page count
		 * of 0 starts no tasks.
		 */
		@Override
		protected void onPostExecute(Integer pageCount) {
			super.onPostExecute(pageCount);
			int count = pageCount;
			// Start one favorites download task per page (pages are 1-based)
			for (int page = 1; page < count + 1; page++) {
				mBelleriaGUIDFavorites_dwTask = new GetBelleria_GUIDFavorites_dw();
				GetBelleria_GUIDFavorites_dw_list.add(mBelleriaGUIDFavorites_dwTask);
				mBelleriaGUIDFavorites_dwTask.execute(page);
			}
		}
	}

	/**
	 * This cancels each task with interruption. The task lists are not cleared, so the isCancelled
	 * checks keep repeat calls from cancelling the same task again.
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

	public interface SaveWorkoutListener {
		void onSaveWorkoutSuccess(Plan mPlanData);
		void onSaveWorkoutFailed();
	}

	private SaveWorkoutListener mSaveWorkoutListener;

	public void setSaveWorkoutListener(SaveWorkoutListener listener) {
		mSaveWorkoutListener = listener;
	}

	public void unRegisterSaveWorkoutListener() {
		mSaveWorkoutListener = null;
	}

	public interface DownloadTeamRideFinishedListener {
		void onPlanFinished(boolean isGetIntroductionFinished, long PlanId);
		void onRouteFinished(boolean isGetRouteFinished, String RouteGuid);
	}

	private DownloadTeamRideFinishedListener mDownloadTeamRideFinishedListener;

	public void setDownloadTeamRideFinishedListener(DownloadTeamRideFinishedListener listener) {
		mDownloadTeamRideFinishedListener = listener;
	}

	public void unRegisterDownloadTeamRideFinishedListener() {
		mDownloadTeamRideFinishedListener = null;
	}

	public void downloadTeamRidePlan(long planId)
	{
        Log.d(TAG,"downloadTeamRidePlan~" + planId);
		new DonwloadIntroduction().execute(planId);
	}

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
				// A vertex without lat, lng or alt makes parseDouble throw. The catch at the end
				// then skips the whole route, and nothing is written to the database.
				double lat = Double.parseDouble(vertex.get("lat"));
				double lng = Double.parseDouble(vertex.get("lng"));
				double alt = Double.parseDouble(vertex.get("alt"));
				routeData.addVertexPos(lat, lng);
				routeData.addVertexAltM((float) alt);
			}
			List<Entry> values = new ArrayList<>();
			ArrayList<Float> distList = routeData.getVertexDistM();
			ArrayList<Float> altList = routeData.getVertexAltMList();
			int size = distList.size();
			// This reads distance and altitude at the same index. It relies on altList having at
			// least as many entries as distList, which holds because every vertex adds one
			// position and one altitude.
			for (int i = 0; i < size; i++) {
				float dist = distList.get(i).floatValue();
				float alt = altList.get(i).floatValue();
				values.add(new Entry(dist, alt));
			}
			// Simplify the elevation profile, raising the tolerance step by step until it holds at most 500 points
			if (values.size() > 500) {
				Log.d("handleRouteChartString", "values size = " + values.size());
				double tolerance = values.size() > 10000 ? 6.0
						: values.size() > 6000 ? 5.0
						: values.size() > 5000 ? 4.0
						: values.size() > 4000 ? 3.0 : values.size() > 3000 ? 2.0 : values.size() > 1500 ? 1.5 : 0.8;
				// The empty Entry array only supplies the element type for the arrays that
				// simplify returns.
				Simplify<Entry> simplify = new Simplify<>(new Entry[0], EntryPointExtractor);
				while (true) {
					// Each pass simplifies the full original list again, not the previous result.
					// A higher tolerance can only drop more points.
					Entry[] simplified = simplify.simplify(values.toArray(new Entry[0]), tolerance, false);
					Log.d("handleRouteChartString", " ~simplified.length = " + simplified.length + " (" + tolerance + ")");
					// The tolerance is raised after every pass, before the size check. The
					// increment made after the final successful pass is therefore never used.
					// Passes run at 1.5, 1.8, 2.1 and so on, with larger steps as the tolerance
					// grows.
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
					} else if (tolerance < 9.0) {
						tolerance += 1.0;
					}
					// The first result with at most 500 points replaces the values in place, so
					// the chart string below is built from the thinned list.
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
			// This builds "x,y;x,y" with no trailing separator. Entries (0,100) and (25.5,102)
			// give "0.0,100.0;25.5,102.0". An empty list gives an empty string, so no update is
			// made.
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
			// Only routes from source "X" get a map thumbnail. The static map URL is built only
			// when the map switch type is "Google".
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
	 * Each refresh call does nothing when no RefreshListener is registered.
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
     * The sync window runs from midnight three months ago, in local time, up to now. Calendar
     * clamps the day of month when the earlier month is shorter, so the 31st becomes that month's
     * last day.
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

    private void resyncWorkout(long guid)
    {
    	new ReSyncWorkoutFromBelleria().execute(guid);
    }

	public interface UploadWorkoutListener {
		void uploadFinished(long trackID);
	}

	private UploadWorkoutListener mUploadWorkoutListener;

	public void setUploadWorkoutListener(UploadWorkoutListener listener) {
		mUploadWorkoutListener = listener;
	}

	public void unRegisterUploadWorkoutListener() {
		mUploadWorkoutListener = null;
	}

	/**
	 * This uses the same three-month window as syncWorkout, but passes it to the record sync task.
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

	public interface DonwloadChallengeRouteRecordListener {
		void onResult(boolean isSuccess);
	}

	private DonwloadChallengeRouteRecordListener mDonwloadChallengeRouteRecordListener;

	public void setDonwloadChallengeRouteRecordListener(DonwloadChallengeRouteRecordListener listener) {
		mDonwloadChallengeRouteRecordListener = listener;
	}

	public void unRegisterDonwloadChallengeRouteRecordListener() {
		mDonwloadChallengeRouteRecordListener = null;
	}

	public void donwloadChallengeRouteRecord(String downloadURL) {
		new DonwloadChallengeRouteRecordFit().execute(downloadURL);
	}

	// endregion ChallengeRouteRecord

	// region Event

	public interface CreateEventListener {
		void onResult(boolean isSuccess, String eventID);
	}

	private CreateEventListener mCreateEventListener;

	public void setCreateEventListener(CreateEventListener listener) {
		mCreateEventListener = listener;
	}

	public void unRegisterCreateEventListener() {
		mCreateEventListener = null;
	}

	public void createEvent(Event.EventType type, String name, String eventPlace, String eventRoute,
							String startTime, String endTime, String notes) {
		new CreateEventTask(type, name, eventPlace, eventRoute, startTime, endTime, notes).execute();
	}

	public interface GetEventListener {
		void onGetEvent_Workout(boolean isSuccess, String json);
		void onGetEvent_Route(boolean isSuccess, String json);
		void onGetEvent_Participants(boolean isSuccess, List<Object> list);
		void onGetEvent_Status(Event.EventStatus status);
	}

	private GetEventListener mGetEventListener;

	public void setGetEventListener(GetEventListener listener) {
		mGetEventListener = listener;
	}

	public void unRegisterGetEventListener() {
		mGetEventListener = null;
	}

	public interface GetEventFromCodeListener {
		void onGetEvent(String json);
	}

	private GetEventFromCodeListener mGetEventFromCodeListener;

	public void setGetEventFromCodeListener(GetEventFromCodeListener listener) {
		mGetEventFromCodeListener = listener;
	}

	public void unRegisterGetEventFromCodeListener() {
		mGetEventFromCodeListener = null;
	}

	public void getEvent(String eventId, int category) {
		new GetEventTask(eventId,category).execute();
	}

	public enum JoinEventType {
		participate,
		exit,
		cancel
	}

	public interface JoinEventListener {
		void onResult(JoinEventType type, boolean isSuccess, String eventID, int result);
	}

	private JoinEventListener mJoinEventListener;

	public void setJoinEventListener(JoinEventListener listener) {
		mJoinEventListener = listener;
	}

	public void unRegisterJoinEventListener() {
		mJoinEventListener = null;
	}

    public void joinEvent(String eventID,JoinEventType type) {
		// The task receives the enum constant's name, such as "participate", as its second
		// parameter.
		new JoinEventTask().execute(eventID, type.name());
	}

	// endregion Event

	// region News

	public interface NewsInfoListener {
		void onRefresh(NewsInfo newsInfo);
	}

	
	private static final int NOTIFICATION_ID = 4;
	private NewsInfoListener mNewsInfoListener;

	public void setNewsInfoListener(NewsInfoListener listener) {
		mNewsInfoListener = listener;
	}

	public void unRegisterNewsInfoListener() {
		mNewsInfoListener = null;
	}

    /**
     * This can return null until the first news result has arrived.
     */
    public NewsInfo getNewsInfo() {
    	if(mNewsInfo == null) {
    		Loog.v(TAG, "mNewsInfo=null");
    	}
    	return mNewsInfo;
    }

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
					Intent intent = new Intent(mContext,MainActivity.class);
					intent.putExtra("start_activity", NewsActivity.class.getName());
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
					// replaces its extras. The notification always opens MainActivity, with
					// NewsActivity named in the extra.
					PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					Notification notification =
							new NotificationCompat.Builder(mContext,"com.belleria.workoutplus.channel")
									.setSmallIcon(R.drawable.btn_navi_cadence_01)
									.setContentTitle(getString(R.string.setting_news))
									.setContentText(getString(R.string.new_news))
									.setContentIntent(pi)
									.setAutoCancel(true)
									.build();
					// The fixed NOTIFICATION_ID makes each new-news notification replace the
					// previous one instead of stacking.
					showNotification("com.belleria.workoutplus.channel",getString(R.string.belleria_notification_channel),NOTIFICATION_ID,notification);
            	}
            }
        });
        news.start();
    }

	private void showNotification(final String channelId, final String channelName, final int id, final Notification notification) {
		// From Android O on, a notification needs a channel. Creating a channel whose id already
		// exists does not change its importance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
			mChannel.setShowBadge(false);
			mnotificationManager.createNotificationChannel(mChannel);
		}
		mnotificationManager.notify(id, notification);
	}

	private void checkStravaToken() {
    	SharedPreferences sharedPref = MainApplication.mContext.getSharedPreferences("PartyDetail", Context.MODE_PRIVATE);
    	// The expiry is stored in seconds and converted to milliseconds here. A missing key reads
    	// as 0, which always counts as expired and triggers a token refresh.
    	long expired_time = sharedPref.getLong("Strava_Expires_at", 0) * 1000;
    	Calendar calendar = Calendar.getInstance();
		long currentTimeMS = calendar.getTimeInMillis();
		if(expired_time < currentTimeMS) {
			PartyDetailFragment.RefreshStravaToken();
		}
	}

    // endregion News

	// region common

	public interface RefreshListener {
		void onRefreshRoute();
		void onRefreshPlan();
		void onRefreshRecord();
	}

	private RefreshListener mRefreshListener;

	public void setRefreshListener(RefreshListener listener) {
		mRefreshListener = listener;
	}

	public void unRegisterRefreshListener() {
		mRefreshListener = null;
	}

	// endregion common
}
