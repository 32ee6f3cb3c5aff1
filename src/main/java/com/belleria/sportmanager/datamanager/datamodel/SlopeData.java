package com.belleria.sportmanager.datamanager.datamodel;

/**
 * One point for the slope regression: altitude in metres at a cumulative distance in metres.
 */
public class SlopeData {
    public double distance;
    public double alt;
    public double avgslope;
    public long timestamp;
    public boolean isAddToRegression;
}
