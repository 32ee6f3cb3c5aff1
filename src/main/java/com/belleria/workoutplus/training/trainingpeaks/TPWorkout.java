/*
 * Holds one planned workout: its identifying and scheduling fields, planned totals, workout-wide
 * units and its list of repeated step structures. Most members are plain getters and setters. The
 * exceptions are a sport type parsed from a string with a fallback, a derived storage id, and a
 * description that never comes back null. Unset planned time and distance read as -1, and unset
 * boxed fields read as null.
 */
package com.belleria.workoutplus.training.trainingpeaks;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;

public class TPWorkout {

    /**
     * Lists the classes an intensity can take; TPStep keeps its own intensity class as a plain
     * string.
     */
    public enum IntensityClass {
        WarmUp,
        CoolDown,
        Active,
        Rest
    }

    /**
     * TPStep maps unit names onto the first four constants only, and TPUtils.accessoriesToDbFormat
     * turns Rpe into null.
     */
    public enum IntensityTarget_Unit {
        PercentOfFtp,
        PercentOfMaxHr,
        PercentOfThresholdHr,
        PercentOfThresholdSpeed,
        Rpe
    }


    public enum Length_Unit {
        Meter,
        Second
    }

    public enum CadenceTarget_Unit {
        rpm
    }


    /**
     * Other is also the fallback for unrecognised names, and TPWorkoutList removes workouts of
     * this type.
     */
    public enum SportType {
        Bike,
        MTB,
        Other
    }

    /**
     * valueOf is case-sensitive, so "Bike" becomes Bike while "bike" becomes Other.
     */
    public void setWorkoutType(String workoutType) {
        try {
            this.mWorkoutType = SportType.valueOf(workoutType);
        }
        catch (IllegalArgumentException e) {
            // unknown sport types fall back to Other
            this.mWorkoutType = SportType.Other;
        }
    }

    public SportType getWorkoutType() {
        return mWorkoutType;
    }


    private SportType mWorkoutType;
    private long id;
    private Integer athleteId;
    private String title;
    private String workoutDay;
    private boolean completed;
    private String description;
    /**
     * Holds -1 until set, as does distancePlanned.
     */
    private double totalTimePlanned = -1;
    /**
     * Boxed so that null can mean not provided, as with athleteId.
     */
    private Integer tssPlanned;
    private double distancePlanned = -1;
    private JSONArray workoutFileFormats = null;

    private IntensityTarget_Unit mIntensityTarget_unit;
    private String mIntensityTarget_value;

    private CadenceTarget_Unit mCadenceTarget_unit;

    private Length_Unit mLength_Unit;

    //steps
    private List<TPStructure> structure;

    // workout detail
    private boolean hasDetail;


    public long getId() {

        return this.id;
    }

    /**
     * Example: an id of 42 gives 1000000000000000042.
     */
    public long getDbId() {
        // offset the original id by a fixed base number
        return this.id + 1000000000000000000L;
    }

    public void setId(long id) {
        this.id = id;
    }


    public Integer getAthleteId() {
        return athleteId;
    }

    public void setAthleteId(Integer athleteId) {
        this.athleteId = athleteId;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public String getWorkoutDay() {
        return workoutDay;
    }

    public void setWorkoutDay(String workoutDay) {
        this.workoutDay = workoutDay;
    }


    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }


    /**
     * Returns "" for both null and empty, so callers can use the result without a null check.
     */
    public String getDescription() {
        return TextUtils.isEmpty(description) ? "" : description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public double getTotalTimePlanned() {
        return totalTimePlanned;
    }

    public void setTotalTimePlanned(double totalTimePlanned) {
        this.totalTimePlanned = totalTimePlanned;
    }


    public Integer getTssPlanned() {
        return tssPlanned;
    }

    public void setTssPlanned(Integer tssPlanned) {
        this.tssPlanned = tssPlanned;
    }


    public double getDistancePlanned() {
        return distancePlanned;
    }

    public void setDistancePlanned(double distancePlanned) {
        this.distancePlanned = distancePlanned;
    }


    public JSONArray getWorkoutFileFormats() {
        return workoutFileFormats;
    }

    public void setWorkoutFileFormats(JSONArray workoutFileFormats) {
        this.workoutFileFormats = workoutFileFormats;
    }


    public IntensityTarget_Unit getIntensityTarget_unit() {
        return mIntensityTarget_unit;
    }

    public CadenceTarget_Unit getCadenceTarget_unit() {
        return mCadenceTarget_unit;
    }


    /**
     * Unit and value are set together here, and the value is kept as a string.
     */
    public void setIntensityTargetValue(IntensityTarget_Unit unit, String value) {
        this.mIntensityTarget_unit = unit;
        this.mIntensityTarget_value = value;
    }

    public String getTargetValue(){
        return mIntensityTarget_value;
    }

    public void setCadenceTarget_unit(CadenceTarget_Unit unit) {
        this.mCadenceTarget_unit = unit;
    }


    public Length_Unit getLength_Unit() {
        return mLength_Unit;
    }

    public void setLength_Unit(Length_Unit mLength_Unit) {
        this.mLength_Unit = mLength_Unit;
    }


    public List<TPStructure> getStructure() {
        return structure;
    }

    /**
     * Stores the given list itself rather than a copy.
     */
    public void setStructure(List<TPStructure> structure) {
        this.structure = structure;
    }


    public boolean hasDetail() {
        return hasDetail;
    }

    public void setHasDetail(boolean hasDetail) {
        this.hasDetail = hasDetail;
    }
}
