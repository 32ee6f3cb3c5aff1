/*
 * Wraps a Google Maps GoogleMap and its MapView behind the app's Map interface, so screens can
 * show pins, route polylines and live position markers without calling the maps library
 * themselves. The caller hands over the view with setMapView and forwards its lifecycle calls to
 * it. It then supplies the GoogleMap through setMap before initMap, initListener or any marker
 * method. Camera moves made through animateCamera share the mAnimationInProgress flag with
 * cancelableCallback, so only one animation runs at a time. Three AsyncTask subclasses draw a
 * stored route for RouteDetailFragment, a route to follow for GoActivity and a just-recorded track
 * for RecordRouteFragment; each holds its host weakly and draws on the main thread in
 * onPostExecute.
 */
package com.belleria.workoutplus.route;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.libraries.maps.CameraUpdate;
import com.google.android.libraries.maps.CameraUpdateFactory;
import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.MapView;
import com.google.android.libraries.maps.model.BitmapDescriptor;
import com.google.android.libraries.maps.model.BitmapDescriptorFactory;
import com.google.android.libraries.maps.model.CameraPosition;
import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.LatLngBounds;
import com.google.android.libraries.maps.model.Marker;
import com.google.android.libraries.maps.model.MarkerOptions;
import com.google.android.libraries.maps.model.Polyline;
import com.google.android.libraries.maps.model.PolylineOptions;
import com.belleria.sportmanager.datamanager.datamodel.LatLong;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Loog;
import com.belleria.workoutplus.common.MyRouteJSONParser;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.MyPlace;
import com.belleria.workoutplus.go.GoActivity;
import com.belleria.workoutplus.record.RecordRouteFragment;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements GoogleMap.OnMarkerClickListener itself so initListener can register this instance
 * when marker clicks are enabled.
 */
public class GMap implements Map, GoogleMap.OnMarkerClickListener {

    /**
     * Null until setMap receives a GoogleMap; most camera and setup methods check it, but the
     * marker setters and the tasks' drawing code use it directly.
     */
    private GoogleMap mMap;
    private MapView mMapView;
    private boolean mbMarkerClickEnable;
    private boolean mbMapClickEnable;
    private boolean mbMarkerDragEnable;
    /**
     * The single "current position" marker, created by the first setNowMarker call and only moved
     * afterwards; setZoom, setTilt and setZoomAndTilt do nothing while it is null.
     */
    private Marker mNowMarker;
    private Marker mChallengeMarker;
    /**
     * Camera update fitting the whole route, stored only by GoRouteTask; setZoomAndTilt with zoom
     * 0 animates back to it.
     */
    private CameraUpdate mrouteCameraUpdate;
    /**
     * One marker per member id, created on first sighting by setNowMemberMarker and then only
     * repositioned or shown and hidden.
     */
    private java.util.Map<Long, Marker> mMemberMarkerMap = new HashMap<Long,Marker>();
    /**
     * Each holds only the most recently started task of its kind, which is the one the matching
     * cancel method reaches.
     */
    private RecordRouteTask mRecordRouteTask;
    private GetRouteTask mGetRouteTask;
    private GoRouteTask mGoRouteTask;

    public static final String TAG = GMap.class.getSimpleName();
    /**
     * True from the start of an animateCamera call until cancelableCallback reports that the
     * animation finished or was cancelled.
     */
    private boolean mAnimationInProgress;

    /**
     * Returns a bare instance; it has no map or view until setMapView and setMap are called.
     */
    public static Map newInstance() {
        GMap gMap = new GMap();
        return gMap;
    }

    /**
     * Clears mAnimationInProgress on both outcomes, so a cancelled animation does not block every
     * later animateCamera call.
     */
    GoogleMap.CancelableCallback cancelableCallback = new GoogleMap.CancelableCallback() {
        @Override
        public void onFinish() {
            mAnimationInProgress = false;
        }

        @Override
        public void onCancel() {
            mAnimationInProgress = false;
        }
    };

    @Override
    public void setMap(Object lib) {
        // Arguments that are null or not a GoogleMap are ignored and leave any previously set map
        // in place; zoom is capped at level 21 for the map that is accepted.
        if (lib!=null && lib instanceof GoogleMap) {
            mMap = (GoogleMap) lib;
            mMap.setMaxZoomPreference(21);
        }
    }

