// Stand-in for MPAndroidChart's IDataSet: what charts and ChartData read from a data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

public interface IDataSet<T extends Entry> {
    int getEntryCount();
    int getEntryIndex(T e);
    T getEntryForIndex(int index);
    /** The entry whose x is closest to xValue, or null if there is none. */
    T getEntryForXValue(float xValue, float closestToY);
    void calcMinMax();
    float getXMin();
    float getXMax();
    float getYMin();
    float getYMax();
    int getColor(int index);
    boolean isHighlightEnabled();
    void setValueFormatter(IValueFormatter f);
    IValueFormatter getValueFormatter();
    void setValueTextSize(float size);
    void setValueTextColor(int color);
}
