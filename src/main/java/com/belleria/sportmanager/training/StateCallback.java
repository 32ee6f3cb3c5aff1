package com.belleria.sportmanager.training;

/**
 * Progress of a running plan.
 */
public interface StateCallback {
    /**
     * The next action of the same step has started.
     */
    void changeAction(int stepIndex, int actionIndex);

    /**
     * The first action of the next step has started.
     */
    void changeStep(int stepIndex, int actionIndex);

    /**
     * The last action has ended; completeRate is the percentage of successful actions.
     */
    void finishPlan(float completeRate);
}
