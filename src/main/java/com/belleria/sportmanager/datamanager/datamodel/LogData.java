/*
 * Holds one sample of activity data as public fields, with defaults that mark values not yet set.
 */
package com.belleria.sportmanager.datamanager.datamodel;

public class LogData {

    public double mAltitude = 0;
    public double mSpeed = -1;
    public long mTime = 0;
    public double mHeartRate = -1;
    public double mCadence = -1;
    public double mPower = -1;
    public double mSlope = 0;
    public double mTemperature = 0;
    public double mDistance = 0;
    public double mLeftPS = NULL_VALUE;
    public double mRightPS = NULL_VALUE;
    public double mLeftTE = NULL_VALUE;
    public double mRightTE = NULL_VALUE;
    public double mOrientation = 0;

    public LatLong mLatLong = null;
    public float mAccuracy = 0;
    public float mBearing = 0;

    /**
     * Missing-value marker, used as the default for the four pedal fields and, cast to int, for
     * mRightPedal.
     */
    public static double NULL_VALUE = -99999;

    public int mRightPedal = (int) NULL_VALUE;

    public LogData () {

    }

}
