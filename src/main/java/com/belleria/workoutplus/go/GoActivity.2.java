package com.belleria.workoutplus.go;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.google.android.libraries.maps.OnMapReadyCallback;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.belleria.sportmanager.ble.BLEGateway;
import com.belleria.sportmanager.datamanager.ActivityRecordService;
import com.belleria.sportmanager.datamanager.FieldDataListener;
import com.belleria.sportmanager.datamanager.RouteListener;
import com.belleria.sportmanager.datamanager.datamodel.ChallengeRouteData;
import com.belleria.sportmanager.datamanager.datamodel.ChallengeTrainingData;
import com.belleria.sportmanager.datamanager.datamodel.FieldData;
import com.belleria.sportmanager.datamanager.datamodel.LatLong;
import com.belleria.sportmanager.datamanager.datamodel.TrainingTargetData;
import com.belleria.sportmanager.datamanager.team.route.EventMemberData;
import com.belleria.sportmanager.datamanager.team.route.EventRouteListener;
import com.belleria.sportmanager.datamanager.team.route.TeamRouteRecordService;
import com.belleria.sportmanager.datamanager.team.train.EventTrainListener;
import com.belleria.sportmanager.datamanager.team.train.TeamTrainRecordService;
import com.belleria.sportmanager.training.AlertCallback;
import com.belleria.sportmanager.training.AlertNotReachData;
import com.belleria.sportmanager.training.AlertValueType;
import com.belleria.sportmanager.training.StateCallback;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.DashboardAdapter;
import com.belleria.workoutplus.adapter.MemberAdapter;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Event;
import com.belleria.workoutplus.data.target.Target;
import com.belleria.workoutplus.device.MyDeviceActivity;
import com.belleria.workoutplus.event.WaitingRoomFragment;
import com.belleria.workoutplus.ride.DialogSetGoalFragment;
import com.belleria.workoutplus.ride.RideManager;
import com.belleria.workoutplus.ride.RideManagerListener;
import com.belleria.workoutplus.route.Map;
import com.belleria.workoutplus.view.MyAppActivity;
import com.belleria.workoutplus.view.MyDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Screen that runs one ride: free ride, plan or route, either personal or as a team event,
 * optionally against a challenge. It binds a record service and starts only after the trainer and
 * start checks pass. It feeds live field data into the dashboard, charts and map.
 */
public class GoActivity extends MyAppActivity implements View.OnClickListener, OnMapReadyCallback, DashboardAdapter.OnScopeClickListener, WaitingRoomFragment.WaitingRoomCallback, DialogSetGoalFragment.SetGoalListener {
    public static final String    TAG = GoActivity.class.getSimpleName();
    private static boolean DEBUG = false;
    /**
     * Seconds shown on the pre-start countdown dialog for non-team rides.
     */
    private static int TIMER_Countdown_sec = 5;

    private TextView mtvSlope, mtvStep_context1, mtvStep_context4;

    private GoType mGoType = GoType.FreeRide;
    public enum GoType{
        FreeRide,
        Plan,
        Route;
    }

    private RideMode mRideMode = RideMode.Personal;
    public enum RideMode{
        Personal,
        Team;
    }
    private ChallengeMode mChallengeMode = ChallengeMode.OFF;
    public enum ChallengeMode{
        OFF, ON;
    }

    private ActivityRecordService mRecordService;
    private boolean mbBindRecordService = false;

    private final int STATE_NONE = 0;
    private final int STATE_START = 1;
    private final int STATE_PAUSE = 2;
    private int mState = STATE_NONE;
    /**
     * -1 means no track has been recorded yet.
     */
    private long m_TrackID = -1;
    private long totalRemainSec = 0;

    private SlidingUpPanelLayout mSlidingLayout;

    /**
     * 地圖圖資
     */
    private final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";
    private Map map;

