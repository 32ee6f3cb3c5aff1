/*
 * Holds the user's weight and threshold settings, each -1 until set, and resolves which one to use
 * for heart-rate and power targets. getCalculatorFTP prefers adjustFTP, which addFTP and reduceFTP
 * move in steps of ADJUST_FTP_VALUE, kept between MIN_FTP_VALUE and MAX_FTP_VALUE.
 */
package com.belleria.sportmanager.datamanager.datamodel;

public class UserData
{
    public static final float DEFAULT_WEIGHT = 65.0f;
    public static final int DEFAULT_FTP = 200;
    public static int MIN_FTP_VALUE;
    public static int MAX_FTP_VALUE;
    public static int ADJUST_FTP_VALUE;
    public float weight;
    public int thresholdPower;
    public int thresholdHR;
    public int maxHR;
    public double thresholdSpeedMS;
    public int userMaxHR;
    public int userFTP;
    public int adjustFTP;
    
    public UserData() {
        this.weight = 65.0f;
        this.thresholdPower = -1;
        this.thresholdHR = -1;
        this.maxHR = -1;
        this.thresholdSpeedMS = -1.0;
        this.userMaxHR = -1;
        this.userFTP = -1;
        this.adjustFTP = -1;
    }
    
    /**
     * Picks thresholdHR, then maxHR, then userMaxHR, which may itself be -1.
     */
    public int getCalculatorHR() {
        if (this.thresholdHR > -1) {
            return this.thresholdHR;
        }
        if (this.maxHR > -1) {
            return this.maxHR;
        }
        return this.userMaxHR;
    }
    
    /**
     * adjustFTP wins once set, so after addFTP or reduceFTP the other FTP fields no longer affect
     * the result.
     */
    public int getCalculatorFTP() {
        if (this.adjustFTP >= 0) {
            return this.adjustFTP;
        }
        if (this.thresholdPower > -1) {
            return this.thresholdPower;
        }
        return this.userFTP;
    }
    
    /**
     * Starts from the resolved FTP, so the first call with thresholdPower 200 and no adjustment
     * gives 205. The result is capped at MAX_FTP_VALUE.
     */
    public int addFTP() {
        if (this.adjustFTP == UserData.MAX_FTP_VALUE) {
            return this.adjustFTP;
        }
        this.adjustFTP = this.getCalculatorFTP() + UserData.ADJUST_FTP_VALUE;
        if (this.adjustFTP > UserData.MAX_FTP_VALUE) {
            this.adjustFTP = UserData.MAX_FTP_VALUE;
        }
        return this.adjustFTP;
    }
    
    /**
     * Works the same way in reverse, floored at MIN_FTP_VALUE. With every FTP field at -1, the
     * first call gives -6, which is raised to 0.
     */
    public int reduceFTP() {
        if (this.adjustFTP == UserData.MIN_FTP_VALUE) {
            return this.adjustFTP;
        }
        this.adjustFTP = this.getCalculatorFTP() - UserData.ADJUST_FTP_VALUE;
        if (this.adjustFTP < UserData.MIN_FTP_VALUE) {
            this.adjustFTP = UserData.MIN_FTP_VALUE;
        }
        return this.adjustFTP;
    }
    
    static {
        // The bounds and step are non-final statics set here, so other code can change them at run
        // time.
        UserData.MIN_FTP_VALUE = 0;
        UserData.MAX_FTP_VALUE = 999;
        UserData.ADJUST_FTP_VALUE = 5;
    }
}
