/*
 * Callback base for RideManager events: subclasses must implement onChanged, while the target
 * callbacks do nothing by default.
 */
package com.belleria.workoutplus.ride;

import com.belleria.workoutplus.data.target.Target;

public abstract class RideManagerListener {
    public abstract void onChanged();
    public void onTargetSet(Target target){}
    public void onTargetClear(){}
    public void onTargetFinished(){}
    public void onTargetUpdated(Target target, int completed, int estimatedTime, int withinTime){}
}
