// Stand-in for the Maps SDK's MarkerOptions.
package com.google.android.libraries.maps.model;

public final class MarkerOptions {
    BitmapDescriptor icon;
    LatLng position;
    String snippet;
    String title;

    /**
     * Only stored here, since this stub's Marker never reads it; in the Maps SDK the icon becomes
     * the marker's image.
     */
    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }
    public MarkerOptions title(String title) { this.title = title; return this; }
}
