/*
 * Holds one workout target: a TargetType, a numeric value, an int display setting, a unit string
 * and an offset, each set and read through plain accessors with no checks.
 */
package com.belleria.workoutplus.data.target;

public class Target {

    TargetType mTargetType;
    /**
     * Starts at -1, so getTargetValue returns -1 until setTargetValue is called.
     */
    private double mTargetValue = -1;
    private int mTargetDisplay;
    private String mUnit;
    /**
     * Also starts at -1 and stays there until setOffsetValue is called.
     */
    private double mOffsetValue = -1;

    /**
     * Package-private no-argument constructor; it leaves mTargetType null, so getTargetType
     * returns null until the field is set from within the package.
     */
    Target() {

    }


    public Target(TargetType targetType) {
        this.mTargetType = targetType;
    }

    public void setTargetValue(double targetValue) {
        mTargetValue = targetValue;
    }

    public void setTargetDisplay(int targetDisplay) {
        mTargetDisplay = targetDisplay;
    }

    public void setUnit(String unit) {
        mUnit = unit;
    }

    public void setOffsetValue(double offset) {
        mOffsetValue = offset;
    }

    public double getTargetValue() {
        return mTargetValue;
    }

    public TargetType getTargetType() {
        return mTargetType;
    }

    public int getTargetDisplay() {
        return mTargetDisplay;
    }

    public String getUnit() {
        return mUnit;
    }

    public double getOffsetValue() {
        return mOffsetValue;
    }
}
