package com.belleria.workoutplus.go;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.libraries.maps.MapView;
import com.google.android.libraries.maps.OnMapReadyCallback;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.DashboardAdapter;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Event;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.event.WaitingRoomFragment;
import com.belleria.workoutplus.ride.DialogSetGoalFragment;
import com.belleria.workoutplus.route.GMap;
import com.belleria.workoutplus.route.Map;
import com.belleria.workoutplus.teamride.TeamMemberFragment;
import com.belleria.workoutplus.view.AutoSizeTextView;
import com.belleria.workoutplus.view.LayoutDashboard;
import com.belleria.workoutplus.view.MyAppActivity;

/**
 * Ride screen for free rides, plans and routes, in Personal or Team mode. It holds the dashboards,
 * the sliding control panel and, for routes, a map.
 */
public class GoActivity extends MyAppActivity implements View.OnClickListener, OnMapReadyCallback, DashboardAdapter.OnScopeClickListener
        , WaitingRoomFragment.WaitingRoomCallback, DialogSetGoalFragment.SetGoalListener {

    public static final String TAG = GoActivity.class.getSimpleName();

    public enum RideMode {
        Personal,
        Team;
    }

    public enum GoType {
        FreeRide,
		Plan,
		Route;
    }

    private Map map;
    private PowerManager.WakeLock mWakeLock;

    /**
     * These defaults apply when the intent has no extras.
     */
    private GoType mGoType = GoType.FreeRide;
    private RideMode mRideMode = RideMode.Personal;
    private String mDashboardFreeRideMode = "ERG";
    private String mAccessories;
    private Event mEvent;
    private int mMyUserIndex;

    private int indexZoom;
    private int indexTilt;
    /**
     * Maps the zoom step to a zoom level. 0 gives 0, 1 gives 16, 2 gives 17, and any other value
     * gives 19.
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
     * Step 0 gives a flat camera. Any other step gives 90 degrees.
     */
    private float getTilt()
    {
        if (indexTilt==0)
            return 0f;
        return 90f;
    }

    private RecordData data_;

    private LayoutDashboard mlayoutDashboard1;
    private LayoutDashboard mlayoutDashboard2;
    private GridView mGridDashboard1;
    private GridView mGridDashboard2;
    private ListView mListDashboard2;
    private DashboardAdapter mDashboardAdapter1;
    private DashboardAdapter mDashboardAdapter2;
    private DashboardAdapter mChartAdapter2;
    private View.OnClickListener mlayoutDashboardListener;

    private ViewPager mViewPager;

    private SlidingUpPanelLayout mSlidingLayout;
    private ImageButton mimgbtnSwitch;
    private ImageButton mbtnMoreState;
    private TextView mtv_context1;
    View viewDashboardControl;

    View viewAltChart;
    View viewTargetpower;
    View viewRideSlope;
    View viewResistance;
    View viewDashboardStep;

    private AutoSizeTextView mtvValue_slope;
    private AutoSizeTextView mtvValue_power;
    private AutoSizeTextView mtvValue_resistance;
    private AutoSizeTextView mtvValue_target;

    private Handler mHandler;

    private long mDragDashboardCOLLAPSEDTimer;

    private RecyclerView mRecyclerMember;
    private View mview_member_blank;

    private Menu menu;

    private String mMyUserToken;
    private long mMyUserId;

    private boolean mbChallengeRouteComputeData;

    public enum ChallengeMode {
        OFF,
        ON
    }
    private ChallengeMode mChallengeMode = ChallengeMode.OFF;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go);

        {
            // The token is stored only after the user id parses. A missing or non-numeric id makes
            // parseLong throw, and then both fields keep their defaults (null and 0).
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
            // Plan_Id wins over the route keys. A route needs both _id and _type, and any other
            // bundle means FreeRide.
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
                // The value must exactly match a RideMode constant name, or valueOf throws. That
                // exception is not caught here.
                mRideMode = RideMode.valueOf(b.getString("RideMode"));
                Log.d(TAG, " ---RideMode:" + mRideMode.name());
                if (mRideMode == RideMode.Team) {
                    mEvent = (Event) b.getSerializable("Event");
                    // The index is -1 when the extra is absent. Event and index are read only in
                    // Team mode.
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
            // This relies on ChallengeMode having been parsed above. Record data loads only when
            // challenge is ON and a TrackID is present; otherwise data_ stays null.
            if (mChallengeMode==ChallengeMode.ON && b.containsKey("TrackID")) {
                long TrackID = b.getLong("TrackID");
                DatabaseHelper databaseHelper = new DatabaseHelper(this);
                data_ = databaseHelper.readRecordDataForTrackID(TrackID);
            }
        } else {
            mGoType = GoType.FreeRide;
        }

        // The map is built only for Route rides, and only when no fragment is tagged
        // GoActivity_Map. With the OSM switch type no map is created here, so map stays null and
        // the null checks below matter.
        if (mGoType==GoType.Route && getSupportFragmentManager().findFragmentByTag("GoActivity_Map")==null) {
            if (Utils.getMapSwitchType(this).contentEquals("OSM")==false) {
                map = GMap.newInstance();
                MapView view = new MapView(this);
                ((FrameLayout) findViewById(R.id.maplayout)).addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                view.getMapAsync(this);
                map.setMapView(view);
                Bundle mapViewBundle = null;
                if (savedInstanceState != null) {
                    // Restores the map view's saved state from the same key used when saving. It
                    // is null on a fresh start.
                    mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey");
                }
                map.onCreate(mapViewBundle);

                FrameLayout layout_mapcontrol = (FrameLayout) findViewById(R.id.mapcontrolLayout);

                ImageButton imgbtn3d = (ImageButton) layout_mapcontrol.findViewById(R.id.imgbtn3d);

                ImageButton btnFocus = (ImageButton) layout_mapcontrol.findViewById(R.id.imgbtnFocus);
                btnFocus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (map != null) {
                            // Cycles the zoom step 0→1→2→3→0, which getZoom maps to 0, 16, 17 and
                            // 19.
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

                imgbtn3d.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (map != null) {
                            // Cycles the tilt step 0→1→2→0. getTilt gives 90 for both steps 1 and
                            // 2, but only step 1 passes tilt=true and only step 2 uses map type 2.
                            if (indexTilt == 0)
                                indexTilt = 1;
                            else if (indexTilt == 1)
                                indexTilt = 2;
                            else if (indexTilt == 2)
                                indexTilt = 0;
                            map.setZoomAndTilt(getZoom(), getTilt());

                            // map type 2 for the third step, 1 otherwise
                            int mapType = (indexTilt == 2) ? 2 : 1;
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
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The member list toggles only in Team mode. In Personal mode a toolbar tap does
                // nothing.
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
        // A partial wake lock keeps the CPU running for the ride, and the window flag above keeps
        // the screen on. It is held from onCreate until the release in onDestroy.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.acquire();

        // Views must be looked up before setViewListener dereferences them. getDashboardHeight and
        // init run after both.
        findContentView();
        setViewListener();

        getDashboardHeight();
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (map!=null)
            map.onDestroy();
        // Pairs with the acquire in onCreate. Each acquire here is matched by exactly one release.
        mWakeLock.release();
        uninit();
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

        // Inflated without a parent, so it is not on screen until added elsewhere.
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
        // The member list starts hidden. In Team mode a toolbar tap reveals it.
        setMemberUIVisibility(View.GONE);
    }

    /**
     * The list and its blank spacer always share one visibility.
     */
    private void setMemberUIVisibility(int visibility) {
        mRecyclerMember.setVisibility(visibility);
        mview_member_blank.setVisibility(visibility);
    }

    private void setViewListener() {
        mlayoutDashboard1.setOnClickListener(mlayoutDashboardListener);
        mlayoutDashboard2.setOnClickListener(mlayoutDashboardListener);
        mGridDashboard1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("qqq", "GridDashboard onItemClick");
                // Forwards a cell tap to the dashboard layout, so tapping a cell acts like tapping
                // the dashboard itself.
                mlayoutDashboard1.performClick();
            }
        });
        mGridDashboard1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("qqq", "GridDashboard onItemLongClick");

                // A long press vibrates for 500 ms, then opens settings for dashboard 0 with the
                // tapped value type and position.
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
                // Dashboard index 1 is the second dashboard. Its grid edits Value items.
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
                // The list on the second dashboard holds charts, so it opens settings as Chart
                // type.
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
                // Interpolates the value row height with the panel offset: 0 gives dragH and 1
                // gives dragH_total. With dragH 60 and dragH_total 120, an offset of 0.5 gives 90.
                // The params object is read from the power view and set on slope and resistance as
                // well, so all three share one instance.
                int h = (int) (dragH + (dragH_total - dragH) * slideOffset);
                layoutParams.height = h;
                mtvValue_slope.setLayoutParams(layoutParams);
                mtvValue_resistance.setLayoutParams(layoutParams);
                mtvValue_power.setLayoutParams(layoutParams);

                FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) mtvValue_target.getLayoutParams();
                layoutParams1.height = h;
                mtvValue_target.setLayoutParams(layoutParams1);

                // Text grows linearly from 35sp when collapsed to 75sp when fully expanded. For
                // example, an offset of 0.5 gives 55sp.
                float value_text_size = 40.0f * slideOffset + 35.0f;
                mtvValue_slope.setTextSize(TypedValue.COMPLEX_UNIT_SP, value_text_size);
                mtvValue_resistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, value_text_size);
                mtvValue_power.setTextSize(TypedValue.COMPLEX_UNIT_SP, value_text_size);
                mtvValue_target.setTextSize(TypedValue.COMPLEX_UNIT_SP, value_text_size);

                mimgbtnSwitch.setAlpha(slideOffset);
                // The switch button is enabled only at an offset of exactly 1. Any partial slide
                // disables it while it fades in.
                if (slideOffset != 1) {
                    mimgbtnSwitch.setEnabled(false);
                } else {
                    mimgbtnSwitch.setEnabled(true);
                }

                // In Plan mode the context text and target value stay hidden while the panel
                // moves. They reappear only when the panel reaches COLLAPSED.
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
                        // Message what=0 is the auto-collapse request, delayed by
                        // mDragDashboardCOLLAPSEDTimer milliseconds. The removeMessages(0) below
                        // cancels it, so both places must keep the same id. In Route mode the
                        // panel never auto-collapses.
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

        // A tap on the faded area behind the panel acts like a tap on the first dashboard.
        mSlidingLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mlayoutDashboard1.performClick();
            }
        });

        mbtnMoreState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only COLLAPSED expands. Every other state, including mid-drag, collapses.
                if (mSlidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                } else {
                    mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        });

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The team member item is hidden while TeamMemberFragment is present. Otherwise it
                // shows only in Team mode.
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

}
