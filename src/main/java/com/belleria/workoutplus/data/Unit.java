/*
 * Two measurement systems, each carrying the string used to store it.
 */
package com.belleria.workoutplus.data;

public enum Unit {
    METRIC("Metric"),
    IMPERIAL("Imperial");

    private String value;

    Unit(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Any string other than the two names, including a different letter case, falls back to
     * METRIC; null throws.
     */
    public static Unit getUnit(String value) {
        switch (value) {
            case "Metric":
                return Unit.METRIC;
            case "Imperial":
                return Unit.IMPERIAL;
            default:
                return Unit.METRIC;
        }
    }
}
