/*
 * Chooses between the Value and Chart field lists and preference keys.
 */
package com.belleria.workoutplus.go;

public enum DashboardType {
    Value,
    Chart
}
