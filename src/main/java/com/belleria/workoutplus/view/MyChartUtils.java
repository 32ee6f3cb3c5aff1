/*
 * Static helpers that configure a MyLineChart and feed it data. initChart sets the fixed look of
 * the axes and the touch behaviour, and can pin two marker views. setChartData or setChartData2
 * builds four line data sets on the first call and on later calls only swaps their entries,
 * reaching each set by its index. setMaxMinChanged adjusts the axis ranges and the max and min
 * limit lines, with -1 meaning "not given". The two formatter factories supply x-axis labels for
 * distance or duration charts.
 */
package com.belleria.workoutplus.view;

import android.graphics.Color;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class MyChartUtils {

    public static final String TAG = MyChartUtils.class.getSimpleName();

    /**
     * Applies the fixed styling and returns the same chart instance. Pass null for mvs to leave
     * markers off, and null for xValueFormatter to keep the library's default x labels.
     */
    public static MyLineChart initChart(final MyLineChart chart, final MyMarkerView[] mvs, IAxisValueFormatter xValueFormatter) {
        chart.getDescription().setEnabled(false);
        chart.setNoDataText(MainApplication.mContext.getString(R.string.no_data));
        chart.setNoDataTextColor(MainApplication.mContext.getResources().getColor(R.color.colorBlue));
        chart.setDrawGridBackground(false);
        chart.setScaleEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.setExtraOffsets(0, 0, 20, 0);
        chart.getLegend().setEnabled(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setTextSize(12);
        xAxis.setGridColor(Color.parseColor("#30FFFFFF"));
        // Forces six evenly spaced labels; setMaxMinChanged may later switch to two labels for
        // short ranges.
        xAxis.setLabelCount(6, true);
        if (xValueFormatter != null) {
            xAxis.setValueFormatter(xValueFormatter);
        }
        YAxis leftYAxis = chart.getAxisLeft();
        leftYAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftYAxis.setDrawGridLines(false);
        leftYAxis.setTextColor(Color.WHITE);
        leftYAxis.setTextSize(12);
        leftYAxis.setYOffset(-3);
        // The y axis always starts at zero; setMaxMinChanged later changes only its maximum.
        leftYAxis.setAxisMinimum(0);
        leftYAxis.setLabelCount(4, true);
        leftYAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Rounds to whole numbers, so 12.6 shows as "13"; the number format follows the
                // default locale.
                return String.format("%.0f", value);
            }
        });

        // Only with markers does the chart get the pinned markers and a selection listener.
        // Highlighting by tap or drag is turned off, so highlights have to be set in code, as
        // setChartData2 does.
        if (mvs != null) {
            chart.setPinMarker(mvs);

            chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    // The chart holds the markers only weakly. If either one has been collected,
                    // they are pinned again from the mvs array this listener keeps, and the
                    // highlight is repeated so that the marker draws.
                    if (chart.isMarkerAllNull()) {
                        chart.setPinMarker(mvs);
                        chart.highlightValue(h);
                    }
                }

                @Override
                public void onNothingSelected() {}
            });

            chart.setHighlightPerDragEnabled(false);
            chart.setHighlightPerTapEnabled(false);
        } else {
            // Clears the view's touch listener on charts shown without markers.
            chart.setOnTouchListener(null);
        }

        chart.invalidate();

        return chart;
    }

    /**
     * Fills the chart with four lines at fixed indices: 0 primary, 1 secondary, 2 max and 3 min.
     * Null lists are treated as empty, so every data set exists even with no points. A null chart
     * is ignored.
     */
    public static void setChartData2(MyLineChart chart, List<Entry> primaryValues, List<Entry> secondaryValues, List<Entry> maxValues, List<Entry> minValues, Highlight highlights[]) {

        if (chart == null) {
            return;
        }

        if (primaryValues == null) {
            primaryValues = new ArrayList<Entry>();
        }

        if (secondaryValues == null) {
            secondaryValues = new ArrayList<Entry>();
        }

        if (maxValues == null) {
            maxValues = new ArrayList<Entry>();
        }

        if (minValues == null) {
            minValues = new ArrayList<Entry>();
        }

        // Once data exists, only the entries of the four existing sets are replaced and their
        // styling is kept. This path relies on the sets having been created by the branch below,
        // in that same order.
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            ((LineDataSet)chart.getData().getDataSetByIndex(0)).setValues(primaryValues);
            ((LineDataSet)chart.getData().getDataSetByIndex(1)).setValues(secondaryValues);
            ((LineDataSet)chart.getData().getDataSetByIndex(2)).setValues(maxValues);
            ((LineDataSet)chart.getData().getDataSetByIndex(3)).setValues(minValues);
            // The data first recalculates its value bounds, and then the chart rescales its axes
            // and offsets from those bounds.
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();

            if (highlights != null) {
                // A null array leaves any existing highlights as they are; otherwise these
                // highlights replace them.
                chart.highlightValues(highlights);
            }

            chart.invalidate();

        } else {

            // On the first call the sets are built. The two value series get smooth curves and max
            // and min get straight lines, with no circles or value labels. The highlight colour is
            // transparent, so a highlighted point shows only its marker and no crosshair lines.
            LineDataSet primarySet = new LineDataSet(primaryValues, "");
            primarySet.setColor(MainApplication.mContext.getResources().getColor(R.color.colorBlue));
            primarySet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            primarySet.setDrawCircles(false);
            primarySet.setDrawValues(false);
            // The primary series cannot be highlighted; the other three sets can.
            primarySet.setHighlightEnabled(false);
            primarySet.setHighLightColor(MainApplication.mContext.getResources().getColor(R.color.colorTransparent));
            LineDataSet secondarySet = new LineDataSet(secondaryValues, "");
            secondarySet.setColor(MainApplication.mContext.getResources().getColor(R.color.colorOrange));
            secondarySet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            secondarySet.setDrawCircles(false);
            secondarySet.setDrawValues(false);
            secondarySet.setHighlightEnabled(true);
            secondarySet.setHighLightColor(MainApplication.mContext.getResources().getColor(R.color.colorTransparent));
            LineDataSet maxSet = new LineDataSet(maxValues, "Max");
            maxSet.setColor(Color.RED);
            maxSet.setMode(LineDataSet.Mode.LINEAR);
            maxSet.setDrawCircles(false);
            maxSet.setDrawValues(false);
            maxSet.setHighlightEnabled(true);
            maxSet.setHighLightColor(MainApplication.mContext.getResources().getColor(R.color.colorTransparent));
            LineDataSet minSet = new LineDataSet(minValues, "Min");
            minSet.setColor(Color.GREEN);
            minSet.setMode(LineDataSet.Mode.LINEAR);
            minSet.setDrawCircles(false);
            minSet.setDrawValues(false);
            minSet.setHighlightEnabled(true);
            minSet.setHighLightColor(MainApplication.mContext.getResources().getColor(R.color.colorTransparent));

            List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(primarySet);
            dataSets.add(secondarySet);
            dataSets.add(maxSet);
            dataSets.add(minSet);

            LineData lineData = new LineData(dataSets);

            chart.setData(lineData);

            // On this first call the highlights themselves are not applied; only marker drawing is
            // switched on.
            if (highlights != null) {
                chart.setDrawMarkers(true);
            }

            chart.invalidate();
        }
    }

    /**
     * Wrapper that takes a single highlight. A highlightDataSetIndex of -1 means no highlight.
     * Otherwise, for example, highlightX 30 with index 1 highlights the secondary line at x 30; y
     * is left NaN, so only x and the data set pick the point.
     */
    public static void setChartData(MyLineChart chart, List<Entry> primaryValues, List<Entry> secondaryValues, List<Entry> maxValues, List<Entry> minValues, float highlightX, int highlightDataSetIndex) {

        Highlight[] highlights = null;

        if (highlightDataSetIndex != -1) {
            highlights = new Highlight[1];
            highlights[0] = new Highlight(highlightX, Float.NaN, highlightDataSetIndex);
        }

        setChartData2(chart, primaryValues, secondaryValues, maxValues, minValues, highlights);
    }

    /**
     * Sets the axis ranges and limit lines. Any argument equal to -1 falls back: xMax and yMax
     * return to automatic, xMin returns to 0, and the matching limit line is left out.
     */
    public static void setMaxMinChanged(final MyLineChart chart, float xMax, float xMin, float yMax, float maxValue, float minValue) {

        if (xMax != -1) {
            chart.getXAxis().setAxisMaximum(xMax);

            // Short ranges get two unforced labels instead of six forced ones. For example, xMax 4
            // gives two labels, while xMax 10 gives six at even steps.
            if (xMax < 6) {
                chart.getXAxis().setLabelCount(2, false);
            } else {
                chart.getXAxis().setLabelCount(6, true);
            }

        } else {
            chart.getXAxis().resetAxisMaximum();
        }

        if (xMin != -1) {
            chart.getXAxis().setAxisMinimum(xMin);
        } else {
            chart.getXAxis().setAxisMinimum(0);
        }

        if (yMax != -1) {
            chart.getAxisLeft().setAxisMaximum(yMax);
        } else {
            chart.getAxisLeft().resetAxisMaximum();
        }

        // Old limit lines are cleared first so that repeated calls do not stack them.
        chart.getAxisLeft().removeAllLimitLines();

        if (maxValue != -1) {
            // The label shows the value cut to an int, so 152.8 gives the max string followed by "
            // 152".
            LimitLine maxLimitLine = new LimitLine(maxValue, MainApplication.mContext.getResources().getString(R.string.max) + " " + (int)maxValue);
            maxLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            maxLimitLine.setTextSize(10);
            maxLimitLine.setTextColor(Color.RED);
            maxLimitLine.setLineColor(Color.RED);
            chart.getAxisLeft().addLimitLine(maxLimitLine);
        }

        if (minValue != -1 ) {
            LimitLine minLimitLine = new LimitLine(minValue, MainApplication.mContext.getResources().getString(R.string.min) + " " + (int)minValue);
            minLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            minLimitLine.setTextSize(10);
            minLimitLine.setTextColor(Color.RED);
            minLimitLine.setLineColor(Color.RED);
            chart.getAxisLeft().addLimitLine(minLimitLine);
        }

        chart.invalidate();
    }

    public static IAxisValueFormatter getAxisValueFormatter_Distance() {
        IAxisValueFormatter xValueFormatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Larger values get fewer decimals: 0 gives "0", 150 gives "150", 12.34 gives
                // "12.3" and 3.5 gives "3.50". Negative values also take two decimals.
                if (value == 0 || value >= 100) {
                    return String.format("%.0f", value);
                } else if (value >= 10){
                    return String.format("%.1f", value);
                } else {
                    return String.format("%.2f", value);
                }
            }
        };

        return xValueFormatter;
    }

    public static IAxisValueFormatter getAxisValueFormatter_Duration() {
        IAxisValueFormatter xValueFormatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Zero and negative values get an empty label. Other values are cut to a long
                // before formatting, so 90.7 becomes 90.
                if (value <= 0)
                    return "";
                else
                    return Utils.getDuration((long)value);
            }
        };

        return xValueFormatter;
    }
}
