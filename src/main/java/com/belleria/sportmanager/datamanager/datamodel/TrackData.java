/*
 * Accumulates the state of one recorded activity: start, end and pause times, lap bookkeeping,
 * training and route settings, device details, logged samples, and running sums with their sample
 * counts. The fields are public, and the class mostly derives values from them. The time getters
 * measure from mStartTime to mEndTime, or to the current time while mEndTime is -1, and each
 * average getter divides a running total by its matching count. Negative values such as -1 mark a
 * value as not yet known, and several has* checks and averages test for them. Lap getters work the
 * same way on the lap fields, with lap timer time measured from mLapStartTimerTime.
 */
package com.belleria.sportmanager.datamanager.datamodel;

import android.text.TextUtils;
import android.util.Log;

import com.belleria.sportmanager.datamanager.ActivityTime;

import java.util.ArrayList;

public class TrackData {
    public long mStartTime;
    /**
     * -1 means the activity is still open, so getTotalTimerTime and getTotalElapsedTime use the
     * current time as the end.
     */
    public long mEndTime;
    /**
     * Subtracted from the elapsed span in getTotalTimerTime, so it must be on the same time scale
     * as mStartTime and mEndTime.
     */
    public long mPauseTime;
    public long mLapStartTime;
    public long mLapEndTime;
    public long mLapElapsedTime;
    public long mLapPreTime;
    public long mLapAvgTime;
    public long mLapTimerTime;
    public long mTrainingItemID;
    public String mTrainingName;
    public int mTrainingMaxHR;
    public int mTrainingThresholdHR;
    public float mTrainingThresholdSpeed;
    public int mTrainingFTP;
    public float mTrainingCompleteRate;
    public long fitSerialNumber;
    public String fitProductName;
    public String fitProductID;
    public String fitProductDeviceName;
    public String fitProductBrand;
    public String fitProductModel;
    public String fitProductAppName;
    /**
     * Sliding window fed by addPower20Min; it holds at most 1200 values, oldest first.
     */
    public ArrayList<Integer> m_ListPower20Min;
    public String routeID;
    public float mRouteCompleteRate;
    public ArrayList<LogData> mLogData;
    public ArrayList<LatLong> mLatLongArray;
    public int mId;
    public double mTripDist;
    public double mCalories;
    public double mCaloriesBurnRate;
    public double mRiseHeight;
    public double mDropHeight;
    public int mLogCount;
    public int mLogSpeedCount;
    public int mLogCandenceCount;
    public int mLogHeartRateCount;
    public int mLogPowerCount;
    public int mLogLeftPSCount;
    public int mLogRightPSCount;
    public int mLogLeftTECount;
    public int mLogRightTECount;
    public double mMaxSpeed;
    public double mMaxCandence;
    public double mMaxPower;
    public double mMaxHeartRate;
    public int mLapCount;
    public int mLapCandenceCount;
    public int mLapNum;
    /**
     * Subtracted from getTotalTimerTime by getLapTimerTime, so it is a timer-time value rather
     * than a wall-clock time.
     */
    public long mLapStartTimerTime;
    public double mTotalSpeed;
    public double mTotalHeartRate;
    public double mTotalCandence;
    public double mTotalPower;
    public double mTotalTemperature;
    public double mTotalLeftPS;
    public double mTotalRightPS;
    public double mTotalLeftTE;
    public double mTotalRightTE;
    public double mLapTotalSpeed;
    public double mLapAvgPreSpeed;
    public double mLapTotalHeartRate;
    public double mLapAvgPreHeartRate;
    public double mLapTotalCandence;
    public double mLapAvgPreCandence;
    public double mLapTotalPower;
    public double mLapAvgPrePower;
    public double mLapDistance;
    public double mLapPreDistance;
    public double mLapMaxSpeed;
    public double mLapPreMaxSpeed;
    public double mLapMaxHeartRate;
    public double mLapPreMaxHeartRate;
    public int mSpeedTimeCount;
    public double mVerticalAltitude;
    public double mMinAltitude;
    public double mMaxAltitude;
    public int elementCount;
    public long theFourthPowerSum;
    public int lapElementCount;
    public long lapTheFourthPowerSum;
    public double mTSS;
    public double mNP;
    public double mIF;
    public double mCalibrationAltDiff;
    public int mLapHeartRateCount;
    public int mLapPowerCount;
    public int mLapSpeedCount;
    public double mTotalRightPedal;
    public int mLogRightPedalPowerPercentCount;
    public int mAvgRightPedalPowerPercentage;
    public double mMaxPower20Min;
    public double mMaxTemperature;
    public double mLapMaxCadence;
    public double mLapMaxPower;
    public long eventTrainStartTimeMS;

