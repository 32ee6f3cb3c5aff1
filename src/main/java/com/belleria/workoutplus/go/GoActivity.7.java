package com.belleria.workoutplus.go;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.libraries.maps.OnMapReadyCallback;
import com.belleria.sportmanager.datamanager.ActivityRecordService;
import com.belleria.sportmanager.datamanager.datamodel.FieldData;
import com.belleria.sportmanager.datamanager.datamodel.TrainingTargetData;
import com.belleria.sportmanager.datamanager.team.route.EventMemberData;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.DashboardAdapter;
import com.belleria.workoutplus.adapter.MemberAdapter;
import com.belleria.workoutplus.common.EventMemberDataComparator;
import com.belleria.workoutplus.data.Dashboard;
import com.belleria.workoutplus.event.WaitingRoomFragment;
import com.belleria.workoutplus.ride.DialogSetGoalFragment;
import com.belleria.workoutplus.route.Map;
import com.belleria.workoutplus.teamride.TeamMemberFragment;
import com.belleria.workoutplus.view.MyAppActivity;
import com.belleria.workoutplus.view.MyDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Screen for an ongoing ride. It drives the map lifecycle, menu, pause dialog, alerts, member
 * list, value dashboards and live charts.
 */
public class GoActivity extends MyAppActivity implements View.OnClickListener,
        OnMapReadyCallback,
        DashboardAdapter.OnScopeClickListener,
        WaitingRoomFragment.WaitingRoomCallback,
        DialogSetGoalFragment.SetGoalListener {

    public static final String TAG = GoActivity.class.getSimpleName();

    private Menu menu;

    /**
     * Personal or Team. Team shows the team member menu action and selects the dashboard settings.
     */
    public enum RideMode {
        Personal,
        Team
    }

    /**
     * Kind of ride. It decides menu actions, member sorting, which dashboards refresh and the
     * pause dialog parameters.
     */
    public enum GoType {
        FreeRide,
        Plan,
        Route
    }

    private GoType mGoType = GoType.FreeRide;
    private RideMode mRideMode = RideMode.Personal;
    private ChallengeMode mChallengeMode = ChallengeMode.OFF;
    private Map map;

    private DashboardAdapter mChartAdapter2;
    private DashboardAdapter mDashboardAdapter1;
    private List<Dashboard> mlistDashboard1 = new ArrayList<>();
    private DashboardAdapter mDashboardAdapter2;
    private List<Dashboard> mlistDashboard2 = new ArrayList<>();
    private List<Dashboard> mlistChart2 = new ArrayList<>();
    private ActivityRecordService mRecordService;
    /**
     * True while mRecordService may be used; every service call checks it first.
     */
    private boolean mbBindRecordService = false;//BIND ActivityRecordService FLAG

    private TextView mtvStep_context3;

    private Handler mHandler;

    // 2 = paused (see pause())
    private int mState;
    /**
     * Sum of unused seconds from plan steps skipped with Next; added to every chart x value.
     */
    private long totalRemainSec;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_func, menu);
        this.menu = menu;

        menu.findItem(R.id.action_go).setVisible(false);

        menu.findItem(R.id.action_teamride).setVisible(false);
        menu.findItem(R.id.action_teammember).setVisible(false);

        menu.findItem(R.id.action_addfavorite).setVisible(false);
        menu.findItem(R.id.action_training_modify).setVisible(false);
        // The team member action appears only in Team mode.
        if (mRideMode == RideMode.Team) {
            menu.findItem(R.id.action_teammember).setVisible(true);
        }
        menu.findItem(R.id.action_sync_workout).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(false);

        // The goal action appears only for FreeRide.
        if (mGoType == GoType.FreeRide) {
            menu.findItem(R.id.action_target).setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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

        // super is called for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // map may not have been created yet, so every lifecycle call to it is null-checked.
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Reuses a bundle already stored under this key, or creates and stores a new one, so the
        // map writes into the bundle that outState holds.
        Bundle mapViewBundle = outState.getBundle("MapViewBundleKey");
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle("MapViewBundleKey", mapViewBundle);
        }
        if (map != null) {
            map.onSaveInstanceState(mapViewBundle);
        }
    }

    @Override
    public void onWaitingRoom() {//callback from WaitingRoomFragment
        Log.d(TAG, "onTime");
        // Message 4 is handed to mHandler when the waiting room reports it is time.
        mHandler.sendEmptyMessage(4);
    }

    @Override
    public void onWaitingRoomCancel() {
        // Cancelling in the waiting room closes the whole activity.
        finish();
    }

    /**
     * -1L marks that no member is selected.
     */
    private long mSelectedMemberID;
    private EventMemberData mSelectedMemberData;

    public List<com.github.mikephil.charting.data.Entry> entry_speedKMH;
    public List<com.github.mikephil.charting.data.Entry> entry_cadence;
    public List<com.github.mikephil.charting.data.Entry> entry_power;
    public List<com.github.mikephil.charting.data.Entry> entry_heartRate;
    public List<com.github.mikephil.charting.data.Entry> entry_3sPower;
    public List<com.github.mikephil.charting.data.Entry> entry_30sPower;
    public List<com.github.mikephil.charting.data.Entry> entry_3MinsPower;
    public List<com.github.mikephil.charting.data.Entry> entry_20MinsPower;

    public List<com.github.mikephil.charting.data.Entry> entry_Challenge_speedKMH;
    public List<com.github.mikephil.charting.data.Entry> entry_Challenge_power;
    public List<com.github.mikephil.charting.data.Entry> entry_Challenge_heartRate;
    public List<Object> mMemberDataList;
    private MemberAdapter mMemberAdapter;

    /**
     * Only marks the state as paused when the service is bound; otherwise nothing changes.
     */
    private void pause() {
        Log.d(TAG, "pause");
        if (mbBindRecordService) {
            mRecordService.pause();
            mState = 2;
        }
    }

    private void pauseAndshowGoFuncDialog() {
        // Recording is paused before the dialog opens, so it stays paused until one of the
        // callbacks below decides what happens next.
        pause();
        MyDialogFragment.GoFuncDialogCallback callback = new MyDialogFragment.GoFuncDialogCallback() {
            @Override
            public void onResume() {
                Log.d(TAG, "GoFunc~Resume");
                // Every dialog action is gated on mState == 2. pause() sets that state only when
                // the service is bound, so with no bound service the buttons do nothing.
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

            @Override
            public void onNext() {
                // Next counts only while paused. When the service is unbound, totalRemainSec is
                // unchanged but resume() still runs.
                if (mState == 2) {
                    if (mbBindRecordService) {
                        TrainingTargetData targetData = mRecordService.getTrainingTargetData();
                        if (targetData != null && targetData.hasDuration()) {
                            // Read before gotoNextTrainig so that the unused time of the step
                            // being left is added. This keeps later chart points at the times they
                            // would have had if the step had run out.
                            totalRemainSec += targetData.remainSec;
                        }

                        mRecordService.gotoNextTrainig();
                    }
                    resume();
                }
            }

            @Override
            public void onIncrease(TextView textView) {
                if (mbBindRecordService) {
                    // The new FTP returned by the service is shown at once, and the step text is
                    // rebuilt because it depends on FTP.
                    String ftp = String.valueOf(mRecordService.addFTP());
                    textView.setText(ftp);
                    TrainingTargetData targetData = mRecordService.getTrainingTargetData();
                    if (targetData != null) {
                        final String finalContext = getStepContext(targetData);
                        // The step text view is updated through runOnUiThread.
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
                    // Same as increase but lowers FTP; the step text is rebuilt the same way.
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

        // Parameters are filled only for Plan rides. NextTrainingTargetData is "1" when a further
        // step exists and "0" when none does, and it is left out when the service is unbound.
        HashMap<String, String> params = new HashMap<>();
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
        // Not cancelable, so the dialog closes only through its callbacks and the paused recording
        // is always resumed, saved or discarded.
        dialogFragment.setCancelable(false);
        dialogFragment.show(getSupportFragmentManager(), "GoFunc");
    }

    private void showAlert(String msg_text, String context_text1, String context_text2) {
        // Any alert already showing under "GoAlert" is dismissed first, so at most one alert is up
        // at a time.
        MyDialogFragment myDialogFragment = (MyDialogFragment) getSupportFragmentManager().findFragmentByTag("GoAlert");
        if (myDialogFragment != null) {
            myDialogFragment.dismiss();
        }

        // No methods are overridden; the alert needs no responses.
        MyDialogFragment.GoAlertDialogCallback callback = new MyDialogFragment.GoAlertDialogCallback() {
        };

        HashMap<String, String> params = new HashMap<>();
        params.put("msg_text", msg_text);
        // Optional texts are put into the map only when non-null, so the dialog can tell absent
        // text from an empty string.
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

    private void refreshMember(HashMap<Long, EventMemberData> teamMembers) {
        // -1L means no member is selected. If the selected ID is missing from this update,
        // mSelectedMemberData keeps its previous value.
        if (mSelectedMemberID != -1L && teamMembers.containsKey(mSelectedMemberID)) {
            mSelectedMemberData = teamMembers.get(mSelectedMemberID);
        }

        ArrayList<EventMemberData> listMember = new ArrayList<>(teamMembers.values());
        // Only Route rides are sorted with the comparator. Other modes list members in HashMap
        // iteration order, which can change between updates.
        if (mGoType == GoType.Route) {
            Collections.sort(listMember, new EventMemberDataComparator());
        }

        // The list is refilled in place rather than replaced, then the adapter is told to redraw.
        mMemberDataList.clear();
        mMemberDataList.addAll(listMember);
        mMemberAdapter.notifyDataSetChanged();
    }

    private void refreshDashboard(FieldData fieldData) {
        // The first dashboard (site 0) is refreshed only for Route rides. The second (site 1) is
        // refreshed for every ride.
        if (mGoType == GoType.Route) {
            setDashboardValue(mlistDashboard1, mDashboardAdapter1, 0, fieldData);
        }
        setDashboardValue(mlistDashboard2, mDashboardAdapter2, 1, fieldData);
    }

    private void refreshChart(FieldData fieldData) {
        if (fieldData != null) {
            // Chart x value in whole seconds: elapsed timer time plus the seconds skipped with
            // Next. For example, 125999 ms and 30 skipped seconds give 125 + 30 = 155; integer
            // division drops the 999 ms.
            long sec = (fieldData.timerTimeMS / 1000L) + totalRemainSec;
            // Only positive readings are plotted, so zero or missing sensor values leave gaps in a
            // series instead of drops to 0.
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
            // The challenge series take values from the route challenge, the training challenge
            // and the selected team member. Each source that is present adds its own point at the
            // same x.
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
        // Runs even when fieldData is null, so the chart dashboard is still refreshed without new
        // points.
        setDashboardChart(mlistChart2, mChartAdapter2, 1, fieldData);
    }

    private void setDashboardValue(List<Dashboard> lisDashBoard, DashboardAdapter adapter, int siteID, FieldData fieldData) {
        List<Dashboard> listItemRecord = new ArrayList<>();

        // The setting is a comma-separated list of item IDs for this site, ride mode and challenge
        // mode. When it is null, the dashboard list and adapter are left unchanged.
        String setting = DashboardSettingFragment.getDashboardSetting(GoActivity.this, siteID, DashboardType.Value, mRideMode, mChallengeMode);
        if (setting != null) {
            String[] array = setting.split(",");

            for (String id : array) {
                // An ID that fails to parse falls back to the timer item, so "3,x" yields item 3
                // followed by a timer item.
                int itemId = Dashboard.TYPE_timerTimeMS;
                try {
                    itemId = Integer.parseInt(id);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Stays empty when fieldData is null, so each configured item still gets a tile,
                // just with no value.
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

                    // Challenge items are filled only from sources that are present; with none
                    // present they stay empty.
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

            lisDashBoard.clear();
            lisDashBoard.addAll(listItemRecord);
            adapter.notifyDataSetChanged();
        }
    }

}
