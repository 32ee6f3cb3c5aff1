/*
 * Configures and fills MPAndroidChart LineCharts that show a bare filled workout curve. initChart
 * removes the legend, description, right axis, scaling and padding and installs label formatters.
 * setChartData builds a single styled LineDataSet on first use and afterwards only replaces its
 * entries. notifyDataSetChanged sets the X range and red max and min limit lines, then passes the
 * entries to setChartData. Resources come from MainApplication.mContext, which must be set before
 * any call.
 */
package com.belleria.workoutplus.view;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;

import java.util.List;

public class WorkoutChartUtils {

    public static LineChart initChart( LineChart chart ) {
        chart.getDescription().setEnabled(false);// 不啟用描述
        chart.setNoDataText("");// 設置沒有數據時顯示的文字，數據未加載前會顯示
        // A transparent colour together with the empty text leaves nothing visible before data
        // arrives.
        chart.setNoDataTextColor(MainApplication.mContext.getResources().getColor(R.color.colorTransparent));
        chart.setDrawGridBackground(false);
        chart.setScaleEnabled(false);
        chart.getAxisRight().setEnabled(false);// 設置右側Y軸為不啟用
        chart.getLegend().setEnabled(false);// 設置圖例為不啟用
        chart.setViewPortOffsets(0, 0, 0, 0);// 調整chart上下左右的偏移量，讓chart填滿容器

        XAxis xAxis = chart.getXAxis();
        // Both axes are disabled, so the styling and formatters below only show if an axis is
        // enabled later.
        xAxis.setEnabled(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.parseColor("#546b7e"));
        xAxis.setTextSize(12f);
        xAxis.setGridColor(Color.parseColor("#30FFFFFF"));
        xAxis.setLabelCount(5, true);

        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                String strReturnVal = "";

                // 0 is left blank so the origin has no label; other values are truncated to a long
                // and formatted by Utils.getDuration.
                if (value == 0)
                {
                    strReturnVal = "";
                }
                else {
                    long timestamp = (long) value;

                    strReturnVal = Utils.getDuration(timestamp);
                }
                return strReturnVal;
            }
        });

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setEnabled(false);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setDrawGridLines(false);
        leftAxis.setTextColor(Color.parseColor("#546b7e"));
        leftAxis.setTextSize(12f);
        leftAxis.setYOffset(-3.0f);
        // The axis is pinned at 0 so the filled area rises from the bottom edge.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setLabelCount(4, true);
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int nValue = (int) value;
                String strVal = "";

                // As on the X axis, the zero label is blank and other values are shown as whole
                // numbers.
                if (nValue == 0)
                {
                    strVal = "";
                }
                else {
                    strVal = String.valueOf(nValue);
                }

                return strVal;
            }
        });

        chart.invalidate();
        chart.setOnTouchListener(null);

        // Returns the same chart so calls can be chained.
        return chart;
    }

    /**
     * Empty entries clear the chart. If data already exists, the first data set keeps its styling
     * and only its values are replaced; otherwise a new styled set is built. The entries list must
     * be non-null, and an existing first set must be a LineDataSet for the cast.
     */
    public static void setChartData(LineChart chart, List<Entry> entries){
        if (entries.isEmpty())
        {
            chart.clear();
            chart.invalidate();
        }
        else if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            ((LineDataSet)chart.getData().getDataSetByIndex(0)).setValues(entries);
            // Both the data object and the chart are notified so the bounds of the new values are
            // recalculated.
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // The set has no label, no circles, no value text and no highlight, and its fill
            // drawable shades the area under a smoothed curve.
            LineDataSet set = new LineDataSet(entries, "");
            set.setColor(MainApplication.mContext.getResources().getColor(R.color.colorBlue));
            set.setMode(LineDataSet.Mode.CUBIC_BEZIER);// 平滑线条
            set.setDrawCircles(false);
            set.setDrawValues(false);
            set.setHighlightEnabled(false);
            Drawable chartDrawable = ContextCompat.getDrawable(MainApplication.mContext,R.drawable.chartbackground);
            set.setFillDrawable(chartDrawable);
            set.setDrawFilled(true);
            LineData data = new LineData(set);
            chart.setData(data);
            chart.invalidate();
        }
    }

    /**
     * A value of -1 for fMaxXValue leaves the previous X maximum in place, and -1 for fMax or fMin
     * draws no line, so a limit of exactly -1 cannot be shown. Limit lines are cleared on each
     * call, so only the current pair remains. Labels show the integer part: fMax 182.7 draws at
     * 182.7 with the max text and 182.
     */
    public static void notifyDataSetChanged( LineChart chart, List<Entry> entries, float fMaxXValue, float fMax, float fMin, boolean bFollow )
    {
        if( fMaxXValue != -1f) chart.getXAxis().setAxisMaximum(fMaxXValue);

        // 清除上一次的限制線
        chart.getAxisLeft().removeAllLimitLines();
        if ( fMax != -1 ) {
            LimitLine ll1 = new LimitLine(fMax, (MainApplication.mContext.getResources().getString(R.string.max) + " " + (int) fMax));
            ll1.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            ll1.setTextSize(10f);
            ll1.setTextColor(Color.RED);
            ll1.setLineColor(Color.RED);
            chart.getAxisLeft().addLimitLine(ll1);
        }


        if ( fMin != -1 ) {
            LimitLine ll2 = new LimitLine(fMin, (MainApplication.mContext.getResources().getString(R.string.min)+ " " + (int) fMin));
            ll2.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            ll2.setTextSize(10f);
            ll2.setTextColor(Color.RED);
            ll2.setLineColor(Color.RED);
            chart.getAxisLeft().addLimitLine(ll2);
        }


        chart.invalidate();
        setChartData(chart, entries);
    }
}
