// Stand-in for the Maps SDK's CameraUpdate: a camera move, worked out against the current camera
// and the map's size when it is applied.
package com.google.android.libraries.maps;

import com.google.android.libraries.maps.model.CameraPosition;
import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition mPosition;
    private final LatLng mTarget;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(CameraPosition position, LatLng target, LatLngBounds bounds, int padding) {
        mPosition = position;
        mTarget = target;
        mBounds = bounds;
        mPadding = padding;
    }

    /** The camera after this update; a bounds update keeps bearing and tilt and fits the zoom. */
    CameraPosition apply(CameraPosition now, int widthPx, int heightPx, float density) {
        if (mPosition != null) return mPosition;
        if (mTarget != null) return new CameraPosition(mTarget, now.zoom, now.tilt, now.bearing);
        double south = mBounds.southwest.latitude, north = mBounds.northeast.latitude;
        double west = mBounds.southwest.longitude, east = mBounds.northeast.longitude;
        LatLng center = new LatLng((south + north) / 2, (west + east) / 2);
        // Web Mercator: the world is 256dp wide at zoom 0 and doubles with each level.
        double w = Math.max(1, widthPx - 2 * mPadding) / density;
        double h = Math.max(1, heightPx - 2 * mPadding) / density;
        double lngFraction = Math.max(1e-9, (east - west) / 360);
        double latFraction = Math.max(1e-9, (mercatorY(north) - mercatorY(south)) / (2 * Math.PI));
        double zoom = Math.log(Math.min(w / lngFraction, h / latFraction) / 256) / Math.log(2);
        return new CameraPosition(center, (float) zoom, now.tilt, now.bearing);
    }

    private static double mercatorY(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return Math.log((1 + s) / (1 - s)) / 2;
    }
}
