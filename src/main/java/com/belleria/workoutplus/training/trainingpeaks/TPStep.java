/*
 * Holds one workout step: its intensity class and name, a length, an intensity target or range,
 * and an optional cadence range. Units arrive as strings, and only the intensity unit is turned
 * into a TPWorkout.IntensityTarget_Unit. The value -1 marks an unset range bound.
 */
package com.belleria.workoutplus.training.trainingpeaks;

public class TPStep {

    public TPStep(String intensityClass, String name) {
        this.intensityClass = intensityClass;
        this.name = name;
    }

    private String intensityClass;
    private String name;

    // length
    private String length_unit;
    /**
     * Stays 0, and length_unit stays null, until setLength is called.
     */
    private int length_value;

    public void setLength(String length_unit, int length_value) {
        this.length_unit = length_unit;
        this.length_value = length_value;
    }

    // intensity target
    private TPWorkout.IntensityTarget_Unit intensitytarget_unit;
    private int intensitytarget_value;

    /**
     * -1 means unset, and hasIntensityRange checks both bounds against it.
     */
    private int intensityrange_min = -1;
    private int intensityrange_max = -1;

    private int cadencerange_min = -1;
    private int cadencerange_max = -1;

    /**
     * Kept as the raw string given; unlike the intensity unit, it is not mapped to an enum.
     */
    private String cadencetarget_unit;

    /**
     * Shares intensitytarget_unit with setIntensityRange, so whichever of the two runs last
     * decides the unit.
     */
    public void setIntensityTarget(String intensitytarget_unit, int intensitytarget_value) {

        setIntensitytarget(intensitytarget_unit);

        this.intensitytarget_value = intensitytarget_value;
    }

    /**
     * Example: setIntensityRange("PercentOfFtp", 55, 75) sets the unit to PercentOfFtp.
     * hasIntensityRange then returns true, with getRangeMin 55 and getRangeMax 75.
     */
    public void setIntensityRange(String unitName, int min, int max) {

        setIntensitytarget(unitName);

        this.intensityrange_min = min;
        this.intensityrange_max = max;
    }

    public void setCadenceRange(String unitName, int min, int max) {

        this.cadencetarget_unit = unitName;

        this.cadencerange_min = min;
        this.cadencerange_max = max;
    }


    /**
     * Only the four percentage names match. "Rpe", an unknown name or null leaves the previous
     * unit, which is null on a new step.
     */
    private void setIntensitytarget(String unitName) {

        if (TPWorkout.IntensityTarget_Unit.PercentOfFtp.name().equals(unitName)) {
            this.intensitytarget_unit = TPWorkout.IntensityTarget_Unit.PercentOfFtp;
        } else if (TPWorkout.IntensityTarget_Unit.PercentOfMaxHr.name().equals(unitName)) {
            this.intensitytarget_unit = TPWorkout.IntensityTarget_Unit.PercentOfMaxHr;
        } else if (TPWorkout.IntensityTarget_Unit.PercentOfThresholdHr.name().equals(unitName)) {
            this.intensitytarget_unit = TPWorkout.IntensityTarget_Unit.PercentOfThresholdHr;
        } else if (TPWorkout.IntensityTarget_Unit.PercentOfThresholdSpeed.name().equals(unitName)) {
            this.intensitytarget_unit = TPWorkout.IntensityTarget_Unit.PercentOfThresholdSpeed;
        }
    }


    public String getIntensityClass() {
        return intensityClass;
    }

    public String getName() {
        return name;
    }

    public String getLengthUnit() {
        return length_unit;
    }

    public int getLengthValue() {
        return length_value;
    }

    public TPWorkout.IntensityTarget_Unit getIntensityTargetUnit() {
        return intensitytarget_unit;
    }

    /**
     * Returns 0 if setIntensityTarget was never called.
     */
    public int getTargetValue() {
        return intensitytarget_value;
    }

    /**
     * True only when both bounds differ from -1, so a range set with -1 on either side reads as
     * absent.
     */
    public boolean hasIntensityRange() {

        if ((intensityrange_min == -1) || (intensityrange_max == -1))
            return false;
        else
            return true;
    }

    public boolean hasCadenceRange() {

        if ((cadencerange_min == -1) || (cadencerange_max == -1))
            return false;
        else
            return true;
    }

    public int getRangeMin() {
        return intensityrange_min;
    }

    public int getRangeMax() {
        return intensityrange_max;
    }

    public int getCadencerange_min() {
        return cadencerange_min;
    }

    public int getCadencerange_max() {
        return cadencerange_max;
    }
}