    /**
     * Guards mbGetRouteData. The route-mode start thread waits on this monitor until the flag
     * turns true, so writes to the flag belong inside synchronized(mobjLock) together with a
     * notify.
     */
    private Object mobjLock = new Object();
    private boolean mbGetRouteData = false;
    private List<Entry> entryAltValues = new ArrayList<>();
    private List<Entry> entryTargetFTPMin = new ArrayList<>();
    private List<Entry> entryTargetFTPMax = new ArrayList<>();
    private List<Entry> entryTargetHRMMin = new ArrayList<>();
    private List<Entry> entryTargetHRMMax = new ArrayList<>();

    public List<Entry> entry_speedKMH = new ArrayList<>();
    public List<Entry> entry_cadence = new ArrayList<>();
    public List<Entry> entry_power = new ArrayList<>();
    public List<Entry> entry_heartRate = new ArrayList<>();
    public List<Entry> entry_3sPower = new ArrayList<>();
    public List<Entry> entry_30sPower = new ArrayList<>();
    public List<Entry> entry_3MinsPower = new ArrayList<>();
    public List<Entry> entry_20MinsPower = new ArrayList<>();
    public List<Entry> entry_Challenge_speedKMH = new ArrayList<>();
    public List<Entry> entry_Challenge_power = new ArrayList<>();
    public List<Entry> entry_Challenge_heartRate = new ArrayList<>();

    //record
    private String mAccessories = null;
    private ControlMode mControlMode = ControlMode.ERG;
    public enum ControlMode{
        ERG, Slope, Resistance, Step;
    }

    //team
    public List<Object> mMemberDataList = new ArrayList<>();
    /**
     * -1 means no team member is selected.
     */
    private long mSelectedMemberID = -1;
    private int mSelectedMemberIndex = -1;
    private EventMemberData mSelectedMemberData = null;
    private Event mEvent = null;
    private String mMyUserToken = null;
    private long mMyUserId = -1;
    private int mMyUserIndex = -1;
    private boolean mbChallengeRouteComputeData = false;

    //1/2
    private DashboardAdapter mDashboardAdapter1;
    //2/2
    private DashboardAdapter mDashboardAdapter2;

    private DashboardAdapter mChartAdapter2;

    private final int MESSAGE_WHAT_Ready = 1;
    private final int MESSAGE_WHAT_TIMER_Countdown = 2;
    private final int MESSAGE_WHAT_Team_WaitingRoom = 3;
    private final int MESSAGE_WHAT_START_GO = 4;

    private ServiceConnection m_ServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder type decides which record service this is. Any binder that is neither
            // team type is cast to ActivityRecordService.MyBinder, and a different binder there
            // throws ClassCastException.
            if (service instanceof TeamRouteRecordService.MyBinder)
                mRecordService = ((TeamRouteRecordService.MyBinder) service).getService();
            else if (service instanceof TeamTrainRecordService.MyBinder)
                mRecordService = ((TeamTrainRecordService.MyBinder) service).getService();
            else
                mRecordService = ((ActivityRecordService.MyBinder) service).getService();