    public TrackData() {
        this.mStartTime = 0L;
        this.mEndTime = -1L;
        this.mPauseTime = 0L;
        this.mLapStartTime = 0L;
        this.mLapEndTime = 0L;
        this.mLapElapsedTime = 0L;
        this.mLapPreTime = 0L;
        this.mLapAvgTime = 0L;
        this.mLapTimerTime = 0L;
        // -1 means no training item; hasTrainingID accepts any value of 0 or more.
        this.mTrainingItemID = -1L;
        this.mTrainingName = "";
        this.mTrainingMaxHR = -1;
        this.mTrainingThresholdHR = -1;
        this.mTrainingThresholdSpeed = -1.0F;
        this.mTrainingFTP = -1;
        this.mTrainingCompleteRate = 0.0F;
        this.fitSerialNumber = -1L;
        this.fitProductName = null;
        this.fitProductID = null;
        this.fitProductDeviceName = "";
        this.fitProductBrand = "";
        this.fitProductModel = "";
        this.fitProductAppName = "";
        this.m_ListPower20Min = new ArrayList<Integer>();
        this.routeID = null;
        this.mRouteCompleteRate = 0.0F;
        // -1 means unset; hasEventTrainStartTimeMS accepts any value of 0 or more.
        this.eventTrainStartTimeMS = -1L;
        this.mLogData = new ArrayList<LogData>();
        this.mLatLongArray = new ArrayList<LatLong>();
        this.mId = 0;
        this.mTripDist = 0.0;
        this.mCalories = 0.0;
        this.mCaloriesBurnRate = 0.0;
        this.mRiseHeight = 0.0;
        this.mDropHeight = 0.0;
        this.mLogCount = 0;
        this.mLogSpeedCount = 0;
        this.mLogCandenceCount = 0;
        this.mLogHeartRateCount = 0;
        this.mLogPowerCount = 0;
        this.mLogLeftPSCount = 0;
        this.mLogRightPSCount = 0;
        this.mLogLeftTECount = 0;
        this.mLogRightTECount = 0;
        this.mLogRightPedalPowerPercentCount = 0;
        // Maxima start at -1.0, below any non-negative reading.
        this.mMaxSpeed = -1.0;
        this.mMaxCandence = -1.0;
        this.mMaxPower = -1.0;
        this.mMaxHeartRate = -1.0;
        this.mLapCount = 0;
        this.mLapCandenceCount = 0;
        // Lap numbering starts at 1, while mLapCount starts at 0.
        this.mLapNum = 1;
        // Both clocks are restarted from ActivityTime.currentTime, overriding the 0 assigned
        // above, so elapsed and timer time count from construction.
        this.mStartTime = ActivityTime.currentTime();
        this.mEndTime = -1L;
        this.mPauseTime = 0L;
        this.mLapStartTime = ActivityTime.currentTime();
        this.mLapEndTime = 0L;
        this.mLapElapsedTime = 0L;
        this.mLapPreTime = 0L;
        this.mLapAvgTime = 0L;
        this.mLapStartTimerTime = 0L;
        this.mTotalSpeed = 0.0;
        this.mTotalHeartRate = 0.0;
        this.mTotalCandence = 0.0;
        this.mTotalPower = 0.0;
        this.mTotalTemperature = 0.0;
        this.mTotalLeftPS = 0.0;
        this.mTotalRightPS = 0.0;
        this.mTotalLeftTE = 0.0;
        this.mTotalRightTE = 0.0;
        this.mLapTotalSpeed = 0.0;
        this.mLapAvgPreSpeed = 0.0;
        this.mLapTotalHeartRate = 0.0;
        this.mLapAvgPreHeartRate = 0.0;
        this.mLapTotalCandence = 0.0;
        this.mLapAvgPreCandence = 0.0;
        this.mLapTotalPower = 0.0;
        this.mLapAvgPrePower = 0.0;
        this.mLapDistance = 0.0;
        this.mLapPreDistance = 0.0;
        this.mLapMaxSpeed = 0.0;
        this.mLapPreMaxSpeed = 0.0;
        this.mLapMaxHeartRate = 0.0;
        this.mLapPreMaxHeartRate = 0.0;
        this.mSpeedTimeCount = 0;
        this.mVerticalAltitude = 0.0;
        this.elementCount = 0;
        this.theFourthPowerSum = 0L;
        this.lapElementCount = 0;
        this.lapTheFourthPowerSum = 0L;
        // -1.0 marks these figures as not yet set, like the other negative sentinels here.
        this.mTSS = -1.0;
        this.mNP = -1.0;
        this.mIF = -1.0;
        this.mAvgRightPedalPowerPercentage = 0;
        this.mMaxPower20Min = -1.0;
        this.mMaxTemperature = 0.0;
        this.fitSerialNumber = -1L;
    }

