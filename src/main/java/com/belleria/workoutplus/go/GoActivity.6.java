package com.belleria.workoutplus.go;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import com.google.android.libraries.maps.OnMapReadyCallback;
import com.belleria.sportmanager.ble.ProductInfo;
import com.belleria.sportmanager.datamanager.ActivityRecordService;
import com.belleria.sportmanager.datamanager.FieldDataListener;
import com.belleria.sportmanager.datamanager.RouteListener;
import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.sportmanager.datamanager.datamodel.RouteData;
import com.belleria.sportmanager.datamanager.datamodel.TrackData;
import com.belleria.sportmanager.datamanager.datamodel.TrainerMode;
import com.belleria.sportmanager.datamanager.datamodel.TrainingCheckMode;
import com.belleria.sportmanager.datamanager.datamodel.UserData;
import com.belleria.sportmanager.datamanager.team.route.EventRouteData;
import com.belleria.sportmanager.datamanager.team.route.EventRouteListener;
import com.belleria.sportmanager.datamanager.team.route.TeamRouteRecordService;
import com.belleria.sportmanager.datamanager.team.train.EventTrainData;
import com.belleria.sportmanager.datamanager.team.train.EventTrainListener;
import com.belleria.sportmanager.datamanager.team.train.TeamTrainRecordService;
import com.belleria.sportmanager.training.AlertCallback;
import com.belleria.sportmanager.training.Item;
import com.belleria.sportmanager.training.StateCallback;
import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.DashboardAdapter;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Event;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.Profile;
import com.belleria.workoutplus.device.ProductInfoProvider;
import com.belleria.workoutplus.event.WaitingRoomFragment;
import com.belleria.workoutplus.record.RecordDetailActivity;
import com.belleria.workoutplus.ride.DialogSetGoalFragment;
import com.belleria.workoutplus.ride.RideManager;
import com.belleria.workoutplus.ride.RideManagerListener;
import com.belleria.workoutplus.route.Map;
import com.belleria.workoutplus.teamride.TeamMemberFragment;
import com.belleria.workoutplus.training.trainingpeaks.TPWorkoutDetail;
import com.belleria.workoutplus.view.MyAppActivity;
import com.belleria.workoutplus.view.MyChartUtils;
import com.belleria.workoutplus.view.MyDialogFragment;
import com.belleria.workoutplus.view.MyLineChart;
import com.belleria.workoutplus.view.MyMarkerView;
import java.util.HashMap;

