// Stand-in for the Maps SDK's LatLng: latitude clamped to [-90, 90], longitude wrapped to [-180, 180).
package com.google.android.libraries.maps.model;

public final class LatLng {
    public final double latitude, longitude;

    public LatLng(double latitude, double longitude) {
        this.longitude = -180 <= longitude && longitude < 180 ? longitude
                : ((longitude - 180) % 360 + 360) % 360 - 180;
        this.latitude = Math.max(-90, Math.min(90, latitude));
    }
}
