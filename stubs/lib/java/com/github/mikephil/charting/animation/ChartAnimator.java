// Stand-in for MPAndroidChart's ChartAnimator: charts are never animated, so the x phase stays 1
// (all entries shown).
package com.github.mikephil.charting.animation;

public class ChartAnimator {
    protected float mPhaseX = 1f;

    public float getPhaseX() { return mPhaseX; }
}
