// Stand-in for the Maps SDK's MapView: a FrameLayout (no tiles) whose getMapAsync hands out its one
// GoogleMap on the main looper; it draws the map's polylines and markers plainly where the camera
// puts them (Web Mercator, bearing and tilt ignored); the lifecycle forwards have nothing to do.
package com.google.android.libraries.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import com.google.android.libraries.maps.model.CameraPosition;
import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.Marker;
import com.google.android.libraries.maps.model.Polyline;
import java.util.List;

public class MapView extends FrameLayout {
    private final GoogleMap mMap = new GoogleMap(this);

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CameraPosition camera = mMap.getCameraPosition();
        mPaint.setStyle(Paint.Style.STROKE);
        for (Polyline line : mMap.getPolylines()) {
            List<LatLng> points = line.getPoints();
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                float[] xy = toScreen(camera, points.get(i));
                if (i == 0) path.moveTo(xy[0], xy[1]);
                else path.lineTo(xy[0], xy[1]);
            }
            mPaint.setColor(line.getColor());
            mPaint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.RED);
        for (Marker marker : mMap.getMarkers()) {
            if (!marker.isVisible() || marker.getPosition() == null) continue;
            float[] xy = toScreen(camera, marker.getPosition());
            canvas.drawCircle(xy[0], xy[1], 6 * getResources().getDisplayMetrics().density, mPaint);
        }
    }

    /** Where the point lies in this view: the camera target sits at the centre of the padded area. */
    private float[] toScreen(CameraPosition camera, LatLng point) {
        double scale = 256 * Math.pow(2, camera.zoom) * getResources().getDisplayMetrics().density;
        float cx = mMap.paddedCentre(getWidth(), true), cy = mMap.paddedCentre(getHeight(), false);
        double x = (point.longitude - camera.target.longitude) / 360 * scale;
        double y = (mercatorY(camera.target.latitude) - mercatorY(point.latitude)) / (2 * Math.PI) * scale;
        return new float[]{(float) (cx + x), (float) (cy + y)};
    }

    private static double mercatorY(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return Math.log((1 + s) / (1 - s)) / 2;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { callback.onMapReady(mMap); }
        });
    }

    public void onCreate(Bundle savedInstanceState) {}
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onLowMemory() {}
    public void onDestroy() {}
    public void onSaveInstanceState(Bundle outState) {}
}
