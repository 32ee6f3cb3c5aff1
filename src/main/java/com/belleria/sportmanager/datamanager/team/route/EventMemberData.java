/*
 * Holds one event participant's profile and latest riding figures, filled from server JSON for
 * other riders and from local sensor data for the current rider. Numeric fields mostly use -1 to
 * mean "not known", and each has* method tests that marker with a >= 0 check, so a reading of 0
 * still counts as present. The power targets are derived only once FTP is known.
 */
package com.belleria.sportmanager.datamanager.team.route;

import android.text.TextUtils;

import com.belleria.sportmanager.datamanager.datamodel.LatLong;
import com.belleria.sportmanager.datamanager.datamodel.TrainingTargetData;
import com.belleria.sportmanager.training.Action;

public class EventMemberData {
    public int index = -1;
    public String headURL = "";
    public String nickName = "";//用來存 加入成員人數的index + userName
    public long memberID = -1;
    public float weight = 65;
    public long completeTimeMS = -1;
    public LatLong latLong = null;
    public float distM = 0;
    public float distMOnRoute = 0;
    public float remainDistOnRoute = -1;
    public int FTP = -1;   //目前沒傳送
    public int cadence = -1;
    public float speedKMH = -1;
    public int heartRate = -1;
    public int power = -1;
    public long updateTime = -1;
    public int targetPowerMin = -1;
    public int targetPowerMax = -1;

    /**
     * Leaves the previous targets unchanged when FTP is unknown; otherwise both bounds are
     * recomputed from the action's FTP-relative limits.
     */
    public void setCurrentAction(Action action) {
        if (hasFTP() == false) {
            return;
        }
        targetPowerMin = TrainingTargetData.convertTargetValue(action.getCheckFTPValueMin(), FTP);
        targetPowerMax = TrainingTargetData.convertTargetValue(action.getCheckFTPValueMax(), FTP);
    }

    /**
     * Needs both a completion stamp and exactly zero remaining distance, so a -1 remaining
     * distance (unknown) never counts as finished.
     */
    public boolean isComplete() {
        return completeTimeMS != -1 && remainDistOnRoute == 0;
    }

    /**
     * Watts per kilogram: 195 W at the default 65 kg gives 3.0; returns -1 when power is unknown.
     */
    public float getThrusWeightRatio() {
        if (hasPower()) {
            return power / weight;
        }
        return -1;
    }

    public boolean isOnline() {
        return updateTime >= 0;
    }

    public boolean hasRidingData() {
        return updateTime >= 0;
    }

    public boolean hasThrusWeightRatio() {
        return hasPower();
    }

    public boolean hasHeadURL() {
        return !TextUtils.isEmpty(headURL);
    }

    public boolean hasNickname() {
        return !TextUtils.isEmpty(nickName);

    }

    public boolean hasIndex() {
        return index >= 0;
    }

    public boolean hasLatLong() {
        return latLong != null;
    }


    public boolean hasCadence() {
        return cadence >= 0;
    }

    public boolean hasSpeed() {
        return speedKMH >= 0;

    }

    public boolean hasHearRate() {
        return heartRate >= 0;

    }

    public boolean hasPower() {
        return power >= 0;
    }

    public boolean hasFTP() {
        return FTP >= 0;
    }

    public boolean hasTargetPowerMin() {
        return targetPowerMin >= 0;
    }

    public boolean hasTargetPowerMax() {
        return targetPowerMax >= 0;
    }
}