            // Set before any dialog is shown, so callbacks triggered from those dialogs already
            // see the service as bound.
            mbBindRecordService = true;
            Log.d(TAG, "Service onServiceConnected");
            // DEBUG skips the trainer check. Without a connected trainer, the user can only go to
            // the device screen or leave; both paths close this activity.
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
                // With this trainer, route mode cannot proceed and the only button closes the
                // activity. Plan mode waits for the user to press play before sending Ready.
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
                    if(mGoType == GoType.Route){
                        // wait until the route data has been loaded before getting ready
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (mobjLock){
                                    while(!mbGetRouteData){
                                        try {
                                            Log.d(TAG, " wait...");
                                            mobjLock.wait();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    Log.d(TAG, " timer...");
                                    mHandler.sendEmptyMessage(MESSAGE_WHAT_Ready);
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
     * Shares mHandler with the start messages; 0 does not collide with the MESSAGE_WHAT values 1
     * to 4.
     */
    private final int MESSAGE_WHAT_DragDashboardCOLLAPSED = 0;
    private long mDragDashboardCOLLAPSEDTimer = 3000;
    /**
     * Start sequence. Ready goes to the waiting room (team, before the start), to START_GO (team,
     * within the event window) or to TIMER_Countdown (otherwise). The countdown's onTime then
     * sends START_GO. The no-argument Handler binds to the looper of the thread that creates the
     * activity, so messages sent from the waiter thread are handled there.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == MESSAGE_WHAT_Ready){
                if(mRideMode == RideMode.Team  && mEvent != null){
                    // Estimates the server's current time from the server time saved with the
                    // event plus the local time elapsed since then. For example, server 1,000,000
                    // ms captured at local 400,000 ms, with local now 430,000 ms, gives a diff of
                    // 30,000 and a server now of 1,030,000 ms.
                    long nowTimeMS = System.currentTimeMillis();
                    long diffLocalTimeMS = nowTimeMS - mEvent.getLocalTimeMS();
                    long nowServerTimeMS = mEvent.getServerTimeMS() + diffLocalTimeMS;
                    long startTimeMS = Utils.stringDateToTime("yyyy-MM-dd'T'HH:mm:ssZ", mEvent.getStart_DATETIME());
                    long endTimeMS = Utils.stringDateToTime("yyyy-MM-dd'T'HH:mm:ssZ", mEvent.getEnd_DATETIME());

                    if(nowServerTimeMS < startTimeMS){
                        // The result is negative before the start and is flipped to a count of
                        // seconds to wait. Division truncates toward zero, so with start 1,090,000
                        // and now 1,030,001 the result is -59,999 ms, giving -59 and then 59 s:
                        // partial seconds are dropped.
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
                MyDialogFragment timerCountdownDialogFragment = new MyDialogFragment(callback, TIMER_Countdown_sec);
                timerCountdownDialogFragment.setCancelable(false);
                timerCountdownDialogFragment.show(getSupportFragmentManager(), "Timer");
            } else if(msg.what == MESSAGE_WHAT_Team_WaitingRoom){
                WaitingRoomFragment waitingRoomFragment = WaitingRoomFragment.newInstance(msg.arg1, mEvent, mMyUserToken, mMyUserId, mMyUserIndex, mGoType);
                waitingRoomFragment.setCancelable(false);
                waitingRoomFragment.show(getSupportFragmentManager(), "WaitingRoom");
            } else if(msg.what == MESSAGE_WHAT_START_GO){
                showProgress(false);
                start();
            } else if(msg.what == MESSAGE_WHAT_DragDashboardCOLLAPSED){
                // The panel collapses only if it is still expanded, so a panel the user already
                // moved is left alone.
                if(mSlidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        }
    };

    private View.OnClickListener mlayoutDashboardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("qqq", "layout onClick");
            onBackPressed();
        }
    };
    /**
     * Reach and not-reach alerts are only logged. Only the next-step notices reach the user.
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
            showAlert(getString(R.string.alert_100m_nextstep));
        }
    };
    private StateCallback m_StateCallback = new StateCallback() {
        @Override
        public void finishPlan(float completeRate) {
            Log.v("Chk", "finishPlan");
            Log.v("devlog", "finishPlan");

            // The comparison message is built only for a personal challenge on a plan. Every other
            // finish saves with the completion rate alone.
            if(mRideMode == RideMode.Personal && mChallengeMode == ChallengeMode.ON && mGoType == GoType.Plan) {
                float challengeRate = mRecordService.getChallengeTrainingData().completionRate;

                String message = "";
                // A tie counts as success. For example, completeRate 82.5 against challengeRate
                // 80.0 yields "… 82.5% vs 80.0%". %.1f uses the default locale, so the decimal
                // separator may be a comma.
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
                stopSaveActivity(completeRate);
            }
        }

        @Override
        public void changeAction(int stepIndex, int actionIndex) {
            Log.v("Chk", " -changeAction stepIndex=" + stepIndex + " ,actionIndex=" + actionIndex);
            // Step changes and action changes both go through the same refresh.
            changeStepAction(stepIndex, actionIndex);
        }

        @Override
        public void changeStep(int stepIndex, int actionIndex) {
            Log.v("Chk", " -changeStep stepIndex=" + stepIndex + " ,actionIndex=" + actionIndex);
            changeStepAction(stepIndex, actionIndex);
        }
    };
    private FieldDataListener m_FieldDataListener = new FieldDataListener() {
        @Override
        public void onDataChange(final FieldData fieldData) {
            // Verbose logging only; it has no effect on the display.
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
            refreshDashboard(fieldData);
            //Chart
            refreshChart(fieldData);

            if(fieldData != null) {
                // The challenge comparison source has a fixed priority: route challenge data
                // first, then training challenge data, then the selected team member.
                if(fieldData.challengeRouteData != null)
                    setChallengeStatus(fieldData.totalDistM, fieldData.challengeRouteData.distM);
                else if(fieldData.challengeTrainingData != null)
                    setChallengeStatus(fieldData.totalDistM, fieldData.challengeTrainingData.distM);
                else if(mSelectedMemberData != null)
                    setChallengeStatus(fieldData.totalDistM, mSelectedMemberData.distM);
            }

            //Route
            if(mGoType == GoType.Route){
                ChallengeRouteData challengeRouteData = null;
                // Challenge route data reaches the altitude chart only while challenge mode is on.
                // Otherwise null is passed even when the data exists.
                if(mChallengeMode == ChallengeMode.ON && fieldData.challengeRouteData != null)
                    challengeRouteData = fieldData.challengeRouteData;
                setAltChart(fieldData, challengeRouteData, mSelectedMemberData);
                if(map != null){
                    LatLong nowLatLong = fieldData.getNowLatLong();
                    if(nowLatLong != null) {
                        if(mRideMode == RideMode.Team) {
                            // In team mode your own marker uses the resource for your member
                            // index, so it matches the markers drawn for other members.
                            int markerRes = Utils.getMarkerRes(mMyUserIndex);
                            map.setNowMarker(nowLatLong.latitude, nowLatLong.longitude, getZoom(), markerRes);
                        }else {
                            map.setNowMarker(nowLatLong.latitude, nowLatLong.longitude, getZoom());
                        }
                    }

                    // Same condition as the assignment above, so challengeRouteData is non-null
                    // inside this block.
                    if(mChallengeMode == ChallengeMode.ON && fieldData.challengeRouteData != null) {
                        LatLong challengeLatLong = challengeRouteData.latLong;
                        if(challengeLatLong != null)
                            map.setChallengeMarker(challengeLatLong.latitude, challengeLatLong.longitude);
                    }

                    if(mRideMode == RideMode.Team)
                        mHandler.post(mRunnableTeamMarker);
                }
            }



            //Plan
            if(mGoType == GoType.Plan) {
                TrainingTargetData targetData = null;
                if(mbBindRecordService)
                    targetData = mRecordService.getTrainingTargetData();
                if(targetData != null) {
                    if( targetData.hasDuration() ){
                        mtvStep_context1.setText(Utils.getDuration(targetData.remainSec));
                        // Highlights the last 5 seconds of a step. The colour is reset to white on
                        // every other update because the same view is reused for each step.
                        if(targetData.remainSec <= 5)//add alarm
                            mtvStep_context1.setTextColor( Color.parseColor("#FF4081") );
                        else
                            mtvStep_context1.setTextColor( Color.WHITE );
                        mtvStep_context4.setText("");
                    }

                    // When a step has both a duration and a distance, the distance is written last
                    // and replaces the time shown.
                    if( targetData.hasDistanceM() ){
                        mtvStep_context1.setText(Utils.getFormatDistance_Value( (float) targetData.remainDistanceM ));
                        mtvStep_context4.setText(Utils.getFormatDistance_Unit( (float) targetData.remainDistanceM ));
                    }
                }
            }
        }
    };

    private Runnable mRunnableTeamMarker = new Runnable() {
        @Override
        public void run() {
            if(map != null){
                for(int i = 0 ; i< mMemberDataList.size(); i++){
                    // Every element of mMemberDataList is expected to be an EventMemberData; any
                    // other type throws ClassCastException here. Your own entry is skipped because
                    // its marker is set from field data.
                    EventMemberData memberData = (EventMemberData) mMemberDataList.get(i);
                    if(mMyUserId != memberData.memberID && memberData.latLong != null){
                        map.setNowMemberMarker(memberData.memberID, memberData.latLong.latitude, memberData.latLong.longitude, Utils.getMarkerRes(memberData.index));
                    }
                }
            }
        }
    };

    private RouteListener m_RouteListener = new RouteListener() {
        @Override
        public void finishRoute() {
            Log.v("Chk", "routeFinish");
            String message = getString(R.string.alert_routeFinish);

            // In team mode the event finish text always replaces the default text, whatever the
            // challenge mode.
            if(mRideMode == RideMode.Team)
                message = getString(R.string.alert_event_routeFinish) + "\n" + getString(R.string.alert_event_routeFinish_text);
            else {
                if(mChallengeMode == ChallengeMode.ON && mGoType == GoType.Route) {
                    long timerTimeMS = mRecordService.getTotalTimerTimeMS();
                    ChallengeRouteData data = mRecordService.getChallengeRouteData();

                    if (data != null) {
                        long challengeTime = data.timertTimeMS;

                        // A route challenge succeeds when the ride time is equal to or shorter
                        // than the recorded challenge time.
                        if (timerTimeMS <= challengeTime)
                            message = getString(R.string.challenge_success) + "\n";
                        else
                            message = getString(R.string.challenge_fail) + "\n";
                        // Milliseconds are cut to whole seconds before formatting, so 3,540,999 ms
                        // shows as 3540 s.
                        message += Utils.getDuration(timerTimeMS / 1000);
                        message += " vs ";
                        message += Utils.getDuration(challengeTime / 1000);
                    }
                }

            }

            stopSaveActivity(message);
        }
    };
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
            stopSaveActivity(message);
        }
    };
    private EventTrainListener mEventTrainListener = new EventTrainListener() {
        @Override
        public void memberCallback(HashMap<Long, EventMemberData> map) {
            super.memberCallback(map);
            Log.v("Chk", "memberCallback~" + map.size());
            refreshMember(map);

        }
    };
    private MemberAdapter.MemberSelectedListener mMemberSelectedListener = new MemberAdapter.MemberSelectedListener() {
        @Override
        public void onMemberSelectedChange(long memberID, int memberIndex) {
            // -1 means no member is selected. That hides all member markers and turns challenge
            // mode off with white text. Any other id shows only that member's marker and turns
            // challenge mode on with blue text.
            mSelectedMemberID = memberID;
            mSelectedMemberIndex = memberIndex;
            // Runs before mChallengeMode and the colours below are updated.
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
                mtvSlope.setTextColor(getResources().getColor(R.color.colorBlue));
            }
        }
    };



    private MyCountDownTimer mCountDownTimer = null;



    View.OnTouchListener mTouchDragDashboard = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Each touch restarts the 3-second auto-collapse. Removing any pending message first
            // leaves at most one queued.
            mHandler.removeMessages(MESSAGE_WHAT_DragDashboardCOLLAPSED);
            mHandler.sendEmptyMessageDelayed(MESSAGE_WHAT_DragDashboardCOLLAPSED, mDragDashboardCOLLAPSEDTimer);
            return false;
        }
    };

    private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Runs for up to 600,000 ms with a 10 ms tick for as long as the view is held.
            // Auto-collapse is cancelled so the panel stays open during the hold.
            mCountDownTimer = new MyCountDownTimer(600000, 10, view);
            mCountDownTimer.start();
            mHandler.removeMessages(MESSAGE_WHAT_DragDashboardCOLLAPSED);
            // Returning false leaves the long press unconsumed, so the view's click can still fire
            // when the finger lifts.
            return false;
        }
    };
    /**
     * Ends the hold timer on release, on cancel or when the finger leaves the view. Returning
     * false lets the view handle the event as usual.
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

    public final String TAG_Target = "Target";
    /**
     * Target callbacks hop to the UI thread before touching views or showing alerts.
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
                    // The goal text is read before resetTarget() so the alert describes the target
                    // that just finished.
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

}
