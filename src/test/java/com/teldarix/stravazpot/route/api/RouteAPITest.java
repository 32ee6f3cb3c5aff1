package com.teldarix.stravazpot.route.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.belleria.stubs.server.LocalServers;
import com.teldarix.stravazpot.common.api.StravaConfig;
import com.teldarix.stravazpot.route.model.Route;
import com.teldarix.stravazpot.stream.api.StreamAPI;
import com.teldarix.stravazpot.stream.model.Stream;
import com.teldarix.stravazpot.stream.model.StreamType;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The athlete's Strava routes and their streams, read the way LocalService's GetStrava_ListRoute and DownloadRoute_strava do. */
@RunWith(RobolectricTestRunner.class)
public class RouteAPITest {

    @Test
    public void listsRoutesAndReadsTheirStreams() {
        LocalServers.start();
        StravaConfig config = StravaConfig.withToken("strava-test-token").debug().build();

        List<Route> routes = new RouteAPI(config).listRoutes(1).execute();

        assertEquals(2, routes.size());
        assertEquals("River Loop", routes.get(0).getName());
        assertEquals(3002L, routes.get(1).getID());
        for (Route route : routes) {
            assertTrue(route.getDistance().getMeters() > 1000);
            assertTrue(route.getElevationGain().getMeters() > 0);
            assertTrue(route.getTimestamp() * 1000L < System.currentTimeMillis());
            assertNotNull(route.getMap().getSummaryPolyline());

            List<Object> vertices = null, altitude = null;
            for (Stream s : new StreamAPI(config).getRouteStreams(Long.valueOf(String.valueOf(route.getID()))).execute()) {
                if (s.getType() == StreamType.LATLNG) vertices = s.getData();
                else if (s.getType() == StreamType.ALTITUDE) altitude = s.getData();
            }
            assertEquals(16, vertices.size());
            assertEquals(16, altitude.size());
            List<?> first = (List<?>) vertices.get(0);
            assertEquals(2, first.size());
            assertTrue(first.get(0) instanceof Double && altitude.get(0) instanceof Double);
            if (route.getID() == 3001L) assertEquals(25.033, (Double) first.get(0), 1e-9);
        }
        assertTrue(requested("GET www.strava.com/api/v3/athletes/1/routes -> 200"));
        assertTrue(requested("GET www.strava.com/api/v3/routes/3002/streams -> 200"));
    }

    private static boolean requested(String line) {
        synchronized (LocalServers.held("requests")) {
            return LocalServers.held("requests").toString().contains(line);
        }
    }
}
