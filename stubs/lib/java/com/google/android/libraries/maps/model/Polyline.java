// Stand-in for the Maps SDK's Polyline: keeps its points, width and colour; remove() takes it off
// the map that made it.
package com.google.android.libraries.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final Collection<Polyline> mMap;
    private final List<LatLng> mPoints;
    private final float mWidth;
    private final int mColor;

    /** Made by GoogleMap.addPolyline; map is the collection the polyline is kept in. */
    public Polyline(PolylineOptions options, Collection<Polyline> map) {
        mMap = map;
        mPoints = new ArrayList<>(options.points);
        mWidth = options.width;
        mColor = options.color;
    }

    public void remove() { mMap.remove(this); }
    public List<LatLng> getPoints() { return new ArrayList<>(mPoints); }
    public float getWidth() { return mWidth; }
    public int getColor() { return mColor; }
}
