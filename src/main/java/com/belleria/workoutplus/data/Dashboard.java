/*
 * Holds one dashboard tile or chart. An integer type code decides its localized title, its unit
 * and how its raw string value is turned into display text. Optional entry lists carry the chart
 * points and the upper and lower target bands. getTitle, getSettingTitle, getFormatValue and
 * getUnit each branch on the same codes and read the application context, the unit setting and,
 * for the goal type, the shared RideManager singleton. Values are stored as strings and parsed
 * again on every format call, so a bad value shows as a placeholder rather than throwing. Entry
 * lists are created on first use and later cleared in place, so anyone holding one of them sees it
 * change.
 */
package com.belleria.workoutplus.data;

import com.github.mikephil.charting.data.Entry;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.target.TargetType;
import com.belleria.workoutplus.ride.RideManager;

import java.util.ArrayList;
import java.util.List;

public class Dashboard {
    /**
     * 儀表板資料型態
     */
    public static int TYPE_timerTimeMS = 0;
    /**
     * Goal and challenge codes lie outside the 0 to 12 range of the plain codes, so each code is
     * distinct. Every branching method compares codes with == and returns an empty string or -1
     * for a code it does not name.
     */
    public static int TYPE_Goal = 30;
    public static int TYPE_speedMS = 1;
    public static int TYPE_speedKMH = 2;
    public static int TYPE_cadence = 3;
    public static int TYPE_power = 4;
    public static int TYPE_heartRate = 5;
    public static int TYPE_totalDistM = 6;
    public static int TYPE_kilocalorie = 7;
    public static int TYPE_3sPower = 8;
    public static int TYPE_30sPower = 9;
    public static int TYPE_3MinsPower = 10;
    public static int TYPE_20MinsPower = 11;
    public static int TYPE_remainDistM = 12;
    /**
     * Each challenge code shares the title, unit and value formatting of its plain counterpart;
     * only getSettingTitle adds a (Challenge) suffix to tell them apart.
     */
    public static int TYPE_Challenge_speedKMH = 20;
    public static int TYPE_Challenge_totalDistM = 21;
    public static int TYPE_Challenge_power = 22;
    public static int TYPE_Challenge_heartRate = 23;

    /**
     * 目標值軸長度種類
     */
    public enum ChartScope{
        /**
         * mChartScope defaults to SCOPE_All, while xAxisMaximum separately defaults to the float
         * SCOPE_30, which is 1800.
         */
        SCOPE_5,
        SCOPE_10,
        SCOPE_All
    }

    /**
     * Each scope is a number of minutes times 60, e.g. SCOPE_5 = 300, SCOPE_8 = 480 and SCOPE_240
     * = 14400; SCOPE_NONE is -1, the same value xAxisMinimum and both target bounds start at.
     */
    public static final float SCOPE_NONE = -1;
    public static final float SCOPE_5 = 5 * 60;
    public static final float SCOPE_10 = 10 * 60;
    public static final float SCOPE_30 = 30 * 60;
    public static final float SCOPE_60 = 60 * 60;
    public static final float SCOPE_120 = 2 * 60 * 60;
    public static final float SCOPE_180 = 3 * 60 * 60;
    public static final float SCOPE_240 = 4 * 60 * 60;
    public static final float SCOPE_8 = 8 * 60;

    /**
     * 資料型態
     */
    public int type = TYPE_timerTimeMS;
    /**
     * 數值;
     */
    public String value = "";
    /**
     * A second raw value that getFormatValue2 formats with the same type rules as value; getUnit
     * reads only value, never this one.
     */
    public String value2 = "";
    /**
     * X軸長度種類
     */
    public ChartScope mChartScope = ChartScope.SCOPE_All;
    /**
     * X軸長度最大值
     */
    public float xAxisMaximum = SCOPE_30;
    /**
     * X軸長度最小值
     */
    public float xAxisMinimum = -1;
    /**
     * Y軸長度最大目標值
     */
    public float targetMaximum = -1;
    /**
     * Y軸長度最小目標值
     */
    public float targetMinimum = -1;

    /**
     * 數值資料清單
     */
    public List<Entry> entryValues, entryValues2;
    /**
     * 目標數值資料清單上限 For Graph
     */
    public List<Entry> entryTargetMax;
    /**
     * 目標數值資料清單下限 For Graph
     */
    public List<Entry> entryTargetMin;

