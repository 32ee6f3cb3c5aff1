/*
 * Runs one indoor ride screen for three go types (free ride, planned workout, route), ridden alone
 * or as a team. onCreate reads the intent extras, builds the controls for the go type, sizes the
 * dashboard containers and binds one of three recording services. The bound service then gates
 * readiness: trainer check, route loading, team waiting room and countdown, before start()
 * registers callbacks and opens or restores a track. After that, each FieldData update flows
 * through onDataChange into goal tracking, the value and chart dashboards, challenge win or lose
 * status, the route map and altitude chart, and the plan step panel. Pause, resume, save and
 * discard are driven from a dialog and tracked in mState; finishing saves the track and shows a
 * result dialog, a finish fragment or the record detail screen.
 */
package com.belleria.workoutplus.go;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belleria.sportmanager.ble.BLEGateway;
import com.belleria.sportmanager.ble.ProductInfo;
import com.github.mikephil.charting.data.Entry;
import com.google.android.libraries.maps.OnMapReadyCallback;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.belleria.sportmanager.datamanager.ActivityRecordService;
import com.belleria.sportmanager.datamanager.FieldDataListener;
import com.belleria.sportmanager.datamanager.RouteListener;
import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.sportmanager.datamanager.datamodel.ChallengeRouteData;
import com.belleria.sportmanager.datamanager.datamodel.ChallengeTrainingData;
import com.belleria.sportmanager.datamanager.datamodel.FieldData;
import com.belleria.sportmanager.datamanager.datamodel.LatLong;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.sportmanager.datamanager.datamodel.RouteData;
import com.belleria.sportmanager.datamanager.datamodel.TrackData;
import com.belleria.sportmanager.datamanager.datamodel.TrainerMode;
import com.belleria.sportmanager.datamanager.datamodel.TrainingCheckMode;
import com.belleria.sportmanager.datamanager.datamodel.TrainingTargetData;
import com.belleria.sportmanager.datamanager.datamodel.UserData;
import com.belleria.sportmanager.datamanager.team.route.EventMemberData;
import com.belleria.sportmanager.datamanager.team.route.EventRouteData;
import com.belleria.sportmanager.datamanager.team.route.EventRouteListener;
import com.belleria.sportmanager.datamanager.team.route.TeamRouteRecordService;
import com.belleria.sportmanager.datamanager.team.train.EventTrainData;
import com.belleria.sportmanager.datamanager.team.train.EventTrainListener;
import com.belleria.sportmanager.datamanager.team.train.TeamTrainRecordService;
import com.belleria.sportmanager.training.AlertCallback;
import com.belleria.sportmanager.training.AlertNotReachData;
import com.belleria.sportmanager.training.AlertValueType;
import com.belleria.sportmanager.training.Item;
import com.belleria.sportmanager.training.StateCallback;
import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.DashboardAdapter;
import com.belleria.workoutplus.adapter.MemberAdapter;
import com.belleria.workoutplus.adapter.TrainingItemAdapter;
import com.belleria.workoutplus.common.EventMemberDataComparator;
import com.belleria.workoutplus.common.Loog;
import com.belleria.workoutplus.common.PermissionUtil;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Dashboard;
import com.belleria.workoutplus.data.Event;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.Profile;
import com.belleria.workoutplus.data.Step;
import com.belleria.workoutplus.data.TopicItems;
import com.belleria.workoutplus.data.TopicSteps;
import com.belleria.workoutplus.data.Topics;
import com.belleria.workoutplus.data.target.Target;
import com.belleria.workoutplus.data.target.TargetType;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.device.DeviceSharedPreferences;
import com.belleria.workoutplus.device.MyDeviceActivity;
import com.belleria.workoutplus.device.ProductInfoProvider;
import com.belleria.workoutplus.event.WaitingRoomFragment;
import com.belleria.workoutplus.record.RecordDetailActivity;
import com.belleria.workoutplus.ride.DialogSetGoalFragment;
import com.belleria.workoutplus.ride.RideManager;
import com.belleria.workoutplus.ride.RideManagerListener;
import com.belleria.workoutplus.route.GMap;
import com.belleria.workoutplus.route.Map;
import com.belleria.workoutplus.route.MyPregressFragment;
import com.belleria.workoutplus.setting.ProfileActivity;
import com.belleria.workoutplus.teamride.TeamMemberFragment;
import com.belleria.workoutplus.training.trainingpeaks.TPWorkoutDetail;
import com.belleria.workoutplus.training.trainingpeaks.TrainingPeakJsonParser;
import com.belleria.workoutplus.view.AutoSizeTextView;
import com.belleria.workoutplus.view.LayoutDashboard;
import com.belleria.workoutplus.view.MyAppActivity;
import com.belleria.workoutplus.view.MyChartUtils;
import com.belleria.workoutplus.view.MyDialogFragment;
import com.belleria.workoutplus.view.MyLineChart;
import com.belleria.workoutplus.view.MyMarkerView;
import com.belleria.workoutplus.view.TrainPaintView;
import com.github.mikephil.charting.highlight.Highlight;
import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.MapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class GoActivity extends MyAppActivity implements View.OnClickListener, OnMapReadyCallback, DashboardAdapter.OnScopeClickListener, WaitingRoomFragment.WaitingRoomCallback, DialogSetGoalFragment.SetGoalListener {
    /**
     * Also names the partial wake lock acquired in onCreate, so it shows up under this class name.
     */
    public static final String TAG = GoActivity.class.getSimpleName();

    /**
     * Log tag for the goal callbacks from RideManager; nothing else uses it.
     */
    public final String TAG_Target = "Target";
    /**
     * Holds the same string that onCreate passes to findFragmentByTag before building the map.
     * onCreate writes the literal rather than this constant, so both must change together.
     */
    private static final String TAG_Fragment_Map = "GoActivity_Map";
    /**
     * When true, start() copies it into ActivityRecordService.DEBUG, onServiceConnected skips the
     * no-trainer dialog, and onDataChange logs every field of each update.
     */
    private static boolean DEBUG = false;
    /**
     * Copied into TeamRouteRecordService.MEMBER_DEBUG when a team route ride starts; it has no
     * other effect here.
     */
    public static boolean DEBUG_Team = false;
    /**
     * Length in seconds of the countdown dialog shown before any ride that does not start from the
     * team timing path.
     */
    private static int TIMER_Countdown_sec = 5;


    /**
     * Pixel sizes computed once by getDashboardHeight. init reads them to size the containers and
     * the adapter rows, so getDashboardHeight must run first.
     */
    private DashboardHeight mDashboardHeight;

    private MyPagerAdapter mAdapter;

    private ViewPager mViewPager;

    private Menu menu;


    private LinearLayout mlayoutDec_Load;
    private LinearLayout mlayoutDec;
    private LinearLayout mlayoutInc_Load;
    private LinearLayout mlayoutInc;
    private LinearLayout mlayoutDec_Resistance;
    private LinearLayout mlayoutInc_Resistance;
    private ImageButton mimgbtnSwitch;
    private SlidingUpPanelLayout mSlidingLayout;
    private ProgressBar mprogressBar;

    /**
     * Pages handed to the ViewPager: dashboard1 then dashboard2 on a route, dashboard2 alone for
     * the other go types.
     */
    private ArrayList<View> aList;

    private GridView mGridDashboard1;
    private GridView mGridDashboard2;
    private ListView mListDashboard2;
    private LayoutDashboard mlayoutDashboard1;
    private LayoutDashboard mlayoutDashboard2;
    private TextView mtvTitle2, mtvUnitX, mtvUnitY;

    /**
     * Value grid on the first page; refreshDashboard fills it only on routes.
     */
    private DashboardAdapter mDashboardAdapter1;
    /**
     * Value grid on the second page, filled for every go type.
     */
    private DashboardAdapter mDashboardAdapter2;
    /**
     * Chart list on the second page. Its Dashboard items keep their scope and axis limits between
     * updates, so they are updated in place, not rebuilt.
     */
    private DashboardAdapter mChartAdapter2;

    private ImageButton mbtnMoreState;

    /**
     * Altitude profile chart, looked up only for routes; other go types leave it null, which the
     * member listener checks before rebuilding it.
     */
    private MyLineChart mChartAlt;

    /**
     * Horizontal member strip shown in team rides and toggled by tapping the toolbar.
     */
    private RecyclerView mRecyclerMember;
    private View mview_member_blank;
    private MemberAdapter mMemberAdapter;


    private TextView mtv_context1;

    private AutoSizeTextView mtvValue_target;
    private TextView mtvSlope;
    private AutoSizeTextView mtvValue_slope;
    private AutoSizeTextView mtvValue_resistance;
    private AutoSizeTextView mtvValue_power;

    private TextView mtvStep_context1;
    private TextView mtvStep_context2;
    private TextView mtvStep_context3;
    private TextView mtvStep_context4;
    private TextView mtvStep_index1;
    private TextView mtvStep_index2;
    private TextView mtvStep_index3;
    private TextView mtvStep_index4;
    /**
     * Which control panel is visible. setControlMode is the only place that changes it, and it
     * also swaps the panel views to match.
     */
    private ControlMode mControlMode = ControlMode.ERG;


    /**
     * ERG, Slope and Resistance are manual trainer controls; Step shows the planned workout step
     * panel and is only entered in Plan mode.
     */
    public enum ControlMode {
        ERG,
        Slope,
        Resistance,
        Step
    }

    /**
     * Team rides bind a team recording service, use an Event for timing and show other members;
     * Personal rides bind ActivityRecordService.
     */
    public enum RideMode {
        Personal,
        Team
    }



    /**
     * Set from the RideMode extra in onCreate and never changed afterwards.
     */
    private RideMode mRideMode = RideMode.Personal;

    /**
     * Result of comparing the rider's distance with the opponent's. The ordinals (NONE 0, WIN 1,
     * LOSE 2) are what the toast and animation fragments receive.
     */
    public enum ChallengeStatus {
        NONE,
        WIN,
        LOSE
    }

    /**
     * ON means an opponent is being raced: a stored record, computed route data or, in team rides,
     * the selected member.
     */
    public enum ChallengeMode {
        OFF,
        ON
    }


    /**
     * Set from the extra, and in team rides switched ON or OFF whenever a member is selected or
     * the selection is cleared.
     */
    private ChallengeMode mChallengeMode = ChallengeMode.OFF;
    /**
     * Starts at NONE, so the first comparison always counts as a change and plays the animation
     * once.
     */
    private ChallengeStatus mChallengeStatus = ChallengeStatus.NONE;

    /**
     * Chosen in onCreate from the extras: Plan_Id gives Plan, _id together with _type gives Route,
     * anything else gives FreeRide.
     */
    public enum GoType {
        FreeRide,
        Plan,
        Route
    }


    /**
     * Read by nearly every method to pick its branch, so it must be set in onCreate before
     * getDashboardHeight and init run.
     */
    private GoType mGoType = GoType.FreeRide;

    /**
     * Loaded in init; its ftp and hr scale the target lines, the FTP percentage label and the user
     * data passed to the service.
     */
    private Profile mProfile;
    /**
     * Only set in Plan mode; setDashboardChartScopeMaxMin, onScopeClick and changeStepAction read
     * its duration in seconds.
     */
    private Plan mPlan;

    /**
     * A stored record loaded by TrackID when challenge mode is on; start() hands it to the service
     * as the opponent for a plan or a route.
     */
    private RecordData data_;

    View viewDashboardStep;
    View viewDashboardControl;
    View viewTargetpower;
    View viewRideSlope;
    View viewResistance;
    View viewAltChart;

    /**
     * Holds the DashboardFreeRideMode extra or the ERG default; init uses it to pick the first
     * control panel and start() to pick the first trainer mode.
     */
    private String mDashboardFreeRideMode = "ERG";

    /**
     * Backing lists passed to the three adapters. setDashboardValue and setDashboardChart refill
     * or update them in place, so each adapter keeps the same list object.
     */
    private List<Dashboard> mlistDashboard1 = new ArrayList<>();
    private List<Dashboard> mlistDashboard2 = new ArrayList<>();
    private List<Dashboard> mlistChart2 = new ArrayList<>();
    /**
     * Set in onServiceConnected and cleared in uninit. Calls on mRecordService made from buttons
     * and dialog callbacks test this flag first, because the service may not have connected yet.
     */
    private boolean mbBindRecordService = false;//BIND ActivityRecordService FLAG
    /**
     * Holds whichever of the three services was bound; team-only calls reach it through instanceof
     * checks and casts.
     */
    private ActivityRecordService mRecordService;

    private final int STATE_NONE = 0;
    private final int STATE_START = 1;
    private final int STATE_PAUSE = 2;
    /**
     * The rest of the class compares mState with the literals 0, 1 and 2, which are these three
     * constants; changing their values would break those checks.
     */
    private int mState = STATE_NONE;
    /**
     * Id of the track opened or restored by start(); -1 means there is none, and stopSaveActivity
     * and gotoRecordDetail then skip their track work.
     */
    private long m_TrackID = -1;
    private SetRouteDataTask mSetRouteDataTask;
    /**
     * Seconds of planned steps skipped with Next, added to every chart x value so later points
     * stay at their place on the plan's timeline. Example: skipping a step with 45 s left moves
     * every later point 45 s to the right.
     */
    private long totalRemainSec = 0;

    /**
     * 地圖圖資
     */
    private final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";
    /**
     * Built only for routes when the saved map setting is not the alternative value; every use is
     * guarded by a null check, so the screen still runs without a map.
     */
    private Map map;
    /**
     * Cycles 0, 1, 2 on the 3D button; getTilt maps 0 to 0 degrees and both other values to 90.
     */
    private int indexTilt;
    /**
     * Cycles 0 to 3 on the focus button and is turned into a zoom level by getZoom.
     */
    private int indexZoom;

    /**
     * Partial wake lock held from onCreate to onDestroy, alongside the keep-screen-on window flag.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * First topic item of a plan whose week is -1; set in init from the reloaded plan.
     */
    private TopicItems mTopicItems;
    /**
     * Training item parsed from the plan's JSON file; start() passes it to the service when it is
     * not null, which only happens for plans.
     */
    private Item mItem;

    /**
     * Guards mbGetRouteData. The route-mode start thread waits on this monitor until the flag
     * turns true or the screen is destroyed, so writes to the flag belong inside
     * synchronized(mobjLock) together with a notify.
     */
    private Object mobjLock = new Object();
    /**
     * Set true by SetRouteDataTask once mRouteData is built, under mobjLock.
     */
    private boolean mbGetRouteData = false;
    /**
     * Set by onDestroy under mobjLock so the waiting thread leaves its loop without posting Ready.
     */
    private boolean mbRouteWaitCancelled = false;

    /**
     * Resistance bounds and step; calculationResistance applies the same 0 to 100 range and step
     * of 1 as literals, so both must change together.
     */
    public static final int MAX_RESISTANCE_VALUE = 100;
    public static final int MIN_RESISTANCE_VALUE = 0;
    public static final int ADJUST_RESISTANCE_VALUE = 1;

    /**
     * Power bounds in watts; calculationPower checks the same 0 to 2000 range as literals and uses
     * 10 for a short press and 1 per long-press tick.
     */
    public static final int MAX_POWER_VALUE = 2000;
    public static final int MIN_POWER_VALUE = 0;
    public static final int ADJUST_POWER_VALUE = 1;
    public static final int ADJUST_POWER_VALUE_10 = 10;

    /**
     * Slope bounds in percent; calculationSlope uses the same 0 to 25 range and 0.1 step as
     * literals.
     */
    public static final float MAX_SLOPE_VALUE = 25f;
    public static final float MIN_SLOPE_VALUE = 0f;
    public static final float ADJUST_SLOPE_VALUE = 0.1f;
    /**
     * Target line points built by setTargetEntrys for plans, each action adding a start and an end
     * point. setDashboardChartTarget hands them to the power and heart rate charts.
     */
    private List<Entry> entryTargetFTPMin = new ArrayList<>();
    private List<Entry> entryTargetFTPMax = new ArrayList<>();
    private List<Entry> entryTargetHRMMin = new ArrayList<>();
    private List<Entry> entryTargetHRMMax = new ArrayList<>();

    /**
     * One chart series per metric, x in seconds from refreshChart. A point is only added when the
     * reading is above zero, so gaps in a series mean zero readings.
     */
    public List<Entry> entry_speedKMH = new ArrayList<>();
    public List<Entry> entry_cadence = new ArrayList<>();
    public List<Entry> entry_power = new ArrayList<>();
    public List<Entry> entry_heartRate = new ArrayList<>();
    public List<Entry> entry_3sPower = new ArrayList<>();
    public List<Entry> entry_30sPower = new ArrayList<>();
    public List<Entry> entry_3MinsPower = new ArrayList<>();
    public List<Entry> entry_20MinsPower = new ArrayList<>();
    /**
     * Opponent series, fed from the route challenge, the training challenge or the selected team
     * member, whichever is present in an update.
     */
    public List<Entry> entry_Challenge_speedKMH = new ArrayList<>();
    public List<Entry> entry_Challenge_power = new ArrayList<>();
    public List<Entry> entry_Challenge_heartRate = new ArrayList<>();
    /**
     * Altitude profile of the route, built once in setAltChart; a non-empty list means it is
     * already built and is not rebuilt.
     */
    private List<Entry> entryAltValues = new ArrayList<>();



    /**
     * Timer for the long press in progress; null when none is running, which cancelCountDownTimer
     * relies on.
     */
    private MyCountDownTimer mCountDownTimer = null;

    //record
    private String mAccessories = null;
    /**
     * Parsed only for plans of the type checked in init; start() copies its max heart rate,
     * threshold heart rate, threshold power and threshold speed into UserData.
     */
    private TPWorkoutDetail mTPWorkoutDetail;

    //team
    public List<Object> mMemberDataList = new ArrayList<>();
    /**
     * Id of the member picked in the strip; -1 means none and turns challenge mode off.
     */
    private long mSelectedMemberID = -1;
    /**
     * Index of the selected member, used to pick its marker image on the altitude chart.
     */
    private int mSelectedMemberIndex = -1;
    /**
     * Latest snapshot of the selected member, refreshed by refreshMember and used as opponent data
     * by the dashboards, charts and challenge status.
     */
    private EventMemberData mSelectedMemberData = null;

    private TextView mtvPercentValue;
    private TextView mtvRideSlopeValue;
    private TextView mtvResistanceValue;
    /**
     * Team event from the extras. Its server time, together with the local time it was fetched at,
     * lets the code estimate the current server time.
     */
    private Event mEvent = null;
    /**
     * Read from shared preferences in onCreate and handed to the waiting room and the team
     * services.
     */
    private String mMyUserToken = null;
    /**
     * Stays -1 when the stored id is missing or not a number; it also tells the marker runnable
     * which member is the rider.
     */
    private long mMyUserId = -1;
    /**
     * Own position in the team, from the MyUserIndex extra; selects the rider's own marker image.
     */
    private int mMyUserIndex = -1;

    /**
     * Route record read in initMap from the _id and _type extras; setRouteVertices uses its id.
     */
    public MyRoute mRoute;
    /**
     * Route vertices and altitudes built by SetRouteDataTask; null until then, which makes
     * setAltChart return early and start() skip route setup.
     */
    private RouteData mRouteData;
    /**
     * Set from the extra; when no stored record is given, it makes start() use the computed route
     * data kept by LocalService as the opponent.
     */
    private boolean mbChallengeRouteComputeData = false;

    private final int MESSAGE_WHAT_Ready = 1;
    private final int MESSAGE_WHAT_TIMER_Countdown = 2;
    /**
     * onWaitingRoom sends the literal 4, which is this START_GO code; the codes must keep these
     * values.
     */
    private final int MESSAGE_WHAT_START_GO = 4;
    private final int MESSAGE_WHAT_Team_WaitingRoom = 3;

    /**
     * Other code posts and removes the literal 0, which is this collapse message.
     */
    private final int MESSAGE_WHAT_DragDashboardCOLLAPSED = 0;
    /**
     * Delay in ms before an expanded panel collapses by itself in free ride and plan modes.
     */
    private long mDragDashboardCOLLAPSEDTimer = 3000;

    /**
     * Tapping a dashboard page, or a grid or list cell that forwards its click here, runs the back
     * logic, which opens the pause dialog while riding.
     */
    private View.OnClickListener mlayoutDashboardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("qqq", "layout onClick");
            onBackPressed();
        }
    };

    /**
     * The binder type tells which service init bound. All three services are assignable to
     * ActivityRecordService, so one field holds any of them.
     */
    private ServiceConnection m_ServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            if (service instanceof TeamRouteRecordService.MyBinder)
                mRecordService = ((TeamRouteRecordService.MyBinder) service).getService();
            else if (service instanceof TeamTrainRecordService.MyBinder)
                mRecordService = ((TeamTrainRecordService.MyBinder) service).getService();
            else
                mRecordService = ((ActivityRecordService.MyBinder) service).getService();

            mbBindRecordService = true;
            Log.d(TAG, "Service onServiceConnected");
            // Without a connected trainer (unless DEBUG) the ride cannot start. The dialog leads
            // either to the device screen or just back, and both choices finish this screen.
            if(!DEBUG && !BLEGateway.IsTrainerConnected()){
                MyDialogFragment.GoNoDeviceDialogCallback callback = new MyDialogFragment.GoNoDeviceDialogCallback() {
                    @Override
                    public void clickPositiveButton() {
                        startActivity(new Intent(getApplicationContext(), MyDeviceActivity.class));
                        finish();
                    }

                    @Override
                    public void clickNegativeButton() {
                        finish();
                    }
                };
                HashMap<String, String> dialogParams = new HashMap<>();

                MyDialogFragment goNoDeviceDialogFragment = new MyDialogFragment(callback, dialogParams);
                goNoDeviceDialogFragment.setCancelable(false);
                goNoDeviceDialogFragment.show(getSupportFragmentManager(), "GoNoDevice");
            } else {
                // For the trainer model matched by the name check, routes are refused with a
                // message whose only button closes the screen, and plans need a confirmation
                // before getting ready; free ride gets ready at once.
                if(isTrainerNozaOne()) {
                    if(mGoType == GoType.Route){
                        MyDialogFragment.Message2DialogCallback callback = new MyDialogFragment.Message2DialogCallback() {
                            @Override
                            public void clickButton() {
                                finish();
                            }
                        };
                        HashMap<String, String> dialogParams = new HashMap<>();
                        String strMsg = MainApplication.mContext.getString(R.string.rs_control_msg);
                        dialogParams.put("title_text", MainApplication.mContext.getString(R.string.rs_control_title));
                        dialogParams.put("msg_text", strMsg);
                        dialogParams.put("btn_res", String.valueOf(R.drawable.btn_cancel_selector));

                        MyDialogFragment goNoDeviceDialogFragment = new MyDialogFragment(callback, dialogParams);
                        goNoDeviceDialogFragment.setCancelable(false);
                        goNoDeviceDialogFragment.show(getSupportFragmentManager(), "Prompt");
                    } else if(mGoType == GoType.Plan){
                        MyDialogFragment.Message2DialogCallback callback = new MyDialogFragment.Message2DialogCallback() {
                            @Override
                            public void clickButton() {
                                mHandler.sendEmptyMessage(MESSAGE_WHAT_Ready);
                            }
                        };
                        HashMap<String, String> dialogParams = new HashMap<>();
                        dialogParams.put("title_text", MainApplication.mContext.getString(R.string.workout_device_msg));
                        dialogParams.put("btn_res", String.valueOf(R.drawable.btn_play_selector));
                        MyDialogFragment goNoDeviceDialogFragment = new MyDialogFragment(callback, dialogParams);
                        goNoDeviceDialogFragment.setCancelable(false);
                        goNoDeviceDialogFragment.show(getSupportFragmentManager(), "Prompt");
                    } else {
                        mHandler.sendEmptyMessage(MESSAGE_WHAT_Ready);
                    }
                } else {
                    // Routes must wait until SetRouteDataTask has built mRouteData; the wait runs
                    // on its own thread so the main thread, which runs the task's completion, is
                    // never blocked.
                    if(mGoType == GoType.Route){
                        // wait until the route data has been loaded before getting ready
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The loop re-checks both flags after each wake-up, so a wake-up
                                // before the data is ready just waits again. If the flag was
                                // already true before this thread got the lock, the loop is
                                // skipped and Ready is sent at once.
                                synchronized (mobjLock){
                                    while(!mbGetRouteData && !mbRouteWaitCancelled){
                                        try {
                                            Log.d(TAG, " wait...");
                                            mobjLock.wait();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Only a real load posts Ready; when woken by onDestroy
                                    // nothing is sent.
                                    if(mbGetRouteData) {
                                        Log.d(TAG, " timer...");
                                        // mHandler was built on the main thread, so this message
                                        // is handled there even though it is sent from the worker
                                        // thread.
                                        mHandler.sendEmptyMessage(MESSAGE_WHAT_Ready);
                                    }
                                }
                            }
                        }).start();
                    } else {
                        mHandler.sendEmptyMessage(MESSAGE_WHAT_Ready);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mRecordService = null;
        }
    };
    /**
     * Drives startup. Ready chooses between the team waiting room, an immediate start and the
     * countdown dialog; the countdown and the waiting room both end in START_GO, which hides the
     * progress and calls start(). Message 0 collapses the sliding panel.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == MESSAGE_WHAT_Ready){
                // Estimated server time is the server time captured with the event plus the local
                // time elapsed since then. Example: the server said 10:00:00 when fetched and 30 s
                // passed locally, so now is 10:00:30; with a start at 10:05:00 the waiting room
                // gets 270 s.
                if(mRideMode == RideMode.Team  && mEvent != null){
                    long nowTimeMS = System.currentTimeMillis();
                    long diffLocalTimeMS = nowTimeMS - mEvent.getLocalTimeMS();
                    long nowServerTimeMS = mEvent.getServerTimeMS() + diffLocalTimeMS;
                    long startTimeMS = Utils.stringDateToTime("yyyy-MM-dd'T'HH:mm:ssZ", mEvent.getStart_DATETIME());
                    long endTimeMS = Utils.stringDateToTime("yyyy-MM-dd'T'HH:mm:ssZ", mEvent.getEnd_DATETIME());

                    if(nowServerTimeMS < startTimeMS){
                        // The difference is negative on this branch, so it is flipped into a
                        // positive number of seconds; integer division drops any part of a second.
                        long diffSec = (nowServerTimeMS - startTimeMS) / 1000;
                        if(diffSec < 0)
                            diffSec = -1 * diffSec;

                        Message msgCountdown = new Message();
                        msgCountdown.what = MESSAGE_WHAT_Team_WaitingRoom;
                        msgCountdown.arg1 = (int) diffSec;
                        mHandler.sendMessage(msgCountdown);
                    } else if(nowServerTimeMS <= endTimeMS){
                        mHandler.sendEmptyMessage(MESSAGE_WHAT_START_GO);
                    }
                } else {
                    // Personal rides, and team rides without an event, always go through the
                    // countdown dialog.
                    mHandler.sendEmptyMessage(MESSAGE_WHAT_TIMER_Countdown);
                }
            } else if(msg.what == MESSAGE_WHAT_TIMER_Countdown){
                MyDialogFragment.TimerCountdownDialogCallback callback = new MyDialogFragment.TimerCountdownDialogCallback() {
                    @Override
                    public void onTime() {
                        Log.d(TAG, "onTime");
                        mHandler.sendEmptyMessage(MESSAGE_WHAT_START_GO);
                    }

                    @Override
                    public void onCancel() {
                        finish();
                    }
                };
                // The countdown lasts TIMER_Countdown_sec seconds; onTime starts the ride and
                // onCancel closes the screen.
                MyDialogFragment timerCountdownDialogFragment = new MyDialogFragment(callback, TIMER_Countdown_sec);
                timerCountdownDialogFragment.setCancelable(false);
                timerCountdownDialogFragment.show(getSupportFragmentManager(), "Timer");
            } else if(msg.what == MESSAGE_WHAT_Team_WaitingRoom){
                // The waiting room receives the seconds to wait and the rider's identity, and
                // reports back through onWaitingRoom or onWaitingRoomCancel.
                WaitingRoomFragment waitingRoomFragment = WaitingRoomFragment.newInstance(msg.arg1, mEvent, mMyUserToken, mMyUserId, mMyUserIndex, mGoType);
                waitingRoomFragment.setCancelable(false);
                waitingRoomFragment.show(getSupportFragmentManager(), "WaitingRoom");
            } else if(msg.what == MESSAGE_WHAT_START_GO){
                showProgress(false);
                start();
            } else if(msg.what == MESSAGE_WHAT_DragDashboardCOLLAPSED){
                // Only collapses a panel that is still expanded, so one the user already closed is
                // left alone.
                if(mSlidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        }
    };
    /**
     * The reach and not-reach callbacks only log; only the two next-step warnings show a dialog.
     */
    private AlertCallback m_AlertCallback = new AlertCallback() {
        @Override
        public void notReachValue(ArrayList<AlertNotReachData> mAlertData) {
            Log.v("Chk", "notReachValue");
            Log.v("devlog", "notReachValue");
        }

        @Override
        public void reachValue(ArrayList<AlertValueType> mAlertValueList) {
            Log.v("Chk", "reachValue");
            Log.v("devlog", "reachValue");
        }

        @Override
        public void changeNextAfterTenSec(int stepIndex, int actionIndex) {
            Log.v("Chk", "changeNextAfterTenSec");
            Log.v("devlog", "changeNextAfterTenSec");

            String title = null;
            String context2 = null;
            // In plans the 10-second warning also names the next step and its targets. When the
            // service has no next target data, title and context stay null and showAlert leaves
            // them out of the dialog.
            if(mGoType == GoType.Plan) {
                TrainingTargetData targetData = null;
                if(mbBindRecordService)
                    targetData = mRecordService.getNextTrainingTargetData();
                if (targetData != null) {
                    title = targetData.title;
                    context2 = getStepContext(targetData);
                }
            }
            showAlert(getString(R.string.alert_10s_nextstep), title, context2);
        }

        @Override
        public void changeNextAfterDistanceM(int stepIndex, int actionIndex) {
            Log.v("Chk", "changeNextAfterDistanceM");
            Log.v("devlog", "changeNextAfterDistanceM");
            // The distance warning carries no step details in any go type.
            showAlert(getString(R.string.alert_100m_nextstep));
        }
    };
    private StateCallback m_StateCallback = new StateCallback() {
        @Override
        public void finishPlan(float completeRate) {
            Log.v("Chk", "finishPlan");
            Log.v("devlog", "finishPlan");

            // A personal plan challenge compares final completion rates and a tie counts as
            // success. Example: 92.5 against 90.0 gives the success text, then the rate line
            // ending in 92.5% vs 90.0%.
            if(mRideMode == RideMode.Personal && mChallengeMode == ChallengeMode.ON && mGoType == GoType.Plan) {
                // This callback is only registered by start(), which runs while the service is
                // bound, so the service is used directly here.
                float challengeRate = mRecordService.getChallengeTrainingData().completionRate;

                String message = "";
                if(completeRate >= challengeRate)
                    message += getString(R.string.challenge_success) + "\n";
                else
                    message += getString(R.string.challenge_fail) + "\n";

                message += getString(R.string.completerate);
                message += String.format("%.1f", completeRate) + "%";
                message += " vs ";
                message += String.format("%.1f", challengeRate) + "%";


                stopSaveActivity(completeRate, message);
            } else {
                // Other cases pass the rate alone, and stopSaveActivity builds the default
                // completion message from it.
                stopSaveActivity(completeRate);
            }
        }

        @Override
        public void changeAction(int stepIndex, int actionIndex) {
            Log.v("Chk", " -changeAction stepIndex=" + stepIndex + " ,actionIndex=" + actionIndex);
            // Step and action changes are handled alike: the step panel and trainer mode are
            // refreshed from the service's current target, not from these indices.
            changeStepAction(stepIndex, actionIndex);
        }

        @Override
        public void changeStep(int stepIndex, int actionIndex) {
            Log.v("Chk", " -changeStep stepIndex=" + stepIndex + " ,actionIndex=" + actionIndex);
            changeStepAction(stepIndex, actionIndex);
        }
    };
    /**
     * Called by the recording service with each data update; all per-update screen work starts
     * here.
     */
    private FieldDataListener m_FieldDataListener = new FieldDataListener() {
        @Override
        public void onDataChange(final FieldData fieldData) {
            // Debug logging only; nothing in this block changes state.
            if(DEBUG) {
                if (fieldData.hasRouteData())
                    Log.v("Chk", "fieldData.routeGUID=" + fieldData.routeGUID);
                Log.v("Chk", "fieldData.timerTimeMS=" + fieldData.timerTimeMS);
                Log.v("Chk", "fieldData.speedMS=" + fieldData.speedMS);
                Log.v("Chk", "fieldData.speedKMH=" + fieldData.speedKMH);
                Log.v("Chk", "fieldData.cadence=" + fieldData.cadence);
                Log.v("Chk", "fieldData.power=" + fieldData.power);
                Log.v("Chk", "fieldData.heartRate=" + fieldData.heartRate);
                Log.v("Chk", "fieldData.totalDistM=" + fieldData.totalDistM);
                Double slope = fieldData.slope;
                if (slope != null)
                    Log.v("Chk", "fieldData.slope=" + slope);

                ArrayList<LatLong> latLongList = fieldData.latLongList;
                if (latLongList != null)
                    Log.v("Chk", "latLongList num=" + latLongList.size());

                LatLong latLong = fieldData.getNowLatLong();
                if (latLong != null) {
                    Log.v("Chk", "latLong(" + latLong.latitude + ", " + latLong.longitude + ")");
                    Log.v("Chk", "alt=" + latLong.altitude);
                }

                if (mChallengeMode == ChallengeMode.ON) {
                    String TAG_Challenge = "Challenge";
                    if (mGoType == GoType.Route) {
                        if (fieldData.challengeRouteData != null) {
                            ChallengeRouteData challengeRouteData = fieldData.challengeRouteData;
                            Log.v(TAG_Challenge, "latLong=(" + challengeRouteData.latLong.latitude + ", " + challengeRouteData.latLong.longitude + ")");
                            Log.v(TAG_Challenge, "speedMS=" + challengeRouteData.speedMS);
                            Log.v(TAG_Challenge, "speedKMH=" + challengeRouteData.speedKMH);
                            Log.v(TAG_Challenge, "distM=" + challengeRouteData.distM);
                            Log.v(TAG_Challenge, "heartRate=" + challengeRouteData.heartRate);
                            Log.v(TAG_Challenge, "power=" + challengeRouteData.power);
                            Log.v(TAG_Challenge, "timertTimeMS=" + challengeRouteData.timertTimeMS);
                        }
                    } else if (mGoType == GoType.Plan) {
                        if (fieldData.challengeTrainingData != null) {
                            ChallengeTrainingData trainingData = fieldData.challengeTrainingData;
                            Log.v(TAG_Challenge, "speedMS=" + trainingData.speedMS);
                            Log.v(TAG_Challenge, "speedKMH=" + trainingData.speedKMH);
                            Log.v(TAG_Challenge, "distM=" + trainingData.distM);
                            Log.v(TAG_Challenge, "heartRate=" + trainingData.heartRate);
                            Log.v(TAG_Challenge, "power=" + trainingData.power);
                            Log.v(TAG_Challenge, "completionRate=" + trainingData.completionRate);
                        }
                    }
                    if (mRideMode == RideMode.Team) {
                        String TAG_Challenge_Member = "Challenge Member";
                        if (mSelectedMemberData != null) {
                            Log.v(TAG_Challenge_Member, "memberID=" + mSelectedMemberData.memberID);
                            Log.v(TAG_Challenge_Member, "speedKMH=" + mSelectedMemberData.speedKMH);
                            Log.v(TAG_Challenge_Member, "distMOnRoute=" + mSelectedMemberData.distMOnRoute);
                            Log.v(TAG_Challenge_Member, "heartRate=" + mSelectedMemberData.heartRate);
                        }
                    }
                } else if (mRideMode == RideMode.Team) {
                    Log.v("Challenge Member", "-");
                }
            }


            //Target
            checkTarget(fieldData);
            // Value grids are rebuilt from the saved setting on every update, after goal tracking,
            // so setting changes appear with the next update.
            refreshDashboard(fieldData);
            //Chart
            refreshChart(fieldData);

            // Opponent priority: the route challenge record, then the training challenge record,
            // then the selected team member. With none of them the challenge status is left
            // unchanged.
            if(fieldData != null) {
                if(fieldData.challengeRouteData != null)
                    setChallengeStatus(fieldData.totalDistM, fieldData.challengeRouteData.distM);
                else if(fieldData.challengeTrainingData != null)
                    setChallengeStatus(fieldData.totalDistM, fieldData.challengeTrainingData.distM);
                else if(mSelectedMemberData != null)
                    setChallengeStatus(fieldData.totalDistM, mSelectedMemberData.distM);
            }

            //Route
            if(mGoType == GoType.Route){
                // The altitude chart marks the challenger only when challenge mode is on; the
                // selected team member is passed as a separate argument.
                ChallengeRouteData challengeRouteData = null;
                if(mChallengeMode == ChallengeMode.ON && fieldData.challengeRouteData != null)
                    challengeRouteData = fieldData.challengeRouteData;
                setAltChart(fieldData, challengeRouteData, mSelectedMemberData);
                if(map != null){
                    LatLong nowLatLong = fieldData.getNowLatLong();
                    if(nowLatLong != null) {
                        // In team rides the rider's marker uses the image for the rider's team
                        // index, matching the member strip.
                        if(mRideMode == RideMode.Team) {
                            int markerRes = Utils.getMarkerRes(mMyUserIndex);
                            map.setNowMarker(nowLatLong.latitude, nowLatLong.longitude, getZoom(), markerRes);
                        }else {
                            map.setNowMarker(nowLatLong.latitude, nowLatLong.longitude, getZoom());
                        }
                    }

                    // challengeRouteData is not null whenever this test passes, because it was
                    // assigned under the same condition above.
                    if(mChallengeMode == ChallengeMode.ON && fieldData.challengeRouteData != null) {
                        LatLong challengeLatLong = challengeRouteData.latLong;
                        if(challengeLatLong != null)
                            map.setChallengeMarker(challengeLatLong.latitude, challengeLatLong.longitude);
                    }

                    // Other members' markers are moved by a separate runnable posted to the main
                    // thread.
                    if(mRideMode == RideMode.Team)
                        mHandler.post(mRunnableTeamMarker);
                }
            }



            //Plan
            if(mGoType == GoType.Plan) {
                // Plan step countdown: a timed step shows remaining time, turning pink at 5 s or
                // less; a distance step shows value and unit separately. If a step has both, the
                // distance text is written last and is what shows.
                TrainingTargetData targetData = null;
                if(mbBindRecordService)
                    targetData = mRecordService.getTrainingTargetData();
                if(targetData != null) {
                    if( targetData.hasDuration() ){
                        mtvStep_context1.setText(Utils.getDuration(targetData.remainSec));
                        if(targetData.remainSec <= 5)//add alarm
                            mtvStep_context1.setTextColor( Color.parseColor("#FF4081") );
                        else
                            mtvStep_context1.setTextColor( Color.WHITE );
                        mtvStep_context4.setText("");
                    }

                    if( targetData.hasDistanceM() ){
                        mtvStep_context1.setText(Utils.getFormatDistance_Value( (float) targetData.remainDistanceM ));
                        mtvStep_context4.setText(Utils.getFormatDistance_Unit( (float) targetData.remainDistanceM ));
                    }
                }
            }
        }
    };

    /**
     * Moves each other member's marker to the last known position, choosing the image by member
     * index. The rider's own entry and members without a position are skipped.
     */
    private Runnable mRunnableTeamMarker = new Runnable() {
        @Override
        public void run() {
            if(map != null){
                for(int i = 0 ; i< mMemberDataList.size(); i++){
                    EventMemberData memberData = (EventMemberData) mMemberDataList.get(i);
                    if(mMyUserId != memberData.memberID && memberData.latLong != null){
                        map.setNowMemberMarker(memberData.memberID, memberData.latLong.latitude, memberData.latLong.longitude, Utils.getMarkerRes(memberData.index));
                    }
                }
            }
        }
    };

    /**
     * Builds the finish message. Team rides always get the event finish text, which
     * stopSaveActivity recognises by its prefix to offer viewer mode.
     */
    private RouteListener m_RouteListener = new RouteListener() {
        @Override
        public void finishRoute() {
            Log.v("Chk", "routeFinish");
            String message = getString(R.string.alert_routeFinish);

            if(mRideMode == RideMode.Team)
                message = getString(R.string.alert_event_routeFinish) + "\n" + getString(R.string.alert_event_routeFinish_text);
            else {
                // A personal route challenge is won when the ride time is at or under the stored
                // time. Example: 3540000 ms against 3600000 ms wins, and both times are shown as
                // durations of 3540 and 3600 seconds.
                if(mChallengeMode == ChallengeMode.ON && mGoType == GoType.Route) {
                    long timerTimeMS = mRecordService.getTotalTimerTimeMS();
                    ChallengeRouteData data = mRecordService.getChallengeRouteData();

                    if (data != null) {
                        long challengeTime = data.timertTimeMS;

                        if (timerTimeMS <= challengeTime)
                            message = getString(R.string.challenge_success) + "\n";
                        else
                            message = getString(R.string.challenge_fail) + "\n";
                        message += Utils.getDuration(timerTimeMS / 1000);
                        message += " vs ";
                        message += Utils.getDuration(challengeTime / 1000);
                    }
                }

            }

            stopSaveActivity(message);
        }
    };
    /**
     * Team route events: member updates refresh the strip, and the event's end stops and saves the
     * ride with the time-up message.
     */
    private EventRouteListener mEventRouteListener = new EventRouteListener() {
        @Override
        public void memberCallback(HashMap<Long, EventMemberData> map) {
            super.memberCallback(map);
            Log.v("Chk", "memberCallback~" + map.size());
            refreshMember(map);

        }

        @Override
        public void eventTimesUp() {
            super.eventTimesUp();
            Log.v(TAG, "eventTimesUp");
            String message = getString(R.string.alert_event_routeTimesUp);
            // The message is passed as text, so stopSaveActivity chooses between the viewer-mode
            // dialog and the finish fragment by its prefix.
            stopSaveActivity(message);
        }
    };
    /**
     * Team plan events only feed member updates; plan completion comes through the state callback.
     */
    private EventTrainListener mEventTrainListener = new EventTrainListener() {
        @Override
        public void memberCallback(HashMap<Long, EventMemberData> map) {
            super.memberCallback(map);
            Log.v("Chk", "memberCallback~" + map.size());
            refreshMember(map);

        }
    };
    /**
     * Selecting a member makes that member the opponent: challenge mode ON, blue dashboards, and
     * only that member's marker on the map. Clearing the selection (id -1) turns challenge mode
     * off, shows all markers again and restores white.
     */
    private MemberAdapter.MemberSelectedListener mMemberSelectedListener = new MemberAdapter.MemberSelectedListener() {
        @Override
        public void onMemberSelectedChange(long memberID, int memberIndex) {
            mSelectedMemberID = memberID;
            mSelectedMemberIndex = memberIndex;
            // The altitude chart markers are rebuilt so the opponent marker shows the selected
            // member's image, or nothing when none is selected.
            if (mChartAlt != null)
                setChartAlt();
            if(mSelectedMemberID == -1){
                if(map != null)
                    map.setVisibleMemberMarkerList(null);
                mSelectedMemberData = null;
                //OFF
                mChallengeMode = ChallengeMode.OFF;
                mDashboardAdapter1.setColor(getResources().getColor(R.color.colorWhite));
                mDashboardAdapter2.setColor(getResources().getColor(R.color.colorWhite));
                mChartAdapter2.setColor(getResources().getColor(R.color.colorWhite));
                if (mtvSlope != null)
                    mtvSlope.setTextColor(getResources().getColor(R.color.colorWhite));
            }else{
                if(map != null) {
                    List<Long> visibleIDList = new ArrayList<>();
                    visibleIDList.add(mSelectedMemberID);
                    map.setVisibleMemberMarkerList(visibleIDList);
                }
                //ON
                mChallengeMode = ChallengeMode.ON;
                mDashboardAdapter1.setColor(getResources().getColor(R.color.colorBlue));
                mDashboardAdapter2.setColor(getResources().getColor(R.color.colorBlue));
                mChartAdapter2.setColor(getResources().getColor(R.color.colorBlue));
                if (mtvSlope != null)
                    mtvSlope.setTextColor(getResources().getColor(R.color.colorBlue));
            }
        }
    };



    /**
     * Any touch on a drag area restarts the auto-collapse timer; returning false lets the touch
     * continue to the view's own handling.
     */
    View.OnTouchListener mTouchDragDashboard = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mHandler.removeMessages(MESSAGE_WHAT_DragDashboardCOLLAPSED);
            mHandler.sendEmptyMessageDelayed(MESSAGE_WHAT_DragDashboardCOLLAPSED, mDragDashboardCOLLAPSEDTimer);
            return false;
        }
    };

    /**
     * Starts a ten-minute timer ticking every 10 ms that keeps stepping the pressed control until
     * release. The auto-collapse message is removed so the panel stays open during the press.
     */
    private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            mCountDownTimer = new MyCountDownTimer(600000, 10, view);
            mCountDownTimer.start();
            mHandler.removeMessages(MESSAGE_WHAT_DragDashboardCOLLAPSED);
            return false;
        }
    };
    /**
     * Ends a long press on release, on cancel, or when the finger drags out of the view;
     * cancelCountDownTimer then sends the value reached to the service.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP)
                cancelCountDownTimer();
            else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                Log.d("MyCountDownTimer", "MotionEvent.ACTION_CANCEL");
                cancelCountDownTimer();
            }else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // stop once the finger moves more than 20px outside the view
                if (x < -20 || x >= (view.getWidth() + 20 ) || y < -20 || y >= (view.getHeight() + 20))
                {
                    Log.d("MyCountDownTimer", "MotionEvent.ACTION_MOVE ~ Outside View");
                    cancelCountDownTimer();
                }
            }
            return false;
        }
    };
    /**
     * Goal callbacks from RideManager, each moved to the UI thread; only onTargetFinished does
     * more than log.
     */
    private RideManagerListener mRideManagerListener = new RideManagerListener() {
        @Override
        public void onChanged() {
        }

        @Override
        public void onTargetSet(Target target) {
            super.onTargetSet(target);
            GoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG_Target, "onTargetSet:" + RideManager.getInstance().getCurrentTarget().getTargetDisplay() + " " + RideManager.getInstance().getCurrentTarget().getUnit());
                }
            });
        }

        @Override
        public void onTargetFinished() {
            super.onTargetFinished();
            GoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG_Target, "onTargetFinished");
                    // The goal text is captured before resetTarget runs, and the alert then shows
                    // it under the completion text.
                    String goal = RideManager.getInstance().getCurrentTarget().getTargetDisplay() + " " + RideManager.getInstance().getCurrentTarget().getUnit();
                    RideManager.getInstance().resetTarget();
                    showAlert(getString(R.string.goal_complete) + "\n" + goal);

                }
            });

        }

        @Override
        public void onTargetUpdated(Target target, int i, int i1, int i2) {
            super.onTargetUpdated(target, i, i1, i2);
            GoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG_Target, "onTargetUpdated:" + RideManager.getInstance().getTargetPercent());
                }
            });
        }
    };

    // Pages of the ride screen, one view per page
    private class MyPagerAdapter extends PagerAdapter {
        /**
         * The page views themselves; the adapter never creates views, it only adds these to the
         * pager and removes them.
         */
        private ArrayList<View> viewLists;

        /**
         * Leaves the list null; this class only uses the list constructor, and getCount needs the
         * list.
         */
        public MyPagerAdapter() {}

        public MyPagerAdapter(ArrayList<View> viewLists) {
            this.viewLists = viewLists;
        }

        @Override
        public int getCount() {
            return viewLists.size();
        }

        @Override
        public Object instantiateItem(ViewGroup group, int position) {
            // Adds the stored view to the pager, so the view must have no other parent at this
            // point.
            group.addView(viewLists.get(position));
            return viewLists.get(position);
        }

        @Override
        public void destroyItem(ViewGroup group, int position, Object object) {
            group.removeView(viewLists.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key returned by instantiateItem is the view itself.
            return view == object;
        }
    }

    /**
     * Pixel sizes from getDashboardHeight. Route mode fills all five fields; free ride and plan
     * modes fill rowheight, rowheight_chart and container1_height and leave the rest at 0.
     */
    class DashboardHeight {
        public float rowheight_chart;
        public float rowheight;
        public float container1_height;
        public float container2_height;
        public float mapContainer_height;
    }

    /**
     * Maps indexZoom 0 to 3 onto 0, 16, 17 and 19; any other index also gives 19.
     */
    private float getZoom()
    {
        if (indexZoom==0)
            return 0f;
        if (indexZoom==1)
            return 16f;
        if (indexZoom==2)
            return 17f;
        return 19f;
    }

    /**
     * Any non-zero index gives 90 degrees, so tilt steps 1 and 2 tilt alike.
     */
    private float getTilt()
    {
        if (indexTilt==0)
            return 0f;
        return 90f;
    }
    
    /**
     * Order matters: the extras decide mGoType, which getDashboardHeight and init both read, and
     * findContentView must run before setViewListener and init touch the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go);

        {
            // Own token and user id for team rides. Long.parseLong throws on a missing id, so the
            // catch leaves mMyUserId at -1 and the token unset, since the token is assigned after
            // the parse.
            SharedPreferences sp = getSharedPreferences("PartyDetail", Context.MODE_PRIVATE);
            try {
                String token = sp.getString("Belleria_Token", null);
                mMyUserId = Long.parseLong(sp.getString("Belleria_UserId", null));
                mMyUserToken = token;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // Plan takes priority: an intent with Plan_Id is a plan even if it also carries _id
            // and _type.
            if (b.containsKey("Plan_Id")) {
                mGoType = GoType.Plan;
                if (b.containsKey("Accessories")) {
                    mAccessories = b.getString("Accessories");
                    Log.d(TAG, " ---Accessories:" + mAccessories);
                }
            } else if (b.containsKey("_id") && b.containsKey("_type")) {
                mGoType = GoType.Route;
            } else {
                mGoType = GoType.FreeRide;
            }
            if (b.containsKey("DashboardFreeRideMode")) {
                mDashboardFreeRideMode = b.getString("DashboardFreeRideMode");
            }
            if (b.containsKey("RideMode")) {
                // The extra must be an exact enum name; valueOf throws on anything else.
                mRideMode = RideMode.valueOf(b.getString("RideMode"));
                Log.d(TAG, " ---RideMode:" + mRideMode.name());
                // Team rides need the event for timing and the rider's index for marker images.
                if (mRideMode == RideMode.Team) {
                    mEvent = (Event) b.getSerializable("Event");
                    mMyUserIndex = b.getInt("MyUserIndex", -1);
                }
            }
            if (b.containsKey("ChallengeMode")) {
                mChallengeMode = ChallengeMode.valueOf(b.getString("ChallengeMode"));
                Log.d(TAG, " ---ChallengeMode:" + mChallengeMode.name());
            }
            if (b.containsKey("ChallengeRouteComputeData")) {
                mbChallengeRouteComputeData = b.getBoolean("ChallengeRouteComputeData");
            }
            // The stored record is only loaded when challenge mode is on; start() uses it as the
            // opponent for a plan or a route.
            if (mChallengeMode==ChallengeMode.ON && b.containsKey("TrackID")) {
                long TrackID = b.getLong("TrackID");
                DatabaseHelper databaseHelper = new DatabaseHelper(this);
                data_ = databaseHelper.readRecordDataForTrackID(TrackID);
            }
        } else {
            mGoType = GoType.FreeRide;
        }

        // The map is built once per route screen. When the saved map setting equals the
        // alternative value, no map is created and map stays null.
        if (mGoType==GoType.Route && getSupportFragmentManager().findFragmentByTag("GoActivity_Map")==null) {
            if (Utils.getMapSwitchType(this).contentEquals("OSM")==false) {
                map = GMap.newInstance();
                MapView view = new MapView(this);
                ((FrameLayout) findViewById(R.id.maplayout)).addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // onMapReady fires later, stores the GoogleMap and calls initMap, which starts
                // loading the route.
                view.getMapAsync(this);
                map.setMapView(view);
                Bundle mapViewBundle = null;
                if (savedInstanceState != null) {
                    // Restores the map view's own state, saved by onSaveInstanceState under the
                    // same key.
                    mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey");
                }
                map.onCreate(mapViewBundle);

                FrameLayout layout_mapcontrol = (FrameLayout) findViewById(R.id.mapcontrolLayout);

                ImageButton imgbtn3d = (ImageButton) layout_mapcontrol.findViewById(R.id.imgbtn3d);

                ImageButton btnFocus = (ImageButton) layout_mapcontrol.findViewById(R.id.imgbtnFocus);
                // Cycles indexZoom 0, 1, 2, 3 and back to 0, then reapplies zoom and tilt
                // together.
                btnFocus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (map != null) {
                            if (indexZoom == 0)
                                indexZoom = 1;
                            else if (indexZoom == 1)
                                indexZoom = 2;
                            else if (indexZoom == 2)
                                indexZoom = 3;
                            else if (indexZoom == 3)
                                indexZoom = 0;
                            map.setZoomAndTilt(getZoom(), getTilt());
                            Log.d("GoActivity_Map", "change focus indexZoom=" + indexZoom);
                        }
                    }
                });

                // Cycles indexTilt 0, 1, 2 and back to 0; steps 1 and 2 both get a 90 degree tilt
                // from getTilt.
                imgbtn3d.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (map != null) {
                            if (indexTilt == 0)
                                indexTilt = 1;
                            else if (indexTilt == 1)
                                indexTilt = 2;
                            else if (indexTilt == 2)
                                indexTilt = 0;
                            map.setZoomAndTilt(getZoom(), getTilt());

                            // map type 2 for the third step, 1 otherwise
                            int mapType = (indexTilt == 2) ? 2 : 1;
                            // Only step 1 passes the tilt flag to setMapType.
                            boolean tilt = indexTilt == 1;
                            map.setMapType(mapType, tilt);
                            Log.d("GoActivity_Map", "change 3d indexTilt=" + indexTilt);
                        }
                    }
                });
            }
        }

        //Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // Tapping the toolbar shows or hides the member strip in team rides and does nothing for
        // personal rides.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRideMode == RideMode.Team) {
                    if (mRecyclerMember.getVisibility() == View.VISIBLE) {
                        setMemberUIVisibility(View.GONE);
                    } else {
                        setMemberUIVisibility(View.VISIBLE);
                    }
                }
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // add  FLAG_KEEP_SCREEN_ON
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // add WakeLock
        PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock keeps the CPU running for the recording while the screen flag keeps the display
        // on; both last until onDestroy.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.acquire();

        // Views must be looked up before listeners are set and before init reads them.
        findContentView();
        setViewListener();

        // Heights must exist before init, which sizes the containers and adapter rows from them.
        getDashboardHeight();
        init();
    }

    @Override
    protected void onDestroy() {
        // Order: map teardown, wake lock release, service unbind, then waking the route-wait
        // thread so it returns instead of waiting forever.
        super.onDestroy();
        if (map!=null)
            map.onDestroy();
        mWakeLock.release();
        uninit();
        // The flag is set and notifyAll called while holding the lock, so the waiting thread sees
        // it and returns without posting Ready.
        synchronized (mobjLock) {
            mbRouteWaitCancelled = true;
            mobjLock.notifyAll();
        }
    }

    private void findContentView() {
        mlayoutDashboard1 = (LayoutDashboard) findViewById(R.id.layoutDashboard1);
        mlayoutDashboard2 = (LayoutDashboard) findViewById(R.id.layoutDashboard2);
        mGridDashboard1 = (GridView) findViewById(R.id.gridView1);
        mGridDashboard2 = (GridView) findViewById(R.id.gridView2);
        mListDashboard2 = (ListView) findViewById(R.id.listView2);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);

        mSlidingLayout = (SlidingUpPanelLayout) findViewById(R.id.slidingLayout);

        viewDashboardControl = findViewById(R.id.view_dashboard_control);
        mimgbtnSwitch = (ImageButton) viewDashboardControl.findViewById(R.id.imgbtnSwitch);
        mbtnMoreState = (ImageButton) viewDashboardControl.findViewById(R.id.btnMoreState);
        mtv_context1 = (TextView) viewDashboardControl.findViewById(R.id.tv_context1);

        // Inflated without a parent here and attached to container2 only in route mode.
        viewAltChart = getLayoutInflater().inflate(R.layout.view_alt_chart, null);

        viewTargetpower = findViewById(R.id.view_targetpower);
        viewRideSlope = findViewById(R.id.view_rideslope);
        viewResistance = findViewById(R.id.view_resistance);
        viewDashboardStep = findViewById(R.id.view_dashboard_step);

        mtvValue_slope = (AutoSizeTextView) viewRideSlope.findViewById(R.id.tvValue_slope);
        mtvValue_power = (AutoSizeTextView) viewTargetpower.findViewById(R.id.tvValue_power);
        mtvValue_resistance = (AutoSizeTextView) viewResistance.findViewById(R.id.tvValue_resistance);
        mtvValue_target = (AutoSizeTextView) viewDashboardStep.findViewById(R.id.tvValue_target);

        mRecyclerMember = (RecyclerView) findViewById(R.id.recycler_member);
        mview_member_blank = findViewById(R.id.view_member_blank);
        // The member strip starts hidden; init shows it for team rides.
        setMemberUIVisibility(View.GONE);
    }

    private void setMemberUIVisibility(int visibility) {
        mRecyclerMember.setVisibility(visibility);
        mview_member_blank.setVisibility(visibility);
    }

    private void setViewListener() {
        // Both pages send taps to the shared listener, which runs the back logic.
        mlayoutDashboard1.setOnClickListener(mlayoutDashboardListener);
        mlayoutDashboard2.setOnClickListener(mlayoutDashboardListener);
        mGridDashboard1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("qqq", "GridDashboard onItemClick");
                mlayoutDashboard1.performClick();
            }
        });
        // A long press on a value cell vibrates for 500 ms and opens the setting screen for that
        // cell; page 0 is the first grid, page 1 the second grid and the chart list.
        mGridDashboard1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("qqq", "GridDashboard onItemLongClick");

                Vibrator myVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                myVibrator.vibrate(500);
                gotoDashboardSetting(0, DashboardType.Value, mDashboardAdapter1.getItem(position).type, position);
                return true;
            }
        });
        mGridDashboard2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("qqq", "GridDashboard onItemClick");
                mlayoutDashboard2.performClick();
            }
        });
        mGridDashboard2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("qqq", "GridDashboard onItemLongClick");

                Vibrator myVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                myVibrator.vibrate(500);
                gotoDashboardSetting(1, DashboardType.Value, mDashboardAdapter2.getItem(position).type, position);
                return true;
            }
        });
        mListDashboard2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("qqq", "ListDashboard onItemClick");
                mlayoutDashboard2.performClick();
            }
        });
        mListDashboard2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("qqq", "ListDashboard onItemLongClick");

                Vibrator myVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                myVibrator.vibrate(500);
                // Chart list cells open the same setting screen with the Chart dashboard type.
                gotoDashboardSetting(1, DashboardType.Chart, mChartAdapter2.getItem(position).type, position);
                return true;
            }
        });

        mSlidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i("SlidingLayout", "onPanelSlide, offset " + slideOffset);
                float dragH_total = getResources().getDimension(R.dimen.dashboard_drag_height_total);
                float dragH = getResources().getDimension(R.dimen.dashboard_drag_height);

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mtvValue_power.getLayoutParams();
                // The value boxes grow with the slide from the collapsed drag height to the total
                // drag height. Example: at offset 0.5 the height is halfway between the two.
                int h = (int) (dragH + (dragH_total - dragH) * slideOffset);
                layoutParams.height = h;
                // The params object taken from mtvValue_power is given to all three value views,
                // so they share one height.
                mtvValue_slope.setLayoutParams(layoutParams);
                mtvValue_resistance.setLayoutParams(layoutParams);
                mtvValue_power.setLayoutParams(layoutParams);

                FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) mtvValue_target.getLayoutParams();
                layoutParams1.height = h;
                mtvValue_target.setLayoutParams(layoutParams1);

                // Text grows from 35 sp collapsed to 75 sp expanded; at offset 0.5 it is 55 sp.
                float value_text_size = 40.0f * slideOffset + 35.0f;
                mtvValue_slope.setTextSize(TypedValue.COMPLEX_UNIT_SP, value_text_size);
                mtvValue_resistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, value_text_size);
                mtvValue_power.setTextSize(TypedValue.COMPLEX_UNIT_SP, value_text_size);
                mtvValue_target.setTextSize(TypedValue.COMPLEX_UNIT_SP, value_text_size);

                // The mode switch fades in with the slide and can only be pressed when the panel
                // is fully expanded.
                mimgbtnSwitch.setAlpha(slideOffset);
                if (slideOffset != 1) {
                    mimgbtnSwitch.setEnabled(false);
                } else {
                    mimgbtnSwitch.setEnabled(true);
                }

                // In plans the step counter and target hint are hidden while sliding and shown
                // again on collapse.
                if (mGoType == GoType.Plan) {
                    mtv_context1.setVisibility(View.INVISIBLE);
                    mtvValue_target.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                Log.i("SlidingLayout", "onPanelStateChanged " + newState);
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    mbtnMoreState.setImageResource(R.drawable.btn_ymoreclos_seletor);

                    if (mGoType == GoType.FreeRide || mGoType == GoType.Plan) {
                        // Message 0 is the collapse message; only free ride and plan schedule it.
                        mHandler.sendEmptyMessageDelayed(0, mDragDashboardCOLLAPSEDTimer); // set timer to collapse panel.
                    }

                } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    mbtnMoreState.setImageResource(R.drawable.btn_ymoreopen_seletor);

                    if (mGoType == GoType.FreeRide || mGoType == GoType.Plan) {
                        mHandler.removeMessages(0); // remove timer to collapse panel.
                    }

                    if (mGoType == GoType.Plan) {
                        mtv_context1.setVisibility(View.VISIBLE);
                        mtvValue_target.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Tapping the faded area behind an open panel runs the dashboard tap logic.
        mSlidingLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mlayoutDashboard1.performClick();
            }
        });

        mbtnMoreState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mSlidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                } else {
                    mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        });

        // Keeps the team member menu item hidden while the member fragment is shown. Relies on
        // onCreateOptionsMenu having stored menu before the back stack first changes.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().findFragmentByTag(TeamMemberFragment.TAG) != null) {
                    menu.findItem(R.id.action_teammember).setVisible(false);
                } else {
                    if (mRideMode == RideMode.Team) {
                        menu.findItem(R.id.action_teammember).setVisible(true);
                    } else {
                        menu.findItem(R.id.action_teammember).setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * Opens the setting screen with the cell's page, type and position plus the current ride and
     * challenge modes. Settings are read again on every refresh, so the result shows with the next
     * data update.
     */
    private void gotoDashboardSetting(int page,
                                      DashboardType dashboard_from,
                                      int dashboard_type,
                                      int position
    ) {
        Intent intent = new Intent(this,
                DashboardSettingActivity.class);
        intent.putExtra("page", page);
        intent.putExtra("DashboardType", dashboard_from);
        intent.putExtra("dashboard_type", dashboard_type);
        intent.putExtra("position", position);
        intent.putExtra("RideMode", mRideMode.name());
        intent.putExtra("ChallengeMode", mChallengeMode.name());
        startActivityForResult(intent, 1);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        // Mirrors the title into the toolbar's own text view, because the toolbar title itself is
        // set empty in onCreate.
        TextView textView = (TextView) findViewById(R.id.tvToolbarTitle);
        textView.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        TextView textView = (TextView) findViewById(R.id.tvToolbarTitle);
        textView.setText(title);
    }

    /**
     * Splits the screen height into dashboard rows. Status and action bar heights come from system
     * dimension resources and count as 0 when the identifier is not found.
     */
    private void getDashboardHeight() {
        mDashboardHeight = new DashboardHeight();

        //status_bar_height
        int status_bar_height = 0;
        int resourceId1 = getApplicationContext().getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId1 > 0) {
            status_bar_height = getApplicationContext().getResources()
                    .getDimensionPixelSize(resourceId1);
        }

        int action_bar_default_height = 0;
        int resourceId2 = getApplicationContext().getResources()
                .getIdentifier("action_bar_default_height", "dimen", "android");
        if (resourceId2 > 0) {
            action_bar_default_height = getApplicationContext().getResources()
                    .getDimensionPixelSize(resourceId2);
        }
        Log.d(TAG, "status_bar_height=" + status_bar_height);
        Log.d(TAG, "action_bar_default_height=" + action_bar_default_height);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        Log.d(TAG, "width=" + width);
        Log.d(TAG, "height=" + height);
        float drag_height = getResources().getDimension(
                R.dimen.dashboard_drag_height);
        Log.d(TAG, "drag_height=" + drag_height);

        if (mGoType == GoType.FreeRide || mGoType == GoType.Plan) {
            // Free ride and plan: screen height minus status bar, action bar, drag strip and 10
            // px. Example: 1920 - 60 - 112 - 200 - 10 = 1538, giving rowheight 285.4 and
            // rowheight_chart 483.6.
            int contentHeight = height - status_bar_height - action_bar_default_height - (int) drag_height - 10;
            Log.d(TAG, "contentHeight=" + contentHeight);

            mDashboardHeight.rowheight = 0.18554688f * contentHeight;
            mDashboardHeight.rowheight_chart = 0.31445312f * contentHeight;
            mDashboardHeight.container1_height = contentHeight;

            Log.d(TAG, "rowheight=" + mDashboardHeight.rowheight);
            Log.d(TAG, "rowheight_chart=" + mDashboardHeight.rowheight_chart);
        } else if (mGoType == GoType.Route) {
            // Route: the drag strip is not subtracted. Example: 1920 - 60 - 112 = 1748 gives rows
            // of 218.5, chart and container2 of 437, container1 of 1311 and a map of 1092.5.
            int contentHeight = height - status_bar_height - action_bar_default_height;
            Log.d(TAG, "contentHeight=" + contentHeight);

            mDashboardHeight.rowheight = 0.125f * contentHeight;
            mDashboardHeight.rowheight_chart = 0.25f * contentHeight;
            mDashboardHeight.container2_height = mDashboardHeight.rowheight_chart;
            mDashboardHeight.container1_height = contentHeight - mDashboardHeight.container2_height;
            mDashboardHeight.mapContainer_height = mDashboardHeight.container1_height - mDashboardHeight.rowheight;
        }
    }


    //<editor-fold desc="Initialize">
    private void init() {
        // Binds the recording service, builds the controls and dashboards for the go type, sets up
        // the pager and member strip, and registers for goal events. The connection callback comes
        // later, so no service call is made here.
        Log.d(TAG, "init");

        // Team rides bind the team service matching the go type; personal rides bind
        // ActivityRecordService. BIND_AUTO_CREATE creates the service if needed, and
        // onServiceConnected continues the startup.
        if (!mbBindRecordService) {
            Intent i = null;
            if (mRideMode == RideMode.Team) {
                if (mGoType == GoType.Route)
                    i = new Intent(this, TeamRouteRecordService.class);
                else if (mGoType == GoType.Plan)
                    i = new Intent(this, TeamTrainRecordService.class);
            } else {
                i = new Intent(this, ActivityRecordService.class);
            }
            if (i != null)
                bindService(i, m_ServiceConnection, BIND_AUTO_CREATE);
        }

        mProfile = ProfileActivity.getProfile(getApplicationContext());

        // For the trainer model matched by the name check, free ride shows the trainer name label
        // with no click action, and plans hide the mode switch.
        if (isTrainerNozaOne() ) {

            if (mGoType == GoType.FreeRide) {
                findViewById(R.id.tv_TrainerName).setOnClickListener(null);
                findViewById(R.id.tv_TrainerName).setVisibility( View.VISIBLE );
            } else if (mGoType == GoType.Plan)
                mimgbtnSwitch.setVisibility( View.GONE );
        }

        // Free ride: the target power, slope and resistance panels each get short-press,
        // long-press and touch handlers; only the panel matching the control mode is visible.
        if (mGoType == GoType.FreeRide) {
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.container1);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
            params.height = (int) mDashboardHeight.container1_height;
            frameLayout.setLayoutParams(params);

            TextView mtvTitle = (TextView) viewTargetpower.findViewById(R.id.tvTitle);
            String str_TargetPowerTitle = getString(R.string.targetpower_Title) + "(" + getString(R.string.targetpower_Unit) + ')';
            mtvTitle.setText(str_TargetPowerTitle);

            mlayoutDec = (LinearLayout) viewTargetpower.findViewById(R.id.layoutDec);
            mlayoutInc = (LinearLayout) viewTargetpower.findViewById(R.id.layoutInc);
            mtvTitle2 = (TextView) viewTargetpower.findViewById(R.id.tvTitle2);
            mlayoutDec.setOnClickListener(this);
            mlayoutInc.setOnClickListener(this);

            mlayoutDec.setOnLongClickListener(mOnLongClickListener);
            mlayoutDec.setOnTouchListener(mOnTouchListener);
            mlayoutInc.setOnLongClickListener(mOnLongClickListener);
            mlayoutInc.setOnTouchListener(mOnTouchListener);
            // The empty area of each panel restarts the auto-collapse timer when touched.
            viewTargetpower.findViewById(R.id.layoutNull).setOnTouchListener(mTouchDragDashboard);

            mtvTitle = (TextView) viewRideSlope.findViewById(R.id.tvTitle);
            String str_RideSloprTitle = getString(R.string.rideSlope_Title) + "(" + getString(R.string.rideSlope_Unit) + ')';
            mtvTitle.setText(str_RideSloprTitle);

            mlayoutDec_Load = (LinearLayout) viewRideSlope.findViewById(R.id.layoutDec);
            mlayoutInc_Load = (LinearLayout) viewRideSlope.findViewById(R.id.layoutInc);

            mlayoutDec_Load.setOnClickListener(this);
            mlayoutInc_Load.setOnClickListener(this);
            mlayoutDec_Load.setOnLongClickListener(mOnLongClickListener);
            mlayoutDec_Load.setOnTouchListener(mOnTouchListener);
            mlayoutInc_Load.setOnLongClickListener(mOnLongClickListener);
            mlayoutInc_Load.setOnTouchListener(mOnTouchListener);
            viewRideSlope.findViewById(R.id.layoutNull).setOnTouchListener(mTouchDragDashboard);

            mtvTitle = (TextView) viewResistance.findViewById(R.id.tvTitle);
            String str_ResistanceTitle = getString(R.string.resistance_Title) + "(" + getString(R.string.resistance_Unit) + ')';
            mtvTitle.setText(str_ResistanceTitle);

            mlayoutDec_Resistance = (LinearLayout) viewResistance.findViewById(R.id.layoutDec);
            mlayoutInc_Resistance = (LinearLayout) viewResistance.findViewById(R.id.layoutInc);

            mlayoutDec_Resistance.setOnClickListener(this);
            mlayoutInc_Resistance.setOnClickListener(this);
            mlayoutDec_Resistance.setOnLongClickListener(mOnLongClickListener);
            mlayoutDec_Resistance.setOnTouchListener(mOnTouchListener);
            mlayoutInc_Resistance.setOnLongClickListener(mOnLongClickListener);
            mlayoutInc_Resistance.setOnTouchListener(mOnTouchListener);
            viewResistance.findViewById(R.id.layoutNull).setOnTouchListener(mTouchDragDashboard);

            // The first control mode comes from the free ride mode value; a value matching none of
            // the three calls no branch and leaves the panels as the layout has them.
            String mode = getDashboardFreeRideMode();
            if (mode.contentEquals("ERG")) {
                setControlMode(ControlMode.ERG);
                mimgbtnSwitch.setImageResource(R.drawable.btn_slopemode_selector);
            } else if (mode.contentEquals("Slope")) {
                setControlMode(ControlMode.Slope);
                setDashboardFreeRideMode("Slope");
                mimgbtnSwitch.setImageResource(R.drawable.btn_resistmode_selector);
            } else if (mode.contentEquals("Resistance")) {
                setControlMode(ControlMode.Resistance);
                setDashboardFreeRideMode("Resistance");
                mimgbtnSwitch.setImageResource(R.drawable.btn_ergmode_selector);
            }

            // The switch starts hidden and disabled; the panel slide shows it and enables it at
            // full expansion.
            setDashboardSwitchAlpha(0f);

            // cycles ERG -> Slope -> Resistance -> ERG
            mimgbtnSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mControlMode == ControlMode.ERG) {
                        setControlMode(ControlMode.Slope);
                        setDashboardFreeRideMode("Slope");
                        mimgbtnSwitch.setImageResource(R.drawable.btn_resistmode_selector);
                        // Before the ride starts (mState 0) only the panel changes and the trainer
                        // is not touched.
                        if (mState != 0) {
                            if (mbBindRecordService) {
                                mRecordService.switchTrainerMode(TrainerMode.slope);
                                // The panel shows the slope the service reports for its free ride
                                // state.
                                float staticSlope = mRecordService.getNozaFreeRideSlope();
                                setRideSlope(staticSlope);
                            }
                        }
                    } else if (mControlMode == ControlMode.Slope) {
                        setControlMode(ControlMode.Resistance);
                        setDashboardFreeRideMode("Resistance");
                        mimgbtnSwitch.setImageResource(R.drawable.btn_ergmode_selector);
                        if (mState != 0) {
                            if (mbBindRecordService) {
                                mRecordService.switchTrainerMode(TrainerMode.resistance);
                                int resistance = mRecordService.getResistanceValue();
                                setResistance(resistance);
                            }
                        }
                    } else if (mControlMode == ControlMode.Resistance) {
                        setControlMode(ControlMode.ERG);
                        setDashboardFreeRideMode("ERG");
                        mimgbtnSwitch.setImageResource(R.drawable.btn_slopemode_selector);
                        if (mState != 0) {
                            if (mbBindRecordService) {
                                mRecordService.switchTrainerMode(TrainerMode.erg);
                                // The service's power getter returns the current target power in
                                // watts, as click() also treats it.
                                int ergMode = mRecordService.getNozaResistanceByPower();
                                setTargetpower((int) ergMode);
                            }
                        }
                    }
                }
            });
            mimgbtnSwitch.setOnTouchListener(mTouchDragDashboard);
        } else if (mGoType == GoType.Plan) {
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.container1);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
            params.height = (int) mDashboardHeight.container1_height;
            frameLayout.setLayoutParams(params);

            // RideSlope
            ((TextView) viewRideSlope.findViewById(R.id.tvTitle)).setText(getString(R.string.rideSlope_Title) + "(" + getString(R.string.rideSlope_Unit) + ')');
            mlayoutDec_Load = (LinearLayout) viewRideSlope.findViewById(R.id.layoutDec);
            mlayoutInc_Load = (LinearLayout) viewRideSlope.findViewById(R.id.layoutInc);
            mlayoutDec_Load.setOnClickListener(this);
            mlayoutInc_Load.setOnClickListener(this);
            mlayoutDec_Load.setOnLongClickListener(mOnLongClickListener);
            mlayoutDec_Load.setOnTouchListener(mOnTouchListener);
            mlayoutInc_Load.setOnLongClickListener(mOnLongClickListener);
            mlayoutInc_Load.setOnTouchListener(mOnTouchListener);
            viewRideSlope.findViewById(R.id.layoutNull).setOnTouchListener(mTouchDragDashboard);

            //TargetPower
            ((TextView) viewTargetpower.findViewById(R.id.tvTitle)).setText(getString(R.string.targetpower_Title) + "(" + getString(R.string.targetpower_Unit) + ')');
            mlayoutDec = (LinearLayout) viewTargetpower.findViewById(R.id.layoutDec);
            mlayoutInc = (LinearLayout) viewTargetpower.findViewById(R.id.layoutInc);
            mprogressBar = (ProgressBar) viewTargetpower.findViewById(R.id.progressBar);
            mtvTitle2 = (TextView) viewTargetpower.findViewById(R.id.tvTitle2);
            mlayoutDec.setOnClickListener(this);
            mlayoutInc.setOnClickListener(this);
            mlayoutDec.setOnLongClickListener(mOnLongClickListener);
            mlayoutDec.setOnTouchListener(mOnTouchListener);
            mlayoutInc.setOnLongClickListener(mOnLongClickListener);
            mlayoutInc.setOnTouchListener(mOnTouchListener);
            viewTargetpower.findViewById(R.id.layoutNull).setOnTouchListener(mTouchDragDashboard);

            //viewDashboardStep
            mtvStep_context1 = (TextView) viewDashboardStep.findViewById(R.id.tv_context1);
            mtvStep_context2 = (TextView) viewDashboardStep.findViewById(R.id.tv_context2);
            mtvStep_context3 = (TextView) viewDashboardStep.findViewById(R.id.tv_context3);
            mtvStep_context4 = (TextView) viewDashboardStep.findViewById(R.id.tv_context4);

            mtvStep_index1 = (TextView) viewDashboardStep.findViewById(R.id.tv_index1);
            mtvStep_index2 = (TextView) viewDashboardStep.findViewById(R.id.tv_index2);
            mtvStep_index3 = (TextView) viewDashboardStep.findViewById(R.id.tv_index3);

            viewDashboardStep.findViewById(R.id.layoutNull).setOnTouchListener(mTouchDragDashboard);

            // load the selected plan and its training data
            long mPlan_Id = getIntent().getExtras().getLong("Plan_Id");
            List<Plan> planResultList = DataBaseUtils.queryDataFromId(this, mPlan_Id);
            mPlan = planResultList.get(0);
            if (mPlan != null) {
                String fileName = mPlan.getJsonFilePath();
                String jsonString = Utils.readTextFile(fileName);
                mItem = Utils.convertTrainingItem(jsonString);
                // For plans of the type compared here, the same JSON also yields workout
                // thresholds that start() passes on.
                if (mPlan.getType().contentEquals("TP")) {
                    mTPWorkoutDetail = TrainingPeakJsonParser.JsonToWorkoutDetail(jsonString);
                }

                // Reloads the plan with its topics; plans whose week is -1 use the first item of
                // the first topic.
                mPlan = DataBaseUtils.queryData(this, mPlan);
                if (mPlan.getWeek() == -1) {
                    List<Topics> topicsList = mPlan.getTopicsList();
                    if (topicsList == null || topicsList.isEmpty()) return;

                    List<TopicItems> topicItemsList = topicsList.get(0).getTopicItemsList();
                    if (topicItemsList == null || topicItemsList.isEmpty()) return;

                    mTopicItems = topicItemsList.get(0);
                }

                // Target lines are built as percentages of the rider's FTP for power and of max
                // heart rate for heart rate.
                setTargetEntrys(mPlan, mProfile.ftp, Dashboard.TYPE_power);

                setTargetEntrys(mPlan, mProfile.hr, Dashboard.TYPE_heartRate);
            }

            // Plans start in Step mode with the slope display at 0 until the first step sets the
            // trainer.
            setRideSlope(0);
            setControlMode(ControlMode.Step);
            mimgbtnSwitch.setImageResource(R.drawable.btn_ergmode_selector);

            setDashboardSwitchAlpha(0f);
            // toggles between the workout steps and a manual ERG/Slope mode
            mimgbtnSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // From Step a press goes to ERG when the current step has power targets and to
                    // Slope otherwise, and the icon switches to the workout icon for the way back.
                    if (mControlMode == ControlMode.Step) {
                        mimgbtnSwitch.setImageResource(R.drawable.btn_workoutmode_selector);
                        if (mState != 0) {
                            if (mbBindRecordService) {
                                TrainingTargetData tTD = mRecordService.getTrainingTargetData();
                                if (hasFTPData(tTD)) {
                                    mRecordService.switchTrainerMode(TrainerMode.erg);
                                    int ergMode = mRecordService.getNozaResistanceByPower();
                                    setTargetpower((int) ergMode);
                                    setControlMode(ControlMode.ERG);
                                } else {
                                    mRecordService.switchTrainerMode(TrainerMode.slope);
                                    float slope = mRecordService.getTrainSlope();
                                    setRideSlope(slope);
                                    setControlMode(ControlMode.Slope);
                                }
                            }
                        }
                    } else if (mControlMode == ControlMode.ERG) {
                        setControlMode(ControlMode.Step);
                        if (mState != 0) {
                            if (mbBindRecordService) {
                                TrainingTargetData tTD = mRecordService.getTrainingTargetData();
                                setTargetMinHint(tTD);
                                if (hasFTPData(tTD))
                                    mimgbtnSwitch.setImageResource(R.drawable.btn_ergmode_selector);
                                else
                                    mimgbtnSwitch.setImageResource(R.drawable.btn_slopemode_selector);
                            }
                        }
                    } else if (mControlMode == ControlMode.Slope) {
                        setControlMode(ControlMode.Step);
                        if (mState != 0) {
                            if (mbBindRecordService) {
                                TrainingTargetData tTD = mRecordService.getTrainingTargetData();
                                setTargetMinHint(tTD);
                                if (hasFTPData(tTD))
                                    mimgbtnSwitch.setImageResource(R.drawable.btn_ergmode_selector);
                                else
                                    mimgbtnSwitch.setImageResource(R.drawable.btn_slopemode_selector);
                            }
                        }
                    }
                }
            });
            mimgbtnSwitch.setOnTouchListener(mTouchDragDashboard);
        } else if (mGoType == GoType.Route) {
            // Route: the altitude chart goes into container2, the map container takes the space
            // above it, and the sliding panel gets height 0 so there is no drag strip.
            mChartAlt = (MyLineChart) viewAltChart.findViewById(R.id.chart);
            mtvUnitX = (TextView) viewAltChart.findViewById(R.id.tvUnitX);
            mtvUnitY = (TextView) viewAltChart.findViewById(R.id.tvUnitY);
            mtvSlope = (TextView) viewAltChart.findViewById(R.id.tvSlope);

            mtvUnitX.setTextColor(Color.WHITE);
            mtvUnitY.setTextColor(Color.WHITE);
            mtvSlope.setTextColor(Color.WHITE);

            if (mChallengeMode == ChallengeMode.ON)
                mtvSlope.setTextColor(getResources().getColor(R.color.colorBlue));

            setChartAlt();

            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.container2);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
            params.height = (int) mDashboardHeight.container2_height;
            frameLayout.setLayoutParams(params);
            frameLayout.setBackgroundResource(R.drawable.drawableSecondaryBlack);
            frameLayout.addView(viewAltChart);

            frameLayout = (FrameLayout) findViewById(R.id.container1);
            params = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
            params.height = (int) mDashboardHeight.container1_height;
            frameLayout.setLayoutParams(params);

            frameLayout = (FrameLayout) findViewById(R.id.mapContainer);
            params = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
            params.height = (int) mDashboardHeight.mapContainer_height;
            frameLayout.setLayoutParams(params);

            mSlidingLayout.setPanelHeight(0);
        }

        //<editor-fold desc="Setting Dashboard">
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        mDashboardAdapter1 = new DashboardAdapter(this, DashboardType.Value, mlistDashboard1, screenWidth, (int) mDashboardHeight.rowheight);
        mDashboardAdapter2 = new DashboardAdapter(this, DashboardType.Value, mlistDashboard2, screenWidth, (int) mDashboardHeight.rowheight);
        mChartAdapter2 = new DashboardAdapter(this, DashboardType.Chart, mlistChart2, screenWidth, (int) mDashboardHeight.rowheight_chart);
        // Taps on a chart's scope control come back through onScopeClick.
        mChartAdapter2.setOnScopeClickListener(this);

        // Challenge mode colors the dashboards blue from the start; a team member selection can
        // change this later.
        if (mChallengeMode == ChallengeMode.ON) {
            mDashboardAdapter1.setColor(getResources().getColor(R.color.colorBlue));
            mDashboardAdapter2.setColor(getResources().getColor(R.color.colorBlue));
            mChartAdapter2.setColor(getResources().getColor(R.color.colorBlue));
        }

        mGridDashboard1.setAdapter(mDashboardAdapter1);
        mGridDashboard2.setAdapter(mDashboardAdapter2);
        mListDashboard2.setAdapter(mChartAdapter2);
        //</editor-fold>

        refreshDashboard(null);
        // The null pass creates one chart item per setting entry; later passes update those items
        // by position, so this call must come before any data update.
        refreshChart(null);

        //<editor-fold desc="ViewPager">
        aList = new ArrayList<>();
        // Only routes page the first value grid; other modes page dashboard2 alone.
        if (mGoType == GoType.Route)
            aList.add(mlayoutDashboard1);
        aList.add(mlayoutDashboard2);

        mAdapter = new MyPagerAdapter(aList);
        // The pages sit in the pager in the layout; instantiateItem adds them itself.
        mViewPager.removeAllViews();
        mViewPager.setAdapter(mAdapter);
        //</editor-fold>

        if (mRideMode == RideMode.Team) {

            // Team rides show the member strip from the start.
            setMemberUIVisibility(View.VISIBLE);

            mMemberAdapter = new MemberAdapter(this, mMemberDataList);
            // The adapter is told the rider's id; selection changes come back through
            // mMemberSelectedListener.
            mMemberAdapter.setMyUserId(mMyUserId);
            mMemberAdapter.setSelectable(true);
            mMemberAdapter.setMemberSelectedListener(mMemberSelectedListener);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mRecyclerMember.setLayoutManager(linearLayoutManager);
            mRecyclerMember.setHasFixedSize(false);
            mRecyclerMember.setAdapter(mMemberAdapter);
        }

        // Registered here and removed in uninit.
        RideManager.getInstance().addNotifiyChanged(mRideManagerListener);
    }
    //</editor-fold>


    private void setChartAlt() {
        // Rebuilds the altitude chart with two markers, the opponent's first and the rider's
        // second. In team rides the opponent marker shows the selected member's image or is blank;
        // personal rides use a bike icon and keep the rider marker's layout default.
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
     * Unbinds the service, stops route loading on the map, resets RideManager and removes the goal
     * listener.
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
        RideManager.getInstance().reset();
        RideManager.getInstance().removeNotifiyChange(mRideManagerListener);
    }
    /**
     * Back order: close the member fragment, let the finish fragment consume it, then pause and
     * show the control dialog while riding, or leave when idle. While paused (mState 2) back does
     * nothing, as the control dialog is already up.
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
     * Called once the service is bound and the ready sequence has ended.
     */
    private void start(){
        Log.d(TAG, "start");
        if(mbBindRecordService) {
            // UserData carries the profile's max heart rate and FTP, plus thresholds from a parsed
            // workout and the rider's weight in team rides.
            UserData userData = new UserData();
            userData.userMaxHR = mProfile.hr;
            userData.userFTP = mProfile.ftp;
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
                try{
                    // Weight is stored as text; a missing or bad value throws into the catch and
                    // the weight is left unset.
                    userData.weight = Float.valueOf(PartyDetail.getString("Belleria_Weight",null));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            ActivityRecordService.DEBUG = DEBUG;
            mRecordService.setUserData(userData);
            // All four listeners are registered before mRecordService.start below, so they are in
            // place when recording begins.
            mRecordService.registerTrainingAlertCallback(m_AlertCallback);
            mRecordService.registerTrainingStateCallback(m_StateCallback);
            mRecordService.registerFieldDataListener(m_FieldDataListener);
            mRecordService.registerRouteListener(m_RouteListener);
            // mItem is only set in plan mode, so this block applies to plans.
            if(mItem != null) {
                mRecordService.setTrainingItem(mItem);
                // A stored record makes the plan a challenge against that earlier ride.
                if(mChallengeMode == ChallengeMode.ON && data_ != null) {
                    mRecordService.setChallengeTrainingRecord(data_);
                }
                // Team plans also pass the event identity and an estimated server time to the team
                // service, computed as in the Ready message.
                if(mRideMode == RideMode.Team && mEvent != null && mRecordService instanceof TeamTrainRecordService){
                    EventTrainData eventTrainData = new EventTrainData();
                    eventTrainData.eventID = mEvent.getId();
                    eventTrainData.eventStartTimeMS = mEvent.getStart_DATETIMEInMillis();
                    eventTrainData.trainItem = mItem;
                    eventTrainData.userToken = mMyUserToken;
                    eventTrainData.userID = mMyUserId;
                    eventTrainData.userIndex = mMyUserIndex;

                    long ServerLocalTimeMSDiff = System.currentTimeMillis() - mEvent.getLocalTimeMS();
                    eventTrainData.serverTimeMS = mEvent.getServerTimeMS() + ServerLocalTimeMSDiff;
                    ((TeamTrainRecordService) mRecordService).setEventTrainData(eventTrainData);
                    ((TeamTrainRecordService) mRecordService).setEventTrainListener(mEventTrainListener);
                }

                // The accessories extra limits the training checks to power or to heart rate.
                if(mAccessories != null) {
                    if (mAccessories.contentEquals("power")) {
                        mRecordService.setTrainingCheckMode(TrainingCheckMode.onlyPower);
                    }
                    if (mAccessories.contentEquals("hrm")) {
                        mRecordService.setTrainingCheckMode(TrainingCheckMode.onlyHeartRate);
                    }
                }
            }
            // mRouteData is only set in route mode, after SetRouteDataTask has run.
            if(mRouteData != null){
                mRecordService.setRouteData(mRouteData);
                // The opponent is the stored record when one was loaded, otherwise the computed
                // route data kept by LocalService when the flag was passed.
                if(mChallengeMode == ChallengeMode.ON && data_ != null) {
                    mRecordService.setChallengeRouteRecord(data_);
                }else if(mChallengeMode == ChallengeMode.ON && mbChallengeRouteComputeData) {
                    Log.d(TAG,"LocalService.mChallengeRouteComputeData" + (LocalService.mChallengeRouteComputeData == null ? " is null" : " not null"));
                    mRecordService.setChallengeRouteRecord(LocalService.mChallengeRouteComputeData);
                }
                // Team routes pass the event times, the route and the rider's identity, with the
                // same server time estimate.
                if(mRideMode == RideMode.Team && mEvent != null && mRecordService instanceof TeamRouteRecordService){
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

                    long ServerLocalTimeMSDiff = System.currentTimeMillis() - mEvent.getLocalTimeMS();
                    eventRouteData.serverTimeMS = mEvent.getServerTimeMS() + ServerLocalTimeMSDiff;

                    ((TeamRouteRecordService) mRecordService).setEventRouteData(eventRouteData);
                    ((TeamRouteRecordService) mRecordService).setEventRouteListener(mEventRouteListener);
                }
            }
            // In team mode with an event, a track stored for this event is looked up first, so a
            // ride that was interrupted continues on its old track instead of opening a new one.
            // Only the id that matches the go type is passed, so a team free ride passes both ids
            // as null. A quick team ride carries no event and always opens a new track.
            TrackData oldtrackdata_tmp = null;
            // The lookup only runs in team rides, so a restored track always goes to one of the
            // two team services.
            if(mRideMode == RideMode.Team && mEvent != null){
                String eventRouteID = null;
                String eventTrainID = null;
                if(mGoType == GoType.Route){
                    eventRouteID = mEvent.getId();
                }else if(mGoType == GoType.Plan){
                    eventTrainID = mEvent.getId();
                }
                oldtrackdata_tmp = new DatabaseHelper(this).restoreTrackData(eventRouteID,eventTrainID);
            }
            // With nothing to restore a new track is opened with the connected product's info;
            // otherwise the team service resumes the old track.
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
            // -1 means the service did not start; mState then stays at 0 and only a log line is
            // written.
            if(m_TrackID != -1
                    ) {
                mState = 1;

                String currentMode = getDashboardFreeRideMode();
                // ERG is set on the trainer when the free ride mode is ERG; for plans that mode is
                // the default unless the extra changed it.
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
                // Plans then apply the first step, which may switch the trainer to slope when the
                // step has no power targets.
                if(mGoType == GoType.Plan){
                    changeStepAction(0,0);
                }
            }else{
                Log.d(TAG, " start error");
            }

        }
    }
    /**
     * Sets mState back to 1 only when bound.
     */
    private void resume(){
        Log.d(TAG, "resume");
        if(mbBindRecordService) {
            mRecordService.resume();
            mState = 1;
        }
    }
    /**
     * Only the team route service has a viewer mode; with other services mState is left as it is.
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
     * Finishes the screen in every case, bound or not.
     */
    private void stopDiscardActivity(){
        Log.d(TAG, "stopDiscardActivity");
        if(mbBindRecordService) {
            mRecordService.stopDiscardActivity();
            mState = 0;
        }
        finish();
    }
    /**
     * The overloads use -1 for no completion rate and null for no message.
     */
    private void stopSaveActivity(){
        stopSaveActivity(-1, null);
    }
    private void stopSaveActivity(float nCompleteRate){
        stopSaveActivity(nCompleteRate,null);
    }
    private void stopSaveActivity(String text){
        stopSaveActivity(-1, text);
    }

    /**
     * Stops the ride, then picks what to show: with no rate and no text the record detail, with
     * text a dialog or the finish fragment, with a rate a completion message.
     */
    private void stopSaveActivity(float nCompleteRate, String text){
        Log.d(TAG, "stopSaveActivity");
        if(mbBindRecordService) {
            // A ride already in viewer mode has nothing more to save, so only viewer mode is
            // stopped.
            if(mRecordService instanceof TeamRouteRecordService && ((TeamRouteRecordService) mRecordService).isViewMode()){
                ((TeamRouteRecordService) mRecordService).stopViewerMode();
                mState = 0;
            }else {
                mRecordService.stopSaveActivity();
                mState = 0;
                // A saved track is handed to LocalService by id under the action string set below.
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

        // The rate is compared with -1 exactly; the overloads pass exactly -1.
        if(nCompleteRate == -1)
        {
            if(text == null) {
                gotoRecordDetail();
            }else {
                HashMap mMap = new HashMap();
                mMap.put("msg_text", text);
                // A team finish message, recognised by the route-finish prefix, gets a dialog
                // whose resume choice enters viewer mode; any other text goes to the finish
                // fragment.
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
                    // Distance and time are read from the service after it has stopped.
                    bundle.putDouble("distanceM", mRecordService.getTotalDistM());
                    bundle.putLong("timerTimeMS", mRecordService.getTotalTimerTimeMS());
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.frameContainer, GoFinishFragment.newInstance(bundle), GoFinishFragment.TAG)
                            .commit();
                }
            }
        }else {
            if (text == null) {
                // Default message from the rate. Example: 87.25 gives the completion text followed
                // by 87.3%.
                text = getString(R.string.completerate) + String.format("%.1f",nCompleteRate) + "%";
            }
            // Team plans show the result in a dialog whose resume choice does nothing; only stop
            // leads on.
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
                // Personal rides with a rate use the finish fragment, without a distance value.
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
     * Opens the record detail for the saved track when there is one; the screen closes in every
     * case.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_func, menu);
        // Stored for the back stack listener, which toggles the member item.
        this.menu = menu;

        // Hides the items this screen does not use; the member item shows in team rides and the
        // goal item in free ride.
        menu.findItem(R.id.action_go).setVisible(false);

        menu.findItem(R.id.action_teamride).setVisible(false);
        menu.findItem(R.id.action_teammember).setVisible(false);

        menu.findItem(R.id.action_addfavorite).setVisible(false);
        menu.findItem(R.id.action_training_modify).setVisible(false);
        if (mRideMode == RideMode.Team) {
            menu.findItem(R.id.action_teammember).setVisible(true);
        }
        menu.findItem(R.id.action_sync_workout).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(false);

        if (mGoType == GoType.FreeRide) {
            menu.findItem(R.id.action_target).setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts like back; the member item adds its fragment to the back stack so back removes
        // it.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_teammember) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frameContainer, TeamMemberFragment.newInstance(mGoType), TeamMemberFragment.TAG)
                    .addToBackStack(TeamMemberFragment.TAG)
                    .commit();
        } else if (item.getItemId() == R.id.action_target) {
            onSetGoal();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Map lifecycle calls follow the activity's, as a MapView needs its host to forward them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (map != null) {
            map.onStart();
        }
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (map != null) {
            map.onResume();
        }
        Log.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (map != null) {
            map.onPause();
        }
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (map != null) {
            map.onStop();
        }
        Log.d(TAG, "onStop");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (map != null) {
            map.onLowMemory();
        }
    }

    /**
     * Saves map state into a nested bundle under the key onCreate reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle mapViewBundle = outState.getBundle("MapViewBundleKey");
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle("MapViewBundleKey", mapViewBundle);
        }
        if (map != null) {
            map.onSaveInstanceState(mapViewBundle);
        }
    }

    /**
     * 4 is MESSAGE_WHAT_START_GO, so the ride starts without a countdown.
     */
    @Override
    public void onWaitingRoom() {//callback from WaitingRoomFragment
        Log.d(TAG, "onTime");
        mHandler.sendEmptyMessage(4);
    }

    @Override
    public void onWaitingRoomCancel() {
        finish();
    }

    /**
     * Sets mState to 2 only when bound; the dialog callbacks act only in that state.
     */
    private void pause() {
        Log.d(TAG, "pause");
        if (mbBindRecordService) {
            mRecordService.pause();
            mState = 2;
        }
    }

    /**
     * Pauses first, then shows the control dialog; every choice is ignored unless mState is still
     * 2.
     */
    private void pauseAndshowGoFuncDialog() {
        pause();
        MyDialogFragment.GoFuncDialogCallback callback = new MyDialogFragment.GoFuncDialogCallback() {
            @Override
            public void onResume() {
                Log.d(TAG, "GoFunc~Resume");
                if (mState == 2) {
                    resume();
                }
            }

            @Override
            public void onSave() {
                Log.d(TAG, "GoFunc~Save");
                if (mState == 2) {
                    stopSaveActivity();
                }
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "GoFunc~Cancel");
                if (mState == 2) {
                    stopDiscardActivity();
                }
            }

            // Skipping a timed step adds its remaining seconds to totalRemainSec so chart points
            // after the skip line up with the plan. Example: a step with 45 s left adds 45.
            @Override
            public void onNext() {
                if (mState == 2) {
                    if (mbBindRecordService) {
                        TrainingTargetData targetData = mRecordService.getTrainingTargetData();
                        if (targetData != null && targetData.hasDuration()) {
                            totalRemainSec += targetData.remainSec;
                        }

                        mRecordService.gotoNextTrainig();
                    }
                    resume();
                }
            }

            // Raises the FTP in the service, shows the new value in the dialog, and refreshes the
            // step text from the updated target data.
            @Override
            public void onIncrease(TextView textView) {
                if (mbBindRecordService) {
                    String ftp = String.valueOf(mRecordService.addFTP());
                    textView.setText(ftp);
                    TrainingTargetData targetData = mRecordService.getTrainingTargetData();
                    if (targetData != null) {
                        final String finalContext = getStepContext(targetData);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mtvStep_context3.setText(finalContext);
                            }
                        });
                    }
                }
            }

            @Override
            public void onDecrease(TextView textView) {
                if (mbBindRecordService) {
                    String ftp = String.valueOf(mRecordService.reduceFTP());
                    textView.setText(ftp);
                    TrainingTargetData targetData = mRecordService.getTrainingTargetData();
                    if (targetData != null) {
                        final String finalContext = getStepContext(targetData);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mtvStep_context3.setText(finalContext);
                            }
                        });
                    }
                }
            }
        };

        HashMap<String, String> params = new HashMap<>();
        // Plan dialogs are told whether a next step exists, as 1 or 0.
        if (mGoType == GoType.Plan) {
            params.put("GoType", mGoType.name());
            if (mbBindRecordService) {
                if (mRecordService.getNextTrainingTargetData() == null) {
                    params.put("NextTrainingTargetData", "0");
                } else {
                    params.put("NextTrainingTargetData", "1");
                }
            }
        }

        MyDialogFragment dialogFragment = new MyDialogFragment(callback, params);
        dialogFragment.setCancelable(false);
        dialogFragment.show(getSupportFragmentManager(), "GoFunc");
    }

    /**
     * Keeps at most one alert: an open one with the same tag is dismissed first. Null context
     * texts are left out of the params.
     */
    private void showAlert(String msg_text, String context_text1, String context_text2) {
        MyDialogFragment myDialogFragment = (MyDialogFragment) getSupportFragmentManager().findFragmentByTag("GoAlert");
        if (myDialogFragment != null) {
            myDialogFragment.dismiss();
        }

        MyDialogFragment.GoAlertDialogCallback callback = new MyDialogFragment.GoAlertDialogCallback() {
        };

        HashMap<String, String> params = new HashMap<>();
        params.put("msg_text", msg_text);
        if (context_text1 != null) {
            params.put("context_text1", context_text1);
        }
        if (context_text2 != null) {
            params.put("context_text2", context_text2);
        }

        MyDialogFragment dialogFragment = new MyDialogFragment(callback, params);
        dialogFragment.setCancelable(false);
        dialogFragment.show(getSupportFragmentManager(), "GoAlert");
    }

    private void showAlert(String msg_text) {
        showAlert(msg_text, null, null);
    }

    /**
     * Updates the selected member's snapshot when present in this update; otherwise the previous
     * snapshot stays. Route members are sorted by the comparator, plan members keep the map's
     * order.
     */
    private void refreshMember(HashMap<Long, EventMemberData> teamMembers) {
        if (mSelectedMemberID != -1L && teamMembers.containsKey(mSelectedMemberID)) {
            mSelectedMemberData = teamMembers.get(mSelectedMemberID);
        }

        ArrayList<EventMemberData> listMember = new ArrayList<>(teamMembers.values());
        if (mGoType == GoType.Route) {
            Collections.sort(listMember, new EventMemberDataComparator());
        }

        // The adapter holds this same list object, so it is cleared and refilled rather than
        // replaced.
        mMemberDataList.clear();
        mMemberDataList.addAll(listMember);
        mMemberAdapter.notifyDataSetChanged();
    }

    /**
     * Only routes fill the first page; siteID 0 and 1 select which saved setting each grid uses.
     */
    private void refreshDashboard(FieldData fieldData) {
        if (mGoType == GoType.Route) {
            setDashboardValue(mlistDashboard1, mDashboardAdapter1, 0, fieldData);
        }
        setDashboardValue(mlistDashboard2, mDashboardAdapter2, 1, fieldData);
    }

    /**
     * x is seconds on the plan timeline: timer seconds plus skipped time. Example: 125400 ms with
     * 45 s skipped gives x = 170.
     */
    private void refreshChart(FieldData fieldData) {
        if (fieldData != null) {
            long sec = (fieldData.timerTimeMS / 1000L) + totalRemainSec;
            // Zero readings add no point, which setDashboardChart later shows as a dash.
            if (fieldData.speedKMH > 0) {
                entry_speedKMH.add(new com.github.mikephil.charting.data.Entry(sec, fieldData.speedKMH));
            }
            if (fieldData.cadence > 0) {
                entry_cadence.add(new com.github.mikephil.charting.data.Entry(sec, fieldData.cadence));
            }
            if (fieldData.power > 0) {
                entry_power.add(new com.github.mikephil.charting.data.Entry(sec, fieldData.power));
            }
            if (fieldData.heartRate > 0) {
                entry_heartRate.add(new com.github.mikephil.charting.data.Entry(sec, fieldData.heartRate));
            }
            if (fieldData.recent3sPower > 0) {
                entry_3sPower.add(new com.github.mikephil.charting.data.Entry(sec, fieldData.recent3sPower));
            }
            if (fieldData.recent30sPower > 0) {
                entry_30sPower.add(new com.github.mikephil.charting.data.Entry(sec, fieldData.recent30sPower));
            }
            if (fieldData.recent3MinsPower > 0) {
                entry_3MinsPower.add(new com.github.mikephil.charting.data.Entry(sec, fieldData.recent3MinsPower));
            }
            if (fieldData.recent20MinsPower > 0) {
                entry_20MinsPower.add(new com.github.mikephil.charting.data.Entry(sec, fieldData.recent20MinsPower));
            }
            if (fieldData.challengeRouteData != null) {
                if (fieldData.challengeRouteData.speedKMH > 0) {
                    entry_Challenge_speedKMH.add(new com.github.mikephil.charting.data.Entry(sec, fieldData.challengeRouteData.speedKMH));
                }
                if (fieldData.challengeRouteData.power > 0) {
                    entry_Challenge_power.add(new com.github.mikephil.charting.data.Entry(sec, fieldData.challengeRouteData.power));
                }
                if (fieldData.challengeRouteData.heartRate > 0) {
                    entry_Challenge_heartRate.add(new com.github.mikephil.charting.data.Entry(sec, fieldData.challengeRouteData.heartRate));
                }
            }
            if (fieldData.challengeTrainingData != null) {
                if (fieldData.challengeTrainingData.speedKMH > 0) {
                    entry_Challenge_speedKMH.add(new com.github.mikephil.charting.data.Entry(sec, fieldData.challengeTrainingData.speedKMH));
                }
                if (fieldData.challengeTrainingData.power > 0) {
                    entry_Challenge_power.add(new com.github.mikephil.charting.data.Entry(sec, fieldData.challengeTrainingData.power));
                }
                if (fieldData.challengeTrainingData.heartRate > 0) {
                    entry_Challenge_heartRate.add(new com.github.mikephil.charting.data.Entry(sec, fieldData.challengeTrainingData.heartRate));
                }
            }
            if (mSelectedMemberData != null) {
                if (mSelectedMemberData.speedKMH > 0) {
                    entry_Challenge_speedKMH.add(new com.github.mikephil.charting.data.Entry(sec, mSelectedMemberData.speedKMH));
                }
                if (mSelectedMemberData.power > 0) {
                    entry_Challenge_power.add(new com.github.mikephil.charting.data.Entry(sec, mSelectedMemberData.power));
                }
                if (mSelectedMemberData.heartRate > 0) {
                    entry_Challenge_heartRate.add(new com.github.mikephil.charting.data.Entry(sec, mSelectedMemberData.heartRate));
                }
            }
        }
        // Also runs with null data, which builds the chart items on the first call.
        setDashboardChart(mlistChart2, mChartAdapter2, 1, fieldData);
    }

    /**
     * Rebuilds one value grid from the comma-separated type ids saved for this page, ride mode and
     * challenge mode. Each cell shows the raw field as text, or empty text when there is no data
     * yet.
     */
    private void setDashboardValue(List<Dashboard> lisDashBoard, DashboardAdapter adapter, int siteID, FieldData fieldData) {
        List<Dashboard> listItemRecord = new ArrayList<>();

        String setting = DashboardSettingFragment.getDashboardSetting(GoActivity.this, siteID, DashboardType.Value, mRideMode, mChallengeMode);
        if (setting != null) {
            String[] array = setting.split(",");

            for (String id : array) {
                // An id that fails to parse shows the timer.
                int itemId = Dashboard.TYPE_timerTimeMS;
                try {
                    itemId = Integer.parseInt(id);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String content = "";
                if (fieldData != null) {
                    if (itemId == Dashboard.TYPE_timerTimeMS) {
                        content += fieldData.timerTimeMS;
                    }
                    if (itemId == Dashboard.TYPE_speedMS) {
                        content += fieldData.speedMS;
                    }
                    if (itemId == Dashboard.TYPE_speedKMH) {
                        content += fieldData.speedKMH;
                    }
                    if (itemId == Dashboard.TYPE_cadence) {
                        content += fieldData.cadence;
                    }
                    if (itemId == Dashboard.TYPE_power) {
                        content += fieldData.power;
                    }
                    if (itemId == Dashboard.TYPE_heartRate) {
                        content += fieldData.heartRate;
                    }
                    if (itemId == Dashboard.TYPE_totalDistM) {
                        content += fieldData.totalDistM;
                    }
                    if (itemId == Dashboard.TYPE_remainDistM) {
                        content += fieldData.remainDistOnRoute;
                    }
                    if (itemId == Dashboard.TYPE_kilocalorie) {
                        content += fieldData.totalKilocalorie;
                    }
                    if (itemId == Dashboard.TYPE_3sPower) {
                        content += fieldData.recent3sPower;
                    }
                    if (itemId == Dashboard.TYPE_30sPower) {
                        content += fieldData.recent30sPower;
                    }
                    if (itemId == Dashboard.TYPE_3MinsPower) {
                        content += fieldData.recent3MinsPower;
                    }
                    if (itemId == Dashboard.TYPE_20MinsPower) {
                        content += fieldData.recent20MinsPower;
                    }

                    // Opponent cells take their value from whichever opponent sources are present.
                    if (fieldData.challengeRouteData != null) {
                        if (itemId == Dashboard.TYPE_Challenge_speedKMH) {
                            content += fieldData.challengeRouteData.speedKMH;
                        }
                        if (itemId == Dashboard.TYPE_Challenge_totalDistM) {
                            content += fieldData.challengeRouteData.distM;
                        }
                        if (itemId == Dashboard.TYPE_Challenge_power) {
                            content += fieldData.challengeRouteData.power;
                        }
                        if (itemId == Dashboard.TYPE_Challenge_heartRate) {
                            content += fieldData.challengeRouteData.heartRate;
                        }
                    }
                    if (fieldData.challengeTrainingData != null) {
                        if (itemId == Dashboard.TYPE_Challenge_speedKMH) {
                            content += fieldData.challengeTrainingData.speedKMH;
                        }
                        if (itemId == Dashboard.TYPE_Challenge_totalDistM) {
                            content += fieldData.challengeTrainingData.distM;
                        }
                        if (itemId == Dashboard.TYPE_Challenge_power) {
                            content += fieldData.challengeTrainingData.power;
                        }
                        if (itemId == Dashboard.TYPE_Challenge_heartRate) {
                            content += fieldData.challengeTrainingData.heartRate;
                        }
                    }
                    if (mSelectedMemberData != null) {
                        if (itemId == Dashboard.TYPE_Challenge_speedKMH) {
                            content += mSelectedMemberData.speedKMH;
                        }
                        if (itemId == Dashboard.TYPE_Challenge_totalDistM) {
                            content += mSelectedMemberData.distM;
                        }
                        if (itemId == Dashboard.TYPE_Challenge_power) {
                            content += mSelectedMemberData.power;
                        }
                        if (itemId == Dashboard.TYPE_Challenge_heartRate) {
                            content += mSelectedMemberData.heartRate;
                        }
                    }
                }
                listItemRecord.add(new Dashboard(itemId, content));
            }

            // Refills the adapter's list in place.
            lisDashBoard.clear();
            lisDashBoard.addAll(listItemRecord);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * With null data, creates one chart item per setting entry with a default scope for the go
     * type; with data, updates the item at the same position.
     */
    private void setDashboardChart(List<Dashboard> list, DashboardAdapter adapter, int position, FieldData fieldData) {

        // 設定 chart item 詳細列表
        String setStr = DashboardSettingFragment.getDashboardSetting(this, position, DashboardType.Chart, mRideMode, mChallengeMode);
        if (setStr != null) {
            String[] settings = setStr.split(",");
            for (int i = 0; i < settings.length; i++) {
                int type = Dashboard.TYPE_heartRate;
                try {
                    // An id that fails to parse charts heart rate.
                    type = Integer.parseInt(settings[i]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (fieldData != null) {
                    // Same x that refreshChart used for this update.
                    long entryX = (fieldData.timerTimeMS / 1000L) + totalRemainSec;
                    String value = "";
                    String value2 = "";
                    List<Entry> mEntrys1 = null;
                    List<Entry> mEntrys2 = null;

                    if (type == Dashboard.TYPE_speedKMH) {
                        mEntrys1 = entry_speedKMH;
                        mEntrys2 = entry_Challenge_speedKMH;

                        Entry entry = (entry_speedKMH.isEmpty()) ? null : entry_speedKMH.get(entry_speedKMH.size() - 1);
                        // The latest point counts as current only if it was added for this very
                        // second. Example: cadence 0 now adds no point, the last one sits at an
                        // earlier x, so a dash is shown.
                        if (entry != null && entry.getX() == entryX) {
                            value += entry.getY();
                        } else {
                            value += "-";
                        }

                        Entry entry2 = (entry_Challenge_speedKMH.isEmpty()) ? null : entry_Challenge_speedKMH.get(entry_Challenge_speedKMH.size() - 1);
                        if (entry2 != null && entry2.getX() == entryX) {
                            value2 += entry2.getY();
                        } else {
                            // Missing opponent values show as empty text rather than a dash.
                            value2 += "";
                        }
                    }
                    if (type == Dashboard.TYPE_cadence) {
                        mEntrys1 = entry_cadence;

                        Entry entry = (entry_cadence.isEmpty()) ? null : entry_cadence.get(entry_cadence.size() - 1);
                        if (entry != null && entry.getX() == entryX) {
                            value += (int) entry.getY();
                        } else {
                            value += "-";
                        }
                    }
                    if (type == Dashboard.TYPE_power) {
                        mEntrys1 = entry_power;
                        mEntrys2 = entry_Challenge_power;

                        Entry entry = (entry_power.isEmpty()) ? null : entry_power.get(entry_power.size() - 1);
                        if (entry != null && entry.getX() == entryX) {
                            value += (int) entry.getY();
                        } else {
                            value += "-";
                        }

                        Entry entry2 = (entry_Challenge_power.isEmpty()) ? null : entry_Challenge_power.get(entry_Challenge_power.size() - 1);
                        if (entry2 != null && entry2.getX() == entryX) {
                            value2 += (int) entry2.getY();
                        } else {
                            value2 += "";
                        }
                    }
                    if (type == Dashboard.TYPE_heartRate) {
                        mEntrys1 = entry_heartRate;
                        mEntrys2 = entry_Challenge_heartRate;

                        Entry entry = (entry_heartRate.isEmpty()) ? null : entry_heartRate.get(entry_heartRate.size() - 1);
                        if (entry != null && entry.getX() == entryX) {
                            value += (int) entry.getY();
                        } else {
                            value += "-";
                        }

                        Entry entry2 = (entry_Challenge_heartRate.isEmpty()) ? null : entry_Challenge_heartRate.get(entry_Challenge_heartRate.size() - 1);
                        if (entry2 != null && entry2.getX() == entryX) {
                            value2 += (int) entry2.getY();
                        } else {
                            value2 += "";
                        }
                    }
                    if (type == Dashboard.TYPE_3sPower) {
                        mEntrys1 = entry_3sPower;

                        Entry entry = (entry_3sPower.isEmpty()) ? null : entry_3sPower.get(entry_3sPower.size() - 1);
                        if (entry != null && entry.getX() == entryX) {
                            value += (int) entry.getY();
                        } else {
                            value += "-";
                        }
                    }
                    if (type == Dashboard.TYPE_30sPower) {
                        mEntrys1 = entry_30sPower;

                        Entry entry = (entry_30sPower.isEmpty()) ? null : entry_30sPower.get(entry_30sPower.size() - 1);
                        if (entry != null && entry.getX() == entryX) {
                            value += (int) entry.getY();
                        } else {
                            value += "-";
                        }
                    }
                    if (type == Dashboard.TYPE_3MinsPower) {
                        mEntrys1 = entry_3MinsPower;

                        Entry entry = (entry_3MinsPower.isEmpty()) ? null : entry_3MinsPower.get(entry_3MinsPower.size() - 1);
                        if (entry != null && entry.getX() == entryX) {
                            value += (int) entry.getY();
                        } else {
                            value += "-";
                        }
                    }
                    if (type == Dashboard.TYPE_20MinsPower) {
                        mEntrys1 = entry_20MinsPower;

                        Entry entry = (entry_20MinsPower.isEmpty()) ? null : entry_20MinsPower.get(entry_20MinsPower.size() - 1);
                        if (entry != null && entry.getX() == entryX) {
                            value += (int) entry.getY();
                        } else {
                            value += "-";
                        }
                    }

                    // Relies on the list holding an item at this position from the null pass.
                    Dashboard dashboard = list.get(i);

                    // When the setting changed the type at this position, the item switches to the
                    // new series and its target lines are rebuilt; otherwise only series and
                    // values are refreshed.
                    if (dashboard.type != type) {
                        dashboard.type = type; // 設置
                        dashboard.clearTargetEntrys(); // need for reset chart
                        dashboard.setEntrys(mEntrys1, mEntrys2); // need for reset
                        dashboard.value = value;
                        dashboard.value2 = value2;
                        setDashboardChartTarget(dashboard); // 不同時才設置
                    } else {
                        dashboard.setEntrys(mEntrys1, mEntrys2);
                        dashboard.value = value;
                        dashboard.value2 = value2;
                    }
                    // The x window follows the current second on each update.
                    setDashboardChartScopeMaxMin(dashboard, entryX);
                } else {
                    // Initial scope: plans show a 600-second window, routes a 300-second window,
                    // free ride the whole ride.
                    Dashboard dashboard = new Dashboard(type, null, null);
                    if (mGoType == GoType.Plan) {
                        dashboard.mChartScope = Dashboard.ChartScope.SCOPE_10;
                    } else if (mGoType == GoType.Route) {
                        dashboard.mChartScope = Dashboard.ChartScope.SCOPE_5;
                    } else if (mGoType == GoType.FreeRide) {
                        dashboard.mChartScope = Dashboard.ChartScope.SCOPE_All;
                    }
                    setDashboardChartTarget(dashboard);
                    // x = 0 gives the first window: 1 to 300, 1 to 600, or up to 1800 in the full
                    // view (plans use the plan length).
                    setDashboardChartScopeMaxMin(dashboard, 0f);
                    list.add(dashboard);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Plans draw stepped target bands from the plan; free ride and route draw one max line at the
     * rider's FTP or max heart rate, with -1 meaning no minimum. Other chart types get no target.
     */
    private void setDashboardChartTarget(Dashboard chartDashboard) {
        // target line setting
        if (mGoType == GoType.Plan) {
            if (chartDashboard.type == Dashboard.TYPE_power ||
                    chartDashboard.type == Dashboard.TYPE_3sPower ||
                    chartDashboard.type == Dashboard.TYPE_30sPower ||
                    chartDashboard.type == Dashboard.TYPE_3MinsPower ||
                    chartDashboard.type == Dashboard.TYPE_20MinsPower) {
                chartDashboard.clearTargetEntrys();
                chartDashboard.setTargetEntrys(entryTargetFTPMax, entryTargetFTPMin);
            } else if (chartDashboard.type == Dashboard.TYPE_heartRate) {
                chartDashboard.clearTargetEntrys();
                chartDashboard.setTargetEntrys(entryTargetHRMMax, entryTargetHRMMin);
            }
        } else if (mGoType == GoType.FreeRide || mGoType == GoType.Route) {
            if (chartDashboard.type == Dashboard.TYPE_power ||
                    chartDashboard.type == Dashboard.TYPE_3sPower ||
                    chartDashboard.type == Dashboard.TYPE_30sPower ||
                    chartDashboard.type == Dashboard.TYPE_3MinsPower ||
                    chartDashboard.type == Dashboard.TYPE_20MinsPower) {
                chartDashboard.targetMaximum = mProfile.ftp;
                chartDashboard.targetMinimum = -1;
            } else if (chartDashboard.type == Dashboard.TYPE_heartRate) {
                chartDashboard.targetMaximum = mProfile.hr;
                chartDashboard.targetMinimum = -1;
            }
        }
    }

    private void setDashboardChartScopeMaxMin(Dashboard chartDashboard, float xAxisMaximum) {
        if (chartDashboard.mChartScope == Dashboard.ChartScope.SCOPE_All) {
            if (mGoType == GoType.Plan) {
                // Plans show their whole planned length.
                chartDashboard.xAxisMaximum = mPlan.getDuration_sec();
                chartDashboard.xAxisMinimum = -1;
            } else {
                // 依經過秒數決定圖表的最大值，超過 14400 秒時直接使用該值
                float max;
                // Example: 2000 s gives 3600, 9000 s gives 10800, and 20000 s gives 20000.
                if (xAxisMaximum > 14400) {
                    max = xAxisMaximum;
                } else if (xAxisMaximum > 10800) {
                    max = 14400;
                } else if (xAxisMaximum > 7200) {
                    max = 10800;
                } else if (xAxisMaximum > 3600) {
                    max = 7200;
                } else if (xAxisMaximum > 1800) {
                    max = 3600;
                } else {
                    max = 1800;
                }
                chartDashboard.xAxisMaximum = max;
                chartDashboard.xAxisMinimum = -1;
            }
        } else if (chartDashboard.mChartScope == Dashboard.ChartScope.SCOPE_5) {
            // SCOPE_5 shows the last 300 s. Example: at 420 s the window is 120 to 420; before 300
            // s it stays 1 to 300.
            float min = xAxisMaximum - 300;
            min = (min < 0) ? 0 : min;

            chartDashboard.xAxisMaximum = 300 + min;
            chartDashboard.xAxisMinimum = (min < 1) ? 1 : min;
        } else if (chartDashboard.mChartScope == Dashboard.ChartScope.SCOPE_10) {
            // SCOPE_10 shows 600 s with the current second 480 s in, leaving 120 s ahead. Example:
            // at 600 s the window is 120 to 720; before 480 s it stays 1 to 600.
            float min = xAxisMaximum - 480;
            min = (min < 0) ? 0 : min;

            chartDashboard.xAxisMaximum = 600 + min;
            chartDashboard.xAxisMinimum = (min < 1) ? 1 : min;
        }
    }

    /**
     * Toggles a chart between full view and its window: plans with SCOPE_10, other modes with
     * SCOPE_5. Only the switch back to full view in plans sets the axis at once; other changes
     * apply on the next data update.
     */
    @Override
    public void onScopeClick(int position) {
        Dashboard chartDashboard = mlistChart2.get(position);

        if (mGoType == GoType.Plan) {
            if (chartDashboard.mChartScope == Dashboard.ChartScope.SCOPE_All) {
                chartDashboard.mChartScope = Dashboard.ChartScope.SCOPE_10;
            } else if (chartDashboard.mChartScope == Dashboard.ChartScope.SCOPE_10) {
                chartDashboard.mChartScope = Dashboard.ChartScope.SCOPE_All;
                setDashboardChartScopeMaxMin(chartDashboard, mPlan.getDuration_sec());
            }
        } else {
            if (chartDashboard.mChartScope == Dashboard.ChartScope.SCOPE_All) {
                chartDashboard.mChartScope = Dashboard.ChartScope.SCOPE_5;
            } else if (chartDashboard.mChartScope == Dashboard.ChartScope.SCOPE_5) {
                chartDashboard.mChartScope = Dashboard.ChartScope.SCOPE_All;
            }
        }
    }

    private void setAltChart(FieldData fieldData, ChallengeRouteData challengeRouteData,
                             EventMemberData challengeMember) {
        if (mRouteData == null) { // no Route data
            return;
        }

        // The profile is built once from the route vertices: distances go from metres to
        // kilometres, and to miles and feet when the unit setting is not Kilometers.
        if (entryAltValues.isEmpty()) {
            ArrayList<Float> distMList = mRouteData.getVertexDistM();
            ArrayList<Float> altMList = mRouteData.getVertexAltMList();

            int size = distMList.size();
            for (int i = 0; i < size; i++) {
                float distKM = distMList.get(i) / 1000f;
                float altM = altMList.get(i);
                if (!Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Kilometers")) {//mi
                    distKM = (float) (distKM * Utils.CONVERT_VALUE_KM_MI);
                    altM = (float) (altM * Utils.CONVERT_VALUE_M_FT);
                }
                entryAltValues.add(new Entry(distKM, altM));
            }

            if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Kilometers")) {
                mtvUnitX.setText("km");
                mtvUnitY.setText("m");
            } else {
                mtvUnitX.setText("mi");
                mtvUnitY.setText("ft");
            }
        }

        // Null data only builds the profile, as SetRouteDataTask does after loading.
        if (fieldData != null) {
            float altitude;
            List<Entry> mEntrys1 = new ArrayList<>();
            if (fieldData.getNowLatLong() != null) {
                altitude = fieldData.getNowLatLong().altitude;
            } else {
                Log.d(TAG, "fieldData.getNowLatLong() == null");
                // A missing position gives a NaN altitude, so the point has no height.
                altitude = Float.NaN;
            }
            mEntrys1.add(new Entry(fieldData.distMOnRoute / 1000f, altitude));

            List<Entry> mEntrys2 = new ArrayList<>();
            // highlight index 2: challenger, index 3: self
            Highlight highlights[];
            if (challengeRouteData != null) {
                if (challengeRouteData.latLong != null) {
                    altitude = challengeRouteData.latLong.altitude;
                } else {
                    Log.d(TAG, "challengeRouteData.latLong == null");
                    altitude = Float.NaN;
                }
                mEntrys2.add(new Entry(challengeRouteData.distM / 1000f, altitude));

                highlights = new Highlight[]{
                        new Highlight(challengeRouteData.distM / 1000f, Float.NaN, 2),
                        new Highlight(fieldData.distMOnRoute / 1000f, Float.NaN, 3)
                };
            } else if (challengeMember != null) {
                if (challengeMember.hasRidingData()) {
                    if (challengeMember.latLong != null) {
                        altitude = challengeMember.latLong.altitude;
                    } else {
                        Log.d(TAG, "selectedMemberData.latLong == null");
                        altitude = Float.NaN;
                    }
                    mEntrys2.add(new Entry(challengeMember.distMOnRoute / 1000f, altitude));
                } else {
                    // A member who has not ridden yet is placed at the profile's first point.
                    mEntrys2.add(entryAltValues.get(0));
                }

                highlights = new Highlight[]{
                        new Highlight(challengeMember.distMOnRoute / 1000f, Float.NaN, 2),
                        new Highlight(fieldData.distMOnRoute / 1000f, Float.NaN, 3)
                };
            } else {
                // With no opponent, the opponent highlight has a NaN x and marks nothing.
                highlights = new Highlight[]{
                        new Highlight(Float.NaN, Float.NaN, 2),
                        new Highlight(fieldData.distMOnRoute / 1000f, Float.NaN, 3)
                };
            }

            // Passes the profile, then the opponent entry, then the rider entry, with the
            // highlights built above.
            MyChartUtils.setChartData2(mChartAlt, entryAltValues, null, mEntrys2, mEntrys1,
                    highlights);
            double slope = fieldData.slope;
            mtvSlope.setText(String.format("%.1f", slope) + "%");
        }
    }

    /**
     * Shows the step's power and heart rate range in the target text when that view exists.
     */
    private void setTargetMinHint(TrainingTargetData data) {
        if (data == null) {
            return;
        }

        if (null != mtvValue_target) {
            mtvValue_target.setText(TrainingItemAdapter.getMinHintText2(data.powerMin, data.powerMax,
                    data.heartRateMin, data.heartRateMax));
        }
    }

    /**
     * Joins duration, distance, power, heart rate, speed and cadence texts, appending a space
     * after each piece whenever the text so far is not empty. Returns null for null data.
     */
    private String getStepContext(TrainingTargetData data) {
        String context = null;
        if (data != null) {
            context = TrainingItemAdapter.getDurationText((int) data.duration);
            context += context.isEmpty() ? "" : " ";
            context += TrainingItemAdapter.getDistanceText((int) data.distanceM);
            context += context.isEmpty() ? "" : " ";
            context += TrainingItemAdapter.getFTPText2(data.powerMin, data.powerMax);
            context += context.isEmpty() ? "" : " ";
            context += TrainingItemAdapter.getHRMText2(data.heartRateMin, data.heartRateMax);
            context += context.isEmpty() ? "" : " ";
            context += TrainingItemAdapter.getSPDText2((int) data.speedKMHMin, (int) data.speedKMHMax);
            context += context.isEmpty() ? "" : " ";
            context += TrainingItemAdapter.getRPMText(data.cadenceMin, data.cadenceMax);
        }
        return context;
    }

    private void changeStepAction(int titleIndex, int stepIndex) {
        // Only plans have steps. The indices are not used; the current target is read from the
        // service.
        if (mGoType != GoType.Plan) {
            return;
        }
        TrainingTargetData data = null;
        if (mbBindRecordService) {
            data = mRecordService.getTrainingTargetData();
        }
        if (data != null) {
            String context;
            // A step with any power target uses ERG on the trainer, others use slope. A manual
            // mode follows the step: Slope becomes ERG on a power step and ERG becomes Slope
            // otherwise, while Step mode keeps its panel and only changes the trainer.
            if (hasFTPData(data)) {
                if (mControlMode == ControlMode.Slope || mControlMode == ControlMode.ERG) {
                    setControlMode(ControlMode.ERG);
                    mimgbtnSwitch.setImageResource(R.drawable.btn_workoutmode_selector);
                    // Before the start only the panel and icon change.
                    if (mState != 0) {
                        mRecordService.switchTrainerMode(TrainerMode.erg);
                        setTargetpower(mRecordService.getNozaResistanceByPower());
                    }
                } else if (mControlMode == ControlMode.Step) {
                    mimgbtnSwitch.setImageResource(R.drawable.btn_ergmode_selector);
                    if (mState != 0) {
                        mRecordService.switchTrainerMode(TrainerMode.erg);
                        setTargetpower(mRecordService.getNozaResistanceByPower());
                    }
                }
            } else {
                if (mControlMode == ControlMode.Step) {
                    mimgbtnSwitch.setImageResource(R.drawable.btn_slopemode_selector);
                    if (mState != 0) {
                        mRecordService.switchTrainerMode(TrainerMode.slope);
                        setRideSlope(mRecordService.getTrainSlope());
                    }
                } else if (mControlMode == ControlMode.ERG) {
                    setControlMode(ControlMode.Slope);
                    mimgbtnSwitch.setImageResource(R.drawable.btn_workoutmode_selector);
                    if (mState != 0) {
                        mRecordService.switchTrainerMode(TrainerMode.slope);
                        setRideSlope(mRecordService.getTrainSlope());
                    }
                }
            }
            context = getStepContext(data);
            mtvStep_context2.setText(data.title);
            // Shows progress as current index over total, such as 3/12, in the step panel and in
            // the collapsed header.
            mtvStep_index1.setText("" + data.curExpandActionIndex);
            mtvStep_index2.setText("/");
            mtvStep_index3.setText("" + data.expandActionCount);
            mtvStep_context3.setText(context);
            setTargetMinHint(data);
            mtv_context1.setText(data.curExpandActionIndex + "/" + data.expandActionCount);
            // Each chart's window is recomputed as if at the plan's full duration; the next data
            // update moves windowed charts back to the current second.
            for (Dashboard dashboard : mlistChart2) {
                setDashboardChartScopeMaxMin(dashboard, mPlan.getDuration_sec());
            }
        }
    }

    /**
     * Any power minimum, maximum or ramp start or end counts as a power step; null data counts as
     * one too.
     */
    private boolean hasFTPData(TrainingTargetData data) {
        if (data == null) {
            return true;
        }
        return data.hasPowerMin()
                || data.hasPowerMax()
                || data.hasPowerConStart()
                || data.haspowerConEnd();
    }

    /**
     * Stores the map and continues the route setup.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady");
        map.setMap(googleMap);
        initMap();
    }

    @Override
    public void onClick(View v) {
        click(v, ClickMode.Short);
    }

    /**
     * Applies a short press: power changes by 10 W, slope by 0.1 percent, resistance by one
     * service step. Out-of-range results return without touching the service.
     */
    private void click(View v, ClickMode mode) {
        if (mGoType == GoType.FreeRide || mGoType == GoType.Plan) {
            if (v == mlayoutDec || v == mlayoutInc) {
                if (mState != 0) {
                    if (mbBindRecordService) {
                        // The current target power comes from the service's power getter and is
                        // written back through its setter.
                        int power = mRecordService.getNozaResistanceByPower();
                        if (v == mlayoutDec) {
                            power = calculationPower(mode, ActionType.Decrease, power);
                        } else if (v == mlayoutInc) {
                            power = calculationPower(mode, ActionType.Increase, power);
                        }
                        if (power != -1) {
                            mRecordService.setNozaResistanceByPower(power);
                            Log.d(TAG, "setNozaResistanceByPower");
                            setTargetpower(power);
                        } else {
                            return;
                        }
                    }
                }
            }
        }
        if (mGoType == GoType.FreeRide) {
            if (v == mlayoutDec_Load || v == mlayoutInc_Load) {
                if (mState != 0) {
                    if (mbBindRecordService) {
                        // Free ride slope is kept by the service apart from the plan slope used
                        // below.
                        float f = mRecordService.getNozaFreeRideSlope();
                        if (v == mlayoutDec_Load) {
                            f = calculationSlope(ActionType.Decrease, f);
                        } else if (v == mlayoutInc_Load) {
                            f = calculationSlope(ActionType.Increase, f);
                        }
                        if (f != -1) {
                            mRecordService.setNozaFreeRideSlope(f);
                            Log.d(TAG, "setNozaFreeRideSlope");
                            setRideSlope(f);
                        } else {
                            return;
                        }
                    }
                }
            }

            if (v == mlayoutDec_Resistance || v == mlayoutInc_Resistance) {
                if (mState != 0) {
                    if (mbBindRecordService) {
                        int res = 0;
                        if (v == mlayoutDec_Resistance) {
                            res = mRecordService.reduceResistance();
                        } else if (v == mlayoutInc_Resistance) {
                            res = mRecordService.addResistance();
                        }
                        Log.d(TAG, "setResistance");
                        setResistance(res);
                    }
                }
            }
        }

        if (mGoType == GoType.Plan) {
            if (v == mlayoutDec_Load || v == mlayoutInc_Load) {
                if (mState != 0) {
                    if (mbBindRecordService) {
                        float f = mRecordService.getTrainSlope();
                        if (v == mlayoutDec_Load) {
                            f = calculationSlope(ActionType.Decrease, f);
                        } else if (v == mlayoutInc_Load) {
                            f = calculationSlope(ActionType.Increase, f);
                        }
                        if (f != -1) {
                            mRecordService.setTrainSlope(f);
                            Log.d(TAG, "setTrainSlope");
                            setRideSlope(f);
                        } else {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows power as four digits and as a percentage of the profile FTP. Example: 200 W with FTP
     * 250 shows 0200 and FTP(250) 80%.
     */
    private void setTargetpower(int res) {
        float ftpConvert = ((float) (res * 100) / (float) mProfile.ftp);
        mtvTitle2.setText(String.format("FTP(%d) %.0f", mProfile.ftp, ftpConvert) + "%");
        if (mtvPercentValue != null) {
            mtvPercentValue.setText(String.format("%04d", res));
        }
        if (mprogressBar != null) {
            mprogressBar.setProgress(res);
        }
        if (null != mtvValue_power) {
            mtvValue_power.setText(String.format("%04d", res));
        }
    }

    /**
     * Writes the slope with one decimal to whichever slope views exist.
     */
    private void setRideSlope(float f) {
        if (mtvRideSlopeValue != null) {
            mtvRideSlopeValue.setText(String.format("%02.1f", f));
        }
        if (null != mtvValue_slope) {
            mtvValue_slope.setText(String.format("%02.1f", f));
        }
    }

    /**
     * Writes the resistance as three digits to whichever resistance views exist.
     */
    private void setResistance(int res) {
        if (mtvResistanceValue != null) {
            mtvResistanceValue.setText(String.format("%03d", res));
        }
        if (null != mtvValue_resistance) {
            mtvValue_resistance.setText(String.format("%03d", res));
        }
    }

    /**
     * Runs after the map is ready. Location and padding are set up only with the fine location
     * permission; marker clicks are then turned off, and for routes the route is loaded and the
     * map's route task started behind a progress overlay.
     */
    private void initMap() {
        if (map.isNull()) {
            return;
        }
        if (PermissionUtil.checkPermission(this, "android.permission.ACCESS_FINE_LOCATION", 1)) {
            try {
                map.initMap();

                // left/top/right/bottom
                float padding_position = getResources().getDimension(R.dimen.map_top_margin);
                map.setPadding(0, (int) (padding_position), 0, 0);
                Log.d(TAG, " map.setPadding(top): " + padding_position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        map.setMarkerClickEnable(false);
        map.initListener();


        Bundle bundle = getIntent().getExtras();
        if (mGoType == GoType.Route) {
            // An unknown route shows an error dialog whose OK closes the screen; the route-wait
            // thread then keeps waiting until onDestroy.
            mRoute = DataBaseUtils.readMyRoute(this, bundle.getString("_id"), bundle.getString("_type"));
            if (mRoute == null) {
                MyDialogFragment.TwoBtnDialogCallback callback = new MyDialogFragment.TwoBtnDialogCallback() {
                    @Override
                    public void clickPositiveButton() {
                        finish();
                    }

                    @Override
                    public void clickNegativeButton() {
                    }
                };
                HashMap<String, String> options = new HashMap<>();
                options.put("title_text", MainApplication.mContext.getString(R.string.prompt));
                options.put("pos_btn_text", MainApplication.mContext.getString(R.string.ok));
                options.put("msg_text", MainApplication.mContext.getString(R.string.hint_route_detail_error));

                MyDialogFragment myDialogFragment = new MyDialogFragment(callback, options);
                myDialogFragment.setCancelable(false);
                myDialogFragment.show(getSupportFragmentManager(), "Error");
                return;
            }

            Log.d(TAG, "initMap get mRoute");

            showProgress(true);
            map.doGoRouteTask(this);
        }
    }

    /**
     * Converts the route vertices into RouteData off the main thread. mRoute must be set, which
     * initMap does before starting the map's route task.
     */
    public void setRouteVertices(List<HashMap<String, String>> data) {
        Log.d(TAG, "setRouteVertices");
        mSetRouteDataTask = new SetRouteDataTask();
        mSetRouteDataTask.setData(mRoute.getId(), data);
        mSetRouteDataTask.execute();
    }

    /**
     * Adds the progress fragment only if none exists and removes it only if one does, so repeated
     * calls are harmless; removal allows state loss so it also works after onSaveInstanceState.
     */
    public void showProgress(boolean show) {
        Loog.d(TAG, "showProgress~" + String.valueOf(show));
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MyPregressFragment.TAG);
        if (fragment == null) {
            if (show) {
                MyPregressFragment myPregressFragment = new MyPregressFragment();
                getSupportFragmentManager().beginTransaction().
                        add(R.id.layoutContainer, myPregressFragment, MyPregressFragment.TAG).
                        commit();
            }
        } else {
            if (!show) {
                getSupportFragmentManager().beginTransaction().
                        remove(fragment).commitAllowingStateLoss();
            }
        }
    }

    public String getDashboardFreeRideMode() {
        return mDashboardFreeRideMode;
    }

    /**
     * Any alpha other than exactly 1 disables the switch.
     */
    private void setDashboardSwitchAlpha(float alpha) {
        mimgbtnSwitch.setAlpha(alpha);
        if (alpha != 1) {
            mimgbtnSwitch.setEnabled(false);
        } else {
            mimgbtnSwitch.setEnabled(true);
        }
    }

    // Builds the target max/min chart entries from the first topic item of the plan.
    private void setTargetEntrys(Plan plan, int ftp, int type) {
        // The ftp argument is the base the percentages scale; init passes the max heart rate for
        // the heart rate lines. Plans with zero duration get no lines.
        if (plan == null) {
            return;
        }
        if (plan.getDuration_sec() == 0) {
            return;
        }
        List<Entry> listA = new ArrayList<>();
        List<Entry> listB = new ArrayList<>();
        List<Topics> topicsList = plan.getTopicsList();
        long duration = 0;
        if (topicsList != null) {
            if (!topicsList.isEmpty()) {
                List<TopicItems> topicItemsList = topicsList.get(0).getTopicItemsList();
                if (topicItemsList != null) {
                    if (topicItemsList.isEmpty()) {
                        return;
                    }
                } else {
                    return;
                }
                TopicItems topicItems = topicItemsList.get(0);
                int indexStep = 0;
                int indexAction = 0;
                int indexStepLoopCount = 1;

                TopicSteps topicSteps;
                Step action;
                // Walks every action of every step, repeating a step's actions getLoop() times.
                // Example: a step with 2 actions and loop 3 yields 6 segments before moving on.
                // The first step must have at least one action.
                do {

                    float targetA, targetB, targetMin, targetMax, mMin, mMax;
                    topicSteps = TrainPaintView.getStepFor(topicItems, indexStep);
                    action = TrainPaintView.getActionFor(topicSteps, indexAction);
                    long next_duration = duration + action.getDuration();
                    if (type == Dashboard.TYPE_power) {
                        if ((action.getFtpMin() == -1 && action.getFtpMax() == -1)) {
                            // no fixed range: the min line ramps from start to end, no max line
                            targetA = -1;
                            targetMax = -1;
                            targetB = action.getFtpConStart();
                            targetMin = action.getFtpConEnd();
                        } else {
                            mMax = action.getFtpMax();
                            mMin = action.getFtpMin();
                            targetMax = mMax;
                            targetMin = mMin;
                            targetA = mMax; //Max
                            targetB = mMin; //Min
                        }
                    } else if (type == Dashboard.TYPE_heartRate) {
                        mMax = action.getHrmMax();
                        mMin = action.getHrmMin();
                        targetA = mMax;
                        targetB = mMin;
                        targetMax = mMax;
                        targetMin = mMin;
                    } else {
                        targetA = 0;
                        targetB = 0;
                        targetMax = 0;
                        targetMin = 0;
                    }

                    // Positive percentages become absolute values. Example: FTP 200 at 90% gives
                    // 180 W; values of 0 or -1 stay as they are.
                    if (targetA > 0) {
                        targetA = ((float) (ftp) * targetA / 100f);
                    }
                    if (targetB > 0) {
                        targetB = ((float) (ftp) * targetB / 100f);
                    }

                    if (targetMax > 0) {
                        targetMax = ((float) (ftp) * targetMax / 100f);
                    }
                    if (targetMin > 0) {
                        targetMin = ((float) (ftp) * targetMin / 100f);
                    }

                    // Each segment adds a start and an end point, so consecutive actions form a
                    // stepped line and a ramp slopes from its start value to its end value.
                    listA.add(new Entry(duration, targetA)); //Max
                    listA.add(new Entry(next_duration, targetMax));
                    listB.add(new Entry(duration, targetB)); //Min
                    listB.add(new Entry(next_duration, targetMin));

                    duration += action.getDuration();
                    indexAction++;

                    // After a step's last action, either move to the next step or start the step's
                    // actions again until its loop count is reached.
                    if (TrainPaintView.getActionFor(topicSteps, indexAction) == null && indexStepLoopCount >= topicSteps.getLoop()) {
                        indexStep++;
                        indexAction = 0;
                        indexStepLoopCount = 1;
                    } else if (TrainPaintView.getActionFor(topicSteps, indexAction) == null
                            && indexStepLoopCount < topicSteps.getLoop()) {
                        indexStepLoopCount++;
                        indexAction = 0;
                    }

                } while (TrainPaintView.getStepFor(topicItems, indexStep) != null);

                // The finished lists replace the fields, which setDashboardChartTarget hands to
                // chart items created later.
                if (type == Dashboard.TYPE_power) {
                    entryTargetFTPMax = listA;
                    entryTargetFTPMin = listB;
                } else {
                    entryTargetHRMMin = listB;
                    entryTargetHRMMax = listA;
                }
            }
        }
    }

    /**
     * Creates the toast fragment over the map container once and only updates its message
     * afterwards.
     */
    private void showChallengeMessage(int action) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ToastMessageFragment.TAG);
        if (fragment == null) {
            ToastMessageFragment toastMessageFragment = ToastMessageFragment.newInstance(action);
            getSupportFragmentManager().beginTransaction().
                    add(R.id.mapContainer, toastMessageFragment, ToastMessageFragment.TAG).commitAllowingStateLoss();
        } else {
            ((ToastMessageFragment) fragment).setMessage(action);
        }
    }

    /**
     * Adds the animation fragment only when none is showing, so a change during a running
     * animation adds no second one.
     */
    private void showChallengeAnimation(int animCase) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ChallengeAnimationFragment.TAG);
        if (fragment == null) {
            ChallengeAnimationFragment animationFragment = ChallengeAnimationFragment.newInstance(animCase);
            getSupportFragmentManager().beginTransaction().
                    add(R.id.mapContainer, animationFragment, ChallengeAnimationFragment.TAG).
                    commitAllowingStateLoss();
        }
    }
    public void setDashboardFreeRideMode(String text){

    }

    /**
     * Compares the rider's distance with the opponent's, whatever the parameter names say; a tie
     * counts as WIN. The message is refreshed every update, the animation only on a change.
     * Example: 4100 m against 4250 m sets LOSE.
     */
    private void setChallengeStatus(float myLapPercent, float opponentLapPercent){
        boolean dataChanged;
        if(myLapPercent >= opponentLapPercent){
            dataChanged = (mChallengeStatus != ChallengeStatus.WIN);
            mChallengeStatus = ChallengeStatus.WIN;
        }else {
            dataChanged = (mChallengeStatus != ChallengeStatus.LOSE);
            mChallengeStatus = ChallengeStatus.LOSE;
        }
        showChallengeMessage(mChallengeStatus.ordinal());
        if(dataChanged){
            showChallengeAnimation(mChallengeStatus.ordinal());
        }
    }

    /**
     * Shows exactly the panel for the mode and hides the other three; views not in the layout are
     * skipped.
     */
    private void setControlMode(ControlMode mode){
        this.mControlMode = mode;
        if (mControlMode == ControlMode.ERG) {
            if (viewTargetpower != null)
                viewTargetpower.setVisibility(View.VISIBLE);
            if (viewRideSlope != null)
                viewRideSlope.setVisibility(View.GONE);
            if (viewResistance != null)
                viewResistance.setVisibility(View.GONE);
            if(viewDashboardStep != null)
                viewDashboardStep.setVisibility(View.GONE);

        }else if (mControlMode == ControlMode.Slope) {
            if (viewTargetpower != null)
                viewTargetpower.setVisibility(View.GONE);
            if (viewRideSlope != null)
                viewRideSlope.setVisibility(View.VISIBLE);
            if (viewResistance != null)
                viewResistance.setVisibility(View.GONE);
            if(viewDashboardStep != null)
                viewDashboardStep.setVisibility(View.GONE);

        }else if (mControlMode == ControlMode.Resistance) {
            if (viewTargetpower != null)
                viewTargetpower.setVisibility(View.GONE);
            if (viewRideSlope != null)
                viewRideSlope.setVisibility(View.GONE);
            if (viewResistance != null)
                viewResistance.setVisibility(View.VISIBLE);
            if(viewDashboardStep != null)
                viewDashboardStep.setVisibility(View.GONE);

        }else if (mControlMode == ControlMode.Step) {
            if (viewTargetpower != null)
                viewTargetpower.setVisibility(View.GONE);
            if (viewRideSlope != null)
                viewRideSlope.setVisibility(View.GONE);
            if (viewResistance != null)
                viewResistance.setVisibility(View.GONE);
            if(viewDashboardStep != null)
                viewDashboardStep.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Ends a long press: stops ticking, sends the value reached to the service, and restarts the
     * auto-collapse timer with message 0.
     */
    private void cancelCountDownTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer.setValue();
            mCountDownTimer = null;
            Log.d("MyCountDownTimer", "cancel");
            mHandler.sendEmptyMessageDelayed(0,mDragDashboardCOLLAPSEDTimer);
        }
    }

    enum ActionType{
        Increase,
        Decrease
    }

    /**
     * Short is a tap, stepping power by 10; Long is one long-press tick, stepping by 1.
     */
    enum ClickMode{
        Short,
        Long
    }

    /**
     * Example: 1995 W plus a short press gives 2005, returned as -1 and ignored; 150 W minus a
     * long-press tick gives 149.
     */
    private int calculationPower(ClickMode clickmode, ActionType actiontype, int target) {
        int ticks;
        if(clickmode == ClickMode.Long){
            ticks = 1;
        }else{
            ticks = 10;
        }

        if(actiontype == ActionType.Decrease){
            target -= ticks;
        }else if(actiontype == ActionType.Increase){
            target += ticks;
        }

        // 檢查數值是否有超過最大值或最小值的範圍
        if   (target >= 0 && target <= 2000){
            return target;
        }else{
            return -1;
        }
    }

    /**
     * Rounds to one decimal so repeated steps do not drift. Example: 2.9 + 0.1 gives 3.0; 0.05 -
     * 0.1 falls below 0 and gives -1, which callers treat as no change.
     */
    private float calculationSlope(ActionType actiontype, float target) {
        if(actiontype == ActionType.Decrease){
            target -= 0.1f;
        }else if(actiontype == ActionType.Increase){
            target += 0.1f;
        }

        if(target < 0 || target > 25){
            return -1;
        }
        return (float) ((Math.round(target * 10D)) / 10D);
    }

    /**
     * Example: 100 plus one is out of range and gives -1; the long-press timer then stops
     * stepping.
     */
    private int calculationResistance(ActionType resistanceaction, int target) {
        if(resistanceaction == ActionType.Decrease){
            target -= 1;
        }else if(resistanceaction == ActionType.Increase){
            target += 1;
        }

        if(target < 0 || target > 100){
            return -1;
        }
        return target;
    }

    /**
     * Converts the map's vertex maps into RouteData in the background, then releases the
     * route-wait thread.
     */
    private class SetRouteDataTask extends AsyncTask<Void, Void, Void> {
        String routeId;
        List<HashMap<String ,String>> vertices;

        public void setData(String routeId, List<HashMap<String ,String>> vertices) {
            this.routeId = routeId;
            this.vertices = vertices;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "SetRouteDataTask start!");

            RouteData routeData = new RouteData();
            routeData.id = routeId;
            // Each vertex map needs numeric lat, lng and alt strings; a missing or bad value makes
            // parseDouble throw on the background thread.
            for (HashMap<String ,String> ver : vertices) {
                double lat, lng, alt;
                lat = Double.parseDouble(ver.get("lat"));
                lng = Double.parseDouble(ver.get("lng"));
                alt = Double.parseDouble(ver.get("alt"));
                routeData.addVertexPos(lat, lng);
                routeData.addVertexAltM((float) alt);
            }

            // AsyncTask makes this write visible to onPostExecute on the main thread.
            mRouteData = routeData;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d(TAG, "SetRouteDataTask end notify!");

            // Builds the altitude profile right away, before the ride starts.
            setAltChart(null, null, null);

            // The flag is set and notifyAll called while holding the lock, which the waiting
            // thread needs in order to see the change.
            synchronized (mobjLock) {
                mbGetRouteData = true;
                showProgress(false);
                try {
                    mobjLock.notifyAll();
                } catch (IllegalMonitorStateException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }
    }

    /**
     * True when the saved trainer name starts with the eight-character prefix checked here,
     * ignoring case.
     */
    private boolean isTrainerNozaOne() {
        String name = DeviceSharedPreferences.readTrainer(this).name;
        return (name != null &&
                name.regionMatches(true, 0, "Noza-One", 0, 8));
    }

    /**
     * The ride is paused while the goal dialog is open; finishSetGoal resumes it.
     */
    private void onSetGoal() {
        pause();

        DialogSetGoalFragment dialogFragment = DialogSetGoalFragment.newInstance();
        dialogFragment.setCancelable(false);
        dialogFragment.show(getSupportFragmentManager(), DialogSetGoalFragment.TAG);
    }

    @Override
    public void finishSetGoal() {
        resume();
    }


    /**
     * Tracks the active goal from the values since it was set. The offset is -1 until the first
     * update after setting, which stores the current total. Example: a 5000 m goal set at 12000 m
     * reaches 50% at 14500 m with 2 km done and finishes past 17000 m.
     */
    private void checkTarget(FieldData fieldData){
        RideManager rideManager = RideManager.getInstance();
        if(rideManager.isNullTarget())return;

        Target target = rideManager.getCurrentTarget();


        TargetType targetType = target.getTargetType();

        if(target.getOffsetValue()==-1D){
            Log.d("Target","checkTarget set OffsetValue");
            switch (targetType){
                case DISTANCE:
                    target.setOffsetValue(fieldData.totalDistM);
                    break;
                case CALORIES:
                    target.setOffsetValue(fieldData.totalKilocalorie);
                    break;
                case TIME_Min:
                    target.setOffsetValue(fieldData.timerTimeMS);
                    break;
            }
            Log.d("Target"," OffsetValue:"+target.getOffsetValue());
        }

        Math.round(fieldData.timerTimeMS / 1000D);

        double tripValue = 0D;

        switch (targetType){
            case DISTANCE:

                tripValue = fieldData.totalDistM;

                if(target.getOffsetValue()!=-1D){
                    tripValue -= target.getOffsetValue();
                }

                // Only strictly more than the target counts as done; exactly equal reports 100%
                // through the update path.
                if (tripValue > target.getTargetValue()) {
                    rideManager.setTargetPercent(100);
                    rideManager.setTargetCompleted(0);
                    rideManager.notifyTargetFinished();
                }else{
                    rideManager.setTargetPercent((int) ((tripValue / (float) target.getTargetValue()) * 100));
                    rideManager.setTargetCompleted((int) (tripValue/1000D));
                    rideManager.notifyTargetUpdate();
                }
                break;
            case CALORIES:
                double triPCal = fieldData.totalKilocalorie;

                if(target.getOffsetValue()!=-1D){
                    triPCal -= target.getOffsetValue();
                }

                if (triPCal > target.getTargetValue()) {
                    rideManager.setTargetPercent(100);
                    rideManager.setTargetCompleted(0);
                    rideManager.notifyTargetFinished();
                }else{
                    rideManager.setTargetPercent((int) ((triPCal / (float) target.getTargetValue()) * 100));
                    rideManager.setTargetCompleted((int) (triPCal));
                    rideManager.notifyTargetUpdate();
                }
                break;
            // Time is compared in milliseconds, so the target value is in ms too; completed
            // minutes are ms divided by 60000, truncated.
            case TIME_Min:

                double TimerTime = fieldData.timerTimeMS;

                if(target.getOffsetValue()!=-1D){
                    TimerTime -= target.getOffsetValue();
                }

                if (TimerTime > target.getTargetValue()) {
                    rideManager.setTargetPercent(100);
                    rideManager.setTargetCompleted(0);
                    rideManager.notifyTargetFinished();
                }else{
                    rideManager.setTargetPercent((int) ((TimerTime / (float) target.getTargetValue()) * 100));
                    rideManager.setTargetCompleted((int) (TimerTime/1000D/60D));
                    rideManager.notifyTargetUpdate();
                }
                break;
        }
    }

    /**
     * Repeats the pressed control while held, speeding up: every 10 ticks for the first 5 s, then
     * every 8, 6 and 4 ticks, and every tick after 10 s. Values are only shown during the press;
     * setValue sends the last one when it ends.
     */
    private class MyCountDownTimer extends CountDownTimer{

        private int gap = 10;
        private int times = 0;
        /**
         * -1 means not read yet; the first refresh fetches the current value from the service.
         */
        private int powerValue = -1;
        private float slopeValue = -1;
        private int resistanceValue = -1;
        private long countdownInterval;

        private long millisExpired = 0;
        private View view;

        public MyCountDownTimer(long millisInFuture, long countDownInterval, View addview) {
            super(millisInFuture, countDownInterval);
            countdownInterval = countDownInterval;
            view = addview;

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Counts elapsed time as ticks times the interval rather than reading the clock.
            millisExpired += countdownInterval;

            times += 1;
            if (times == gap) {
                refresh();
                times = 0;
                // Exactly 7000, 9000 or 10000 ms match no branch and keep the previous gap.
                if(millisExpired <= 5000){
                    gap = 10;
                }else if (millisExpired > 5000 && millisExpired < 7000){
                    gap = 8;
                }else if (millisExpired > 7000 && millisExpired < 9000){
                    gap = 6;
                }else if (millisExpired > 9000 && millisExpired < 10000){
                    gap = 4;
                }else if (millisExpired > 10000){
                    gap = 1;
                }
            }
        }

        /**
         * Sends the last value for the pressed control, only while riding and bound and after at
         * least one refresh.
         */
        public void setValue(){

            if((mGoType == GoType.FreeRide || mGoType == GoType.Plan ) && (view == mlayoutDec || view == mlayoutInc )){
                if (mState != 0 && mbBindRecordService && powerValue != -1) {
                    mRecordService.setNozaResistanceByPower(powerValue);
                    Log.d(TAG, "setNozaResistanceByPower");
                }
            }

            if(mGoType == GoType.FreeRide){
                if((view == mlayoutDec_Load || view == mlayoutInc_Load )){
                    if (mState != 0 && mbBindRecordService && slopeValue != -1) {
                        mRecordService.setNozaFreeRideSlope(slopeValue);
                        Log.d(TAG, "setNozaFreeRideSlope");
                    }
                }

                if((view == mlayoutDec_Resistance || view == mlayoutInc_Resistance )){
                    if (mState != 0 && mbBindRecordService && resistanceValue != -1) {
                        mRecordService.setResistance(resistanceValue);
                        Log.d(TAG, "setResistance");
                    }
                }
            }

            if(mGoType == GoType.Plan){
                if((view == mlayoutDec_Load || view == mlayoutInc_Load)){
                    if (mState != 0 && mbBindRecordService && slopeValue != -1) {
                        mRecordService.setTrainSlope(slopeValue);
                        Log.d(TAG, "setTrainSlope");
                    }
                }
            }

        }

        /**
         * Steps the value by one long-press unit (1 W, 0.1 percent or 1 resistance step) from the
         * locally kept value rather than the service's, and stops at the range limits.
         */
        private void refresh() {
            if((mGoType == GoType.FreeRide || mGoType == GoType.Plan ) && (view == mlayoutDec || view == mlayoutInc )){
                if (mState != 0 && mbBindRecordService) {
                    if (powerValue == -1)
                        powerValue = mRecordService.getNozaResistanceByPower();

                    int targetPower = -1;

                    if(view == mlayoutDec){
                        targetPower = calculationPower(ClickMode.Long, ActionType.Decrease, powerValue);
                    }else if(view == mlayoutInc){
                        targetPower = calculationPower(ClickMode.Long, ActionType.Increase, powerValue);
                    }

                    if(targetPower == -1)return;

                    powerValue = targetPower;
                    setTargetpower(targetPower);
                }
            }

            if(mGoType == GoType.FreeRide){
                if((view == mlayoutDec_Load || view == mlayoutInc_Load )){
                    if (mState != 0 && mbBindRecordService) {
                        if (slopeValue == -1)
                            slopeValue = mRecordService.getNozaFreeRideSlope();

                        float targetSlope = -1;

                        if(view == mlayoutDec_Load){
                            targetSlope = calculationSlope(ActionType.Decrease, slopeValue);
                        }else if(view == mlayoutInc_Load){
                            targetSlope = calculationSlope(ActionType.Increase, slopeValue);
                        }

                        if(targetSlope == -1) return;
                        slopeValue = targetSlope;
                        setRideSlope(targetSlope);
                    }
                }

                if((view == mlayoutDec_Resistance || view == mlayoutInc_Resistance )){
                    if (mState != 0 && mbBindRecordService) {
                        if (resistanceValue == -1)
                            resistanceValue = mRecordService.getResistanceValue();

                        int targetResistance = -1;

                        if(view == mlayoutDec_Resistance){
                            targetResistance = calculationResistance(ActionType.Decrease, resistanceValue);
                        }else if(view == mlayoutInc_Resistance){
                            targetResistance = calculationResistance(ActionType.Increase, resistanceValue);
                        }

                        if(targetResistance == -1) return;
                        resistanceValue = targetResistance;
                        setResistance(targetResistance);
                    }
                }
            }

            if(mGoType == GoType.Plan){
                if((view == mlayoutDec_Load || view == mlayoutInc_Load )){
                    if (mState != 0 && mbBindRecordService) {
                        if (slopeValue == -1)
                            slopeValue = mRecordService.getTrainSlope();

                        float targetSlope = -1;

                        if(view == mlayoutDec_Load){
                            targetSlope = calculationSlope(ActionType.Decrease, slopeValue);
                        }else if(view == mlayoutInc_Load){
                            targetSlope = calculationSlope(ActionType.Increase, slopeValue);
                        }

                        if(targetSlope == -1) return;
                        slopeValue = targetSlope;
                        setRideSlope(targetSlope);
                    }
                }
            }

        }

        @Override
        public void onFinish() {

        }
    }
}
