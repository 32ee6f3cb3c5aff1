// Stand-in for the Maps SDK's GoogleMap: keeps camera, markers and polylines, which its MapView draws
// plainly (no tiles).
// animateCamera finishes on the main looper with onFinish(); stopAnimation(), moveCamera() or a new
// animation first cancel a pending one with onCancel().
package com.google.android.libraries.maps;

import android.os.Handler;
import android.os.Looper;
import com.google.android.libraries.maps.model.CameraPosition;
import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.Marker;
import com.google.android.libraries.maps.model.MarkerOptions;
import com.google.android.libraries.maps.model.Polyline;
import com.google.android.libraries.maps.model.PolylineOptions;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleMap {

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final float MIN_ZOOM = 2f;

    private final MapView mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    // Markers may be added off the main thread (the app does so from a background task).
    private final List<Marker> mMarkers = new CopyOnWriteArrayList<>();
    private final List<Polyline> mPolylines = new CopyOnWriteArrayList<>();
    private volatile CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private float mMaxZoom = 21f;
    private int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;
    private Animation mAnimation;

    GoogleMap(MapView view) { mView = view; }

    private class Animation implements Runnable {
        final CameraUpdate update;
        final CancelableCallback callback;

        Animation(CameraUpdate update, CancelableCallback callback) {
            this.update = update;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (mAnimation != this) return;
            mAnimation = null;
            apply(update);
            if (callback != null) callback.onFinish();
        }
    }

    public final CameraPosition getCameraPosition() { return mCamera; }
    public final void setMaxZoomPreference(float maxZoom) { mMaxZoom = maxZoom; }
    public final void moveCamera(CameraUpdate update) { stopAnimation(); apply(update); }

    public final void animateCamera(CameraUpdate update, CancelableCallback callback) {
        stopAnimation();
        mAnimation = new Animation(update, callback);
        mHandler.post(mAnimation);
    }

    public final void stopAnimation() {
        Animation a = mAnimation;
        if (a == null) return;
        mAnimation = null;
        mHandler.removeCallbacks(a);
        if (a.callback != null) a.callback.onCancel();
    }

    private void apply(CameraUpdate update) {
        int w = mView.getWidth() - mPaddingLeft - mPaddingRight;
        int h = mView.getHeight() - mPaddingTop - mPaddingBottom;
        CameraPosition p = update.apply(mCamera, w, h, mView.getResources().getDisplayMetrics().density);
        float zoom = Math.max(MIN_ZOOM, Math.min(mMaxZoom, p.zoom));
        mCamera = new CameraPosition(p.target, zoom, p.tilt, p.bearing);
        mView.postInvalidate();
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        mView.postInvalidate();
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mPolylines);
        mPolylines.add(polyline);
        mView.postInvalidate();
        return polyline;
    }

    // Stand-in read-back (not in the SDK): what is on the map now, in the order added.
    public List<Marker> getMarkers() { return mMarkers; }
    public List<Polyline> getPolylines() { return mPolylines; }
    public final UiSettings getUiSettings() { return mUiSettings; }

    // Nothing is drawn and nothing is tapped, so map type, buildings, my-location and marker
    // clicks change nothing.
    public final void setMapType(int type) {}
    public final void setBuildingsEnabled(boolean enabled) {}
    public final void setMyLocationEnabled(boolean enabled) {}
    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {}

    /** The centre of the padded area along the view's width (or height): where the camera target is drawn. */
    float paddedCentre(int size, boolean horizontal) {
        return horizontal ? mPaddingLeft + (size - mPaddingLeft - mPaddingRight) / 2f
                : mPaddingTop + (size - mPaddingTop - mPaddingBottom) / 2f;
    }

    /** Insets in pixels; bounds updates fit inside them. */
    public final void setPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
    }
}
