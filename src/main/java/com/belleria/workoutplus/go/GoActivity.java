package com.belleria.workoutplus.go;

import android.content.ServiceConnection;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.google.android.libraries.maps.OnMapReadyCallback;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.belleria.sportmanager.datamanager.ActivityRecordService;
import com.belleria.sportmanager.datamanager.FieldDataListener;
import com.belleria.sportmanager.datamanager.RouteListener;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.sportmanager.datamanager.datamodel.RouteData;
import com.belleria.sportmanager.datamanager.team.route.EventMemberData;
import com.belleria.sportmanager.datamanager.team.route.EventRouteListener;
import com.belleria.sportmanager.datamanager.team.train.EventTrainListener;
import com.belleria.sportmanager.training.AlertCallback;
import com.belleria.sportmanager.training.Item;
import com.belleria.sportmanager.training.StateCallback;
import com.belleria.workoutplus.adapter.DashboardAdapter;
import com.belleria.workoutplus.adapter.MemberAdapter;
import com.belleria.workoutplus.data.Dashboard;
import com.belleria.workoutplus.data.Event;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.Profile;
import com.belleria.workoutplus.data.Step;
import com.belleria.workoutplus.data.TopicItems;
import com.belleria.workoutplus.event.WaitingRoomFragment;
import com.belleria.workoutplus.ride.DialogSetGoalFragment;
import com.belleria.workoutplus.ride.RideManagerListener;
import com.belleria.workoutplus.route.Map;
import com.belleria.workoutplus.training.trainingpeaks.TPWorkoutDetail;
import com.belleria.workoutplus.view.AutoSizeTextView;
import com.belleria.workoutplus.view.LayoutDashboard;
import com.belleria.workoutplus.view.MyAppActivity;
import com.belleria.workoutplus.view.MyLineChart;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for a ride in progress. The activity itself receives view clicks, the map-ready callback,
 * dashboard scope clicks, waiting-room callbacks and the goal dialog's result, so all of those
 * handlers share this instance's state.
 */
public class GoActivity extends MyAppActivity implements View.OnClickListener, OnMapReadyCallback, DashboardAdapter.OnScopeClickListener, WaitingRoomFragment.WaitingRoomCallback, DialogSetGoalFragment.SetGoalListener {
    public static final String TAG = GoActivity.class.getSimpleName();

    public final String TAG_Target;
    private static final String TAG_Fragment_Map = "GoActivity_Map";
    /**
     * Static and not final, so a change affects every instance in the process.
     */
    private static boolean DEBUG = false;
    public static boolean DEBUG_Team = false;
    /**
     * Countdown length in seconds. It is static and not final, so one assignment changes it for
     * every later instance.
     */
    private static int TIMER_Countdown_sec = 5;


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

    private ArrayList<View> aList;

    private GridView mGridDashboard1;
    private GridView mGridDashboard2;
    private ListView mListDashboard2;
    private LayoutDashboard mlayoutDashboard1;
    private LayoutDashboard mlayoutDashboard2;
    private TextView mtvTitle2, mtvUnitX, mtvUnitY;

    private DashboardAdapter mDashboardAdapter1;
    private DashboardAdapter mDashboardAdapter2;
    private DashboardAdapter mChartAdapter2;

    private ImageButton mbtnMoreState;

    private MyLineChart mChartAlt;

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

    private ControlMode mControlMode;


    public enum ControlMode {
        ERG,
        Slope,
        Resistance,
        Step
    }



    public enum RideMode {
        Personal,
        Team
    }



    /**
     * A ride counts as Personal until it is set otherwise.
     */
    private RideMode mRideMode = RideMode.Personal;

    public enum ChallengeStatus {
        NONE,
        WIN,
        LOSE
    }

    public enum ChallengeMode {
        OFF,
        ON
    }


    /**
     * Challenges start OFF, with no result (NONE).
     */
    private ChallengeMode mChallengeMode = ChallengeMode.OFF;
    private ChallengeStatus mChallengeStatus = ChallengeStatus.NONE;


    public enum GoType {
        FreeRide,
        Plan,
        Route
    }


    /**
     * A new screen starts as a free ride.
     */
    private GoType mGoType = GoType.FreeRide;

    private Profile mProfile;
    private Plan mPlan;

    private RecordData data_;

    View viewDashboardStep;
    View viewDashboardControl;
    View viewTargetpower;
    View viewRideSlope;
    View viewResistance;
    View viewAltChart;

    /**
     * Same text as ControlMode.ERG.name().
     */
    private String mDashboardFreeRideMode = "ERG";

    /**
     * Created here so the lists are empty, not null, before any dashboard data arrives.
     */
    private List<Dashboard> mlistDashboard1 = new ArrayList<>();
    private List<Dashboard> mlistDashboard2 = new ArrayList<>();
    private List<Dashboard> mlistChart2 = new ArrayList<>();


    private boolean mbBindRecordService = false;
    private ActivityRecordService mRecordService;

    /**
     * Blank finals: every constructor must assign each one exactly once, or the class does not
     * compile.
     */
    private final int STATE_NONE;
    private final int STATE_START;
    private final int STATE_PAUSE;

    private int mState;

    private long m_TrackID;
    private SetRouteDataTask mSetRouteDataTask;

    private long totalRemainSec;

