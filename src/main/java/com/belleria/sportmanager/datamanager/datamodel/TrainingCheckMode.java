package com.belleria.sportmanager.datamanager.datamodel;

/**
 * Which targets an action must meet to count as successful.
 */
public enum TrainingCheckMode {
    all,
    onlyPower,
    onlyHeartRate,
    onlySpeed,
    onlyCadence
}
