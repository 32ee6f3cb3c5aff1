/*
 * Converts sport types, intensity units and date-time strings into the forms used for storage.
 */
package com.belleria.workoutplus.training.trainingpeaks;

import com.belleria.workoutplus.common.Utils;

import org.json.JSONArray;

public class TPUtils {

    /**
     * Bike and MTB both map to "cycling", and Other yields null. A null argument throws
     * NullPointerException from the enum switch.
     */
    static String sportTypeToDbFormat(TPWorkout.SportType input) {

        switch (input) {

            case Bike:
            case MTB:
                return "cycling";

            case Other:
            default:
                return null;
        }
    }

    /**
     * Each call returns a new one-element array: PercentOfFtp gives ["power"] and either
     * heart-rate unit gives ["hrm"]. The speed unit, Rpe and null all give null.
     */
    static JSONArray accessoriesToDbFormat(TPWorkout.IntensityTarget_Unit input) {

        if (input == null)
            return null;

        switch (input) {

            case PercentOfFtp:
                return new JSONArray().put("power");

            case PercentOfMaxHr:
            case PercentOfThresholdHr:
                // heartrate
                return new JSONArray().put("hrm");

            case PercentOfThresholdSpeed:
                // not knowing what to fill in
                return null;

            case Rpe:
            default:
                return null;
        }
    }

    static String DatetimeToDbFormat(String time) {

        // re-formats a local date time string with the time zone offset appended
        String st = Utils.getDateTime("yyyy-MM-dd'T'HH:mm:ssZ",
                Utils.stringDateToTime("yyyy-MM-dd'T'HH:mm:ss", time));

        return st;
    }
}
