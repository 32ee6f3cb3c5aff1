// Stand-in for MPAndroidChart's ViewPortHandler: the chart's content area in view pixels.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    protected final RectF mContentRect = new RectF();

    /** Sets the content area from the view size minus the offsets on each side. */
    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom,
                                 float chartWidth, float chartHeight) {
        mContentRect.set(offsetLeft, offsetTop, chartWidth - offsetRight, chartHeight - offsetBottom);
    }

    public RectF getContentRect() { return mContentRect; }

    public boolean isInBounds(float x, float y) {
        return mContentRect.left <= x + 1 && mContentRect.right >= x - 1
                && mContentRect.top <= y + 1 && mContentRect.bottom >= y - 1;
    }
}
