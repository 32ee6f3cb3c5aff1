/*
 * Rides an imported five-point route to its finish and keeps that ride's record from the detail
 * screen. Its challenge menu item then starts a second ride in GoActivity with a higher trainer
 * cadence. While that ride runs, the test waits for the challenge animation fragment and the ahead
 * banner, and checks the two untitled map markers. The final record must match the first ride's
 * route with a shorter total time.
 */
package com.belleria.workoutplus.go;

import com.belleria.host.device.BleStandIn;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.record.RecordDetailActivity;
import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A challenge ride: a route ridden once, then ridden again from that ride's detail screen against it. The earlier
 * ride shows as a second marker behind the rider, the banner tells the rider is ahead, and the finish compares the
 * two times.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {
    /**
     * Null until a test starts a Rider, so tearDown quits only a session that was started.
     */
    private Rider r;

    @After
    public void tearDown() {
        if (r != null) r.quit();
    }

    /**
     * Both rides end here and fail the test if the finish is not reached within rideUntil's
     * allowance of 25.
     */
    private void rideToFinish() {
        assertTrue(r.rideUntil(25, new Rider.Condition() {
            @Override
            public boolean holds() {
                return r.finished();
            }
        }));
    }

    @Test
    public void againstEarlierRideOfRoute() throws Exception {
        r = Rider.start(true);
        r.go(r.importRoute("Lap", 100, 101, 102, 101, 100));
        r.countdown();
        rideToFinish();
        r.click(R.id.btnOK);
        // The detail screen reached through OK carries the finished ride under "MyData", kept to
        // compare route and time with the second ride.
        RecordData earlier = (RecordData) r.top().getIntent().getSerializableExtra("MyData");
        shadowOf(r.top()).clickMenuItem(R.id.action_challenge);
        r.run(300);
        assertTrue(r.top() instanceof GoActivity);
        // Raised before the countdown so the second ride outpaces the first, which the ahead
        // banner and the shorter total time depend on.
        BleStandIn.cadence = 120;
        r.countdown();
        // ahead of the earlier ride: the race animation plays
        assertTrue(r.rideUntil(10, new Rider.Condition() {
            @Override
            public boolean holds() {
                return ((GoActivity) r.top()).getSupportFragmentManager().findFragmentByTag(ChallengeAnimationFragment.TAG) != null;
            }
        }));
        assertTrue(r.rideUntil(10, new Rider.Condition() {
            @Override
            public boolean holds() {
                return Rider.texts(r.top().findViewById(R.id.mapContainer)).contains(r.app.getString(R.string.toast_challenge_ahead));
            }
        }));
        GoogleMap map = r.map();
        List<Marker> riders = new ArrayList<>();
        // Markers without a title are counted as riders, so titled markers on the map are left
        // out.
        for (Marker m : map.getMarkers()) if (m.getTitle() == null) riders.add(m);
        assertEquals(2, riders.size());
        assertTrue(riders.get(0).getPosition().latitude > riders.get(1).getPosition().latitude);

        rideToFinish();
        String finish = r.finishMessage();
        assertTrue(finish, finish.startsWith(r.app.getString(R.string.challenge_success)) && finish.contains(" vs "));
        r.click(R.id.btnOK);
        assertTrue(r.top() instanceof RecordDetailActivity);
        RecordData now = (RecordData) r.top().getIntent().getSerializableExtra("MyData");
        // The same routeID shows the challenge was ridden over the earlier ride's route.
        assertEquals(earlier.routeID, now.routeID);
        assertTrue(now.totalTime < earlier.totalTime);
    }
}
