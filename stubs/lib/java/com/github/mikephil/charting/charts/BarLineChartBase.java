// Stand-in for MPAndroidChart's BarLineChartBase: x/y axes, axis ranges from the data, and plain
// drawing of limit lines, data (by subclasses) and markers inside the content area.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/**
 * Draws the data only after onDraw recomputes the axis ranges and lays out the content area, and
 * toPixel depends on both. Unlike the library, it draws no grid, axis lines or axis labels, and it
 * handles no touch, so the scale, drag, pinch-zoom and max-visible-count settings are only stored.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected YAxis mAxisLeft = new YAxis();
    protected YAxis mAxisRight = new YAxis();
    protected boolean mDrawGridBackground = true, mScaleEnabled = true, mHighlightPerDragEnabled = true;
    protected boolean mPinchZoomEnabled;
    protected int mMaxVisibleCount = 100;
    protected boolean mCustomViewPortEnabled;
    protected float mViewPortLeft, mViewPortTop, mViewPortRight, mViewPortBottom;
    protected Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) { super(context); }
    public BarLineChartBase(Context context, AttributeSet attrs) { super(context, attrs); }
    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }
    public void setScaleEnabled(boolean enabled) { mScaleEnabled = enabled; }
    public void setHighlightPerDragEnabled(boolean enabled) { mHighlightPerDragEnabled = enabled; }
    public void setPinchZoom(boolean enabled) { mPinchZoomEnabled = enabled; }
    public void setMaxVisibleValueCount(int count) { mMaxVisibleCount = count; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }

    /** Fixes the content area's distance from the view edges in pixels. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        mCustomViewPortEnabled = true;
        mViewPortLeft = left;
        mViewPortTop = top;
        mViewPortRight = right;
        mViewPortBottom = bottom;
    }

    @Override public void notifyDataSetChanged() { if (mData != null) calcMinMax(); }
    protected void calcMinMax() { calcMinMax(0f); }

    /** Axis ranges from the data, widened on x by xSpace on each side; fixed axis bounds stay. */
    protected void calcMinMax(float xSpace) {
        boolean empty = mData.getXMin() > mData.getXMax();
        mXAxis.calculate(empty ? 0f : mData.getXMin() - xSpace, empty ? 0f : mData.getXMax() + xSpace);
        float yMin = empty ? 0f : mData.getYMin();
        float yMax = empty ? 0f : mData.getYMax();
        mAxisLeft.calculate(yMin, yMax);
        mAxisRight.calculate(yMin, yMax);
    }

    @Override
    protected float[] toPixel(float x, float y) {
        RectF c = mViewPortHandler.getContentRect();
        float xRange = mXAxis.mAxisMaximum - mXAxis.mAxisMinimum;
        float yRange = mAxisLeft.mAxisMaximum - mAxisLeft.mAxisMinimum;
        return new float[]{c.left + (x - mXAxis.mAxisMinimum) / xRange * c.width(),
                c.bottom - (y - mAxisLeft.mAxisMinimum) / yRange * c.height()};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) return;
        calcMinMax();
        float density = getResources().getDisplayMetrics().density;
        if (mCustomViewPortEnabled) {
            mViewPortHandler.restrainViewPort(mViewPortLeft, mViewPortTop, mViewPortRight, mViewPortBottom,
                    getWidth(), getHeight());
        } else {
            // Uses a fixed 10 dp padding plus the extra offsets, where the library measures the
            // space that axis labels and the legend need.
            float pad = 10 * density;
            mViewPortHandler.restrainViewPort(pad + mExtraLeftOffset, pad + mExtraTopOffset,
                    pad + mExtraRightOffset, pad + mExtraBottomOffset, getWidth(), getHeight());
        }
        RectF c = mViewPortHandler.getContentRect();
        int save = canvas.save();
        canvas.clipRect(c);
        drawData(canvas);
        canvas.restoreToCount(save);
        // Only the left axis's limit lines are drawn, always after the data. The library also
        // draws the right axis's and the x axis's limit lines.
        if (mAxisLeft.isEnabled()) {
            for (LimitLine l : mAxisLeft.getLimitLines()) drawLimitLine(canvas, c, l, density);
        }
        drawMarkers(canvas);
    }

    private void drawLimitLine(Canvas canvas, RectF c, LimitLine l, float density) {
        float y = toPixel(mXAxis.mAxisMinimum, l.getLimit())[1];
        mRenderPaint.setStyle(Paint.Style.STROKE);
        mRenderPaint.setColor(l.getLineColor());
        mRenderPaint.setStrokeWidth(l.getLineWidth() * density);
        canvas.drawLine(c.left, y, c.right, y, mRenderPaint);
        boolean left = l.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP;
        boolean below = l.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_BOTTOM;
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(l.getTextColor());
        text.setTextSize(l.getTextSize() * density);
        text.setTextAlign(left ? Paint.Align.LEFT : Paint.Align.RIGHT);
        canvas.drawText(l.getLabel(), left ? c.left : c.right, below ? y + text.getTextSize() : y - density * 2, text);
    }

    /** Draws the data sets inside the (clipped) content area. */
    protected abstract void drawData(Canvas canvas);
}
