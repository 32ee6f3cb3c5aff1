/*
 * Maps step-type int codes to their names and back; subclasses carry one code through the abstract
 * getter and setter.
 */
package com.belleria.workoutplus.training.addtrainingv2;

/**
 * Abstract only to require getStepType and setStepType; the static helpers need no instance.
 */
public abstract class StepType {

    public static final int TYPE_None = 0;
    public static final int TYPE_WarmUp = 1;
    public static final int TYPE_CoolDown = 2;
    public static final int TYPE_Interval = 3;
    public static final int TYPE_RampUp = 4;
    public static final int TYPE_Continuous = 5;
    public static final int TYPE_Customized = 6;

    /**
     * Returns null for TYPE_None and for any int outside 1..6. For example, getTypeString(0) and
     * getTypeString(7) are both null.
     */
    public static String getTypeString(int type) {

        if (type == TYPE_WarmUp) {
            return "WarmUp";
        }
        if (type == TYPE_CoolDown) {
            return "CoolDown";
        }
        if (type == TYPE_Interval) {
            return "Interval";
        }
        if (type == TYPE_RampUp) {
            return "RampUp";
        }
        if (type == TYPE_Continuous) {
            return "Continuous";
        }
        if (type == TYPE_Customized) {
            return "Customized";
        }

        return null;
    }

    /**
     * Matching is exact and case-sensitive, so "warmup" yields TYPE_None. Every name from
     * getTypeString parses back to its code; for example, "RampUp" gives 4. A null argument throws
     * NullPointerException.
     */
    public static int parseTypeString(String stype){

        int type = TYPE_None;

        if (stype.contentEquals("WarmUp")){
            type = TYPE_WarmUp;
        }
        if (stype.contentEquals("CoolDown")){
            type = TYPE_CoolDown;
        }
        if (stype.contentEquals("Interval")){
            type = TYPE_Interval;
        }
        if (stype.contentEquals("RampUp")){
            type = TYPE_RampUp;
        }
        if (stype.contentEquals("Continuous")){
            type = TYPE_Continuous;
        }
        if (stype.contentEquals("Customized")){
            type = TYPE_Customized;
        }

        return type;
    }

    public abstract int getStepType();
    public abstract void setStepType(int stepType);
}
