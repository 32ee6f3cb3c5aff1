/*
 * Holds the ftp, maxHr, thresholdHr and thresholdSpeed values; -1 marks an unset value.
 */
package com.belleria.workoutplus.training.trainingpeaks;

public class TPWorkoutDetail {

    public TPWorkoutDetail() {
    }

    public int ftp = -1;
    public int maxHr = -1;
    public int thresholdHr = -1;
    public double thresholdSpeed = -1;

}