    /**
     * Builds a text tile; the entry lists stay null until appendEntry, appendEntrys or setEntrys
     * creates them.
     */
    public Dashboard(int type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Copies both lists through setEntrys, so later changes to the caller's lists do not reach
     * this tile; a null list leaves that series null.
     */
    public Dashboard(int type, List<Entry> values, List<Entry> values2) {
        this.type = type;
        setEntrys(values, values2);
    }

    public String getTitle() {
        // Challenge codes reuse their plain title here, and the windowed power types get short
        // power titles rather than the recent-power titles used in settings.
        if (type == TYPE_timerTimeMS) return MainApplication.mContext.getString(R.string.timerTimeMS_Title);
        else if (type == TYPE_speedMS) return MainApplication.mContext.getString(R.string.speedMS_Title);
        else if (type == TYPE_speedKMH || type == TYPE_Challenge_speedKMH) return MainApplication.mContext.getString(R.string.speedKMH_Title);
        else if (type == TYPE_cadence) return MainApplication.mContext.getString(R.string.cadence_Title);
        else if (type == TYPE_power || type == TYPE_Challenge_power) return MainApplication.mContext.getString(R.string.power_Title);
        else if (type == TYPE_heartRate || type == TYPE_Challenge_heartRate) return MainApplication.mContext.getString(R.string.heartRate_Title);
        else if (type == TYPE_totalDistM || type == TYPE_Challenge_totalDistM) return MainApplication.mContext.getString(R.string.totalDistM_Title);
        else if (type == TYPE_remainDistM) return MainApplication.mContext.getString(R.string.remainDist);
        else if (type == TYPE_kilocalorie) return MainApplication.mContext.getString(R.string.kilocalorie_Title);
        else if (type == TYPE_3sPower) return MainApplication.mContext.getString(R.string.power_3s);
        else if (type == TYPE_30sPower) return MainApplication.mContext.getString(R.string.power_30s);
        else if (type == TYPE_3MinsPower) return MainApplication.mContext.getString(R.string.power_3m);
        else if (type == TYPE_20MinsPower) return MainApplication.mContext.getString(R.string.power_20m);
        else if (type == TYPE_Goal) {
            // With no current target only the goal label is returned. Otherwise the target's
            // measure is appended in parentheses, e.g. a DISTANCE target gives the goal label
            // followed by the distance title.
            String title = MainApplication.mContext.getString(R.string.goal_column);
            RideManager mRideManager = RideManager.getInstance();
            if (mRideManager.isNullTarget())
                return title;
            else {
                String type_str = null;
                TargetType mTargetType = mRideManager.getCurrentTarget().getTargetType();
                switch (mTargetType) {
                    case DISTANCE: {
                        type_str = MainApplication.mContext.getString(R.string.totalDistM_Title);
                        break;
                    }
                    case CALORIES: {
                        type_str = MainApplication.mContext.getString(R.string.kilocalorie_Title);
                        break;
                    }
                    case TIME_Min: {
                        type_str = MainApplication.mContext.getString(R.string.timerTimeMS_Title);
                        break;
                    }
                }
                return title + "(" + type_str + ")";
            }
        }
        else return "";
    }

    /**
     * Unlike getTitle, adds a (Challenge) suffix for challenge codes, uses the recent-power titles
     * for the windowed power types, and returns the bare goal label without asking RideManager.
     */
    public String getSettingTitle() {
        if (type == TYPE_timerTimeMS) return MainApplication.mContext.getString(R.string.timerTimeMS_Title);
        else if (type == TYPE_speedMS) return MainApplication.mContext.getString(R.string.speedMS_Title);
        else if (type == TYPE_speedKMH || type == TYPE_Challenge_speedKMH) return MainApplication.mContext.getString(R.string.speedKMH_Title) + (type==TYPE_Challenge_speedKMH?"(Challenge)":"");
        else if (type == TYPE_cadence) return MainApplication.mContext.getString(R.string.cadence_Title);
        else if (type == TYPE_power || type == TYPE_Challenge_power) return MainApplication.mContext.getString(R.string.power_Title) + (type==TYPE_Challenge_power?"(Challenge)":"");
        else if (type == TYPE_heartRate || type == TYPE_Challenge_heartRate) return MainApplication.mContext.getString(R.string.heartRate_Title) + (type==TYPE_Challenge_heartRate?"(Challenge)":"");
        else if (type == TYPE_totalDistM || type == TYPE_Challenge_totalDistM) return MainApplication.mContext.getString(R.string.totalDistM_Title) + (type==TYPE_Challenge_totalDistM?"(Challenge)":"");
        else if (type == TYPE_remainDistM) return MainApplication.mContext.getString(R.string.remainDist);
        else if (type == TYPE_kilocalorie) return MainApplication.mContext.getString(R.string.kilocalorie_Title);
        else if (type == TYPE_3sPower) return MainApplication.mContext.getString(R.string.recent3sPower_Title);
        else if (type == TYPE_30sPower) return MainApplication.mContext.getString(R.string.recent30sPower_Title);
        else if (type == TYPE_3MinsPower) return MainApplication.mContext.getString(R.string.recent3MinsPower_Title);
        else if (type == TYPE_20MinsPower) return MainApplication.mContext.getString(R.string.recent20MinsPower_Title);
        else if (type == TYPE_Goal) return MainApplication.mContext.getString(R.string.goal_column);
        else return "";
    }
    /**
     * 格式數值;
     */

    public String getFormatValue() {
        // Both public formatters share one private method, so value and value2 follow identical
        // rules for the current type.
        return getFormatValue(value);
    }

    public String getFormatValue2() {
        return getFormatValue(value2);
    }

    /**
     * Each branch parses the raw string for its type. A null or unparsable string is caught and
     * turned into -1, so it shows the same placeholder as a stored -1.
     */
    private String getFormatValue(String value) {
        if (type == TYPE_timerTimeMS) {
            long valueMS;
            try{
                valueMS = Long.valueOf(value);
            }catch (NumberFormatException nfe){
                nfe.printStackTrace();
                valueMS = -1;
            }
            // Milliseconds are cut to whole seconds by integer division before Utils.getDuration,
            // e.g. 65432 becomes 65.
            if (valueMS == -1)
                return "--:--:--";
            else
                return Utils.getDuration(valueMS / 1000);

        } else if (type == TYPE_speedMS || type == TYPE_speedKMH || type == TYPE_Challenge_speedKMH) {
            float value_float;
            try{
                value_float = Float.valueOf(value);
            }catch (Exception e){
                e.printStackTrace();
                value_float = -1;
            }

            if (value_float == -1)
                return "-";
            else {
                double mValue = value_float;
                // In Miles mode the metric speed is scaled: m/s by CONVERT_VALUE_M_FT and km/h by
                // CONVERT_VALUE_KM_MI, which gives the ft/s and mi/h that getUnit reports.
                if(Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Miles")){
                    if(type == TYPE_speedMS)
                        mValue *= Utils.CONVERT_VALUE_M_FT;
                    else if(type == TYPE_speedKMH || type == TYPE_Challenge_speedKMH)
                        mValue *= Utils.CONVERT_VALUE_KM_MI;
                }
                // %.2f rounds to two places in the default locale, e.g. 3.456 becomes 3.46.
                return String.format("%.2f", mValue);
            }

        } else if (type == TYPE_cadence || type == TYPE_power || type == TYPE_heartRate || type == TYPE_3sPower || type == TYPE_30sPower || type == TYPE_3MinsPower || type == TYPE_20MinsPower || type == TYPE_Challenge_power || type == TYPE_Challenge_heartRate) {
            int value_int;
            try{
                value_int = Integer.valueOf(value);
            }catch (NumberFormatException nfe){
                nfe.printStackTrace();
                value_int = -1;
            }

            if (value_int == -1)
                return "-";
            else
                return value;

        } else if (type == TYPE_totalDistM || type == TYPE_Challenge_totalDistM || type == TYPE_remainDistM) {
            float value_float;
            try{
                value_float = Float.valueOf(value);
            }catch (Exception e){
                e.printStackTrace();
                value_float = -1;
            }

            if (value_float == -1)
                return "-";
            else {
                // The same parsed distance goes to Utils.getFormatDistance_Unit in getUnit, so the
                // number and its unit are chosen from one value.
                return Utils.getFormatDistance_Value(value_float);
            }
        } else if (type == TYPE_kilocalorie) { // 卡路里
            double value_double;
            try{
                value_double = Double.valueOf(value);
            }catch (Exception e){
                e.printStackTrace();
                value_double = -1;
            }

            if (value_double == -1)
                return "-";
            else
                return String.format("%.1f", value_double);

        } else if (type == TYPE_Goal) {
            RideManager mRideManager = RideManager.getInstance();
            // The goal tile ignores value and asks the shared RideManager on every call, so its
            // text follows the current target percent with no setter here.
            if (mRideManager.isNullTarget())
                return "-";
            else {
                return String.valueOf(mRideManager.getTargetPercent());
            }
        } else
            return "";
    }

    /**
     * 取得單位文字;
     */
    public String getUnit() {
        // Speed units follow the unit setting, and only the exact text "Kilometers" selects the
        // metric units; any other setting gives ft/s or mi/h.
        if (type == TYPE_timerTimeMS) {
            return MainApplication.mContext.getString(R.string.timerTimeMS_Unit);
        } else if (type == TYPE_speedMS) {
            if(Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Kilometers"))
                return "m/s";
            else
                return "ft/s";
        } else if (type == TYPE_speedKMH || type == TYPE_Challenge_speedKMH) {
            if(Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Kilometers"))
                return "km/h";
            else
                return "mi/h";
        } else if (type == TYPE_cadence) {
            return MainApplication.mContext.getString(R.string.cadence_Unit);
        } else if (type == TYPE_power || type == TYPE_3sPower || type == TYPE_30sPower || type == TYPE_3MinsPower || type == TYPE_20MinsPower || type == TYPE_Challenge_power) {
            return MainApplication.mContext.getString(R.string.power_Unit);
        } else if (type == TYPE_heartRate || type == TYPE_Challenge_heartRate) {
            return MainApplication.mContext.getString(R.string.heartRate_Unit);
        } else if (type == TYPE_totalDistM || type == TYPE_Challenge_totalDistM || type == TYPE_remainDistM) { // 距離單位
            // The distance unit is chosen from the parsed primary value; if parsing fails, -1 is
            // passed on to Utils.getFormatDistance_Unit.
            float mValue = -1;
            try {
                mValue = Float.valueOf(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return Utils.getFormatDistance_Unit(mValue);
        } else if (type == TYPE_kilocalorie) {
            return MainApplication.mContext.getString(R.string.kilocalorie_Unit);
        } else if (type == TYPE_Goal) {
            return "%";
        } else
            return "";
    }

    /**
     * 附加X軸及Y軸資料清單
     */
    public void appendEntry(Entry value, Entry value2) {
        // A list is created on the first non-null entry for it. A null entry leaves its list
        // untouched, so the two series can grow to different lengths.
        if (value != null) {
            if (entryValues == null)
                entryValues = new ArrayList<>();
            entryValues.add(value);
        }
        if (value2 != null) {
            if (entryValues2 == null)
                entryValues2 = new ArrayList<>();
            entryValues2.add(value2);
        }
    }

    /**
     * Like appendEntry, but adds whole lists; a null list is skipped, and that series keeps what
     * it had.
     */
    public void appendEntrys(List values, List values2) {
        if (values != null) {
            if (entryValues == null)
                entryValues = new ArrayList<>();
            entryValues.addAll(values);
        }
        if (values2 != null) {
            if (entryValues2 == null)
                entryValues2 = new ArrayList<>();
            entryValues2.addAll(values2);
        }
    }

    /**
     * 設定X及Y軸資料清單
     */
    public void setEntrys(List values, List values2){
        // Both series are cleared before either is refilled, so passing null for one list leaves
        // that series empty instead of keeping its old points.
        if (entryValues != null)
            entryValues.clear();
        if (entryValues2 != null)
            entryValues2.clear();

        if (values != null) {
            if (entryValues == null)
                entryValues = new ArrayList<>();
            entryValues.addAll(values);
        }

        if (values2 != null) {
            if (entryValues2 == null)
                entryValues2 = new ArrayList<>();
            entryValues2.addAll(values2);
        }
    }

    /**
     * Empties the series in place but keeps the list objects, so getyAxisMaximum sees them as
     * empty and returns its per-type default.
     */
    public void clearEntrys(){
        if (entryValues != null)
            entryValues.clear();
        if (entryValues2 != null)
            entryValues2.clear();
    }

    /**
     * Empties both target band lists in place and keeps the objects, just as clearEntrys does for
     * the data series.
     */
    public void clearTargetEntrys(){
        if (entryTargetMax != null)
            entryTargetMax.clear();
        if (entryTargetMin != null)
            entryTargetMin.clear();
    }
    /**
     * 設定目標X及Y軸資料清單
     */
    public void setTargetEntrys(List values, List values2){
        // values fills the upper band and values2 the lower band; both are cleared first, so a
        // null argument leaves that band empty.
        if (entryTargetMax != null)
            entryTargetMax.clear();
        if (entryTargetMin != null)
            entryTargetMin.clear();

        if (values != null) {
            if (entryTargetMax == null)
                entryTargetMax = new ArrayList<>();
            entryTargetMax.addAll(values);
        }
        if (values2 != null) {
            if (entryTargetMin == null)
                entryTargetMin = new ArrayList<>();
            entryTargetMin.addAll(values2);
        }
    }

    /**
     * 取得Y軸最大值
     */
    public float getyAxisMaximum(){
        // A fixed default maximum is given only while both series are null or empty: 80 for km/h
        // speed, 150 for cadence, 400 for any plain or windowed power type and 230 for heart rate.
        // Once any point exists, and for every other type, it returns -1.
        if ((entryValues == null || entryValues.isEmpty()) && (entryValues2 == null || entryValues2.isEmpty())) {
            if(type == TYPE_speedKMH)
                return 80f;
            else if(type == TYPE_cadence)
                return 150f;
            else if(type == TYPE_power || type == TYPE_3sPower || type == TYPE_30sPower || type == TYPE_3MinsPower || type == TYPE_20MinsPower)
                return 400f;
            else if(type == TYPE_heartRate)
                return 230f;
        }
        return -1;
    }
}
