/*
 * Holds the current ride target and its progress values in one process-wide instance, and pushes
 * changes to registered listeners. Callers get the instance through getInstance, register a
 * RideManagerListener, and then change state through the setters. setTarget, resetTarget and reset
 * fire callbacks themselves. The percent and completed setters only store values, so the caller
 * must publish them through notifyTargetUpdate or notifyTargetFinished. Every notify method walks
 * the listener list in registration order, on the calling thread.
 */
package com.belleria.workoutplus.ride;

import com.belleria.workoutplus.data.target.Target;

import java.util.ArrayList;
import java.util.List;

public class RideManager {

    private final String TAG = RideManager.class.getSimpleName();
    private static RideManager mDataManager;
    /**
     * Duplicates are allowed: a listener added twice is called twice per event, and one remove
     * drops only one occurrence. A listener must not add or remove listeners from inside a
     * callback, because the for-each loops over this ArrayList would then throw
     * ConcurrentModificationException.
     */
    private List<RideManagerListener> mManagerListenerList = new ArrayList<>();

    private Target mCurrentTarget;
    private boolean mTargetFinshed = false;
    private int mTargetCompleted = 0;   //target完成進度
    private int mTargetFinishedPercent = 0; //0~100
    private int mTargetEstimatedTime = 0;
    private int mTargetWithinTime = 0;

    public void addNotifiyChanged(RideManagerListener listener)
    {
        mManagerListenerList.add(listener);
    }

    public void removeNotifiyChange(RideManagerListener listener)
    {
        mManagerListenerList.remove(listener);
    }

    public void removeAllNotifyChange() {
        mManagerListenerList.clear();
    }

    public void notifyChange()
    {
        for (RideManagerListener listener : mManagerListenerList)
        {
            listener.onChanged();
        }
    }

    public void notifyTargetClear()
    {
        for (RideManagerListener listener : mManagerListenerList)
        {
            listener.onTargetClear();
        }
    }

    public void notifyTargetFinished()
    {
        for (RideManagerListener listener : mManagerListenerList)
        {
            listener.onTargetFinished();
        }
    }

    public void notifyTargetSet(Target target)
    {
        for (RideManagerListener listener : mManagerListenerList)
        {
            listener.onTargetSet(target);
        }
    }

    public void notifyTargetUpdate() {
        for (RideManagerListener listener : mManagerListenerList)
        {
            // Passes the stored completed count, estimated time and within time, so call
            // setTargetCompleted before this to publish a new count.
            listener.onTargetUpdated(mCurrentTarget, mTargetCompleted , mTargetEstimatedTime, mTargetWithinTime);
        }
    }

    public static RideManager getInstance(){
        if (mDataManager == null){
            synchronized (RideManager.class){
                if (mDataManager == null){
                    mDataManager = new RideManager();
                }
            }
        }
        return mDataManager;
    }


    public void setTarget(Target target)
    {
        mCurrentTarget = target;
        notifyTargetSet(target);
    }

    public void setTargetPercent(int percent)
    {
        mTargetFinishedPercent = percent;
        // The finished flag only latches on: a later, lower percent leaves it true, and only
        // resetTarget or reset clear it. Only exactly 100 sets it, so 99 or 101 do not.
        if(percent == 100){
            mTargetFinshed = true;
        }
    }

    public void setTargetCompleted(int completed) {
        mTargetCompleted = completed;
    }

    public int getTargetPercent()
    {
        return mTargetFinishedPercent;
    }

    public int getTargetEstimatedTime()
    {
        return mTargetEstimatedTime;
    }

    public int getTargetCompleted() { return  mTargetCompleted; }

    public boolean isTargetFinshed()
    {
        return mTargetFinshed;
    }

    public boolean isNullTarget()
    {
        if(mCurrentTarget == null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public Target getCurrentTarget()
    {
        return mCurrentTarget;
    }

    /**
     * Unlike reset, this leaves mTargetCompleted as it was and fires only onTargetClear, not
     * onChanged.
     */
    public void resetTarget()
    {
        mCurrentTarget = null;
        mTargetFinishedPercent = 0;
        mTargetFinshed = false;
        mTargetEstimatedTime = 0;
        mTargetWithinTime = 0;
        notifyTargetClear();
    }

    public void reset() {
        mCurrentTarget = null;
        mTargetFinishedPercent = 0;
        mTargetFinshed = false;
        mTargetEstimatedTime = 0;
        mTargetWithinTime = 0;
        mTargetCompleted = 0;
        notifyChange();
        notifyTargetClear();
    }
}