    private final String MAPVIEW_BUNDLE_KEY;
    private Map map;
    private int indexTilt;
    private int indexZoom;

    private PowerManager.WakeLock mWakeLock;
    private TopicItems mTopicItems;
    private Item mItem;

    private Object mobjLock;

    private boolean mbGetRouteData;

    /**
     * Resistance runs 0 to 100 in steps of 1, so a full sweep is 100 steps.
     */
    public static final int MAX_RESISTANCE_VALUE = 100;
    public static final int MIN_RESISTANCE_VALUE = 0;
    public static final int ADJUST_RESISTANCE_VALUE = 1;

    /**
     * Power runs 0 to 2000 in steps of 1 or 10, so a full sweep is 2000 or 200 steps.
     */
    public static final int MAX_POWER_VALUE = 2000;
    public static final int MIN_POWER_VALUE = 0;
    public static final int ADJUST_POWER_VALUE = 1;
    public static final int ADJUST_POWER_VALUE_10 = 10;

    /**
     * Slope runs 0 to 25 in steps of 0.1, so a full sweep is 250 steps. 0.1f has no exact binary
     * form, so a value built by repeated steps can land slightly beside the decimal, for example
     * just off 25 rather than on it.
     */
    public static final float MAX_SLOPE_VALUE = 25f;
    public static final float MIN_SLOPE_VALUE = 0f;
    public static final float ADJUST_SLOPE_VALUE = 0.1f;


    private List<Entry> entryTargetFTPMin;
    private List<Entry> entryTargetFTPMax;


    private List<Entry> entryTargetHRMMin;
    private List<Entry> entryTargetHRMMax;


    public List<Entry> entry_speedKMH;
    public List<Entry> entry_cadence;
    public List<Entry> entry_power;
    public List<Entry> entry_heartRate;
    public List<Entry> entry_3sPower;
    public List<Entry> entry_30sPower;
    public List<Entry> entry_3MinsPower;
    public List<Entry> entry_20MinsPower;

    public List<Entry> entry_Challenge_speedKMH;
    public List<Entry> entry_Challenge_power;
    public List<Entry> entry_Challenge_heartRate;


    private List<Entry> entryAltValues;


    private MyCountDownTimer mCountDownTimer;

    private String mAccessories;
    private TPWorkoutDetail mTPWorkoutDetail;

    public List<Object> mMemberDataList;
    private long mSelectedMemberID;
    private int mSelectedMemberIndex;
    private EventMemberData mSelectedMemberData;

    private TextView mtvPercentValue;
    private TextView mtvRideSlopeValue;
    private TextView mtvResistanceValue;

    private Event mEvent;
    private String mMyUserToken;
    private long mMyUserId;
    private int mMyUserIndex;

    public MyRoute mRoute;
    private RouteData mRouteData;
    private boolean mbChallengeRouteComputeData;


    /**
     * Blank finals like the state codes, so each also needs one assignment in every constructor.
     */
    private final int MESSAGE_WHAT_Ready;
    private final int MESSAGE_WHAT_TIMER_Countdown;
    private final int MESSAGE_WHAT_START_GO;


    private final int MESSAGE_WHAT_Team_WaitingRoom;

    private final int MESSAGE_WHAT_DragDashboardCOLLAPSED;

    private long mDragDashboardCOLLAPSEDTimer;


    private View.OnClickListener mlayoutDashboardListener;

    private ServiceConnection m_ServiceConnection;
    private Handler mHandler;
    private AlertCallback m_AlertCallback;
    private StateCallback m_StateCallback;
    private FieldDataListener m_FieldDataListener;
    private Runnable mRunnableTeamMarker;
    private RouteListener m_RouteListener;
    private EventRouteListener mEventRouteListener;
    private EventTrainListener mEventTrainListener;
    private MemberAdapter.MemberSelectedListener mMemberSelectedListener;
    View.OnTouchListener mTouchDragDashboard;
    private View.OnLongClickListener mOnLongClickListener;
    private View.OnTouchListener mOnTouchListener;

    private RideManagerListener mRideManagerListener;

    // Pages of the ride screen, one view per page
    private class MyPagerAdapter extends PagerAdapter {
        private ArrayList<View> viewLists;

        public MyPagerAdapter() {}

        /**
         * The caller's list is kept as is, so adding or removing views there changes the pages;
         * notifyDataSetChanged must follow such a change.
         */
        public MyPagerAdapter(ArrayList<View> viewLists) {
            this.viewLists = viewLists;
        }

        @Override
        public int getCount() {
            return viewLists.size();
        }

        @Override
        public Object instantiateItem(ViewGroup group, int position) {
            // The page view itself is returned as the page key, which is what the identity check
            // in isViewFromObject relies on.
            group.addView(viewLists.get(position));
            return viewLists.get(position);
        }

        @Override
        public void destroyItem(ViewGroup group, int position, Object object) {
            // Removes whichever view is at this position now, so the list should not be reordered
            // while its pages are attached.
            group.removeView(viewLists.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity, not equals, because the key handed out by instantiateItem is the view
            // itself.
            return view == object;
        }
    }

    /**
     * Plain holder of the heights for chart rows, dashboard rows, the two containers and the map
     * container. It keeps no rules of its own.
     */
    class DashboardHeight {
        public float rowheight_chart;
        public float rowheight;
        public float container1_height;
        public float container2_height;
        public float mapContainer_height;
    }

}
