// Stand-in for MPAndroidChart's LineDataSet: a line's entries and style, kept for read-back.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    /**
     * The library's STEPPED mode is missing here.
     */
    public enum Mode { LINEAR, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    protected Mode mMode = Mode.LINEAR;
    protected boolean mDrawCircles = true, mDrawFilled;
    protected Drawable mFillDrawable;
    protected boolean mDrawVerticalHighlightIndicator = true, mDrawHorizontalHighlightIndicator = true;
    protected float mLineWidth = 2.5f;
    protected int mCircleColor = Color.rgb(140, 234, 255);
    protected int mCircleColorHole = Color.WHITE;
    protected float mCircleRadius = 8f;

    public LineDataSet(List<Entry> yVals, String label) { super(yVals, label); }
    public void setMode(Mode mode) { mMode = mode; }
    public void setDrawCircles(boolean enabled) { mDrawCircles = enabled; }
    public void setDrawFilled(boolean filled) { mDrawFilled = filled; }
    public void setFillDrawable(Drawable drawable) { mFillDrawable = drawable; }
    public void setDrawVerticalHighlightIndicator(boolean enabled) { mDrawVerticalHighlightIndicator = enabled; }
    public void setDrawHorizontalHighlightIndicator(boolean enabled) { mDrawHorizontalHighlightIndicator = enabled; }
    /**
     * Stores the width unchanged; the library clamps it to 0–10 and converts dp to pixels.
     */
    public void setLineWidth(float width) { mLineWidth = width; }
    @Override public float getLineWidth() { return mLineWidth; }
    public void setCircleColor(int color) { mCircleColor = color; }
    public void setCircleColorHole(int color) { mCircleColorHole = color; }
    public float getCircleRadius() { return mCircleRadius; }
}
