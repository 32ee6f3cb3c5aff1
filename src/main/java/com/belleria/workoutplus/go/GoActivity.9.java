package com.belleria.workoutplus.go;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.OnMapReadyCallback;
import com.belleria.sportmanager.datamanager.ActivityRecordService;
import com.belleria.sportmanager.datamanager.datamodel.TrainerMode;
import com.belleria.sportmanager.datamanager.datamodel.TrainingTargetData;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.DashboardAdapter;
import com.belleria.workoutplus.adapter.TrainingItemAdapter;
import com.belleria.workoutplus.common.Loog;
import com.belleria.workoutplus.common.PermissionUtil;
import com.belleria.workoutplus.data.Dashboard;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.Profile;
import com.belleria.workoutplus.data.Step;
import com.belleria.workoutplus.data.TopicItems;
import com.belleria.workoutplus.data.TopicSteps;
import com.belleria.workoutplus.data.Topics;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.event.WaitingRoomFragment;
import com.belleria.workoutplus.ride.DialogSetGoalFragment;
import com.belleria.workoutplus.route.Map;
import com.belleria.workoutplus.route.MyPregressFragment;
import com.belleria.workoutplus.view.AutoSizeTextView;
import com.belleria.workoutplus.view.MyAppActivity;
import com.belleria.workoutplus.view.MyDialogFragment;
import com.belleria.workoutplus.view.TrainPaintView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Ride screen for free rides, plans and routes. It sends power, slope and resistance changes to
 * ActivityRecordService only once it is bound, and mirrors the values into the dashboard views.
 */
