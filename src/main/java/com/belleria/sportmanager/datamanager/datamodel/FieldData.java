/*
 * Holds the live values of a ride. Most sensor and power fields use -1 to mean no reading, and
 * each has method tests for a value of at least zero. Distance, timer time and kilocalories start
 * at 0 and have no such test.
 */
package com.belleria.sportmanager.datamanager.datamodel;

import android.text.TextUtils;

import java.util.ArrayList;

public class FieldData {
    public ArrayList<LatLong> latLongList;
    /**
     * -1 means no event time has been set. hasEventPassedTime tests for this.
     */
    public long eventPassedTimeMS = -1;
    public String routeGUID;

    public Double slope;

	//general log
	public long completeTimeMS = -1, timerTimeMS = 0;
	/**
	 * hasSpeedSensor checks only speedMS, so speedKMH is not tested.
	 */
	public float speedMS = -1, speedKMH = -1;
	public int cadence = -1, power = -1, recent3sPower = -1, recent30sPower = -1,
	        recent3MinsPower = -1, recent20MinsPower = -1,heartRate = -1;
	public float totalDistM = 0;
	public double power_NP = -1, power_TSS = -1, power_IF = -1, totalKilocalorie = 0;

	//route
	public float distMOnRoute = 0, remainDistOnRoute = -1;
			
	//challengeRoute
	public ChallengeRouteData challengeRouteData = null;
	
	//challengeTrain
	public ChallengeTrainingData challengeTrainingData = null;

    public boolean hasEventPassedTime() {
        return eventPassedTimeMS >= 0;
    }

    /**
     * Returns false for both a null and an empty GUID.
     */
    public boolean hasRouteData() {
        return !TextUtils.isEmpty(routeGUID);
    }

    public boolean hasPowerTSS() {
        return power_TSS >= 0;
    }

    public boolean hasPowerNP() {
        return power_NP >= 0;
    }

    public boolean hasPowerIF() {
        return power_IF >= 0;
    }

    public boolean hasPowerSensor() {
        return power >= 0;
    }

    public boolean hasHeartRateSensor() {
        return heartRate >= 0;
    }

    public boolean hasCadenceSensor() {
        return cadence >= 0;
    }

    public boolean hasSpeedSensor() {
        return speedMS >= 0;
    }

    public boolean hasRecent3sPower() {
        return recent3sPower >= 0;
    }

    public boolean hasRecent30sPower() {
        return recent30sPower >= 0;
    }

    public boolean hasRecent3MinsPower() {
        return recent3MinsPower >= 0;
    }

    public boolean hasRecent20MinsPower() {
        return recent20MinsPower >= 0;
    }

    /**
     * 回传最后一笔经纬度
     * @return 没抓到经纬度时回传null
     */
    public LatLong getNowLatLong() {
        // Returns the stored element itself rather than a copy. A null list and an empty list both
        // return null.
        if (latLongList != null && latLongList.size() > 0)
            return latLongList.get(latLongList.size() - 1);
        return null;
    }
}