public class GoActivity extends MyAppActivity implements View.OnClickListener, OnMapReadyCallback
        , DashboardAdapter.OnScopeClickListener, WaitingRoomFragment.WaitingRoomCallback, DialogSetGoalFragment.SetGoalListener {
    public static final String TAG = GoActivity.class.getSimpleName();
    private static boolean DEBUG = false;
    public static boolean DEBUG_Team = false;
    public enum GoType
    {
        FreeRide,
        Plan,
        Route;
    }
    public enum RideMode
    {
        Personal,
        Team;
    }
    public enum ChallengeMode
    {
        OFF,
        ON;
    }
    private GoType mGoType = GoType.FreeRide;
    private RideMode mRideMode = RideMode.Personal;
    private ChallengeMode mChallengeMode = ChallengeMode.OFF;

    private boolean mbBindRecordService = false;
    private int mState;

    private Plan mPlan;
    private Profile mProfile;
    private String mAccessories;

    private RouteData mRouteData;
    private RecordData data_;
    private MyLineChart mChartAlt;
    private Map map;

    private int mSelectedMemberIndex;
    private long mMyUserId;
    private String mMyUserToken;
    private int mMyUserIndex;
    private Event mEvent;
    private TPWorkoutDetail mTPWorkoutDetail;
    private Item mItem;
    private boolean  mbChallengeRouteComputeData;
    private ActivityRecordService mRecordService;
    private AlertCallback m_AlertCallback;
    private StateCallback m_StateCallback;
    private FieldDataListener m_FieldDataListener;
    private RouteListener m_RouteListener;
    private EventRouteListener mEventRouteListener;
    private EventTrainListener mEventTrainListener;
    private RideManagerListener mRideManagerListener;

    /**
     * Chart markers: index 0 is the selected member in team mode (-1 means none, so the icon is
     * cleared) or the bike icon otherwise. Index 1 is the user's own marker, set only in team
     * mode.
     */
    private void setChartAlt() {
        MyMarkerView markerAlt = new MyMarkerView(this, R.layout.view_marker);
        if(mRideMode == RideMode.Team){
            if(mSelectedMemberIndex != -1){
                ImageButton markerALT = markerAlt.findViewById(R.id.imgMarker);
                markerALT.setImageResource(Utils.getMarkerRes(mSelectedMemberIndex));
            }else {
                ImageButton markerALT = markerAlt.findViewById(R.id.imgMarker);
                markerALT.setImageBitmap(null);
            }
        }else {
            ImageButton markerALT = markerAlt.findViewById(R.id.imgMarker);
            markerALT.setImageResource(R.drawable.icon_map_bike_03);
        }
        MyMarkerView markerAlt_MyUser = new MyMarkerView(this, R.layout.view_marker);
        if(mRideMode == RideMode.Team){
            ImageButton markerALT = markerAlt_MyUser.findViewById(R.id.imgMarker);
            markerALT.setImageResource(Utils.getMarkerRes(mMyUserIndex));
        }
        MyMarkerView [] markerViews = {markerAlt,markerAlt_MyUser};
        MyChartUtils.initChart(mChartAlt
                , markerViews
                , MyChartUtils.getAxisValueFormatter_Distance()
        );
    }
    /**
     * The bind flag guards unbindService, which throws if the connection is not bound, and is
     * cleared so a second call does nothing.
     */
    private void uninit(){
        if(mbBindRecordService) {
            unbindService(m_ServiceConnection);
            mbBindRecordService = false;
            Log.d(TAG, "Service unbindService");
        }
        if(mGoType == GoType.Route && map != null){
            map.cancelGoRouteTask();
        }
        // The RideManager singleton is reset and this activity's listener is removed, so no later
        // ride gets callbacks meant for this screen.
        RideManager.getInstance().reset();
        RideManager.getInstance().removeNotifiyChange(mRideManagerListener);
    }
    private ServiceConnection m_ServiceConnection;
    /**
     * Order matters. The team member fragment gets the default back action, then the finish
     * fragment may consume the press, and only then does the ride state decide. Any mState other
     * than 0 or 1 ignores the press.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentByTag(TeamMemberFragment.TAG) != null) {
            super.onBackPressed();
            return;
        }
        GoFinishFragment mGoFinishFragment = (GoFinishFragment) getSupportFragmentManager().findFragmentByTag(GoFinishFragment.TAG);
        if (mGoFinishFragment != null) {
            if(mGoFinishFragment.onBackPressed()) {
                return;
            }
        }

        // 1: riding, 0: idle
        if(mState == 1){
            pauseAndshowGoFuncDialog();
        }else if(mState == 0){
            super.onBackPressed();
        }
    }
    /**
     * Does nothing unless the record service is bound, because every step calls into it.
     */
    private void start(){
        Log.d(TAG, "start");
        if(mbBindRecordService) {
            UserData userData = new UserData();
            userData.userMaxHR = mProfile.hr;
            userData.userFTP = mProfile.ftp;
            // TrainingPeaks thresholds are filled in only for plans of type exactly "TP" whose
            // workout detail is loaded. The profile HR and FTP are always set.
            if(mPlan !=null && mPlan.getType().contentEquals("TP")) {
                if (mTPWorkoutDetail != null) {
                    userData.maxHR = mTPWorkoutDetail.maxHr;
                    userData.thresholdHR = mTPWorkoutDetail.thresholdHr;
                    userData.thresholdPower = mTPWorkoutDetail.ftp;
                    userData.thresholdSpeedMS = mTPWorkoutDetail.thresholdSpeed;
                }
            }
            if(mRideMode == RideMode.Team){
                SharedPreferences PartyDetail = getSharedPreferences("PartyDetail", 0);
                // A missing preference gives null and Float.valueOf then throws, as does
                // non-numeric text. Both are caught and the weight keeps its default.
                try{
                    userData.weight = Float.valueOf(PartyDetail.getString("Belleria_Weight",null));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // Static flag, so it applies to every ActivityRecordService and must be set before
            // recording starts.
            ActivityRecordService.DEBUG = DEBUG;
            // User data and all callbacks are handed over before the service's start call below,
            // so they are in place once recording begins.
            mRecordService.setUserData(userData);
            mRecordService.registerTrainingAlertCallback(m_AlertCallback);
            mRecordService.registerTrainingStateCallback(m_StateCallback);
            mRecordService.registerFieldDataListener(m_FieldDataListener);
            mRecordService.registerRouteListener(m_RouteListener);
            if(mItem != null) {
                mRecordService.setTrainingItem(mItem);
                // The challenge record is only set when a record was supplied. Otherwise the item
                // runs as a plain training.
                if(mChallengeMode == ChallengeMode.ON && data_ != null) {
                    mRecordService.setChallengeTrainingRecord(data_);
                }
                if(mRideMode == RideMode.Team && mEvent != null && mRecordService instanceof TeamTrainRecordService){
                    EventTrainData eventTrainData = new EventTrainData();
                    eventTrainData.eventID = mEvent.getId();
                    eventTrainData.eventStartTimeMS = mEvent.getStart_DATETIMEInMillis();
                    eventTrainData.trainItem = mItem;
                    eventTrainData.userToken = mMyUserToken;
                    eventTrainData.userID = mMyUserId;
                    eventTrainData.userIndex = mMyUserIndex;

                    // Estimates the current server clock as the server time sent with the event
                    // plus the local time elapsed since the event's local timestamp. Example:
                    // server 5,000,000 and local 1,000,000 at fetch, local now 1,003,000 gives a
                    // difference of 3,000 and serverTimeMS 5,003,000.
                    long ServerLocalTimeMSDiff = System.currentTimeMillis() - mEvent.getLocalTimeMS();
                    eventTrainData.serverTimeMS = mEvent.getServerTimeMS() + ServerLocalTimeMSDiff;
                    ((TeamTrainRecordService) mRecordService).setEventTrainData(eventTrainData);
                    ((TeamTrainRecordService) mRecordService).setEventTrainListener(mEventTrainListener);
                }

                // Exact, case-sensitive matches. Any other accessory value leaves the service's
                // check mode unchanged.
                if(mAccessories != null) {
                    if (mAccessories.contentEquals("power")) {
                        mRecordService.setTrainingCheckMode(TrainingCheckMode.onlyPower);
                    }
                    if (mAccessories.contentEquals("hrm")) {
                        mRecordService.setTrainingCheckMode(TrainingCheckMode.onlyHeartRate);
                    }
                }
            }
            if(mRouteData != null){
                mRecordService.setRouteData(mRouteData);
                // A challenge record passed in data_ takes priority. The precomputed record from
                // LocalService is used only when data_ is null and the flag is set, and it may
                // itself be null, which the log line reports.
                if(mChallengeMode == ChallengeMode.ON && data_ != null) {
                    mRecordService.setChallengeRouteRecord(data_);
                }else if(mChallengeMode == ChallengeMode.ON && mbChallengeRouteComputeData) {
                    Log.d(TAG,"LocalService.mChallengeRouteComputeData" + (LocalService.mChallengeRouteComputeData == null ? " is null" : " not null"));
                    mRecordService.setChallengeRouteRecord(LocalService.mChallengeRouteComputeData);
                }
                if(mRideMode == RideMode.Team && mEvent != null && mRecordService instanceof TeamRouteRecordService){
                    // Static debug settings on TeamRouteRecordService, so they affect every
                    // instance.
                    TeamRouteRecordService.MEMBER_DEBUG_COUNT = 6;
                    TeamRouteRecordService.MEMBER_DEBUG = DEBUG_Team;
                    EventRouteData eventRouteData = new EventRouteData();
                    eventRouteData.eventID = mEvent.getId();
                    eventRouteData.eventStartTimeMS = mEvent.getStart_DATETIMEInMillis();
                    eventRouteData.eventEndTimeMS = mEvent.getEnd_DATETIMEInMillis();
                    eventRouteData.routeData = mRouteData;
                    eventRouteData.userToken = mMyUserToken;
                    eventRouteData.userID = mMyUserId;
                    eventRouteData.userIndex = mMyUserIndex;

                    // Same server clock estimate as for team training: the server time plus local
                    // milliseconds elapsed since the event's local timestamp.
                    long ServerLocalTimeMSDiff = System.currentTimeMillis() - mEvent.getLocalTimeMS();
                    eventRouteData.serverTimeMS = mEvent.getServerTimeMS() + ServerLocalTimeMSDiff;

                    ((TeamRouteRecordService) mRecordService).setEventRouteData(eventRouteData);
                    ((TeamRouteRecordService) mRecordService).setEventRouteListener(mEventRouteListener);
                }
            }
            // In team mode a track stored for this event is looked up first, so a ride that was
            // interrupted continues on its old track instead of opening a new one. Only the id
            // that matches the go type is passed, so a team free ride passes both ids as null.
            TrackData oldtrackdata_tmp = null;
            if(mRideMode == RideMode.Team){
                String eventRouteID = null;
                String eventTrainID = null;
                if(mGoType == GoType.Route){
                    eventRouteID = mEvent.getId();
                }else if(mGoType == GoType.Plan){
                    eventTrainID = mEvent.getId();
                }
                oldtrackdata_tmp = new DatabaseHelper(this).restoreTrackData(eventRouteID,eventTrainID);
            }
            if(oldtrackdata_tmp == null) {
                ProductInfo productInfo = ProductInfoProvider.getProductInfo(this.getApplicationContext());
                m_TrackID = mRecordService.start(productInfo);
            }else {
                if(mRecordService instanceof TeamRouteRecordService) {
                    m_TrackID = ((TeamRouteRecordService) mRecordService).startForRestore(oldtrackdata_tmp);
                }else if(mRecordService instanceof TeamTrainRecordService) {
                    m_TrackID = ((TeamTrainRecordService) mRecordService).startForRestore(oldtrackdata_tmp);
                }
            }
            Log.d(TAG, " m_TrackID=" + m_TrackID);
            // -1 from start means recording did not begin, so mState and the trainer mode stay as
            // they were.
            if(m_TrackID != -1
                    ) {
                mState = 1;

                // ERG applies to free rides and plans. Slope and resistance apply only to free
                // rides. Each mode is switched on the service before its value is read back into
                // the UI.
                String currentMode = getDashboardFreeRideMode();
                if((mGoType == GoType.FreeRide || mGoType == GoType.Plan) && currentMode.contentEquals("ERG")){
                    mRecordService.switchTrainerMode(TrainerMode.erg);
                    setTargetpower(mRecordService.getNozaResistanceByPower());
                }
                if(mGoType == GoType.FreeRide) {
                    if (currentMode.contentEquals("Slope")) {
                        mRecordService.switchTrainerMode(TrainerMode.slope);
                        setRideSlope(mRecordService.getNozaFreeRideSlope());
                    } else if (currentMode.contentEquals("Resistance")) {
                        mRecordService.switchTrainerMode(TrainerMode.resistance);
                        setResistance(mRecordService.getResistanceValue());
                    }
                }
                // Plan rides then move to their first step.
                if(mGoType == GoType.Plan){
                    changeStepAction(0,0);
                }
            }else{
                Log.d(TAG, " start error");
            }

        }
    }
    private long m_TrackID;
    /**
     * mState becomes riding only when the service is bound and has been resumed.
     */
    private void resume(){
        Log.d(TAG, "resume");
        if(mbBindRecordService) {
            mRecordService.resume();
            mState = 1;
        }
    }
    /**
     * Only a team route service supports viewer mode. For other services the state stays
     * unchanged.
     */
    private void viewerMode(){
        Log.d(TAG, "viewerMode");
        if(mbBindRecordService) {
            if(mRecordService instanceof TeamRouteRecordService) {
                ((TeamRouteRecordService) mRecordService).startViewerMode();
                mState = 1;
            }
        }
    }
    /**
     * The activity closes even when the service is not bound.
     */
    private void stopDiscardActivity(){
        Log.d(TAG, "stopDiscardActivity");
        if(mbBindRecordService) {
            mRecordService.stopDiscardActivity();
            mState = 0;
        }
        finish();
    }
    private void stopSaveActivity(){
        stopSaveActivity(-1, null);
    }
    private void stopSaveActivity(float nCompleteRate){
        stopSaveActivity(nCompleteRate,null);
    }
    private void stopSaveActivity(String text){
        stopSaveActivity(-1, text);
    }

    private void stopSaveActivity(float nCompleteRate, String text){
        Log.d(TAG, "stopSaveActivity");
        // In viewer mode only viewing is stopped. No activity is saved and no FIT export is
        // started.
        if(mbBindRecordService) {
            if(mRecordService instanceof TeamRouteRecordService && ((TeamRouteRecordService) mRecordService).isViewMode()){
                ((TeamRouteRecordService) mRecordService).stopViewerMode();
                mState = 0;
            }else {
                mRecordService.stopSaveActivity();
                mState = 0;
                // The FIT file is built by LocalService from the saved track, so it is only
                // requested for a valid track id.
                if (m_TrackID != -1) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("trackID", m_TrackID);
                    Intent intent = new Intent(this, LocalService.class);
                    intent.putExtras(bundle);
                    intent.setAction("START_FIT_CREATER");
                    startService(intent);
                }
            }
        }

        // -1 is the "no completion rate" value passed by the shorter overloads, and it is compared
        // exactly.
        if(nCompleteRate == -1)
        {
            if(text == null) {
                gotoRecordDetail();
            }else {
                HashMap mMap = new HashMap();
                mMap.put("msg_text", text);
                // A team message beginning with the route-finish text gets a dialog whose resume
                // choice enters viewer mode instead of closing. The dialog cannot be dismissed, so
                // the user must pick stop or resume.
                if(mRideMode == RideMode.Team && text.startsWith(getString(R.string.alert_event_routeFinish))) {
                    mMap.put("ViewerMode", "ViewerMode");
                    MyDialogFragment.CompleteRateDialogCallback callback = new MyDialogFragment.CompleteRateDialogCallback() {
                        @Override
                        public void onStop() {
                            gotoRecordDetail();
                        }

                        @Override
                        public void onResume() {
                            viewerMode();
                        }
                    };
                    MyDialogFragment mMyDialogFragment = new MyDialogFragment(callback, mMap);
                    mMyDialogFragment.setCancelable(false);
                    mMyDialogFragment.show(getSupportFragmentManager(), "CompleteMsg");
                }else {
                    Bundle bundle = new Bundle();
                    bundle.putString("GoType", mGoType.name());
                    bundle.putString("ChallengeMode", mChallengeMode.name());
                    bundle.putString("msg", text);
                    bundle.putDouble("distanceM", mRecordService.getTotalDistM());
                    bundle.putLong("timerTimeMS", mRecordService.getTotalTimerTimeMS());
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.frameContainer, GoFinishFragment.newInstance(bundle), GoFinishFragment.TAG)
                            .commit();
                }
            }
        }else {
            // Default message from the rate with one decimal, e.g. 87.46 becomes "87.5%".
            if (text == null) {
                text = getString(R.string.completerate) + String.format("%.1f",nCompleteRate) + "%";
            }
            // In team rides the rate is shown in a dialog where resume does nothing, so only stop
            // leaves via the record detail.
            if (mRideMode == RideMode.Team) {
                text = getString(R.string.alert_event_routeFinish) + "\n" + text;
                MyDialogFragment.CompleteRateDialogCallback callback = new MyDialogFragment.CompleteRateDialogCallback() {
                    @Override
                    public void onStop() {
                        gotoRecordDetail();
                    }
                    @Override
                    public void onResume() {
                    }
                };
                HashMap mMap = new HashMap();
                mMap.put("msg_text", text);
                MyDialogFragment mMyDialogFragment = new MyDialogFragment(callback, mMap);
                mMyDialogFragment.setCancelable(false);
                mMyDialogFragment.show(getSupportFragmentManager(), "CompleteRate");
            }else {
                // Unlike the message-only branch, this bundle carries no distance.
                Bundle bundle = new Bundle();
                bundle.putString("GoType", mGoType.name());
                bundle.putString("ChallengeMode", mChallengeMode.name());
                bundle.putString("msg", text);
                bundle.putLong("timerTimeMS", mRecordService.getTotalTimerTimeMS());
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.frameContainer, GoFinishFragment.newInstance(bundle), GoFinishFragment.TAG).commit();
            }
        }
    }
    
    /**
     * The record detail opens only for a valid track id. The activity finishes either way.
     */
    public void gotoRecordDetail() {
        if (m_TrackID != -1) {
            DatabaseHelper mDatabaseHelper = new DatabaseHelper(GoActivity.this);
            RecordData trackData = mDatabaseHelper.readRecordDataForTrackID(m_TrackID);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("MyData", trackData);
            intent.putExtras(bundle);
            intent.setClass(GoActivity.this, RecordDetailActivity.class);
            startActivity(intent);
        }
        finish();
    }
}
