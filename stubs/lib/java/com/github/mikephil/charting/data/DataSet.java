// Stand-in for MPAndroidChart's DataSet: keeps its entries, colours and settings for read-back.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    protected List<T> mValues;
    protected String mLabel;
    protected List<Integer> mColors = new ArrayList<>();
    protected boolean mDrawValues = true, mHighlightEnabled = true;
    protected int mHighLightColor = Color.rgb(255, 187, 115);
    protected IValueFormatter mValueFormatter;
    protected float mValueTextSize = 17f;
    protected int mValueTextColor = Color.BLACK;
    protected float mXMin, mXMax, mYMin, mYMax;

    public DataSet(List<T> values, String label) {
        mValues = values != null ? values : new ArrayList<T>();
        mLabel = label;
        mColors.add(Color.rgb(140, 234, 255));
        calcMinMax();
    }

    public List<T> getValues() { return mValues; }
    public void setValues(List<T> values) { mValues = values; calcMinMax(); }

    @Override
    public void calcMinMax() {
        mXMin = mYMin = Float.MAX_VALUE;
        mXMax = mYMax = -Float.MAX_VALUE;
        if (mValues == null) return;
        for (T e : mValues) {
            mXMin = Math.min(mXMin, e.getX());
            mXMax = Math.max(mXMax, e.getX());
            mYMin = Math.min(mYMin, e.getY());
            mYMax = Math.max(mYMax, e.getY());
        }
    }

    @Override public float getXMin() { return mXMin; }
    @Override public float getXMax() { return mXMax; }
    @Override public float getYMin() { return mYMin; }
    @Override public float getYMax() { return mYMax; }
    @Override public int getEntryCount() { return mValues.size(); }
    @Override public int getEntryIndex(T e) { return mValues.indexOf(e); }
    @Override public T getEntryForIndex(int index) { return mValues.get(index); }

    /**
     * Scans every entry, so x need not be sorted; the library binary-searches entries it expects
     * sorted by x.
     */
    @Override
    public T getEntryForXValue(float xValue, float closestToY) {
        T best = null;
        float bestDist = Float.POSITIVE_INFINITY;
        for (T e : mValues) {
            float d = Math.abs(e.getX() - xValue);
            // Among equal x distances, NaN y picks the first, otherwise the closest y.
            if (d < bestDist || (d == bestDist && !Float.isNaN(closestToY)
                    && Math.abs(e.getY() - closestToY) < Math.abs(best.getY() - closestToY))) {
                best = e;
                bestDist = d;
            }
        }
        return best;
    }

    public void setColor(int color) { mColors.clear(); mColors.add(color); }
    public void setColors(int... colors) { mColors.clear(); for (int c : colors) mColors.add(c); }
    @Override public int getColor(int index) { return mColors.get(index % mColors.size()); }
    public void setDrawValues(boolean enabled) { mDrawValues = enabled; }
    public boolean isDrawValuesEnabled() { return mDrawValues; }
    public void setHighlightEnabled(boolean enabled) { mHighlightEnabled = enabled; }
    @Override public boolean isHighlightEnabled() { return mHighlightEnabled; }
    public void setHighLightColor(int color) { mHighLightColor = color; }
    /**
     * Stores null too; the library ignores a null formatter.
     */
    @Override public void setValueFormatter(IValueFormatter f) { mValueFormatter = f; }
    /**
     * Null until a formatter is set; the library then hands out its default formatter.
     */
    @Override public IValueFormatter getValueFormatter() { return mValueFormatter; }
    @Override public void setValueTextSize(float size) { mValueTextSize = size; }
    @Override public void setValueTextColor(int color) { mValueTextColor = color; }
}
