package com.belleria.workoutplus.go;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.google.android.libraries.maps.OnMapReadyCallback;
import com.belleria.sportmanager.datamanager.datamodel.ChallengeRouteData;
import com.belleria.sportmanager.datamanager.datamodel.FieldData;
import com.belleria.sportmanager.datamanager.datamodel.RouteData;
import com.belleria.sportmanager.datamanager.team.route.EventMemberData;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.adapter.DashboardAdapter;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Dashboard;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.Profile;
import com.belleria.workoutplus.event.WaitingRoomFragment;
import com.belleria.workoutplus.ride.DialogSetGoalFragment;
import com.belleria.workoutplus.view.MyAppActivity;
import com.belleria.workoutplus.view.MyChartUtils;
import com.belleria.workoutplus.view.MyLineChart;

import java.util.ArrayList;
import java.util.List;

public class GoActivity extends MyAppActivity implements View.OnClickListener, OnMapReadyCallback,
        DashboardAdapter.OnScopeClickListener,
        WaitingRoomFragment.WaitingRoomCallback,
        DialogSetGoalFragment.SetGoalListener {

    public static final String TAG = GoActivity.class.getSimpleName();

    public enum GoType {FreeRide, Plan, Route}

    private GoType mGoType = GoType.FreeRide;

    private Profile mProfile;
    private Plan mPlan;
    private RouteData mRouteData;

    private long totalRemainSec;

    private List<Dashboard> mlistChart2 = new ArrayList<>();
    private List<Entry> entryAltValues;
    public List<Entry> entry_speedKMH;
    public List<Entry> entry_cadence;
    public List<Entry> entry_power;
    public List<Entry> entry_heartRate;
    public List<Entry> entry_3sPower;
    public List<Entry> entry_30sPower;
    public List<Entry> entry_3MinsPower;
    public List<Entry> entry_20MinsPower;
    private List<Entry> entryTargetFTPMax;
    private List<Entry> entryTargetFTPMin;
    private List<Entry> entryTargetHRMMax;
    private List<Entry> entryTargetHRMMin;
    public List<Entry> entry_Challenge_speedKMH;
    public List<Entry> entry_Challenge_power;
    public List<Entry> entry_Challenge_heartRate;

    private TextView mtvSlope;
    private TextView mtvUnitX;
    private TextView mtvUnitY;

    private RideMode mRideMode = RideMode.Personal;

    private ChallengeMode mChallengeMode = ChallengeMode.OFF;

    private void setDashboardChart(List<Dashboard> list, DashboardAdapter adapter, int position, FieldData fieldData) {

        // 設定 chart item 詳細列表
        String setStr = DashboardSettingFragment.getDashboardSetting(this, position, DashboardType.Chart, mRideMode, mChallengeMode);
        // A null setting string changes nothing, and the adapter is not notified.
        if (setStr != null) {
            String[] settings = setStr.split(",");
            for (int i = 0; i < settings.length; i++) {
                // If a setting item fails to parse as an integer, this heart-rate default is kept
                // for that slot.
                int type = Dashboard.TYPE_heartRate;
                try {
                    type = Integer.parseInt(settings[i]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // With field data, the existing dashboards are updated by index, so the list must
                // already hold one item per setting. Without field data, new items are appended
                // instead.
                if (fieldData != null) {
                    // Chart x is whole seconds of timer time plus totalRemainSec. For example,
                    // 125400 ms with totalRemainSec 0 gives 125, since the division truncates. A
                    // readout is shown only when the newest sample sits at exactly this x.
                    long entryX = (fieldData.timerTimeMS / 1000L) + totalRemainSec;
                    String value = "";
                    String value2 = "";
                    List<Entry> mEntrys1 = null;
                    List<Entry> mEntrys2 = null;

                    if (type == Dashboard.TYPE_speedKMH) {
                        mEntrys1 = entry_speedKMH;
                        mEntrys2 = entry_Challenge_speedKMH;

                        // A stale or missing latest sample shows "-" rather than an old value.
                        Entry entry = (entry_speedKMH.isEmpty()) ? null : entry_speedKMH.get(entry_speedKMH.size() - 1);
                        if (entry != null && entry.getX() == entryX) {
                            value += entry.getY();
                        } else {
                            value += "-";
                        }

                        Entry entry2 = (entry_Challenge_speedKMH.isEmpty()) ? null : entry_Challenge_speedKMH.get(entry_Challenge_speedKMH.size() - 1);
                        if (entry2 != null && entry2.getX() == entryX) {
                            value2 += entry2.getY();
                        } else {
                            // A missing challenger sample leaves the second readout blank instead
                            // of "-".
                            value2 += "";
                        }
                    }
                    // Cadence and the averaged power types have no challenger series, so mEntrys2
                    // stays null.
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

                    Dashboard dashboard = list.get(i);

                    // When the slot's type changed, old target lines are cleared before the new
                    // series is attached, and targets are set again. When the type is unchanged,
                    // the target lists already in place are kept.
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
                    // The x range is recomputed on every update so the sliding scopes follow
                    // elapsed time.
                    setDashboardChartScopeMaxMin(dashboard, entryX);
                } else {
                    // The default scope depends on the ride type: Plan uses a 10-minute window,
                    // Route 5 minutes, and FreeRide the whole ride.
                    Dashboard dashboard = new Dashboard(type, null, null);
                    if (mGoType == GoType.Plan) {
                        dashboard.mChartScope = Dashboard.ChartScope.SCOPE_10;
                    } else if (mGoType == GoType.Route) {
                        dashboard.mChartScope = Dashboard.ChartScope.SCOPE_5;
                    } else if (mGoType == GoType.FreeRide) {
                        dashboard.mChartScope = Dashboard.ChartScope.SCOPE_All;
                    }
                    setDashboardChartTarget(dashboard);
                    // New dashboards start with their range computed at elapsed time 0.
                    setDashboardChartScopeMaxMin(dashboard, 0f);
                    list.add(dashboard);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets target lines for power and heart-rate charts; other types are left untouched. All power
     * variants share the FTP targets.
     */
    private void setDashboardChartTarget(Dashboard chartDashboard) {
        // target line setting
        if (mGoType == GoType.Plan) {
            // In a plan, targets are the plan's per-time max/min entry lists.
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
                // Outside plans, the profile's FTP or heart-rate value is used as a fixed maximum.
                chartDashboard.targetMaximum = mProfile.ftp;
                chartDashboard.targetMinimum = -1;
            } else if (chartDashboard.type == Dashboard.TYPE_heartRate) {
                chartDashboard.targetMaximum = mProfile.hr;
                chartDashboard.targetMinimum = -1;
            }
        }
    }

    /**
     * Sets the x-axis range in seconds from the chart scope and the current elapsed time.
     */
    private void setDashboardChartScopeMaxMin(Dashboard chartDashboard, float xAxisMaximum) {
        if (chartDashboard.mChartScope == Dashboard.ChartScope.SCOPE_All) {
            if (mGoType == GoType.Plan) {
                // In a plan, the whole-ride scope always spans the full plan duration, whatever
                // the elapsed time.
                chartDashboard.xAxisMaximum = mPlan.getDuration_sec();
                chartDashboard.xAxisMinimum = -1;
            } else {
                // 依經過秒數決定圖表的最大值，超過 14400 秒時直接使用該值
                float max;
                // Rounds up to the next 30-minute, 1-hour, 2-hour, 3-hour or 4-hour bucket. For
                // example, 5000 s gives 7200. Past 4 hours the axis ends at the elapsed time
                // itself.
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
            // This is a 300 s window ending at the current time. At 1000 s it spans 700–1000. At
            // 120 s it spans 0–300, with the minimum raised to 1.
            float min = xAxisMaximum - 300;
            min = (min < 0) ? 0 : min;

            chartDashboard.xAxisMaximum = 300 + min;
            chartDashboard.xAxisMinimum = (min < 1) ? 1 : min;
        } else if (chartDashboard.mChartScope == Dashboard.ChartScope.SCOPE_10) {
            // This is a 600 s window with the current time 480 s in, leaving 120 s ahead visible.
            // At 1000 s it spans 520–1120. Before 480 s it spans 1–600.
            float min = xAxisMaximum - 480;
            min = (min < 0) ? 0 : min;

            chartDashboard.xAxisMaximum = 600 + min;
            chartDashboard.xAxisMinimum = (min < 1) ? 1 : min;
        }
    }

    @Override
    public void onScopeClick(int position) {
        // Toggles the scope. Plans switch between whole-plan and 10-minute views, and other types
        // between whole-ride and 5-minute views; any other scope is left as is.
        Dashboard chartDashboard = mlistChart2.get(position);

        if (mGoType == GoType.Plan) {
            if (chartDashboard.mChartScope == Dashboard.ChartScope.SCOPE_All) {
                chartDashboard.mChartScope = Dashboard.ChartScope.SCOPE_10;
            } else if (chartDashboard.mChartScope == Dashboard.ChartScope.SCOPE_10) {
                chartDashboard.mChartScope = Dashboard.ChartScope.SCOPE_All;
                // Only this switch recomputes the range at once. The others take effect at the
                // next update.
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

    private MyLineChart mChartAlt;

    /**
     * Draws the route altitude profile with markers for the rider and, if present, a challenger.
     * Without route data nothing is drawn.
     */
    private void setAltChart(FieldData fieldData, ChallengeRouteData challengeRouteData,
                             EventMemberData challengeMember) {
        if (mRouteData == null) { // no Route data
            return;
        }

        // The profile is built once, on the first call. The altitude list is read at the same
        // indices as the distance list, so both must have the same length.
        if (entryAltValues.isEmpty()) {
            ArrayList<Float> distMList = mRouteData.getVertexDistM();
            ArrayList<Float> altMList = mRouteData.getVertexAltMList();

            int size = distMList.size();
            for (int i = 0; i < size; i++) {
                // Vertex distance is stored in metres. It is shown in km, or converted to miles
                // and feet when the unit setting is not "Kilometers".
                float distKM = distMList.get(i) / 1000f;
                float altM = altMList.get(i);
                if (!Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Kilometers")) {//mi
                    distKM = (float) (distKM * Utils.CONVERT_VALUE_KM_MI);
                    altM = (float) (altM * Utils.CONVERT_VALUE_M_FT);
                }
                entryAltValues.add(new Entry(distKM, altM));
            }

            // The axis unit labels are set only here, together with the one-time profile build.
            if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Kilometers")) {
                mtvUnitX.setText("km");
                mtvUnitY.setText("m");
            } else {
                mtvUnitX.setText("mi");
                mtvUnitY.setText("ft");
            }
        }

        if (fieldData != null) {
            float altitude;
            List<Entry> mEntrys1 = new ArrayList<>();
            if (fieldData.getNowLatLong() != null) {
                altitude = fieldData.getNowLatLong().altitude;
            } else {
                Log.d(TAG, "fieldData.getNowLatLong() == null");
                // Without a current position, the marker is still added, with a NaN altitude.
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
                    // A member with no riding data is placed at the first profile point. This
                    // needs the route to have at least one vertex.
                    mEntrys2.add(entryAltValues.get(0));
                }

                highlights = new Highlight[]{
                        new Highlight(challengeMember.distMOnRoute / 1000f, Float.NaN, 2),
                        new Highlight(fieldData.distMOnRoute / 1000f, Float.NaN, 3)
                };
            } else {
                // With no challenger, highlight 2 gets a NaN x.
                highlights = new Highlight[]{
                        new Highlight(Float.NaN, Float.NaN, 2),
                        new Highlight(fieldData.distMOnRoute / 1000f, Float.NaN, 3)
                };
            }

            // The challenger series is passed before the rider's own series, in line with
            // highlight indices 2 and 3.
            MyChartUtils.setChartData2(mChartAlt, entryAltValues, null, mEntrys2, mEntrys1,
                    highlights);
            double slope = fieldData.slope;
            // The slope is shown to one decimal with a percent sign; for example, 3.46 gives
            // "3.5%".
            mtvSlope.setText(String.format("%.1f", slope) + "%");
        }
    }
}
