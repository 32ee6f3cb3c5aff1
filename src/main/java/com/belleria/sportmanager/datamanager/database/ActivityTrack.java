/*
 * Holds the SQL that creates the tracks table, one row per activity. The table also holds per-lap
 * running figures, training targets, FIT file details and event ids.
 */
package com.belleria.sportmanager.datamanager.database;

import android.provider.BaseColumns;

/**
 * The "tracks" table: one row per activity. Times are epoch milliseconds, speeds km/h, distances
 * metres. The training and event columns default to -1, meaning "none", because startNewTrack
 * writes them only for training or event rides. The columns onUpgrade adds carry the same defaults.
 */
public final class ActivityTrack implements BaseColumns {

    /**
     * Averages, maxima and the NP/TSS/IF columns default to -1, while sums such as distance,
     * calories, rise and drop heights default to 0. A reader can therefore tell an average that
     * was never written from a real zero. lap_num and lap_count start at 1. fitPath, routeID and
     * name have no default and stay NULL unless written, while the other text columns start as ''.
     * isFromFit stores a boolean as 0 or 1. Column names, including intensity_facor, must be used
     * in queries exactly as written here.
     */
    public static final String CREATE_STATEMENT = "CREATE TABLE tracks("
            + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " name TEXT," + " creationtime INTEGER NOT NULL," + " pausetime INTEGER DEFAULT 0,"
            + " endtime INTEGER DEFAULT -1,"
            + " riseheight REAL DEFAULT 0," + " dropheight REAL DEFAULT 0," + " distance REAL DEFAULT 0,"
            + " calories REAL DEFAULT 0," + " calibration_alt_diff REAL DEFAULT 0,"
            + " avgspeed REAL DEFAULT -1," + " avgcadence REAL DEFAULT -1," + " avgpower REAL DEFAULT -1,"
            + " avgheartrate REAL DEFAULT -1," + " maxspeed REAL DEFAULT -1," + " maxcadence REAL DEFAULT -1,"
            + " maxpower REAL DEFAULT -1," + " maxheartrate REAL DEFAULT -1,"
            + " maxaltitude REAL DEFAULT 0," + " minaltitude REAL DEFAULT 0,"
            + " normalized_power REAL DEFAULT -1," + " training_stress_score REAL DEFAULT -1,"
            + " intensity_facor REAL DEFAULT -1," + " avg_right_ppp INTEGER DEFAULT 0,"
            + " max_power20min REAL DEFAULT -1," + " maxtemperature REAL DEFAULT 0," + " avgtemperature REAL DEFAULT 0,"
            + " lap_num INTEGER DEFAULT 1," + " lap_time INTEGER DEFAULT 0," + " lap_pre_time INTEGER DEFAULT 0,"
            + " lap_avg_time INTEGER DEFAULT 0," + " lap_avg_speed REAL DEFAULT 0," + " lap_avg_pre_speed REAL DEFAULT 0,"
            + " lap_max_speed REAL DEFAULT 0," + " lap_pre_max_speed REAL DEFAULT 0," + " lap_avg_hr REAL DEFAULT 0,"
            + " lap_pre_avg_hr REAL DEFAULT 0," + " lap_max_hr REAL DEFAULT 0," + " lap_pre_max_hr REAL DEFAULT 0,"
            + " lap_cadence REAL DEFAULT 0," + " lap_pre_cadence REAL DEFAULT 0," + " lap_distance REAL DEFAULT 0,"
            + " lap_pre_distance REAL DEFAULT 0," + " lap_count INTEGER DEFAULT 1," + " lap_cadence_count INTEGER DEFAULT 0,"
            + " trainingItemID INTEGER DEFAULT -1," + " trainingName TEXT DEFAULT '',"
            + " trainingMaxHeart INTEGER DEFAULT -1," + " trainingThresholdHR INTEGER DEFAULT -1,"
            + " trainingThresholdSpeed REAL DEFAULT -1," + " trainingFTP INTEGER DEFAULT -1,"
            + " fitSerialNumber INTEGER DEFAULT -1," + " fitPath TEXT,"
            + " routeID TEXT,"
            + " userDataMaxHR INTEGER DEFAULT -1," + " userDataFTP INTEGER DEFAULT -1,"
            + " fitProductName TEXT DEFAULT ''," + " fitProductID TEXT DEFAULT '',"
            + " trainingCompletionRate REAL DEFAULT -1," + " routeCompletionRate REAL DEFAULT -1,"
            + " isFromFit INTEGER DEFAULT 0,"
            + " fitProductDeviceName TEXT DEFAULT ''," + " fitProductBrand TEXT DEFAULT '',"
            + " fitProductModel TEXT DEFAULT ''," + " fitProductAppName TEXT DEFAULT '',"
            + " eventRouteID TEXT DEFAULT ''," + " eventRouteStartTimeMS INTEGER DEFAULT -1,"
            + " eventTrainID TEXT DEFAULT ''," + " eventTrainStartTimeMS INTEGER DEFAULT -1);";

    /**
     * The class only carries constants, so it cannot be instantiated.
     */
    private ActivityTrack() {
    }
}
