package com.belleria.workoutplus.go;

import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.android.libraries.maps.OnMapReadyCallback;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.belleria.sportmanager.datamanager.ActivityRecordService;
import com.belleria.sportmanager.datamanager.datamodel.TrainerMode;
import com.belleria.sportmanager.datamanager.datamodel.TrainingTargetData;
import com.belleria.sportmanager.datamanager.team.route.TeamRouteRecordService;
import com.belleria.sportmanager.datamanager.team.train.TeamTrainRecordService;
import com.belleria.sportmanager.training.Item;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.DashboardAdapter;
import com.belleria.workoutplus.adapter.MemberAdapter;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Dashboard;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.Profile;
import com.belleria.workoutplus.data.TopicItems;
import com.belleria.workoutplus.data.Topics;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.event.WaitingRoomFragment;
import com.belleria.workoutplus.ride.DialogSetGoalFragment;
import com.belleria.workoutplus.ride.RideManager;
import com.belleria.workoutplus.ride.RideManagerListener;
import com.belleria.workoutplus.setting.ProfileActivity;
import com.belleria.workoutplus.training.trainingpeaks.TPWorkoutDetail;
import com.belleria.workoutplus.training.trainingpeaks.TrainingPeakJsonParser;
import com.belleria.workoutplus.view.LayoutDashboard;
import com.belleria.workoutplus.view.MyAppActivity;
import com.belleria.workoutplus.view.MyLineChart;

import java.util.ArrayList;
import java.util.List;

/**
 * Ride screen for free rides, plan workouts and routes, alone or in a team. It binds a record
 * service, builds the dashboards for the ride type, and lets the switch button change how the
 * trainer is controlled.
 */
public class GoActivity extends MyAppActivity implements View.OnClickListener, OnMapReadyCallback, DashboardAdapter.OnScopeClickListener, WaitingRoomFragment.WaitingRoomCallback, DialogSetGoalFragment.SetGoalListener {

    public static final String TAG = GoActivity.class.getSimpleName();

    //<editor-fold desc="Declarations">
    private DashboardHeight mDashboardHeight;

    private SlidingUpPanelLayout mSlidingLayout;
    private LinearLayout mlayoutDec, mlayoutInc, mlayoutDec_Load, mlayoutInc_Load, mlayoutDec_Resistance, mlayoutInc_Resistance;
    private ProgressBar mprogressBar;

    private GoType mGoType = GoType.FreeRide;
    private RideMode mRideMode = RideMode.Personal;
    private ChallengeMode mChallengeMode = ChallengeMode.OFF;

    private GridView mGridDashboard1;
    private GridView mGridDashboard2;
    private ListView mListDashboard2;
    private LayoutDashboard mlayoutDashboard1;
    private LayoutDashboard mlayoutDashboard2;
    private TextView mtvStep_context1, mtvStep_context2, mtvStep_context3, mtvStep_context4, mtvStep_index1, mtvStep_index2, mtvStep_index3, mtvTitle2;
    private ImageButton mimgbtnSwitch;
    private TextView mtvUnitX, mtvUnitY, mtvSlope;
    private MyLineChart mChartAlt;

    private DashboardAdapter mDashboardAdapter1;
    private DashboardAdapter mDashboardAdapter2;
    private DashboardAdapter mChartAdapter2;
    private List<Dashboard> mlistDashboard1 = new ArrayList<>();
    private List<Dashboard> mlistDashboard2 = new ArrayList<>();
    private List<Dashboard> mlistChart2 = new ArrayList<>();

    private Profile mProfile;
    private Plan mPlan;
    private Item mItem;
    private TopicItems mTopicItems;
    private TPWorkoutDetail mTPWorkoutDetail;

    private boolean mbBindRecordService = false;
    private ActivityRecordService mRecordService;
    private ServiceConnection m_ServiceConnection;
    private MemberAdapter.MemberSelectedListener mMemberSelectedListener;
    View.OnTouchListener mTouchDragDashboard;
    private MyPagerAdapter mAdapter;
    private ViewPager mViewPager;
    View viewTargetpower, viewRideSlope, viewResistance, viewAltChart, viewDashboardStep;
    private ArrayList<View> aList;
    private RecyclerView mRecyclerMember;
    public List<Object> mMemberDataList;
    private MemberAdapter mMemberAdapter;
    private long mMyUserId;

