package com.belleria.sportmanager.training;

/**
 * A missed target and its bounds as the action defines them (percentages for ftp and hrm).
 */
public class AlertNotReachData {
    public AlertValueType alertValueType;
    public int maxValue;
    public int minValue;
}
