package com.belleria.sportmanager.training;

/**
 * Asks for a new trainer target during a ramp action.
 */
public interface TrainDataChangeCallback {
    /**
     * power is in watts.
     */
    void powerChange(int power);
}
