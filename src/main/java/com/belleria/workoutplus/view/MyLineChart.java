/*
 * Line chart that draws pinned marker views on highlighted entries instead of the library's single
 * marker. setPinMarker stores two markers through weak references and isMarkerAllNull reports when
 * either is missing. drawMarkers pairs the highlight at each position with the marker at the same
 * position.
 */
package com.belleria.workoutplus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.lang.ref.WeakReference;

public class MyLineChart extends LineChart {
    /**
     * Weak references, so the chart does not keep the marker views alive; callers pin them again
     * once they are cleared.
     */
    private WeakReference<MarkerView>[] mRoundMarkerReferences;

    /**
     * True when no markers were pinned or when either reference has been cleared.
     */
    public boolean isMarkerAllNull() {
        if (mRoundMarkerReferences == null) {
            return true;
        }
        if (mRoundMarkerReferences[0].get() == null || mRoundMarkerReferences[1].get() == null) {
            return true;
        }
        return false;
    }

    public void setPinMarker(MarkerView[] mvs) {
        // Arrays of any other length are ignored and the previous markers stay in place.
        if (mvs.length == 2) {
            mRoundMarkerReferences = new WeakReference[2];
            mRoundMarkerReferences[0] = new WeakReference<MarkerView>(mvs[0]);
            mRoundMarkerReferences[1] = new WeakReference<MarkerView>(mvs[1]);
        }
    }

    public MyLineChart(Context context) {
        super(context);
    }

    public MyLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawMarkers(Canvas canvas) {

        // With no pinned markers, nothing is drawn.
        if (mRoundMarkerReferences == null)
            return;

        if (!isDrawMarkersEnabled() || !valuesToHighlight())
            return;

        for (int i = 0; i < mIndicesToHighlight.length; i++) {
            Highlight highlight = mIndicesToHighlight[i];

            IDataSet set = mData.getDataSetByIndex(highlight.getDataSetIndex());

            Entry e = mData.getEntryForHighlight(mIndicesToHighlight[i]);
            int entryIndex = set.getEntryIndex(e);

            // Skips entries the animation has not yet revealed; with 100 entries and phase 0.5, an
            // entry at index 60 is skipped.
            if (e == null || entryIndex > set.getEntryCount() * mAnimator.getPhaseX()) {
                continue;
            }

            final float[] pts = getMarkerPosition(highlight);
            LineDataSet highLightSet = (LineDataSet)getLineData().getDataSetByIndex(highlight.getDataSetIndex());
            // Markers whose point falls outside the content area are not drawn.
            if (!mViewPortHandler.isInBounds(pts[0], pts[1])) {
                continue;
            }

            final float markerRadius = highLightSet.getCircleRadius();

            // Each highlight is drawn with the pinned marker at the same position
            final MarkerView roundMarker = mRoundMarkerReferences[i].get();
            roundMarker.refreshContent(e, highlight);
            roundMarker.draw(canvas, pts[0], pts[1]);
        }
    }
}