    @Override
    public boolean isNull() {
        // Reports true until setMap has accepted a GoogleMap.
        if (mMap!=null)
            return  false;
        else
            return  true;
    }

    @Override
    public void setMarkerClickEnable(boolean bEnable) {
        mbMarkerClickEnable = bEnable;
    }

    @Override
    public void setMapClickEnable(boolean bEnable) {
        mbMapClickEnable = bEnable;
    }

    @Override
    public void setMarkerDragEnable(boolean bEnable) {
        mbMarkerDragEnable = bEnable;
    }

    @Override
    public void removeMarker(Object marker) {
        // Anything that is not a maps Marker, including null, is silently ignored; removePolyline
        // below follows the same rule for Polyline.
        if (marker!=null && marker instanceof Marker)
            ((Marker)marker).remove();
    }

    @Override
    public void removePolyline(Object polyline) {
        if (polyline!=null && polyline instanceof Polyline)
            ((Polyline)polyline).remove();
    }

    /**
     * Shows the marker's info window at once, but the camera move goes through animateCamera and
     * is dropped if another animation is still running.
     */
    @Override
    public void showMarkerInfoAndChangeCamera(Object marker) {
        if (marker!=null && marker instanceof Marker) {
            Marker currMarker = (Marker) marker;
            currMarker.showInfoWindow();
            // Use map camera to animate the position of the marker.
            changeCamera(CameraUpdateFactory.newLatLng(currMarker.getPosition()));
        }
    }

    @Override
    public void doGetRouteTask(RouteDetailFragment fragment) {
        Loog.d(TAG, "do GetRouteTask");
        // Each call creates a new task and overwrites mGetRouteTask, so a later cancelGetRouteTask
        // reaches only the newest task.
        mGetRouteTask = new GetRouteTask(fragment);
        mGetRouteTask.execute();
    }

    @Override
    public void cancelGetRouteTask() {
        // cancel(true) may interrupt the background file read, and a cancelled AsyncTask skips
        // onPostExecute, so no pins or polyline are drawn for it.
        if (mGetRouteTask != null && !mGetRouteTask.isCancelled()) {
            Loog.d(TAG, "cancel GetRouteTask");
            mGetRouteTask.cancel(true);
        }
    }

    @Override
    public void doGoRouteTask(GoActivity activity) {
        Loog.d(TAG, "do doGoRouteTask");
        mGoRouteTask = new GoRouteTask(activity);
        mGoRouteTask.execute();
    }

    @Override
    public void cancelGoRouteTask() {
        if (mGoRouteTask != null && !mGoRouteTask.isCancelled()) {
            Loog.d(TAG, "cancel doGoRouteTask");
            mGoRouteTask.cancel(true);
        }
    }

    @Override
    public void doRecordRouteTask(RecordRouteFragment fragment) {
        Loog.d(TAG, "do RecordRouteTask");
        mRecordRouteTask = new RecordRouteTask(fragment);
        mRecordRouteTask.execute();
    }

    @Override
    public void cancelRecordRouteTask() {
        if (mRecordRouteTask != null && !mRecordRouteTask.isCancelled()) {
            Loog.d(TAG, "cancel RecordRouteTask");
            mRecordRouteTask.cancel(true);
        }
    }


    /**
     * Drops the update rather than queueing it when an animation is running; for example, two
     * quick showMarkerInfoAndChangeCamera calls move the camera only to the first marker. Callers
     * must ensure mMap is non-null.
     */
    private void animateCamera(CameraUpdate update) {
        // Skip the update while a previous animation is still running
        if (!mAnimationInProgress) {
            mAnimationInProgress = true;
            mMap.animateCamera(update, cancelableCallback);
        }
    }

    /**
     * No null check; setZoom, setTilt and setZoomAndTilt call it only after testing mMap.
     */
    private void stopAnimation() {
        mMap.stopAnimation();
    }

    @Override
    public float getZoom() {
        // Returns 0 when no map is set, so callers cannot tell an unset map from zoom level 0 by
        // this value alone.
        float zoom = 0;
        if (mMap!=null)
            zoom = mMap.getCameraPosition().zoom;
        return zoom;
    }

    @Override
    public float getTilt() {
        float tilt = 0;
        if (mMap!=null)
            tilt = mMap.getCameraPosition().tilt;
        return tilt;
    }

