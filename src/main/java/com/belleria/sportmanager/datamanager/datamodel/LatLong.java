package com.belleria.sportmanager.datamanager.datamodel;

import java.io.Serializable;

/**
 * A position in degrees with an altitude in metres. Serializable because RecordData, which holds
 * a list of these, travels in intents.
 */
public class LatLong implements Serializable {
    public double latitude;
    public double longitude;
    public float altitude;

    public LatLong() {
    }

    public LatLong(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
