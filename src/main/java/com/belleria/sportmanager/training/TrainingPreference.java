/*
 * Keeps one process-wide instance over a single SharedPreferences file and stores plan ids as a
 * string set. Saving reads a copy of the set, adds the id and writes the whole set back under one
 * key.
 */
package com.belleria.sportmanager.training;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers the ids of the plans the user has started, in the private "Training.xml" preferences.
 */
public class TrainingPreference {
    private static final String SHARED_PREFERENCE_NAME = "Training.xml";
    private static final String PREF_KEY_COMPLETE_TRAINING = "completeTraining";

    private static TrainingPreference s_Instance = null;

    private SharedPreferences m_SharedPreferences = null;

    private TrainingPreference(Context context) {
        m_SharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized TrainingPreference getInstance(Context context) {
        if (s_Instance == null) {
            // Only the application context is kept, so the singleton holds no reference to the
            // activity or service passed in.
            s_Instance = new TrainingPreference(context.getApplicationContext());
        }
        return s_Instance;
    }

    public void saveCompleteTrainingItem(String id) {
        Set<String> set = getCompleteTrainingSet();
        set.add(id);
        // The whole set is written back; apply() updates memory at once and writes to disk in the
        // background. A duplicate id leaves the set as it was.
        m_SharedPreferences.edit().putStringSet(PREF_KEY_COMPLETE_TRAINING, set).apply();
    }

    /**
     * A copy, so changing it does not touch the stored set.
     */
    public Set<String> getCompleteTrainingSet() {
        return new HashSet<>(m_SharedPreferences.getStringSet(PREF_KEY_COMPLETE_TRAINING, new HashSet<String>()));
    }
}
