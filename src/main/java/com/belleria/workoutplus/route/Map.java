/*
 * Declares the map operations that route screens call without binding to one map implementation.
 * They cover setup, camera zoom, tilt and padding, and the user's and members' markers. They also
 * cover starting and cancelling route tasks tied to the route detail, record and go screens, and
 * forwarding of the host's lifecycle callbacks.
 */
package com.belleria.workoutplus.route;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.belleria.workoutplus.go.GoActivity;
import com.belleria.workoutplus.record.RecordRouteFragment;

import java.util.List;

public interface Map {

    void onCreate(Bundle savedInstanceState);

    void initListener();

    void initMap();

    void setMapView(FrameLayout mapView);

    void setMap(Object map);

    void setZoomAndTilt(float zoom, float tilt);

    void setZoom(float zoom);

    void setTilt(float tilt);

    float getZoom();

    float getTilt();

    void setPadding(int left, int top, int right, int bottom);

    /**
     * Each route task has a matching cancel method, and each task receives the screen it works
     * for.
     */
    void doGetRouteTask(RouteDetailFragment fragment);

    void cancelGetRouteTask();

    void doRecordRouteTask(RecordRouteFragment fragment);

    void cancelRecordRouteTask();

    void doGoRouteTask(GoActivity activity);

    void cancelGoRouteTask();

    void setVisibleMemberMarkerList(List<Long> memberIdList);

    void setNowMarker(double locationLat, double locationLng);

    void setNowMarker(double locationLat, double locationLng, float heading);

    void setNowMarker(double locationLat, double locationLng, float heading, int resid);

    void setNowMarker(double locationLat, double locationLng, Bitmap bitmap);

    void setNowMemberMarker(long memberId, double locationLat, double locationLng, int resid);

    void setNowMemberMarker(long memberId, double locationLat, double locationLng, Bitmap bitmap);

    void setMapType(int mapType, boolean isVisible);

    void setMapClickEnable(boolean isEnable);

    void setMarkerClickEnable(boolean isEnable);

    /**
     * These take Object, so which marker or polyline types are accepted is up to the
     * implementation.
     */
    void removeMarker(Object object);

    void removePolyline(Object object);

    void setMarkerDragEnable(boolean isEnable);

    void setChallengeMarker(double locationLat, double locationLng);

    void showMarkerInfoAndChangeCamera(Object object);

    /**
     * Named after the Android lifecycle callbacks so that a host screen can forward them.
     */
    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onSaveInstanceState(Bundle outState);

    void onDestroy();

    void onLowMemory();

    boolean isNull();

}
