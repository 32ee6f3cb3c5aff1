/*
 * Parses a JSON array string into workouts and drops those whose sport type is Other.
 */
package com.belleria.workoutplus.training.trainingpeaks;

import android.util.Log;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TPWorkoutList {

    private final String TAG = "TPWorkoutList";

    private List<TPWorkout> tpWorkoutList;

    /**
     * If parsing throws JSONException, the catch logs it and leaves tpWorkoutList null, so
     * getWorkoutList then returns null.
     */
    public TPWorkoutList(String jsonString) {

        try {

            JSONArray jsonArray = new JSONArray(jsonString);

            tpWorkoutList = TrainingPeakJsonParser.parserWorkoutItems(jsonArray);

            // remove Other from list
            removeSportTypeFromList(TPWorkout.SportType.Other);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    private void removeSportTypeFromList(TPWorkout.SportType type) {

        // Removing through the iterator avoids the ConcurrentModificationException that calling
        // list.remove inside the loop would raise.
        Iterator<TPWorkout> iter = tpWorkoutList.iterator();

        while (iter.hasNext()) {

            TPWorkout workout = iter.next();
            if (workout.getWorkoutType() == type) {

                iter.remove();
            }
        }
    }

    public List<TPWorkout> getWorkoutList() {
        // Returns the internal list itself.
        return tpWorkoutList;
    }
}