    public boolean hasTrainingID() {
        return this.mTrainingItemID >= 0L;
    }

    public boolean hasRouteID() {
        return !TextUtils.isEmpty(this.routeID);
    }

    public boolean hasEventTrainStartTimeMS() {
        return this.eventTrainStartTimeMS >= 0L;
    }

    /**
     * Appends a reading and, once the list exceeds 1200 entries, removes the oldest at index 0, so
     * the size never stays above 1200.
     */
    public void addPower20Min(final int power) {
        this.m_ListPower20Min.add(power);
        if (this.m_ListPower20Min.size() > 1200) {
            this.m_ListPower20Min.remove(0);
        }
    }

    /**
     * Returns the end time (or the current time while mEndTime is -1), minus start and pause time.
     * For example, start 1000, end 61000 and pause 10000 give 50000.
     */
    public long getTotalTimerTime() {
        return ((this.mEndTime == -1L) ? ActivityTime.currentTime() : this.mEndTime) - this.mStartTime - this.mPauseTime;
    }

    /**
     * Derives speed from distance over timer time rather than from logged speed samples: mTripDist
     * × 3.6 divided by (timer time / 1000). For example, 1000 over a timer time of 200000 gives
     * 3600 / 200 = 18.0. Returns -1.0 with no speed samples, and 0.0 when timer time is zero.
     */
    public double getAvgSpeed() {
        if (this.mLogSpeedCount == 0) {
            return -1.0;
        }
        final long timeSpan = this.getTotalTimerTime();
        return (timeSpan == 0L) ? 0.0 : (this.mTripDist * 3.6 / (timeSpan / 1000.0));
    }

    /**
     * Returns 0.0 with no logs. Above 500 logs it delegates to getAvgSpeed; otherwise it averages
     * mTotalSpeed over every log, not only the speed logs.
     */
    public double getAvgSpeed_V2() {
        if (this.mLogCount == 0) {
            return 0.0;
        }
        if (this.mLogCount > 500) {
            return this.getAvgSpeed();
        }
        return this.mTotalSpeed / this.mLogCount;
    }

    /**
     * Like the other per-sensor averages, returns -1.0 when no samples of that kind were counted.
     */
    public double getAvgHeartRate() {
        return (this.mLogHeartRateCount == 0) ? -1.0 : (this.mTotalHeartRate / this.mLogHeartRateCount);
    }