    /**
     * Recentres on the now-marker at the given zoom, keeping the current bearing and tilt.
     */
    @Override
    public void setZoom(float zoom) {
        if (mMap != null && mNowMarker!=null) {
            // Stopping first ends any running animation, which reports through cancelableCallback
            // and clears mAnimationInProgress, so the new target is not dropped by animateCamera.
            stopAnimation();
            CameraPosition cameraPosition = mMap.getCameraPosition();
            animateCamera(CameraUpdateFactory.newCameraPosition
                    (new CameraPosition.Builder()
                            .target(mNowMarker.getPosition())      // Sets the center of the map
                            .zoom(zoom)            // Sets the zoom
                            .bearing(cameraPosition.bearing) // Sets the orientation of the camera to
                            .tilt(cameraPosition.tilt)       // Sets the tilt of the camera to
                            .build()));                      // Creates a CameraPosition from the builder
        }
    }

    /**
     * Same as setZoom but changes only the tilt, keeping the current zoom and bearing and
     * recentring on the now-marker.
     */
    @Override
    public void setTilt(float tilt) {
        if (mMap != null && mNowMarker!=null) {
            stopAnimation();
            CameraPosition cameraPosition = mMap.getCameraPosition();
            animateCamera(CameraUpdateFactory.newCameraPosition
                    (new CameraPosition.Builder()
                            .target(mNowMarker.getPosition())      // Sets the center of the map
                            .zoom(cameraPosition.zoom)            // Sets the zoom
                            .bearing(cameraPosition.bearing) // Sets the orientation of the camera to
                            .tilt(tilt)       // Sets the tilt of the camera to
                            .build()));                      // Creates a CameraPosition from the builder

        }
    }

    @Override
    public void setZoomAndTilt(float zoom, float tilt) {
        if (mMap != null && mNowMarker!=null) {
            stopAnimation();
            // Zoom 0 means "show the whole route": the saved route bounds are restored and the
            // tilt argument is ignored, e.g. setZoomAndTilt(0, 45) animates to mrouteCameraUpdate
            // if GoRouteTask stored one, and does nothing otherwise.
            if (zoom == 0) {
                if (mrouteCameraUpdate != null)
                    animateCamera(mrouteCameraUpdate);
            } else {
                CameraPosition cameraPosition = mMap.getCameraPosition();
                animateCamera(CameraUpdateFactory.newCameraPosition
                        (new CameraPosition.Builder()
                                .target(mNowMarker.getPosition())      // Sets the center of the map
                                .zoom(zoom)            // Sets the zoom
                                .bearing(cameraPosition.bearing) // Sets the orientation of the camera to
                                .tilt(tilt)       // Sets the tilt of the camera to
                                .build()));                      // Creates a CameraPosition from the builder
            }
        }
    }

    @Override
    public void setMapType(int mode, boolean showBuilding) {
        if (mMap!=null) {
            mMap.setMapType(mode);
            mMap.setBuildingsEnabled(showBuilding);
        }
    }

    /**
     * Logs and skips the update when no map is set.
     */
    private void changeCamera(CameraUpdate update) {
        if (mMap!=null)
            animateCamera(update);
        else
            Log.d(TAG,"changeCamera mMap = null");
    }

    /**
     * Turns off the toolbar, compass, my-location layer and every gesture, leaving a static map
     * whose camera only code moves.
     */
    @Override
    public void initMap() {
        if (mMap==null)
            return;

        // Enable / Disable the map toolbar
        mMap.getUiSettings().setMapToolbarEnabled(false);

        // Enable / Disable the compass
        mMap.getUiSettings().setCompassEnabled(false);

        // Enable / Disable my location layer
        mMap.setMyLocationEnabled(false);

        mMap.getUiSettings().setAllGesturesEnabled(false);
    }

