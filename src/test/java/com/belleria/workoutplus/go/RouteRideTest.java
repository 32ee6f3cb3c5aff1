package com.belleria.workoutplus.go;

import com.belleria.host.device.BleStandIn;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.record.RecordDetailActivity;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A route ride on an imported GPX route (10 % up, then 5 % down): the slope sent to the trainer follows the route,
 * the rider's map marker and altitude-chart point move along it, and at its end the ride is saved as a completed
 * route and shown in the ride detail.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteRideTest {
    private Rider r;

    @After
    public void tearDown() {
        if (r != null) r.quit();
    }

    /** The rider's own marker: the one without a title (the start and end pins have theirs). */
    static Marker rider(GoogleMap map) {
        for (Marker m : map.getMarkers()) if (m.getTitle() == null) return m;
        return null;
    }

    /** The rider's point on the altitude chart (its last data set). */
    static Entry chartPoint(Rider r) {
        LineData data = ((com.belleria.workoutplus.view.MyLineChart) r.top().findViewById(R.id.container2).findViewById(R.id.chart)).getData();
        return data.getDataSetByIndex(3).getEntryForIndex(0);
    }

    @Test
    public void slopeFollowsRouteToItsEnd() throws Exception {
        r = Rider.start(true);
        BleStandIn.cadence = 120;
        r.rideRoute("Hill", 100, 102.8, 105.6, 104.2, 102.8, 101.4, 100);
        GoogleMap map = r.map();
        Marker me = rider(map);
        assertNotNull(me);
        LatLng start = me.getPosition();
        assertEquals(25.0, start.latitude, 1e-6);

        final List<Float> slopes = new ArrayList<>();
        final List<Float> chartX = new ArrayList<>();
        final List<Double> markerLat = new ArrayList<>();
        final Marker marker = me;
        assertTrue(r.rideUntil(25, new Rider.Condition() {
            @Override
            public boolean holds() {
                if (slopes.isEmpty() || slopes.get(slopes.size() - 1) != r.trainer.slope) slopes.add(r.trainer.slope);
                markerLat.add(marker.getPosition().latitude);
                chartX.add(chartPoint(r).getX());
                return r.top() instanceof GoActivity && ((GoActivity) r.top()).getSupportFragmentManager().findFragmentByTag(GoFinishFragment.TAG) != null;
            }
        }));
        System.out.println("slopes sent " + slopes + " marker " + markerLat + " chart " + chartX);
        assertEquals(BleStandIn.Mode.SLOPE, r.trainer.mode);
        float max = 0, min = 0;
        for (float s : slopes) {
            max = Math.max(max, s);
            min = Math.min(min, s);
        }
        assertTrue(slopes.toString(), max > 2 && max <= 5.5 && min < -1);
        assertTrue(slopes.indexOf(max) < slopes.indexOf(min));
        assertEquals(25.0015, marker.getPosition().latitude, 1e-6);
        assertTrue(markerLat.get(markerLat.size() / 2) > 25.0002 && markerLat.get(markerLat.size() / 2) < 25.0013);

        r.click(R.id.btnOK);
        assertTrue(r.top() instanceof RecordDetailActivity);
        RecordData saved = (RecordData) r.top().getIntent().getSerializableExtra("MyData");
        assertEquals(100, saved.routeCompletionRate, 0.01);
    }
}
