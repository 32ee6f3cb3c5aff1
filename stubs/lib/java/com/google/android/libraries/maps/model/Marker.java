// Stand-in for the Maps SDK's Marker: keeps its position, texts and visibility; remove() takes it
// off the map that made it.
package com.google.android.libraries.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> mMap;
    private volatile LatLng mPosition;
    private final String mTitle, mSnippet;
    private volatile boolean mVisible = true, mInfoWindowShown;

    /** Made by GoogleMap.addMarker; map is the collection the marker is kept in. */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        mMap = map;
        mPosition = options.position;
        mTitle = options.title;
        mSnippet = options.snippet;
    }

    public void remove() { mMap.remove(this); }
    public void showInfoWindow() { mInfoWindowShown = true; }
    public boolean isInfoWindowShown() { return mInfoWindowShown; }
    public LatLng getPosition() { return mPosition; }
    public void setPosition(LatLng position) { mPosition = position; }
    public void setVisible(boolean visible) { mVisible = visible; }
    public boolean isVisible() { return mVisible; }
    public String getTitle() { return mTitle; }
    public String getSnippet() { return mSnippet; }
}
