package com.belleria.sportmanager.training;

/**
 * The targets of one run of an action and how long it lasted, for the FIT record.
 */
public class TrainingRecordFitData {
    public String stepName;
    public int ftpMin;
    public int ftpMax;
    public int hrmMin;
    public int hrmMax;
    public int rpmMin;
    public int rpmMax;
    public int spdMin;
    public int spdMax;
    public int gear;
    public int distanceM;
    public long durationS;
}
