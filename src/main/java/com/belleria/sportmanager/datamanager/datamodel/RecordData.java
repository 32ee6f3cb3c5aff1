/*
 * Accumulates one workout's sample streams and summary values: each add method appends a sample to
 * its list, and addHeartRate and addPower also tally the heart-rate or power zone that each sample
 * falls in. The zone bounds come from setZonesTargetMaxHR and setZonesTargetFTP, which must run
 * before the first non-negative heart-rate or power sample, because the rank lists start null.
 * After sampling, calculateZoneTargetPercent turns the tallies into rounded percentages. Many
 * summary fields use a negative value to mean absent, and the has methods test for that.
 */
package com.belleria.sportmanager.datamanager.datamodel;

import android.text.TextUtils;

import com.belleria.sportmanager.datamanager.math.FitnessMath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordData implements Serializable {

    public int type = -1;
    /**
     * An empty string means no event; getEventID prefers the route ID over the train ID.
     */
    private String eventRouteID = "";
    private String eventTrainID = "";

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String deviceSeries = "";

    /**
     * -1 marks no rate; getCompletionRate checks the route rate before the training rate.
     */
    public float routeCompletionRate = -1f;
    public float trainingCompletionRate = -1f;

    /**
     * -1 means not computed; hasPowerNP, hasPowerTSS and hasPowerIF each test for a non-negative
     * value.
     */
    public double power_NP = -1;
    public double power_TSS = -1;
    public double power_IF = -1;

    public int maxPower20Min = -1;

    public double totalKilocalorie = 0;

    // Date & Time
    public Date startTime;
    public Date endTime;

    public long totalTime;
    public long movingTime;

    // ID
    public long trackID;
    public long trainingItemID;
    public String routeID;

    public String fitPath = "";

    public long fitSerialNumber = -1;
    public String fitProductName = null;
    public int fitProductID = -1;

    public boolean isFromFit = false;

    public List<LapData> mLapDataList = new ArrayList<>();

    public List<Long> mTimeMSList = new ArrayList<>();

    public List<Float> mDistanceList = new ArrayList<>();
    public List<Float> mSpeedList = new ArrayList<>();

    public List<Integer> mHeartRateList = new ArrayList<>();
    public List<Integer> mCadenceList = new ArrayList<>();
    public List<Integer> mPowerList = new ArrayList<>();

    public List<Float> mAltitudeList = new ArrayList<>();
    public List<Float> mTemperatureList = new ArrayList<>();

    // Location
    public List<LatLong> mLocationList = new ArrayList<>();

    // Data
    public float distance;

    public float maxSpeed;
    public float avgSpeed;

    public int avgCadence;
    public int maxCadence;
    public int maxHeartRate;
    public int avgHeartRate;
    public int maxPower;
    public int avgPower;

    // Power
    // Pedaling dynamics
    public float avg_left_torque_effectiveness;
    public float avg_right_torque_effectiveness;
    public float avg_left_pedal_smoothness;
    public float avg_right_pedal_smoothness;

    public int totalAscent;
    public int totalDescent;

    public float maxAltitude;
    public float avgAltitude;

    public float maxTemperature;
    public float avgTemperature;

    // Zones
    public int[] mZonesHRPercentArray = new int[]{0, 0, 0, 0, 0};
    public int[] mZonesPowerPercentArray = new int[]{0, 0, 0, 0, 0, 0, 0};

    /**
     * Per-zone sample counts, indexed like the rank lists from FitnessMath; the two totals below
     * are the denominators for the percentages.
     */
    private int[] m_PowerRankCount = new int[]{0, 0, 0, 0, 0, 0, 0};
    private int[] m_HRRankCount = new int[]{0, 0, 0, 0, 0};

    private int totalPowerRankCount = 0;
    private int totalHRRankCount = 0;

    public int zonesTarget_FTP;

    public int zonesTarget_MaxHeartRate;

    public int normalized_power;
    public float intensity_factor;
    public float training_stress_score;
    public int left_right_balance;
    public int totalPower;

    /**
     * Zone bounds built by the setZonesTarget methods; null until those run.
     */
    private ArrayList<FitnessRankData> m_FitnessRankDataPower = null;
    private ArrayList<FitnessRankData> m_FitnessRankDataHR = null;


    public RecordData() {
    }

    public void addTimeMS(long timeMS_) {
        mTimeMSList.add(timeMS_);
    }

    public void addDistance(float distance_) {
        mDistanceList.add(distance_);
    }

    // Convert unit from km/h to m/s
    public void addSpeed(float speed_) {
        // Example: 36 km/h is stored as 10 m/s.
        mSpeedList.add(speed_ / 3.6f);
    }

    public void addHeartRate(int heartRate_) {
        // Negative readings are still stored in the list so it stays aligned with the other
        // streams, but they are kept out of the zone tallies.
        mHeartRateList.add(heartRate_);

        // Unknow value
        if (heartRate_ < 0) {
            return;
        }

        // Set when any zone matched; a sample that matches no zone still raises the total, so the
        // heart-rate percentages can sum to less than 100.
        boolean isRecordToZones = false;

        // Zones
        for (int rankIter = 0; rankIter < m_FitnessRankDataHR.size(); rankIter++) {
            // A zone with only a max is open below (strict <), one with only a min is open above
            // (strict >), and one with both is inclusive at both ends.
            FitnessRankData zonesData = m_FitnessRankDataHR.get(rankIter);

            // Check
            if (!zonesData.hasMinValue() && zonesData.hasMaxValue() && heartRate_ < zonesData.maxValue) {
                m_HRRankCount[rankIter]++;
                totalHRRankCount++;
                isRecordToZones = true;
            }
            else if (zonesData.hasMinValue() && !zonesData.hasMaxValue() && heartRate_ > zonesData.minValue) {
                m_HRRankCount[rankIter]++;
                totalHRRankCount++;
                isRecordToZones = true;
            }
            else if (zonesData.hasMinValue() && zonesData.hasMaxValue() && heartRate_ >= zonesData.minValue && heartRate_ <= zonesData.maxValue) {
                m_HRRankCount[rankIter]++;
                totalHRRankCount++;
                isRecordToZones = true;
            }
        }

        if (!isRecordToZones) {
            totalHRRankCount++;
        }
    }

    public void addCadence(int cadence_) {
        mCadenceList.add(cadence_);
    }

    /**
     * Adds only non-negative values to totalPower, stores every value, then counts the sample in
     * each matching power zone; unlike addHeartRate, a sample that matches no zone is not added to
     * totalPowerRankCount.
     */
    public void addPower(int power_) {
        // Total Power for Kilojoules
        totalPower += Math.max(power_, 0);

        mPowerList.add(power_);

        // Unknow value
        if (power_ < 0) {
            return;
        }

        // Zones
        for (int rankIter = 0; rankIter < m_FitnessRankDataPower.size(); rankIter++) {
            FitnessRankData zonesData = m_FitnessRankDataPower.get(rankIter);

            // Check
            if (!zonesData.hasMinValue() && zonesData.hasMaxValue() && power_ < zonesData.maxValue) {
                m_PowerRankCount[rankIter]++;
                totalPowerRankCount++;
            }
            else if (zonesData.hasMinValue() && !zonesData.hasMaxValue() && power_ > zonesData.minValue) {
                m_PowerRankCount[rankIter]++;
                totalPowerRankCount++;
            }
            else if (zonesData.hasMinValue() && zonesData.hasMaxValue() && power_ >= zonesData.minValue && power_ <= zonesData.maxValue) {
                m_PowerRankCount[rankIter]++;
                totalPowerRankCount++;
            }
        }
    }

    /**
     * Divides the running power sum by 1000: for samples 200, -1 and 300, totalPower is 500 and
     * this returns 0.5.
     */
    public double getKilojoules() {
        return totalPower / 1000d;
    }

    public void addAltitude(float altitude_) {
        mAltitudeList.add(altitude_);
    }

    public void addTemperature(float temperature_) {
        mTemperatureList.add(temperature_);
    }

    public void addLocation(LatLong latLong_) {
        mLocationList.add(latLong_);
    }

    public void addLap(LapData lapData_) {
        mLapDataList.add(lapData_);
    }

    /**
     * Each percentage is count / total * 100, rounded: heart-rate counts {2, 3, 0, 0, 0} with a
     * total of 6 (one sample in no zone) give 33 and 50. A zero total leaves that array unchanged.
     */
    public void calculateZoneTargetPercent() {
        // Heart Rate
        if (totalHRRankCount > 0) {
            for (int iter = 0; iter < m_HRRankCount.length; iter++) {
                mZonesHRPercentArray[iter] = Math.round((float) m_HRRankCount[iter] / (float) totalHRRankCount * 100f);
            }
        }

        // Power
        if (totalPowerRankCount > 0) {
            for (int iter = 0; iter < m_PowerRankCount.length; iter++) {
                mZonesPowerPercentArray[iter] = Math.round((float) m_PowerRankCount[iter] / (float) totalPowerRankCount * 100f);
            }
        }
    }

    /**
     * Stores the FTP and rebuilds the power zone bounds from it; samples already counted keep
     * their old zone.
     */
    public void setZonesTargetFTP(int zonesTarget_FTP_) {
        zonesTarget_FTP = zonesTarget_FTP_;
        m_FitnessRankDataPower = FitnessMath.getPowerRank(zonesTarget_FTP);
    }

    /**
     * Same as for FTP, but for the heart-rate zone bounds.
     */
    public void setZonesTargetMaxHR(int zones) {
        zonesTarget_MaxHeartRate = zones;
        m_FitnessRankDataHR = FitnessMath.getHRRank(zones);
    }

    public void setEventRouteID(String id) {
        eventRouteID = id;
    }

    public void setEventTrainID(String id) {
        eventTrainID = id;
    }

    /**
     * A non-negative value counts as set.
     */
    public boolean hasZonesTargetFTP() {
        return zonesTarget_FTP >= 0;
    }

    public boolean hasZonesTargetMaxHeartRate() {
        return zonesTarget_MaxHeartRate >= 0;
    }

    public boolean hasMaxPower20Min() {
        return maxPower20Min >= 0;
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

    /**
     * Both the max and the average must be non-negative.
     */
    public boolean hasHeartRateSeneor() {
        return maxHeartRate >= 0 && avgHeartRate >= 0;
    }

    public boolean hasSpeedSensor() {
        return maxSpeed >= 0 && avgSpeed >= 0;
    }

    public boolean hasCadenceSensor() {
        return maxCadence >= 0 && avgCadence >= 0;
    }

    public boolean hasPowerSensor() {
        return maxPower >= 0 && avgPower >= 0;
    }

    /**
     * True when either event ID is non-empty; TextUtils.isEmpty also treats null as empty.
     */
    public boolean hasEvenID() {
        return !TextUtils.isEmpty(eventRouteID) || !TextUtils.isEmpty(eventTrainID);
    }

    /**
     * The route ID wins when both are set; an empty string is returned when neither is.
     */
    public String getEventID() {
        if (!TextUtils.isEmpty(eventRouteID)) {
            return eventRouteID;
        } else if (!TextUtils.isEmpty(eventTrainID)) {
            return eventTrainID;
        }

        return "";
    }

    /**
     * The route rate takes precedence; -1 when neither rate is non-negative.
     */
    public float getCompletionRate() {
        if (routeCompletionRate >= 0) {
            return routeCompletionRate;
        } else if (trainingCompletionRate >= 0) {
            return trainingCompletionRate;
        } else {
            return -1;
        }
    }

    /**
     * Summary of one lap, appended through addLap; a negative avgSpeed means no speed data.
     */
    public static class LapData implements Serializable {
        public float distance;
        public long duration;
        public float avgSpeed;

        public boolean hasSpeedSensor() {
            return avgSpeed >= 0;
        }
    }
}
