/*
 * Caches the column positions of a summary query's Cursor so that rows can be read by index. Every
 * field starts at -1, and the constructor overwrites each one with Cursor.getColumnIndex for one
 * column name. Cursor.getColumnIndex also returns -1 when a column is not in the result, so any
 * column the query did not select keeps -1. The indexes depend on the cursor's projection, so a
 * cursor with different columns needs its own instance.
 */
package com.belleria.sportmanager.datamanager.database;

import android.database.Cursor;

public class SummaryColIndex {
    /**
     * Fields have no access modifier, so only classes in this package can read them. -1 is the
     * same value getColumnIndex returns for a missing column, so callers can apply one test
     * whether or not the constructor ran.
     */
    int colIndexID = -1, colIndexCreationTime = -1, colIndexEndTime = -1, colIndexDistance = -1,
            colIndexPauseTime = -1, colIndexAvgSpeed = -1, colIndexMaxSpeed = -1, colIndexAvgHeartRate = -1,
            colIndexMaxHeartRate = -1, colIndexAvgCadence = -1, colIndexMaxCadence = -1,
            colIndexAvgPower = -1, colIndexMaxPower = -1, colIndexFitPath = -1, colIndexTrainingItemID = -1,
            colIndexRouteID = -1, colIndexNP = -1, colIndexIF = -1, colIndexTSS = -1, colIndexTrainingMaxHR = -1,
            colIndexTrainingThresholdHR = -1, colIndexTrainingFTP = -1, colIndexTrainingSpeed = -1,
            colIndexUserFTP = -1, colIndexUserMaxHR = -1,colIndexFitSerialNumber = -1,
            colIndexMaxPower20Min = -1,colIndexFitProductName = -1,colIndexFitProductID = -1,
            colIndexRiseHeight = -1, colIndexDropHeight = -1, colIndexTotalKilocalorie = -1,
            colIndexRouteCompletionRate = -1, colIndexTrainingCompletionRate = -1,colIndexIsFromFit=-1,
            colIndexEventRouteID=-1,colIndexEventTrainID=-1;

    /**
     * Reads only column metadata and does not move the cursor, so it can be called before or after
     * moveToFirst. The cursor must be non-null. Each name must match the query's result column
     * exactly, or that index stays -1.
     */
    public SummaryColIndex(Cursor cursor) {
        // The ID column name comes from the ActivityTrack._ID constant. Every other column name is
        // a string literal.
        colIndexID = cursor.getColumnIndex(ActivityTrack._ID);
        colIndexCreationTime = cursor.getColumnIndex("creationtime");
        colIndexEndTime = cursor.getColumnIndex("endtime");
        colIndexDistance = cursor.getColumnIndex("distance");
        colIndexPauseTime = cursor.getColumnIndex("pausetime");
        colIndexAvgSpeed = cursor.getColumnIndex("avgspeed");
        colIndexMaxSpeed = cursor.getColumnIndex("maxspeed");
        colIndexAvgHeartRate = cursor.getColumnIndex("avgheartrate");
        colIndexMaxHeartRate = cursor.getColumnIndex("maxheartrate");
        colIndexAvgCadence = cursor.getColumnIndex("avgcadence");
        colIndexMaxCadence = cursor.getColumnIndex("maxcadence");
        colIndexAvgPower = cursor.getColumnIndex("avgpower");
        colIndexMaxPower = cursor.getColumnIndex("maxpower");
        colIndexFitPath = cursor.getColumnIndex("fitPath");
        colIndexTrainingItemID = cursor.getColumnIndex("trainingItemID");
        colIndexRouteID = cursor.getColumnIndex("routeID");
        colIndexNP = cursor.getColumnIndex("normalized_power");
        colIndexIF = cursor.getColumnIndex("intensity_facor");
        colIndexTSS = cursor.getColumnIndex("training_stress_score");
        colIndexTrainingMaxHR = cursor.getColumnIndex("trainingMaxHeart");
        colIndexTrainingThresholdHR = cursor.getColumnIndex("trainingThresholdHR");
        colIndexTrainingFTP = cursor.getColumnIndex("trainingFTP");
        colIndexTrainingSpeed = cursor.getColumnIndex("trainingThresholdSpeed");
        colIndexUserFTP = cursor.getColumnIndex("userDataFTP");
        colIndexUserMaxHR = cursor.getColumnIndex("userDataMaxHR");
        colIndexMaxPower20Min = cursor.getColumnIndex("max_power20min");
        colIndexRiseHeight = cursor.getColumnIndex("riseheight");
        colIndexDropHeight = cursor.getColumnIndex("dropheight");
        colIndexTotalKilocalorie = cursor.getColumnIndex("calories");
        colIndexRouteCompletionRate = cursor.getColumnIndex("routeCompletionRate");
        colIndexTrainingCompletionRate = cursor.getColumnIndex("trainingCompletionRate");
        colIndexFitProductID = cursor.getColumnIndex("fitProductID");
        colIndexFitProductName=cursor.getColumnIndex("fitProductName");
        colIndexFitSerialNumber=cursor.getColumnIndex("fitSerialNumber");
        colIndexIsFromFit=cursor.getColumnIndex("isFromFit");
        colIndexEventRouteID=cursor.getColumnIndex("eventRouteID");
        colIndexEventTrainID=cursor.getColumnIndex("eventTrainID");
    }
}
