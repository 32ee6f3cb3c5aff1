/*
 * Kinds of target a Target can hold; NULL is first, with ordinal 0.
 */
package com.belleria.workoutplus.data.target;

public enum TargetType {
    NULL,

    CALORIES,
    DISTANCE,
    TIME_Min
}
