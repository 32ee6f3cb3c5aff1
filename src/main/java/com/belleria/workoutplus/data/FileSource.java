/*
 * Enumerates six source tags a file can carry, from BLE to WORKOUTPLUS.
 */
package com.belleria.workoutplus.data;

public enum FileSource {
    BLE,
    WIFI,
    X3,
    CONNECT, WORKOUT, WORKOUTPLUS
}
