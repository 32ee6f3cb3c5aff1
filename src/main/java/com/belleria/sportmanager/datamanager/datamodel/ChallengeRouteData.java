package com.belleria.sportmanager.datamanager.datamodel;

/**
 * Where the challenged record was at the current timer time of a route ride.
 */
public class ChallengeRouteData {
    public long timertTimeMS;
    public LatLong latLong;
    public float speedMS;
    public float speedKMH;
    public float distM;
    public int heartRate;
    public int power;
}
