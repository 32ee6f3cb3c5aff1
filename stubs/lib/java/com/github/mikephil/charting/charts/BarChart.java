// Stand-in for MPAndroidChart's BarChart: keeps its data for read-back, draws each entry as a
// plain bar from 0 to its value in the set's colour for that entry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends BarLineChartBase<BarData> {
    protected boolean mDrawBarShadow, mDrawValueAboveBar = true, mFitBars;

    public BarChart(Context context) { super(context); }
    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }
    public BarChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public void setDrawBarShadow(boolean enabled) { mDrawBarShadow = enabled; }
    public void setDrawValueAboveBar(boolean enabled) { mDrawValueAboveBar = enabled; }

    /** Widens the x range by half a bar on each side so the outer bars are shown whole. */
    public void setFitBars(boolean enabled) { mFitBars = enabled; }
    @Override protected void calcMinMax() { calcMinMax(mFitBars ? mData.getBarWidth() / 2f : 0f); }

    @Override
    protected void drawData(Canvas canvas) {
        float half = mData.getBarWidth() / 2f;
        mRenderPaint.setStyle(Paint.Style.FILL);
        for (IBarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float[] a = toPixel(e.getX() - half, 0f);
                float[] b = toPixel(e.getX() + half, e.getY());
                mRenderPaint.setColor(set.getColor(i));
                canvas.drawRect(Math.min(a[0], b[0]), Math.min(a[1], b[1]),
                        Math.max(a[0], b[0]), Math.max(a[1], b[1]), mRenderPaint);
            }
        }
    }
}