    public double getAvgCandence() {
        return (this.mLogCandenceCount == 0) ? -1.0 : (this.mTotalCandence / this.mLogCandenceCount);
    }

    public double getAvgPower() {
        return (this.mLogPowerCount == 0) ? -1.0 : (this.mTotalPower / this.mLogPowerCount);
    }

    public double getAvgLeftPS() {
        return (this.mLogLeftPSCount == 0) ? -1.0 : (this.mTotalLeftPS / this.mLogLeftPSCount);
    }

    public double getAvgRightPS() {
        return (this.mLogRightPSCount == 0) ? -1.0 : (this.mTotalRightPS / this.mLogRightPSCount);
    }

    public double getAvgLeftTE() {
        return (this.mLogLeftTECount == 0) ? -1.0 : (this.mTotalLeftTE / this.mLogLeftTECount);
    }

    public double getAvgRightTE() {
        return (this.mLogRightTECount == 0) ? -1.0 : (this.mTotalRightTE / this.mLogRightTECount);
    }

    /**
     * Unlike getTotalTimerTime, pause time is not subtracted.
     */
    public long getTotalElapsedTime() {
        return ((this.mEndTime == -1L) ? ActivityTime.currentTime() : this.mEndTime) - this.mStartTime;
    }

    /**
     * Divides by mLapCount and returns 0.0, not -1.0, when it is zero.
     */
    public double getLapAvgSpeed() {
        return (this.mLapCount == 0) ? 0.0 : (this.mLapTotalSpeed / this.mLapCount);
    }

    /**
     * Returns -1.0 without lap speed samples, and 0.0 when lap timer time is zero. Otherwise it
     * returns mLapDistance × 3600 / lap timer time; for example, 10 over 3600 gives 10.0. Calling
     * it also refreshes mLapTimerTime through getLapTimerTime.
     */
    public double getLapAvgSpeedByLapDistanceTime() {
        if (this.mLapSpeedCount == 0) {
            return -1.0;
        }
        final long timerTime = this.getLapTimerTime();
        Log.i("lapp", "lapTimerTime=" + timerTime);
        if (timerTime == 0L) {
            return 0.0;
        }
        Log.i("lapp", "mLapDistance=" + this.mLapDistance + "lag avg = " + this.mLapDistance * 3600.0 / timerTime);
        return this.mLapDistance * 3600.0 / timerTime;
    }

    public double getLapAvgHeartRate() {
        return (this.mLapHeartRateCount == 0) ? -1.0 : (this.mLapTotalHeartRate / this.mLapHeartRateCount);
    }

    public double getLapAvgCandence() {
        return (this.mLapCandenceCount == 0) ? -1.0 : (this.mLapTotalCandence / this.mLapCandenceCount);
    }

    public double getLapAvgPower() {
        return (this.mLapPowerCount == 0) ? -1.0 : (this.mLapTotalPower / this.mLapPowerCount);
    }

    public long getLapTotalElapsedTime() {
        return this.mLapEndTime - this.mLapStartTime;
    }

    /**
     * Stores the result in mLapTimerTime as a side effect, so that field holds the value from the
     * most recent call.
     */
    public long getLapTimerTime() {
        this.mLapTimerTime = this.getTotalTimerTime() - this.mLapStartTimerTime;
        return this.mLapTimerTime;
    }

    /**
     * Averages mTotalSpeed over mSpeedTimeCount and returns 0.0 when that count is zero.
     */
    public double getRideAvgSpeed() {
        return (this.mSpeedTimeCount == 0) ? 0.0 : (this.mTotalSpeed / this.mSpeedTimeCount);
    }

    /**
     * Divides by mLogCount, the count of all logs, and returns 0.0 when there are none.
     */
    public double getAvgTemperature() {
        return (this.mLogCount == 0) ? 0.0 : (this.mTotalTemperature / this.mLogCount);
    }
}