    private int mState; //記錄狀態變換
    private ControlMode mControlMode;
    private View.OnLongClickListener mOnLongClickListener;
    private View.OnTouchListener mOnTouchListener;

    public enum GoType {
        FreeRide,
        Plan,
        Route
    }

    public enum ChallengeMode {
        OFF,
        ON
    }

    public enum RideMode {
        Personal,
        Team
    }

    public enum ControlMode {
        ERG,
        Slope,
        Resistance,
        Step
    }

    private RideManagerListener mRideManagerListener;
    //</editor-fold>

    //<editor-fold desc="Initialize">
    private void init() {
        Log.d(TAG, "init");

        // The flag guards against binding twice if init() runs again. A team ride only binds for
        // Route or Plan, so a team FreeRide leaves i null and binds nothing.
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

        // On this trainer, FreeRide shows the trainer name with its click handler removed, and
        // Plan hides the mode switch altogether.
        if (isTrainerNozaOne() ) {

            if (mGoType == GoType.FreeRide) {
                findViewById(R.id.tv_TrainerName).setOnClickListener(null);
                findViewById(R.id.tv_TrainerName).setVisibility( View.VISIBLE );
            } else if (mGoType == GoType.Plan)
                mimgbtnSwitch.setVisibility( View.GONE );
        }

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

            // The switch icon always shows the mode the next press leads to, not the current one.
            // ERG shows the slope icon, Slope shows the resistance icon, and Resistance shows the
            // ERG icon. A stored value other than these three leaves mControlMode and the icon
            // untouched.
            String mode = getDashboardFreeRideMode();
            if (mode.contentEquals("ERG")) {
                setControlMode(ControlMode.ERG);
                mimgbtnSwitch.setImageResource(R.drawable.btn_slopemode_selector);
            } else if (mode.contentEquals("Slope")) {
                setControlMode(ControlMode.Slope);
                // Writes the chosen mode back to storage so later reads return it. The ERG branch
                // skips this because the stored value is already "ERG".
                setDashboardFreeRideMode("Slope");
                mimgbtnSwitch.setImageResource(R.drawable.btn_resistmode_selector);
            } else if (mode.contentEquals("Resistance")) {
                setControlMode(ControlMode.Resistance);
                setDashboardFreeRideMode("Resistance");
                mimgbtnSwitch.setImageResource(R.drawable.btn_ergmode_selector);
            }

            setDashboardSwitchAlpha(0f);

            // cycles ERG -> Slope -> Resistance -> ERG
            mimgbtnSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mControlMode == ControlMode.ERG) {
                        setControlMode(ControlMode.Slope);
                        setDashboardFreeRideMode("Slope");
                        mimgbtnSwitch.setImageResource(R.drawable.btn_resistmode_selector);
                        // The screen mode and icon always change, but the trainer itself is only
                        // switched when mState is non-zero and the service is bound. After
                        // switching, the value is read back from the service so the dashboard
                        // shows what the trainer now holds, not a stale UI value.
                        if (mState != 0) {
                            if (mbBindRecordService) {
                                mRecordService.switchTrainerMode(TrainerMode.slope);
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
                // Plans of type "TP" are also parsed into a workout detail from the same JSON text
                // as mItem.
                if (mPlan.getType().contentEquals("TP")) {
                    mTPWorkoutDetail = TrainingPeakJsonParser.JsonToWorkoutDetail(jsonString);
                }

                // mPlan is replaced by the fully loaded record, so its topics are available below.
                // mItem and mTPWorkoutDetail still come from the file read above.
                mPlan = DataBaseUtils.queryData(this, mPlan);
                // For a plan whose week is -1, only the first topic's first item is used. If
                // either list is null or empty, init() returns right away. That skips the targets,
                // the dashboard adapters, the pager, the member list and the RideManager listener
                // registration below.
                if (mPlan.getWeek() == -1) {
                    List<Topics> topicsList = mPlan.getTopicsList();
                    if (topicsList == null || topicsList.isEmpty()) return;

                    List<TopicItems> topicItemsList = topicsList.get(0).getTopicItemsList();
                    if (topicItemsList == null || topicItemsList.isEmpty()) return;

                    mTopicItems = topicItemsList.get(0);
                }

                // Power targets are scaled from the profile FTP and heart-rate targets from the
                // profile HR, on the same plan.
                setTargetEntrys(mPlan, mProfile.ftp, Dashboard.TYPE_power);

                setTargetEntrys(mPlan, mProfile.hr, Dashboard.TYPE_heartRate);
            }

            // A plan always starts following its steps, with slope 0 and the ERG icon on the
            // switch.
            setRideSlope(0);
            setControlMode(ControlMode.Step);
            mimgbtnSwitch.setImageResource(R.drawable.btn_ergmode_selector);

            setDashboardSwitchAlpha(0f);
            // toggles between the workout steps and a manual ERG/Slope mode
            mimgbtnSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // From Step, the manual mode depends on the current target. Targets with FTP
                    // data go to ERG at the service's power value; all others go to Slope at the
                    // plan's slope. When not running or not bound, only the icon changes and
                    // mControlMode stays Step.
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
            mChartAlt = (MyLineChart) viewAltChart.findViewById(R.id.chart);
            mtvUnitX = (TextView) viewAltChart.findViewById(R.id.tvUnitX);
            mtvUnitY = (TextView) viewAltChart.findViewById(R.id.tvUnitY);
            mtvSlope = (TextView) viewAltChart.findViewById(R.id.tvSlope);

            mtvUnitX.setTextColor(Color.WHITE);
            mtvUnitY.setTextColor(Color.WHITE);
            mtvSlope.setTextColor(Color.WHITE);

            // Challenge mode colors the slope text blue instead of white, matching the blue
            // dashboards set further down.
            if (mChallengeMode == ChallengeMode.ON)
                mtvSlope.setTextColor(getResources().getColor(R.color.colorBlue));

            // The chart is filled before viewAltChart is attached to container2.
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

            // A panel height of 0 hides the collapsed sliding panel on routes, where the map
            // container gets its own fixed height.
            mSlidingLayout.setPanelHeight(0);
        }

        //<editor-fold desc="Setting Dashboard">
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        // Each adapter gets the full screen width to lay out its cells. The chart list uses its
        // own row height, rowheight_chart, instead of rowheight.
        mDashboardAdapter1 = new DashboardAdapter(this, DashboardType.Value, mlistDashboard1, screenWidth, (int) mDashboardHeight.rowheight);
        mDashboardAdapter2 = new DashboardAdapter(this, DashboardType.Value, mlistDashboard2, screenWidth, (int) mDashboardHeight.rowheight);
        mChartAdapter2 = new DashboardAdapter(this, DashboardType.Chart, mlistChart2, screenWidth, (int) mDashboardHeight.rowheight_chart);
        mChartAdapter2.setOnScopeClickListener(this);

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
        refreshChart(null);

        //<editor-fold desc="ViewPager">
        aList = new ArrayList<>();
        if (mGoType == GoType.Route)
            aList.add(mlayoutDashboard1);
        aList.add(mlayoutDashboard2);

        mAdapter = new MyPagerAdapter(aList);
        mViewPager.setAdapter(mAdapter);
        //</editor-fold>

        if (mRideMode == RideMode.Team) {

            setMemberUIVisibility(View.VISIBLE);

            mMemberAdapter = new MemberAdapter(this, mMemberDataList);
            mMemberAdapter.setMyUserId(mMyUserId);
            mMemberAdapter.setSelectable(true);
            mMemberAdapter.setMemberSelectedListener(mMemberSelectedListener);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mRecyclerMember.setLayoutManager(linearLayoutManager);
            mRecyclerMember.setHasFixedSize(false);
            mRecyclerMember.setAdapter(mMemberAdapter);
        }

        // Registered last, so RideManager callbacks only arrive once the views and adapters above
        // exist.
        RideManager.getInstance().addNotifiyChanged(mRideManagerListener);
    }

    /**
     * Pager over a fixed list of already-built views; no page is inflated here. Each view can have
     * only one parent, so each view must appear in viewLists once and only once.
     */
    private class MyPagerAdapter extends PagerAdapter {

        private ArrayList<View> viewLists;

        public MyPagerAdapter() {

        }

        public MyPagerAdapter(ArrayList<View> viewLists) {
            this.viewLists = viewLists;
        }

        /**
         * The count is read from the list. If the list changes after setAdapter, the pager must be
         * told with notifyDataSetChanged.
         */
        @Override
        public int getCount() {
            return viewLists.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewLists.get(position));
            return viewLists.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view. The same instance is reused if the page is created again, so
            // its state is kept.
            container.removeView(viewLists.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Reference equality works because instantiateItem returns the view it added.
            return view == object;
        }
    }
    //</editor-fold>

}
