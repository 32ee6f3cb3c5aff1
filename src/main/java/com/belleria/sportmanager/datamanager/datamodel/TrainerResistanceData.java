/*
 * Keeps the trainer's control mode and the last value sent for each mode: target power (erg),
 * free-ride slope, training slope and a 0–100 resistance level. Each setter records the mode,
 * forwards the value through BLEGateway and stores it, so resendResistance and switchMode can send
 * the stored value again. Out-of-range values are dropped without sending. The training slope is
 * sent and stored but does not change the mode, and neither resendResistance nor switchMode sends
 * it.
 */
package com.belleria.sportmanager.datamanager.datamodel;

import android.util.Log;

import com.belleria.sportmanager.ble.BLEGateway;

public class TrainerResistanceData
{
    /**
     * The setters below repeat these bounds as literals (0–100 resistance, 0–99 slope), so
     * changing a constant alone does not change the checks.
     */
    public static final int MAX_RESISTANCE_VALUE = 100;
    public static final int MIN_RESISTANCE_VALUE = 0;
    public static final int ADJUST_RESISTANCE_VALUE = 1;
    public static final int POWER_DEAFAULT_VALUE = 0;
    public static final int FREE_RIDE_MIN_SLOPE = 0;
    public static final int FREE_RIDE_MAX_SLOPE = 99;
    private TrainerMode m_TrainerMode;
    private int m_ResistanceByPower;
    private int m_Resistance;
    private float m_FreeRideSlope;
    private float m_TrainSlope;
    
    public TrainerResistanceData() {
        this.m_TrainerMode = TrainerMode.erg;
        this.m_ResistanceByPower = 0;
        this.m_Resistance = 0;
        this.m_FreeRideSlope = 0.0f;
        this.m_TrainSlope = 0.0f;
    }
    
    /**
     * No range check: any value is sent, then stored.
     */
    public void setResistanceByPower(final int p_ResistanceByPower) {
        this.m_TrainerMode = TrainerMode.erg;
        BLEGateway.setTrainerResistanceByPower(p_ResistanceByPower);
        this.m_ResistanceByPower = p_ResistanceByPower;
    }
    
    public int getResistanceByPower() {
        return this.m_ResistanceByPower;
    }
    
    /**
     * The mode switches to slope before the range check. A value outside 0–99 therefore still
     * changes the mode, while the old slope stays stored and nothing is sent.
     */
    public void setFreeRideSlope(final float p_FreeRideSlope) {
        this.m_TrainerMode = TrainerMode.slope;
        if (p_FreeRideSlope > 99.0f) {
            return;
        }
        if (p_FreeRideSlope < 0.0f) {
            return;
        }
        BLEGateway.setTrainerResistanceBySlope(p_FreeRideSlope);
        this.m_FreeRideSlope = p_FreeRideSlope;
    }
    
    public float getFreeRideSlope() {
        return this.m_FreeRideSlope;
    }
    
    /**
     * Unlike setFreeRideSlope, this leaves the mode unchanged; values outside 0–99 are ignored.
     */
    public void setTrainSlope(final float p_TrainSlope) {
        if (p_TrainSlope > 99.0f) {
            return;
        }
        if (p_TrainSlope < 0.0f) {
            return;
        }
        BLEGateway.setTrainerResistanceBySlope(p_TrainSlope);
        this.m_TrainSlope = p_TrainSlope;
    }
    
    public float getTrainSlope() {
        return this.m_TrainSlope;
    }
    
    /**
     * Clears only the stored value; nothing is sent to the trainer.
     */
    public void resetTrainSlopeValue() {
        this.m_TrainSlope = 0.0f;
    }
    
    /**
     * Steps the level up by one and sends it. At 100 it returns 100 without sending, so repeated
     * calls never pass the limit.
     */
    public int addResistance() {
        this.m_TrainerMode = TrainerMode.resistance;
        if (this.m_Resistance >= 100) {
            return this.m_Resistance;
        }
        ++this.m_Resistance;
        BLEGateway.setTrainerResistance(this.m_Resistance);
        return this.m_Resistance;
    }
    
    /**
     * Mirror of addResistance: at 0 it returns 0 without sending.
     */
    public int reduceResistance() {
        this.m_TrainerMode = TrainerMode.resistance;
        if (this.m_Resistance <= 0) {
            return this.m_Resistance;
        }
        --this.m_Resistance;
        BLEGateway.setTrainerResistance(this.m_Resistance);
        return this.m_Resistance;
    }
    
    /**
     * A value outside 0–100 is ignored and the current level is returned, though the mode still
     * becomes resistance.
     */
    public int setResistance(final int p_Resistance) {
        this.m_TrainerMode = TrainerMode.resistance;
        if (p_Resistance < 0 || p_Resistance > 100) {
            return this.m_Resistance;
        }
        this.m_Resistance = p_Resistance;
        BLEGateway.setTrainerResistance(this.m_Resistance);
        return this.m_Resistance;
    }
    
    public int getResistance() {
        return this.m_Resistance;
    }
    
    /**
     * Sends the stored value for the requested mode first and then records the mode, so the
     * trainer receives that mode's last setting.
     */
    public TrainerMode switchMode(final TrainerMode p_TrainerMode) {
        switch (p_TrainerMode) {
            case erg: {
                BLEGateway.setTrainerResistanceByPower(this.m_ResistanceByPower);
                break;
            }
            case slope: {
                BLEGateway.setTrainerResistanceBySlope(this.m_FreeRideSlope);
                break;
            }
            case resistance: {
                BLEGateway.setTrainerResistance(this.m_Resistance);
                break;
            }
        }
        this.m_TrainerMode = p_TrainerMode;
        return this.m_TrainerMode;
    }
    
    /**
     * Sends the stored value for the current mode again without changing any state.
     */
    public void resendResistance() {
        switch (this.m_TrainerMode) {
            case erg: {
                BLEGateway.setTrainerResistanceByPower(this.m_ResistanceByPower);
                Log.v("TrainerMode", "erg = " + this.m_ResistanceByPower);
                break;
            }
            case slope: {
                BLEGateway.setTrainerResistanceBySlope(this.m_FreeRideSlope);
                Log.v("TrainerMode", "slope = " + this.m_FreeRideSlope);
                break;
            }
            case resistance: {
                BLEGateway.setTrainerResistance(this.m_Resistance);
                Log.v("TrainerMode", "resistance = " + this.m_Resistance);
                break;
            }
        }
    }
    
    public TrainerMode getTrainerMode() {
        return this.m_TrainerMode;
    }
}