public class GoActivity extends MyAppActivity
        implements View.OnClickListener, OnMapReadyCallback, DashboardAdapter.OnScopeClickListener, WaitingRoomFragment.WaitingRoomCallback, DialogSetGoalFragment.SetGoalListener {

    public static final String TAG = GoActivity.class.getSimpleName();

    public enum GoType {
        FreeRide, Plan, Route
    }

    private GoType mGoType = GoType.FreeRide;

    private Plan mPlan;
    private Profile mProfile;
    private ActivityRecordService mRecordService;

    public MyRoute mRoute;
    private Map map;
    private SetRouteDataTask mSetRouteDataTask;

    private int mState;
    private ImageButton mimgbtnSwitch;

    private TextView mtvPercentValue, mtvResistanceValue, mtvRideSlopeValue;
    private LinearLayout mlayoutDec, mlayoutInc, mlayoutDec_Load, mlayoutInc_Load, mlayoutInc_Resistance, mlayoutDec_Resistance;
    private TextView mtvStep_context2, mtvStep_context3, mtvStep_index1, mtvStep_index2, mtvStep_index3;
    private TextView mtv_context1, mtvTitle2;
    private AutoSizeTextView  mtvValue_power, mtvValue_resistance, mtvValue_slope, mtvValue_target;
    private ProgressBar mprogressBar;

    private ControlMode mControlMode;

    enum ClickMode {
        Short, Long
    }

    enum ActionType {
        Increase, Decrease
    }

    public enum ControlMode {
        ERG, Slope, Resistance, Step
    }


    /**
     * Defaults to "ERG" and is read through getDashboardFreeRideMode().
     */
    private String mDashboardFreeRideMode = "ERG";

    private List<Dashboard> mlistChart2 = new ArrayList<>();

    private boolean mbBindRecordService = false;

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
     * A space is added only after non-empty text, so leading empty parts do not produce leading
     * spaces. Null data returns null.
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
        if (mGoType != GoType.Plan) {
            return;
        }
        TrainingTargetData data = null;
        if (mbBindRecordService) {
            data = mRecordService.getTrainingTargetData();
        }
        if (data != null) {
            String context;
            if (hasFTPData(data)) {
                // With power targets, Slope mode is forced to ERG. Step mode keeps its mode but
                // switches the trainer to ERG. Resistance mode is left alone.
                if (mControlMode == ControlMode.Slope || mControlMode == ControlMode.ERG) {
                    setControlMode(ControlMode.ERG);
                    mimgbtnSwitch.setImageResource(R.drawable.btn_workoutmode_selector);
                    // Trainer commands are sent only while mState is non-zero. Otherwise only the
                    // mode and icon change.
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
                // Without power targets, ERG mode falls back to Slope, and Step mode drives the
                // trainer by the plan's slope.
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
            mtvStep_index1.setText("" + data.curExpandActionIndex);
            mtvStep_index2.setText("/");
            mtvStep_index3.setText("" + data.expandActionCount);
            mtvStep_context3.setText(context);
            setTargetMinHint(data);
            mtv_context1.setText(data.curExpandActionIndex + "/" + data.expandActionCount);
            // Every chart's scope is rescaled to the whole plan duration, so mPlan must be set
            // whenever the plan is running.
            for (Dashboard dashboard : mlistChart2) {
                setDashboardChartScopeMaxMin(dashboard, mPlan.getDuration_sec());
            }
        }
    }

    /**
     * Null counts as having power data, so a missing target never pushes the trainer out of ERG.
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

    private List<Entry> entryTargetFTPMin;
    private List<Entry> entryTargetFTPMax;

    private List<Entry> entryTargetHRMMin, entryTargetHRMMax;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady");
        // The map must be set before initMap, which returns early while map.isNull() is true.
        map.setMap(googleMap);
        initMap();
    }

    @Override
    public void onClick(View v) {
        click(v, ClickMode.Short);
    }

    private void click(View v, ClickMode mode) {
        if (mGoType == GoType.FreeRide || mGoType == GoType.Plan) {
            if (v == mlayoutDec || v == mlayoutInc) {
                if (mState != 0) {
                    if (mbBindRecordService) {
                        int power = mRecordService.getNozaResistanceByPower();
                        if (v == mlayoutDec) {
                            power = calculationPower(mode, ActionType.Decrease, power);
                        } else if (v == mlayoutInc) {
                            power = calculationPower(mode, ActionType.Increase, power);
                        }
                        // -1 from the calculation means no change. It returns before the trainer
                        // or the display is touched.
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
                        // Free ride adjusts the service's free-ride slope, while Plan adjusts the
                        // training slope, so the two stay independent.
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

            // Resistance steps exist only in free ride. The service returns the new level, which
            // is shown as is.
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

    private void setTargetpower(int res) {
        // The division is done in float, so a zero ftp gives Infinity (or NaN for 0 W) instead of
        // throwing. For example, 150 W with ftp 200 shows 75%.
        float ftpConvert = ((float) (res * 100) / (float) mProfile.ftp);
        mtvTitle2.setText(String.format("FTP(%d) %.0f", mProfile.ftp, ftpConvert) + "%");
        if (mtvPercentValue != null) {
            // Zero-padded to four digits: 95 shows as "0095". The progress bar receives raw watts.
            mtvPercentValue.setText(String.format("%04d", res));
        }
        if (mprogressBar != null) {
            mprogressBar.setProgress(res);
        }
        if (null != mtvValue_power) {
            mtvValue_power.setText(String.format("%04d", res));
        }
    }

    private void setRideSlope(float f) {
        if (mtvRideSlopeValue != null) {
            // Width 2 is smaller than any one-decimal value, so no padding occurs: 3.5 shows as
            // "3.5" and -2 as "-2.0".
            mtvRideSlopeValue.setText(String.format("%02.1f", f));
        }
        if (null != mtvValue_slope) {
            mtvValue_slope.setText(String.format("%02.1f", f));
        }
    }

    private void setResistance(int res) {
        if (mtvResistanceValue != null) {
            // Zero-padded to three digits: 7 shows as "007".
            mtvResistanceValue.setText(String.format("%03d", res));
        }
        if (null != mtvValue_resistance) {
            mtvValue_resistance.setText(String.format("%03d", res));
        }
    }

    private void initMap() {
        // Map setup errors are only logged, so the listeners are still installed when setup fails.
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
        // Route mode requires extras carrying "_id" and "_type". A route that cannot be read shows
        // a non-cancelable dialog whose OK button closes the activity.
        if (mGoType == GoType.Route) {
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

            // The progress overlay is shown here and stays until showProgress(false) is called.
            showProgress(true);
            map.doGoRouteTask(this);
        }
    }

    public void setRouteVertices(List<HashMap<String, String>> data) {
        Log.d(TAG, "setRouteVertices");
        // Needs mRoute, which is read only on the Route path of initMap.
        mSetRouteDataTask = new SetRouteDataTask();
        mSetRouteDataTask.setData(mRoute.getId(), data);
        mSetRouteDataTask.execute();
    }

    public void showProgress(boolean show) {
        Loog.d(TAG, "showProgress~" + String.valueOf(show));
        // Looked up by tag, so repeated show calls add only one overlay. Adding uses commit, which
        // throws if the state is already saved, while removal tolerates state loss.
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

    private void setDashboardSwitchAlpha(float alpha) {
        mimgbtnSwitch.setAlpha(alpha);
        // Any alpha other than exactly 1 disables the switch.
        if (alpha != 1) {
            mimgbtnSwitch.setEnabled(false);
        } else {
            mimgbtnSwitch.setEnabled(true);
        }
    }

    // Builds the target max/min chart entries from the first topic item of the plan.
    private void setTargetEntrys(Plan plan, int ftp, int type) {
        if (plan == null) {
            return;
        }
        // A zero-length plan leaves the previous entry lists untouched rather than clearing them.
        if (plan.getDuration_sec() == 0) {
            return;
        }
        List<Entry> listA = new ArrayList<>();
        List<Entry> listB = new ArrayList<>();
        List<Topics> topicsList = plan.getTopicsList();
        long duration = 0;
        if (topicsList != null) {
            if (!topicsList.isEmpty()) {
                // Only the first topic item of the first topic is charted. An empty or null item
                // list stops here without touching the stored entries.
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
                do {

                    float targetA, targetB, targetMin, targetMax, mMin, mMax;
                    topicSteps = TrainPaintView.getStepFor(topicItems, indexStep);
                    action = TrainPaintView.getActionFor(topicSteps, indexAction);
                    long next_duration = duration + action.getDuration();
                    if (type == Dashboard.TYPE_power) {
                        // With neither bound set, the action is a ramp: the min line runs from
                        // getFtpConStart() to getFtpConEnd(), and the max line stays at -1.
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

                    // Targets are percentages. Positive ones become ftp * pct / 100, so ftp 200
                    // and 75 give 150. Values of -1 and 0 pass through unchanged, so "no target"
                    // stays recognisable on the chart.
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

                    // Each action adds two points per line, at its start and end time. Consecutive
                    // actions therefore draw a stepped line, or a ramp when start and end values
                    // differ.
                    listA.add(new Entry(duration, targetA)); //Max
                    listA.add(new Entry(next_duration, targetMax));
                    listB.add(new Entry(duration, targetB)); //Min
                    listB.add(new Entry(next_duration, targetMin));

                    duration += action.getDuration();
                    indexAction++;

                    // Once the action index runs past the step's last action, the step is either
                    // left for the next one (loop count reached) or replayed from action 0. So a
                    // step with 2 actions and getLoop() of 3 adds 6 actions, and a loop of 0 or 1
                    // plays the step once.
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

                // Only TYPE_power fills the FTP lists. Any other type, including unknown ones that
                // produced all-zero targets, replaces the HRM lists.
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

    private void showChallengeMessage(int action) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ToastMessageFragment.TAG);
        // An existing toast fragment is reused and only its message is changed.
        if (fragment == null) {
            ToastMessageFragment toastMessageFragment = ToastMessageFragment.newInstance(action);
            getSupportFragmentManager().beginTransaction().
                    add(R.id.mapContainer, toastMessageFragment, ToastMessageFragment.TAG).commitAllowingStateLoss();
        } else {
            ((ToastMessageFragment) fragment).setMessage(action);
        }
    }

    private void showChallengeAnimation(int animCase) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ChallengeAnimationFragment.TAG);
        // While an animation fragment is attached, further requests are dropped rather than
        // queued.
        if (fragment == null) {
            ChallengeAnimationFragment animationFragment = ChallengeAnimationFragment.newInstance(animCase);
            getSupportFragmentManager().beginTransaction().
                    add(R.id.mapContainer, animationFragment, ChallengeAnimationFragment.TAG).
                    commitAllowingStateLoss();
        }
    }
}
