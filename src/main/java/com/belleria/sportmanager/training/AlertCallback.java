package com.belleria.sportmanager.training;

import java.util.ArrayList;

/**
 * Alerts raised while an action runs.
 */
public interface AlertCallback {
    /**
     * Targets that are met again, ten seconds after they were reported as missed.
     */
    void reachValue(ArrayList<AlertValueType> dataList);

    /**
     * Targets missed for ten seconds in a row.
     */
    void notReachValue(ArrayList<AlertNotReachData> dataList);

    /**
     * The plan moves on to this step and action in ten seconds.
     */
    void changeNextAfterTenSec(int nextStepIndex, int nextActionIndex);

    /**
     * The plan moves on to this step and action within the next 100 metres.
     */
    void changeNextAfterDistanceM(int nextStepIndex, int nextActionIndex);
}
