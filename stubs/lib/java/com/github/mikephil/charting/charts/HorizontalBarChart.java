// Stand-in for MPAndroidChart's HorizontalBarChart: a BarChart with x running bottom to top and
// values running left to right.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * Swapping the two coordinates in toPixel is enough to turn BarChart's shared rectangle code into
 * horizontal bars.
 */
public class HorizontalBarChart extends BarChart {

    public HorizontalBarChart(Context context) { super(context); }
    public HorizontalBarChart(Context context, AttributeSet attrs) { super(context, attrs); }
    public HorizontalBarChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
    protected float[] toPixel(float x, float y) {
        RectF c = mViewPortHandler.getContentRect();
        float xRange = mXAxis.mAxisMaximum - mXAxis.mAxisMinimum;
        float yRange = mAxisLeft.mAxisMaximum - mAxisLeft.mAxisMinimum;
        return new float[]{c.left + (y - mAxisLeft.mAxisMinimum) / yRange * c.width(),
                c.bottom - (x - mXAxis.mAxisMinimum) / xRange * c.height()};
    }
}
