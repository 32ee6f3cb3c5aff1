package com.belleria.sportmanager.datamanager.database;

import android.provider.BaseColumns;

/**
 * The "Laps" table: one row per finished lap, linked to its track by tracksegment. Times are epoch
 * milliseconds (elapsedtime and timertime are durations in ms), speeds km/h, distances metres.
 */
public final class ActivityLap implements BaseColumns {

    public static final String CREATE_STATEMENT = "CREATE TABLE Laps("
            + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " tracksegment INTEGER NOT NULL,"
            + " starttime INTEGER," + " endtime INTEGER," + " elapsedtime INTEGER," + " timertime INTEGER,"
            + " distance REAL," + " calories REAL,"
            + " avgspeed REAL," + " maxspeed REAL," + " avgheartrate REAL," + " maxheartrate REAL,"
            + " avgcadence REAL," + " maxcadence REAL," + " avgpower REAL," + " maxpower REAL,"
            + " totalascent REAL," + " totaldescent REAL," + " maxaltitude REAL," + " minaltitude REAL);";

    private ActivityLap() {
    }
}
