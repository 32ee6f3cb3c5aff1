package com.belleria.workoutplus.go;

import com.belleria.host.device.BleStandIn;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.record.RecordDetailActivity;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.google.android.libraries.maps.GoogleMap;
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
        return data == null ? null : data.getDataSetByIndex(3).getEntryForIndex(0);
    }

    @Test
    public void slopeFollowsRouteToItsEnd() throws Exception {
        r = Rider.start(true);
        BleStandIn.cadence = 120;
        r.go(r.importRoute("Hill", 100, 102.8, 105.6, 104.2, 102.8, 101.4, 100));
        r.countdown();
        GoogleMap map = r.map();
        final Marker me = rider(map);
        assertNotNull(me);
        assertEquals(25.0, me.getPosition().latitude, 1e-6);

        final List<Float> slopes = new ArrayList<>();
        final List<Float> chartX = new ArrayList<>();
        final List<Double> markerLat = new ArrayList<>();
        assertTrue(r.rideUntil(25, new Rider.Condition() {
            @Override
            public boolean holds() {
                if (slopes.isEmpty() || slopes.get(slopes.size() - 1) != r.trainer.slope) slopes.add(r.trainer.slope);
                markerLat.add(me.getPosition().latitude);
                if (chartPoint(r) != null) chartX.add(chartPoint(r).getX());
                return r.finished();
            }
        }));
        System.out.println("slopes sent " + slopes + ", marker latitudes " + markerLat + ", chart km " + chartX);
        float max = 0, min = 0;
        for (float s : slopes) {
            max = Math.max(max, s);
            min = Math.min(min, s);
        }
        // up, then down: the trainer gets half the route's slope
        assertTrue(slopes.toString(), max > 1 && min < -1 && slopes.indexOf(max) < slopes.indexOf(min));
        assertEquals(25.0015, markerLat.get(markerLat.size() - 1), 1e-6);
        double mid = markerLat.get(markerLat.size() / 2);
        assertTrue(mid > 25.0002 && mid < 25.0013);
        for (int i = 1; i < chartX.size(); i++) assertTrue(chartX.toString(), chartX.get(i) >= chartX.get(i - 1));
        assertTrue(chartX.get(0) < 0.05);
        assertEquals(0.167, chartX.get(chartX.size() - 1), 0.002);

        r.click(R.id.btnOK);
        assertTrue(r.top() instanceof RecordDetailActivity);
        RecordData saved = (RecordData) r.top().getIntent().getSerializableExtra("MyData");
        assertEquals(100, saved.routeCompletionRate, 0.01);
    }
}
