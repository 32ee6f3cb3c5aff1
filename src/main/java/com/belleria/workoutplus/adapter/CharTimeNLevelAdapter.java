/*
 * Builds each row of a list of charts for one workout record: a line chart of a sampled metric
 * series with an average line and text, plus an optional horizontal bar chart showing how a level
 * breakdown splits into percentages. getView reads one map per row, passes the series to
 * fairSetting, which samples it, picks the average from RecordData or from the samples, and then
 * calls setupDataset and setupChart. When the map has a "level" entry, setLevelBarChart styles the
 * bar chart and setLevelData fills it. The inner formatter classes turn raw chart values into axis
 * and bar labels. The fields avg_status and avt_t carry state from one row's build to the next.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CharTimeNLevelAdapter extends BaseAdapter {


    /**
     * One map per row, read by the keys "title", "value", "level", "level_title", "level_text" and
     * "colors".
     */
    private List<LinkedHashMap> mCharTimeMap;
    private Context mContext;
    /**
     * Used only to pick the sampling step in fairSetting, where it is halved and divided into the
     * series length.
     */
    private int width;
    private LayoutInflater mInflater;
    /**
     * Starts true and is set back to false after each line chart is built, so only branches that
     * set it again show an average on later rows.
     */
    private boolean avg_status = true;
    /**
     * Last average shown. It is shared across rows, so the fallback branches in fairSetting reuse
     * whatever an earlier row left here.
     */
    float avt_t = 0.0f;
    /**
     * Supplies the precomputed averages for speed, altitude, temperature, heart rate, cadence and
     * power. A value of -1 sends that metric to the fallback branch.
     */
    private RecordData myData;


    /**
     * Constructor
     *
     * @param context context used to inflate the item views
     */
    public CharTimeNLevelAdapter(Context context, List<LinkedHashMap> charMap, int width, RecordData myData) {

        this.mCharTimeMap = charMap;
        this.mContext = context;
        this.width = width;
        this.myData = myData;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mCharTimeMap.size();
    }

    @Override
    public Object getItem(int i) {
        return mCharTimeMap.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A new row view is inflated on every call, and the recycled view argument is not used, so
        // every chart starts empty.
        View itemView = mInflater.inflate(R.layout.item_chart_fragment_time, null);
        TextView chartTitleText = (TextView) itemView.findViewById(R.id.titleTV);
        LineChart chart = (LineChart) itemView.findViewById(R.id.chart);
        TextView averageText = (TextView) itemView.findViewById(R.id.avg_value);

        LinearLayout layoutLevel = (LinearLayout) itemView.findViewById(R.id.layoutLevel);
        TextView levelTitleText = (TextView) itemView.findViewById(R.id.level_title);
        HorizontalBarChart levelChart = (HorizontalBarChart) itemView.findViewById(R.id.chartLevel);
        TextView levelText = (TextView) itemView.findViewById(R.id.level_text);

        LinkedHashMap map = mCharTimeMap.get(position);
        // A null or empty map leaves the inflated row as the layout defines it, with no chart
        // data.
        if (map != null && map.size() > 0) {
            fairSetting(chartTitleText, chart, (String) map.get("title"), (List<Number>) map.get("value"), averageText);
            // The level section is filled only when a "level" key is present, and it is then made
            // visible. The "colors" entry is expected to be an int array such as HeartRate_COLORS
            // or Power_COLORS.
            if (map.containsKey("level")) {
                levelTitleText.setText((String) map.get("level_title"));
                levelText.setText((String) map.get("level_text"));
                layoutLevel.setVisibility(View.VISIBLE);
                setLevelBarChart(levelChart, (List<Integer>) map.get("level"), (int[]) map.get("colors"));
            }
        }


        return itemView;
    }

    /**
     * setting title, data, average line.
     *
     * @param chartTitleText
     * @param chart
     * @param title
     * @param value
     */
    private void fairSetting(TextView chartTitleText, LineChart chart, String title, List<Number> value, TextView averageText) {

        chartTitleText.setText(title);

        List<Entry> entries = new ArrayList<>();
        Integer valueI = 0;
        Float valueF = 0.0f;
        int count = 0;


        int interval = 1;
        // Step between sampled points. For example, width 400 with 1000 values gives 1000 / 200 =
        // 5, so points 1, 6, 11 and so on are plotted, 200 in total. A step of 0 (fewer values
        // than width / 2) is raised to 1, so every point is kept.
        int size = value.size() / (width / 2);
        Log.d("TAG_TIMEINT", width + "/" + value.size() + "/" + size);
        if (size == 0) {
            size = 1;
        }
        // i is a 1-based position: it becomes the entry's x value and reads element i - 1. count
        // tracks the number of sampled points, so the later sum / count is the average of the
        // samples only.
        for (int i = interval; i <= value.size(); ) {
            count++;
            // The element type is decided from the first element alone. Float series add to valueF
            // and Integer series add to valueI.
            if (value.get(0) instanceof Float) {
                if (i == value.size()) {
                    entries.add(new Entry(i, (Float) value.get(i - 1)));
                } else {
                    entries.add(new Entry(i, (Float) value.get(i - 1)));
                }
                valueF = valueF + (Float) value.get(i - 1);
            } else if (value.get(0) instanceof Integer) {
                if (i == value.size()) {
                    entries.add(new Entry(i, (Integer) value.get(i - 1)));
                } else {
                    entries.add(new Entry(i, (Integer) value.get(i - 1)));
                }
                valueI = valueI + (Integer) value.get(i - 1);
            }
            i = i + size;
        }
        if (value != null && value.size() > 0) {
            LineDataSet dataSet = new LineDataSet(entries, title);
            setupDataset(dataSet);
            LineData data = new LineData();
            data.addDataSet(dataSet);

            String avgTitle = mContext.getResources().getString(R.string.record_avg) + " ";
            LimitLine ll = new LimitLine(0.0f, "");
            float avg = 0.0f;
            if (value.get(0) instanceof Float) {
                // Distance uses the sample average, divided by 1000 and rounded to one decimal.
                // For example, 2345 gives round(23.45) = 23, which shows as 2.3. In "Miles" mode
                // it is then scaled by Utils.CONVERT_VALUE_KM_MI and rounded again.
                avg = valueF / count;
                if (title.equals(mContext.getResources().getString(R.string.record_distance))) {
                    avg_status = true;
                    avt_t = (float) (Math.round((avg / 1000) * 10) / 10.0);
                    if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Miles")) {
                        avt_t = (float) (Math.round((avt_t) * Utils.CONVERT_VALUE_KM_MI * 10.0) / 10.0);
                    }
                    ll = new LimitLine((float) avt_t, "");
                    averageText.setText(avgTitle + avt_t);
                } else if (title.equals(mContext.getResources().getString(R.string.record_speed)) && myData.avgSpeed != -1) {
                    avg_status = true;
                    // The limit line uses the stored average speed in the chart's own units, while
                    // the text is scaled by 3.6, the same factor MyCustomSpeedAxisValueFormatter
                    // applies to the axis labels.
                    avt_t = (float) (Math.round(myData.avgSpeed * 10) / 10.0);
                    ll = new LimitLine((float) avt_t, "");
                    if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Miles")) {
                        ll = new LimitLine((float) (Math.round((avt_t) * Utils.CONVERT_VALUE_KM_MI * 10.0) / 10.0), "");
                    }
                    avt_t = avt_t * 3.6f;
                    if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Miles")) {
                        avt_t = (float) (Math.round((avt_t) * Utils.CONVERT_VALUE_KM_MI * 10.0) / 10.0);
                    }
                    averageText.setText(avgTitle + avt_t);
                } else if (title.equals(mContext.getResources().getString(R.string.record_altitude)) && myData.avgAltitude != -1) {
                    avg_status = true;
                    avt_t = (float) (Math.round(myData.avgAltitude * 10) / 10.0);
                    if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Miles")) {
                        avt_t = (float) (Math.round((avt_t) * Utils.CONVERT_VALUE_M_FT * 10.0) / 10.0);
                    }
                    ll = new LimitLine((float) avt_t, "");
                    averageText.setText(avgTitle + avt_t);
                } else if (title.equals(mContext.getResources().getString(R.string.record_temperature)) && myData.avgTemperature != -1) {
                    avg_status = true;
                    // In "Miles" mode the rounded temperature average goes through
                    // Utils.convertCelciusToFahrenheit and is rounded to one decimal again.
                    avt_t = (float) (Math.round(myData.avgTemperature * 10) / 10.0);
                    if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Miles")) {
                        avt_t = (float) (Math.round((Utils.convertCelciusToFahrenheit(avt_t)) * 10) / 10.0);
                    }
                    ll = new LimitLine((float) avt_t, "");

                    averageText.setText(avgTitle + avt_t);
                } else {
                    // Fallback for a Float series: avt_t is not recomputed here, so the text and
                    // line use the value left by an earlier row.
                    ll = new LimitLine((float) avt_t, "");
                    averageText.setText(avgTitle + avt_t);
                }

            } else if (value.get(0) instanceof Integer) {
                // An Integer series takes its average from RecordData, rounded to one decimal, for
                // heart rate, cadence and power. The sum valueI is not used here.
                if (title.equals(mContext.getResources().getString(R.string.record_heart_rate)) && myData.avgHeartRate != -1) {
                    avg_status = true;
                    avt_t = (float) (Math.round((myData.avgHeartRate) * 10) / 10.0);
                    ll = new LimitLine((float) avt_t, "");
                    averageText.setText(avgTitle + avt_t);
                } else if (title.equals(mContext.getResources().getString(R.string.record_tread_frequency)) && myData.avgCadence != -1) {
                    avg_status = true;
                    avt_t = (float) (Math.round((myData.avgCadence) * 10) / 10.0);
                    ll = new LimitLine((float) avt_t, "");
                    averageText.setText(avgTitle + avt_t);
                } else if (title.equals(mContext.getResources().getString(R.string.record_power)) && myData.avgPower != -1) {
                    avg_status = true;
                    avt_t = (float) (Math.round((myData.avgPower) * 10) / 10.0);
                    ll = new LimitLine((float) avt_t, "");
                    averageText.setText(avgTitle + avt_t);
                } else {
                    ll = new LimitLine((float) avt_t, "");
                    averageText.setText(avgTitle + avt_t);
                }

            }
            ll.setLineColor(mContext.getResources().getColor(R.color.colorBlue));
            ll.setLineWidth(1f);
            ll.setTextColor(mContext.getResources().getColor(R.color.colorBlue));
            ll.setTextSize(15f);
            ll.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);


            // The average line is drawn only when a branch set avg_status. The flag is then
            // cleared, so the next row must set it again or it shows the no-data text.
            if (avg_status) {
                avg_status = false;
                // The distance limit line is never added to the axis, so the distance average
                // appears only as text.
                if (!title.equals(mContext.getResources().getString(R.string.record_distance))) {
                    chart.getAxisLeft().addLimitLine(ll);
                }


            } else {
                averageText.setText(avgTitle + mContext.getString(R.string.no_data_na));
            }

            chart.setData(data);
            // Scaling is also turned off inside setupChart. The line here runs before setupChart
            // does.
            chart.setScaleEnabled(false);

            setupChart(chart, title);
        }


    }

    /**
     * setup Chart
     *
     * @param lineChart
     * @param title
     */
    private void setupChart(LineChart lineChart, String title) {
        Description description = new Description();
        description.setText("");
        lineChart.setDescription(description);
        lineChart.setScaleEnabled(false);
        // Disables the chart view itself, through View.setEnabled.
        lineChart.setEnabled(false);

        Legend l = lineChart.getLegend();
        l.setForm(Legend.LegendForm.NONE);
        l.setTextColor(mContext.getResources().getColor(R.color.colorTransparent));

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(false);
        xAxis.setTextSize(15f);
        xAxis.setTextColor(mContext.getResources().getColor(R.color.colorTextGray));
        // X values are 1-based sample positions from fairSetting. setAxisMinimum(0f) and
        // setSpaceMin leave room before the first point.
        xAxis.setValueFormatter(new MyCustomXAxisValueFormatter());
        xAxis.setAxisMinimum(0f);
        xAxis.setLabelCount(3);
        xAxis.setSpaceMin(10f);
        xAxis.setSpaceMax(50f);

        YAxis yAxis = lineChart.getAxisLeft();
        yAxis.setDrawAxisLine(false);
        yAxis.setTextSize(15f);
        yAxis.setTextColor(mContext.getResources().getColor(R.color.colorTextGray));
        if (title.equals(mContext.getResources().getString(R.string.record_distance))) {
            yAxis.setValueFormatter(new MyCustomYAxisValueFormatter());
        } else if (title.equals(mContext.getResources().getString(R.string.record_speed))) {
            yAxis.setValueFormatter(new MyCustomSpeedAxisValueFormatter());
        }
        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    /**
     * setup DataSet
     *
     * @param dataSet
     */
    private void setupDataset(LineDataSet dataSet) {
        dataSet.setDrawCircles(true);
        dataSet.setDrawVerticalHighlightIndicator(false);
        dataSet.setDrawHorizontalHighlightIndicator(false);
        dataSet.setDrawValues(false);
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataSet.setDrawCircles(false);
        dataSet.setLineWidth(1.5f);
        dataSet.setColor(mContext.getResources().getColor(R.color.colorBlue));
        dataSet.setCircleColor(mContext.getResources().getColor(R.color.colorBlue));
        dataSet.setCircleColorHole(mContext.getResources().getColor(R.color.colorBlue));
        dataSet.setFillDrawable(mContext.getResources().getDrawable(R.drawable.fillbackgroung));
        dataSet.setDrawFilled(true);
    }


    /**
     * Five-color palette for level bars, meant to be passed in through a row map's "colors" entry.
     */
    public static final int[] HeartRate_COLORS = {
            ColorTemplate.rgb("#888888"),
            ColorTemplate.rgb("#10a9ed"),
            ColorTemplate.rgb("#72eb24"),
            ColorTemplate.rgb("#ff9f0d"),
            ColorTemplate.rgb("#ff003b")
    };

    /**
     * Seven-color palette for level bars, used the same way as HeartRate_COLORS.
     */
    public static final int[] Power_COLORS = {
            ColorTemplate.rgb("#888888"),
            ColorTemplate.rgb("#10a9ed"),
            ColorTemplate.rgb("#72eb24"),
            ColorTemplate.rgb("#ffff00"),
            ColorTemplate.rgb("#ff9f0d"),
            ColorTemplate.rgb("#ff003b"),
            ColorTemplate.rgb("#7c01f9")
    };

    /**
     * setup level bar chart
     *
     * @param chart
     */
    private void setLevelBarChart(HorizontalBarChart chart, List<Integer> level, int colors[]) {
        chart.setScaleEnabled(false);
        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(true);

        chart.getDescription().setEnabled(false);
        chart.setMaxVisibleValueCount(60);
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);

        XAxis xl = chart.getXAxis();
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setDrawAxisLine(true);
        xl.setDrawGridLines(false);
        // Bars sit at x = 10, 20, 30 and so on, so a granularity of 10 gives one label per bar.
        // LevelXAxisValueFormatter turns those labels back into 1, 2, 3.
        xl.setGranularity(10f);

        xl.setTextColor(mContext.getResources().getColor(R.color.colorTextGray));
        xl.setValueFormatter(new LevelXAxisValueFormatter());


        YAxis yl = chart.getAxisLeft();
        yl.setDrawAxisLine(false);
        yl.setDrawGridLines(false);
        yl.setAxisMinimum(0f);
        yl.setTextColor(mContext.getResources().getColor(R.color.colorTransparent));

        YAxis yr = chart.getAxisRight();
        yr.setDrawAxisLine(true);
        yr.setDrawGridLines(false);
        yr.setAxisMinimum(0f);
        yr.setTextColor(mContext.getResources().getColor(R.color.colorTextGray));
        yr.setValueFormatter(new LevelYAxisValueFormatter());

        setLevelData(chart, level, colors);
        chart.setFitBars(true);

        Legend l = chart.getLegend();
        l.setForm(Legend.LegendForm.NONE);
        l.setTextColor(mContext.getResources().getColor(R.color.colorTransparent));
    }

    /**
     * setup level chart data as percentages of the total
     *
     * @param chart
     * @param level
     */
    private void setLevelData(HorizontalBarChart chart, List<Integer> level, int colors[]) {
        ArrayList<BarEntry> yVals = new ArrayList<>();
        int size = level.size();
        int total = 0;
        for (int i = 0; i < size; i++) {
            total = total + level.get(i);
        }
        Log.d("RecordChartTimeFragment", "==================total=" + total);
        int count = 0;
        for (int i = 0; i < size; i++) {
            float val = 0;
            if (total != 0) {
                val = ((level.get(i) * 1f) / total) * 100;
            }


            Log.d("RecordChartTimeFragment", "==================val=" + val);
            yVals.add(new BarEntry(++count * 10.0f, val));
        }


        // The chart always comes from a freshly inflated row in getView, so in that flow it has no
        // data and the else branch builds a new data set.
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet) chart.getData().getDataSetByIndex(0);
            set1.setValues(yVals);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();

        } else {
            BarDataSet set1;


            set1 = new BarDataSet(yVals, "DataSet 1");


            set1.setColors(colors);

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            BarData data = new BarData(dataSets);
            data.setValueTextSize(10f);
            data.setValueTextColor(mContext.getResources().getColor(R.color.colorTextGray));
            data.setValueFormatter(new LevelValueFormatter());
            // A width of 9 on bars spaced 10 apart leaves a gap of 1 unit between bars.
            data.setBarWidth(9.0f);

            chart.setData(data);
        }
    }


    public class LevelXAxisValueFormatter implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {

            // Maps a bar position back to its level number. For example, 30 / 10 gives 3.
            return ((int) value / 10) + "";
        }
    }

    public class LevelYAxisValueFormatter implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {

            // Drops the fraction from the percentage axis value. For example, 49.9 gives "49%".
            String val = (int) value + "%";
            return val + "";
        }
    }

    public class LevelValueFormatter implements IValueFormatter {


        public LevelValueFormatter() {
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {

            // Rounds half up before dropping the fraction. For example, 29.6 + 0.5 = 30.1, which
            // gives "30%".
            String val = (int) (value + 0.5) + "%";
            return (val) + "";
        }
    }


    public class MyCustomYAxisValueFormatter implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // Same scaling as the distance average text. For example, 2345 gives 2.3.
            return (float) (Math.round((value / 1000) * 10) / 10.0) + "";
        }
    }

    public class MyCustomSpeedAxisValueFormatter implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // Scales the axis value by 3.6 and rounds to one decimal, matching the speed average
            // text. For example, 5.0 gives 18.0.
            return (float) (Math.round((value * 3.6) * 10) / 10.0) + "";
        }
    }

    public class MyCustomXAxisValueFormatter implements IAxisValueFormatter {

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // The label is Utils.getDuration applied to the 1-based sample position, cast to long.
            String xlabel = Utils.getDuration((long) value);

            return xlabel;
        }
    }


}
