/*
 * Holds the latest speed, cadence, power and heart-rate readings with their running maximums, plus
 * a distance total built from positive increments. Each reading starts at -1, meaning none yet,
 * and the has methods test for a non-negative value; resetValue returns every field to that start
 * state.
 */
package com.belleria.sportmanager.datamanager.datamodel;

public class SensorData {
    private float m_SpeedMS = -1;
    private float m_MaxSpeedMS = -1;

    private int m_Cadence = -1;
    private int m_MaxCadence = -1;

    private int m_Power = -1;
    private int m_MaxPower = -1;

    private int m_HeartRate = -1;
    private int m_MaxHeartRate = -1;

    private float m_TotalDistM = 0;

    public SensorData() {

    }

    public void resetValue() {
        m_SpeedMS = -1;
        m_MaxSpeedMS = -1;

        m_Cadence = -1;
        m_MaxCadence = -1;

        m_Power = -1;
        m_MaxPower = -1;

        m_HeartRate = -1;
        m_MaxHeartRate = -1;

        m_TotalDistM = 0;
    }

    /**
     * Stores the reading and raises the max when it is exceeded; since the max starts at -1, the
     * first non-negative reading becomes the max.
     */
    public void setSpeedMS(float currentSpeedMS_) {
        m_SpeedMS = currentSpeedMS_;
        if (m_SpeedMS > m_MaxSpeedMS) {
            m_MaxSpeedMS = currentSpeedMS_;
        }
    }

    public void setCadence(int currentCadence_) {
        m_Cadence = currentCadence_;
        if (m_Cadence > m_MaxCadence) {
            m_MaxCadence = currentCadence_;
        }
    }

    public void setPower(int currentPower_) {
        m_Power = currentPower_;
        if (m_Power > m_MaxPower) {
            m_MaxPower = currentPower_;
        }
    }

    public void setHeartRate(int currentHeartRate_) {
        m_HeartRate = currentHeartRate_;
        if (m_HeartRate > m_MaxHeartRate) {
            m_MaxHeartRate = currentHeartRate_;
        }
    }

    /**
     * Takes a delta, not a total; zero or negative deltas are ignored, so this method never lowers
     * the distance.
     */
    public void setDistM(float deltaDistM_) {
        if (deltaDistM_ > 0) {
            m_TotalDistM += deltaDistM_;
        }
    }

    public boolean hasHeartRate() {
        return m_HeartRate >= 0;
    }

    public boolean hasSpeed() {
        return m_SpeedMS >= 0;
    }

    public boolean hasCadence() {
        return m_Cadence >= 0;
    }

    public boolean hasPower() {
        return m_Power >= 0;
    }

    /**
     * Overwrites the total outright, unlike setDistM, which only adds.
     */
    public void restoreDistM(float distM_) {
        m_TotalDistM = distM_;
    }

    public int getHeartRate() {
        return m_HeartRate;
    }

    public float getSpeedMS() {
        return m_SpeedMS;
    }

    public int getPower() {
        return m_Power;
    }

    public int getCadence() {
        return m_Cadence;
    }

    public float getTotalDistM() {
        return m_TotalDistM;
    }
}