    /**
     * Reads mbMarkerClickEnable at call time, so setMarkerClickEnable must be called first;
     * changing the flag later has no effect until initListener runs again.
     */
    @Override
    public void initListener() {
        if (mMap==null)
            return;
        if (mbMarkerClickEnable)
            mMap.setOnMarkerClickListener(this);
        else
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Returning true consumes the click, which suppresses the library's default
                    // response of opening the info window and moving the camera.
                    return true;
                }
            });
    }

    /**
     * Only a maps MapView is accepted; any other FrameLayout leaves mMapView unchanged, and the
     * lifecycle forwards below then do nothing.
     */
    @Override
    public void setMapView(FrameLayout vMapView) {
        if (vMapView instanceof com.google.android.libraries.maps.MapView)
            mMapView = (MapView)vMapView;
    }

    /**
     * The MapView needs its host's lifecycle events forwarded in order, starting with onCreate, or
     * the map does not render; each forward below is skipped while no view is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (mMapView!=null)
            mMapView.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        Loog.d("penny","onSart");
        if (mMapView!=null)
            mMapView.onStart();
    }

    @Override
    public void onResume() {
        if (mMapView!=null)
            mMapView.onResume();
    }

    @Override
    public void onPause() {
        if (mMapView!=null)
            mMapView.onPause();
    }

    @Override
    public void onStop() {
        Loog.d("penny","onStop");
        if (mMapView != null)
            mMapView.onStop();
    }

    @Override
    public void onLowMemory() {
        if (mMapView != null)
            mMapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        if (mMapView != null)
            mMapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (mMapView != null)
            mMapView.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Arguments are passed in GoogleMap.setPadding order: left, top, right, bottom, in pixels.
     */
    @Override
    public void setPadding(int i, int i1, int i2, int i3) {
        if (mMap == null)
            return;
        mMap.setPadding(i, i1, i2, i3);
    }

    /**
     * Shows the tapped marker's info window and returns true so the camera stays where it is
     * instead of recentring on the marker.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        marker.showInfoWindow();
        return true;
    }

    /**
     * Builds a Google Static Maps request that draws one encoded polyline over a terrain map 810
     * by 324 pixels; MainApplication.mContext must be initialised before this is called.
     */
    static public String getStaticMapUrl(String encodedStr) {
        Log.d(TAG, "getStaticMapUrl");
        StringBuilder buff = new StringBuilder();
        String size = "size=810x324";
        String type = "maptype=terrain";
        String sensor = "sensor=false";

        // The enc: prefix tells the service that the path is in encoded polyline form; that text
        // can contain characters reserved in URLs, so it is URL-encoded before being appended.
        String path = "path=weight:8%7Ccolor:0xF15A22%7Cenc:" + URLEncoder.encode(encodedStr);

        String key = "key=" + MainApplication.mContext.getString(R.string.google_web_key);

        // Parameters are joined with "&" after the "?" that ends the base address; the key is
        // appended last, below.
        buff.append("http://maps.googleapis.com/maps/api/staticmap?")
                .append(type)
                .append("&").append(sensor).append("&").append(size)
                .append("&").append(path)
        ;

        // Logged before the key is appended so the key stays out of the log
        Log.d(TAG, "  url=" + buff.toString());

        buff.append("&").append(key);

        return buff.toString();
    }

    /**
     * Passes zoom 0, so the marker is placed or moved without any camera change.
     */
    @Override
    public void setNowMarker(double lat, double lng) {
        setNowMarker(lat, lng, 0, R.drawable.icon_map_bike_06);
    }

    @Override
    public void setNowMarker(double lat, double lng, float zoom) {
        setNowMarker(lat, lng, zoom, R.drawable.icon_map_bike_06);
    }

    /**
     * Zoom is used only as a switch: any non-zero value recentres the camera on the point but
     * keeps the current zoom level; for example, zoom 15 animates to the point at whatever zoom is
     * shown.
     */
    @Override
    public void setNowMarker(double lat, double lng, float zoom, int resId) {
        LatLng myPoint = new LatLng(lat, lng);
        // The icon is applied only when the marker is first created; later calls with a different
        // resId move the existing marker and keep its original icon.
        if (mNowMarker == null) {
            MarkerOptions markerOpts = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(resId))
                    .position(myPoint);
            // mMap is not checked here, so setMap must already have supplied a map.
            mNowMarker = mMap.addMarker(markerOpts);
        }
        else {
            mNowMarker.setPosition(myPoint);
        }
        if (zoom!=0)
            animateCamera(CameraUpdateFactory.newLatLng(myPoint));
    }

    /**
     * Same lazy create-then-move pattern with a bitmap icon, but this overload never moves the
     * camera.
     */
    @Override
    public void setNowMarker(double lat, double lng, Bitmap b) {
        LatLng myPoint = new LatLng(lat, lng);
        if (mNowMarker == null) {
            MarkerOptions markerOpts = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(b))
                    .position(myPoint);
            mNowMarker = mMap.addMarker(markerOpts);
        }
        else {
            mNowMarker.setPosition(myPoint);
        }
    }

    /**
     * Adds a marker for a member the first time the id is seen; later calls only move it, so a
     * changed resId has no effect on that member.
     */
    @Override
    public void setNowMemberMarker(long memberId, double lat, double lng, int resId) {

        LatLng myPoint = new LatLng(lat, lng);

        // Relies on containsKey to decide between create and move; ids are autoboxed Long keys, so
        // equal ids share one marker.
        if (!mMemberMarkerMap.containsKey(memberId)) {
            MarkerOptions markerOpts = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(resId))
                    .position(myPoint);

            Marker marker = mMap.addMarker(markerOpts);
            mMemberMarkerMap.put(memberId, marker);
        } else {
            mMemberMarkerMap.get(memberId).setPosition(myPoint);
        }
    }

    /**
     * Bitmap-icon version of the member marker setter, with the same create-once, move-afterwards
     * behaviour.
     */
    @Override
    public void setNowMemberMarker(long memberId, double lat, double lng, Bitmap b) {

        LatLng myPoint = new LatLng(lat, lng);

        if (!mMemberMarkerMap.containsKey(memberId)) {
            MarkerOptions markerOpts = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(b))
                    .position(myPoint);

            Marker marker = mMap.addMarker(markerOpts);
            mMemberMarkerMap.put(memberId, marker);
        } else {
            mMemberMarkerMap.get(memberId).setPosition(myPoint);
        }
    }

    /**
     * Only members that already have markers are affected; ids in the list without a marker are
     * ignored, and nothing is created or removed.
     */
    @Override
    public void setVisibleMemberMarkerList(List<Long> memberList) {
        for (java.util.Map.Entry<Long, Marker> entry : mMemberMarkerMap.entrySet()) {
            Marker marker = entry.getValue();
            // Null shows every member marker while an empty list hides them all; for markers 1, 2
            // and 3 and the list [2], only marker 2 stays visible.
            if (memberList == null) {
                marker.setVisible(true);
            } else if (memberList.contains(entry.getKey())) {
                marker.setVisible(true);
            } else {
                marker.setVisible(false);
            }
        }
    }

    /**
     * Keeps a single challenge marker with a fixed icon, created on the first call and moved on
     * later ones.
     */
    @Override
    public void setChallengeMarker(double lat, double lng) {
        LatLng myPoint = new LatLng(lat, lng);
        if (mChallengeMarker == null) {
            MarkerOptions markerOpts = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_bike_03))
                    .position(myPoint);
            mChallengeMarker = mMap.addMarker(markerOpts);
        }
        else {
            mChallengeMarker.setPosition(myPoint);
        }
    }

    /**
     * Loads a saved route from its file off the main thread, adds start and end places, then draws
     * pins, one polyline and a camera fit on the main thread.
     */
    private class GetRouteTask extends AsyncTask<Void, Void, Void> {

        /**
         * Parsed route points, each a map with "lat" and "lng" strings; remains null if reading or
         * parsing fails.
         */
        List<HashMap<String, String>> vertices = null;
        boolean bShowNewRoute = false;
        /**
         * A weak reference lets a closed fragment be collected while the task is still running.
         */
        private WeakReference<RouteDetailFragment> weakFragment;

        GetRouteTask(RouteDetailFragment fragment){
            weakFragment = new WeakReference<>(fragment);
        }

        /**
         * Runs on a background thread; all map drawing is left to onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... v) {
            RouteDetailFragment fragment = weakFragment.get();
            // A fragment that is detached or gone means there is nothing to draw for, so the work
            // is skipped.
            if (fragment == null || !fragment.isAdded()) {
                return null;
            }
            try{
                String str = Utils.readTextFile(fragment.mRoute.getFilePath());
                JSONObject data = new JSONObject(str);

                MyRouteJSONParser parser = new MyRouteJSONParser();

                vertices = parser.parseVertices(data);
                // The fragment receives the parsed vertices before any start or end places are
                // derived from them.
                fragment.setRouteVertices(vertices);

                // Start and end places are created only when there are at least two points; they
                // are appended after any places the route already holds, start first and then end.
                if (vertices.size()>=2) {
                    HashMap<String, String> pointStart = vertices.get(0);
                    double latStart = Double.parseDouble(pointStart.get("lat"));
                    double lngStart = Double.parseDouble(pointStart.get("lng"));
                    String nameStart = fragment.getString(R.string.record_map_start);
                    MyPlace myPlaceStart = new MyPlace(latStart, lngStart, "");
                    myPlaceStart.setName(nameStart);
                    fragment.mRoute.getListMyPlace().add(myPlaceStart);

                    HashMap<String, String> pointEnd = vertices.get(vertices.size()-1);
                    double latEnd = Double.parseDouble(pointEnd.get("lat"));
                    double lngEnd = Double.parseDouble(pointEnd.get("lng"));
                    String nameEnd = fragment.getString(R.string.record_map_end);
                    MyPlace myPlaceEnd = new MyPlace(latEnd, lngEnd, "");
                    myPlaceEnd.setName(nameEnd);
                    fragment.mRoute.getListMyPlace().add(myPlaceEnd);
                }

            }catch(Exception e){
                // Any failure, such as an unreadable file, bad JSON, a null vertex list or a
                // non-numeric coordinate, is only printed, and onPostExecute still runs with
                // whatever state was reached.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            RouteDetailFragment fragment = weakFragment.get();
            if (fragment == null || !fragment.isAdded()) {
                return;
            }
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // Traversing through all the routes
            ArrayList<LatLng> listLatLng = new ArrayList<>();
            PolylineOptions lineOptions = new PolylineOptions();
            int count = 0;

            // Adds one pin per place and collects each place's own path points into the single
            // polyline and the bounds.
            for (int i = 0; i < fragment.mRoute.getListMyPlace().size(); i++) {

                // create marker for mMap start/end point
                MyPlace place = fragment.mRoute.getListMyPlace().get(i);
                String title = place.getAddress();
                place.getId();
                String name = place.getName();
                double lat = place.getLatitude();
                double lng = place.getLongitude();
                LatLng position = new LatLng(lat, lng);
                // A non-null name, such as the start or end label, replaces the address as the
                // marker title.
                if (name != null)
                    title = name;

                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.icn_mappin);
                // The first place gets the start icon and the last the end icon; with three places
                // that gives start, plain, end, and with one place the i == 0 test wins, so it
                // shows the start icon.
                if (i == 0)
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.icn_mappin_start);
                else if (i == (fragment.mRoute.getListMyPlace().size()-1))
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.icn_mappin_end);

                MarkerOptions markerOpts = new MarkerOptions()
                        .icon(icon)
                        .position(position)
                        .snippet(position.latitude + "," + position.longitude)
                        .title(title);
                // The marker is stored on the place so it can be shown or removed later through
                // the place.
                Marker marker = mMap.addMarker(markerOpts);
                place.setMarker(marker);

                List<HashMap<String, String>> path = place.getVertices();
                if (path!=null) {
                    for (int j = 0; j < path.size(); j++) {
                        HashMap<String, String> point = path.get(j);
                        double lat2 = Double.parseDouble(point.get("lat"));
                        double lng2 = Double.parseDouble(point.get("lng"));
                        LatLng position2 = new LatLng(lat2, lng2);

                        listLatLng.add(position2);
                        builder.include(position2);
                        count++;
                    }
                }
            }

            // 畫route
            if (!bShowNewRoute && vertices!=null) {
                // While bShowNewRoute is false, the file's vertices are appended after the place
                // paths, so the drawn polyline runs through those paths first and then the full
                // route.
                for (int j = 0; j < vertices.size(); j++) {
                    HashMap<String, String> point = vertices.get(j);
                    double lat2 = Double.parseDouble(point.get("lat"));
                    double lng2 = Double.parseDouble(point.get("lng"));
                    LatLng position2 = new LatLng(lat2, lng2);

                    listLatLng.add(position2);
                    builder.include(position2);
                    count++;
                }
            }

            Log.i(TAG, "listLatLng size:" + listLatLng.size());

            // Drawing polyline in the Google Map for the i-th route
            lineOptions.addAll(listLatLng);
            // Width 8 and blue apply to the whole combined polyline.
            lineOptions.width(8);
            lineOptions.color(Color.BLUE);

            mMap.addPolyline(lineOptions);

            // LatLngBounds.Builder.build throws when no point was included, so the camera is
            // fitted, with 20 pixels of padding, only when at least one point was added;
            // moveCamera jumps without animating and leaves mAnimationInProgress untouched.
            if (count>0) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 20));
            }

            if (fragment.isAdded())
                fragment.showProgress(false);

        }

        /**
         * Shows the fragment's progress state before the file is read; onPostExecute hides it
         * again.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            RouteDetailFragment fragment = weakFragment.get();
            if (fragment == null || !fragment.isAdded()) {
                return;
            }
            fragment.showProgress(true);
        }
    }

    /**
     * Same loading and drawing as GetRouteTask, for GoActivity, plus it places the now-marker at
     * the route start and stores the route fit for later use.
     */
    private class GoRouteTask extends AsyncTask<Void, Void, Void> {

        List<HashMap<String, String>> vertices = null;
        private WeakReference<GoActivity> weakActivity;
        boolean bShowNewRoute = false;
        /**
         * Start of the route, set only when at least two vertices were parsed.
         */
        LatLng nowPosition = null;

        GoRouteTask(GoActivity activity){
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... v) {
            GoActivity activity = weakActivity.get();
            // Only a collected activity stops the work; unlike the fragment task, there is no
            // attachment check.
            if (activity == null) {
                return null;
            }
            try{
                String str = Utils.readTextFile(activity.mRoute.getFilePath());
                JSONObject data = new JSONObject(str);

                MyRouteJSONParser parser = new MyRouteJSONParser();

                vertices = parser.parseVertices(data);
                activity.setRouteVertices(vertices);

                if (vertices.size()>=2) {
                    HashMap<String, String> pointStart = vertices.get(0);
                    double latStart = Double.parseDouble(pointStart.get("lat"));
                    double lngStart = Double.parseDouble(pointStart.get("lng"));
                    String nameStart = activity.getString(R.string.record_map_start);
                    MyPlace myPlaceStart = new MyPlace(latStart, lngStart, "");
                    myPlaceStart.setName(nameStart);
                    activity.mRoute.getListMyPlace().add(myPlaceStart);

                    HashMap<String, String> pointEnd = vertices.get(vertices.size()-1);
                    double latEnd = Double.parseDouble(pointEnd.get("lat"));
                    double lngEnd = Double.parseDouble(pointEnd.get("lng"));
                    String nameEnd = activity.getString(R.string.record_map_end);
                    MyPlace myPlaceEnd = new MyPlace(latEnd, lngEnd, "");
                    myPlaceEnd.setName(nameEnd);
                    activity.mRoute.getListMyPlace().add(myPlaceEnd);

                    nowPosition = new LatLng(latStart, lngStart);
                }

            }catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            GoActivity activity = weakActivity.get();
            if (activity == null) {
                return;
            }
            // Uses the two-argument setNowMarker, so the marker appears at the start without a
            // camera move; the camera is fitted to the route below.
            if (nowPosition != null)
                setNowMarker(nowPosition.latitude, nowPosition.longitude);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // Traversing through all the routes
            ArrayList<LatLng> listLatLng = new ArrayList<>();
            PolylineOptions lineOptions = new PolylineOptions();
            int count = 0;

            for (int i = 0; i < activity.mRoute.getListMyPlace().size(); i++) {

                // create marker for mMap start/end point
                MyPlace place = activity.mRoute.getListMyPlace().get(i);
                String title = place.getAddress();
                place.getId();
                String name = place.getName();
                double lat = place.getLatitude();
                double lng = place.getLongitude();
                LatLng position = new LatLng(lat, lng);
                if (name != null)
                    title = name;

                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.icn_mappin);
                if (i == 0)
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.icn_mappin_start);
                else if (i == (activity.mRoute.getListMyPlace().size()-1))
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.icn_mappin_end);

                MarkerOptions markerOpts = new MarkerOptions()
                        .icon(icon)
                        .position(position)
                        .snippet(position.latitude + "," + position.longitude)
                        .title(title);
                Marker marker = mMap.addMarker(markerOpts);
                place.setMarker(marker);

                List<HashMap<String, String>> path = place.getVertices();
                if (path!=null) {
                    for (int j = 0; j < path.size(); j++) {
                        HashMap<String, String> point = path.get(j);
                        double lat2 = Double.parseDouble(point.get("lat"));
                        double lng2 = Double.parseDouble(point.get("lng"));
                        LatLng position2 = new LatLng(lat2, lng2);

                        listLatLng.add(position2);
                        builder.include(position2);
                        count++;
                    }
                }
            }

            // 畫route
            if (!bShowNewRoute && vertices!=null) {
                for (int j = 0; j < vertices.size(); j++) {
                    HashMap<String, String> point = vertices.get(j);
                    double lat2 = Double.parseDouble(point.get("lat"));
                    double lng2 = Double.parseDouble(point.get("lng"));
                    LatLng position2 = new LatLng(lat2, lng2);

                    listLatLng.add(position2);
                    builder.include(position2);
                    count++;
                }
            }

            Log.i(TAG, "listLatLng size:" + listLatLng.size());

            // Drawing polyline in the Google Map for the i-th route
            lineOptions.addAll(listLatLng);
            lineOptions.width(8);
            lineOptions.color(Color.BLUE);

            mMap.addPolyline(lineOptions);

            if (count>0) {
                // Kept so setZoomAndTilt(0, ...) can return the camera to this whole-route view
                // later.
                mrouteCameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 20);
                mMap.moveCamera(mrouteCameraUpdate);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            GoActivity activity = weakActivity.get();
            if (activity == null) {
                return;
            }
            // Disables scrolling before the route loads; initMap may already have turned off all
            // gestures.
            mMap.getUiSettings().setScrollGesturesEnabled(false);
        }
    }

    /**
     * Draws the route just recorded from the fragment's in-memory location list; nothing is read
     * in the background.
     */
    private class RecordRouteTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<RecordRouteFragment> weakFragment;

        RecordRouteTask(RecordRouteFragment fragment){
            weakFragment = new WeakReference<>(fragment);
        }

        /**
         * Intentionally empty, so all the work happens in onPreExecute and onPostExecute on the
         * main thread.
         */
        @Override
        protected Void doInBackground(Void... v) {

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            RecordRouteFragment fragment = weakFragment.get();
            if (fragment == null) {
                return;
            }
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // Traversing through all the recorded locations
            ArrayList<LatLng> listLatLng = new ArrayList<>();
            PolylineOptions lineOptions = new PolylineOptions();

            int count = 0;
            // Location count; the polyline, bounds and end markers all come from this list in
            // recorded order.
            int size = fragment.myData.mLocationList.size();
            for (int i = 0; i < size; i++) {

                LatLong location = fragment.myData.mLocationList.get(i);
                Log.d(TAG, location.latitude + "," + location.longitude);
                LatLng position = new LatLng(location.latitude, location.longitude);

                listLatLng.add(position);
                builder.include(position);
                count++;

                // Pins are placed only at the first and last location; with a single location, i
                // is both 0 and size-1, so just one start pin is added.
                if (i==0 || i==(size-1)) {

                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.icn_mappin);
                    if (i == 0)
                        icon = BitmapDescriptorFactory.fromResource(R.drawable.icn_mappin_start);
                    else if (i == (fragment.myData.mLocationList.size()-1))
                        icon = BitmapDescriptorFactory.fromResource(R.drawable.icn_mappin_end);

                    MarkerOptions markerOpts = new MarkerOptions()
                            .icon(icon)
                            .position(position)
                            .snippet(position.latitude + "," + position.longitude);

                    mMap.addMarker(markerOpts);
                }

            }

            // Drawing polyline in the Google Map for the recorded route
            lineOptions.addAll(listLatLng);
            lineOptions.width(8);
            lineOptions.color(Color.BLUE);

            mMap.addPolyline(lineOptions);

            // The same empty-bounds guard as in the other tasks: with no recorded location the
            // camera is left alone.
            if (count>0) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 20));
            }

            fragment.showProgress(false);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            RecordRouteFragment fragment = weakFragment.get();
            if (fragment == null) {
                return;
            }

            // Fills the summary text views before drawing starts; the fragment's view must already
            // exist or getView returns null.
            TextView textView = (TextView) fragment.getView().findViewById(R.id.tv_context1);
            textView.setText(Utils.getDistance(fragment.myData.distance));

            int totalAscent = fragment.myData.totalAscent;
            // Ascent of 0 or less shows "N/A", so a flat ride or missing altitude data both
            // display that text.
            if (totalAscent > 0)
                ((TextView) fragment.getView().findViewById(R.id.tv_context2)).setText(Utils.getDistance_m(totalAscent));
            else
                ((TextView) fragment.getView().findViewById(R.id.tv_context2)).setText("N/A");

            fragment.showProgress(true);
        }
    }
}
