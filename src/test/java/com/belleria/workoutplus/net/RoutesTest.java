/*
 * Signs in to an account, turns on only its route flag, runs the server sync and waits for each
 * expected route's elevation chart, the download's last step. It then checks the request counts,
 * the stored route rows and JSON files, and the Route tab's text. For the maker's account it also
 * checks that a second refresh pages through the lists again without re-fetching any route. Both
 * tests open the Route tab first, through routeTab, so the list is on screen when the routes
 * arrive.
 */
package com.belleria.workoutplus.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belleria.host.Services;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.MyRouteJSONParser;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.setting.ThirdPartyActivity;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The maker's and Strava's routes downloaded page by page into route files, the database and the Route tab. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

    @Test
    public void belleriaRoutesDownloadPageByPageOnce() throws Exception {
        Activity main = routeTab();
        // Stored routes survive earlier tests in this JVM. Dropping the "X" rows makes every route
        // new and so fetched.
        Net.dropRoutes("X");
        Net.signIn("Belleria", "routes" + System.nanoTime() + "@example.com", "secret");
        // Only getRoute is set, so the sync should do route work and no course or upload work.
        Net.flags("Belleria", true, false, false);

        ThirdPartyActivity.getServerData(main);
        Net.until(20000, () -> charted(main, "X", "R-3001", "R-3002"));
        Services.settle(300);

        // route/my: the count, then one page a route; route/favorites likewise; each new route by its GUID.
        assertEquals(3, Net.requests("POST webapi.vendor.example/moment/api/route/my -> 200").size());
        assertEquals(2, Net.requests("POST webapi.vendor.example/moment/api/route/favorites -> 200").size());
        for (String guid : new String[]{"R-3001", "R-3002"}) {
            assertEquals("X", DataBaseUtils.readMyRoute(main, guid, "X").getType());
            // readMyRoute looks a route up by GUID together with its type, so the same id under
            // another account type is a different row.
            File file = new File(DataBaseUtils.readMyRoute(main, guid, "X").getFilePath());
            assertTrue(file.getPath().endsWith("route/Belleria/" + guid + ".json"));
            assertTrue(file.isFile());
        }
        assertTrue(Net.texts(main.getWindow().getDecorView()).contains("Hill Climb"));

        // A later refresh pages through again but fetches no route it holds.
        int fetched = Net.requests("moment/api/route/R-").size();
        ThirdPartyActivity.getServerData(main);
        // Four favorites requests means the second refresh has finished its two. The extra second
        // gives any route fetch it might start time to show up before counting.
        Net.until(20000, () -> Net.requests("POST webapi.vendor.example/moment/api/route/favorites -> 200").size() == 4);
        Services.settle(1000);
        // Six route/my requests means the second refresh paged through again, three requests each
        // time.
        assertEquals(6, Net.requests("POST webapi.vendor.example/moment/api/route/my -> 200").size());
        assertEquals(fetched, Net.requests("moment/api/route/R-").size());
    }

    @Test
    public void stravaRoutesDownloadWithTheirStreams() throws Exception {
        Activity main = routeTab();
        // Same cleanup as above, for the "S" rows.
        Net.dropRoutes("S");
        Net.signIn("Strava", "strava-code");
        Net.flags("Strava", true, false, false);

        ThirdPartyActivity.getServerData(main);
        Net.until(20000, () -> charted(main, "S", "3001", "3002"));
        Services.settle(300);

        // Athlete id 1 is what the stub sign-in yields. One listing request is expected, with no
        // paging.
        assertEquals(1, Net.requests("GET www.strava.com/api/v3/athletes/1/routes -> 200").size());
        for (String id : new String[]{"3001", "3002"}) {
            // Each route's streams are fetched exactly once and supply its points.
            assertEquals(1, Net.requests("GET www.strava.com/api/v3/routes/" + id + "/streams -> 200").size());
            MyRoute route = DataBaseUtils.readMyRoute(main, id, "S");
            File file = new File(route.getFilePath());
            assertTrue(file.getPath().endsWith("route/Strava/" + id + ".json"));
            assertTrue(route.getDistance() > 1000 && route.getAscent() > 0);
            // the route's 16 points from its streams, each with its altitude
            List<HashMap<String, String>> points = new MyRouteJSONParser().parseVertices(
                    new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            assertEquals(16, points.size());
            // The first point's latitude must match each route's own stream, within 1e-9.
            assertEquals(id.equals("3001") ? 25.033 : 25.09, Double.parseDouble(points.get(0).get("lat")), 1e-9);
            for (HashMap<String, String> point : points) assertTrue(point.containsKey("alt"));
        }
        assertTrue(Net.texts(main.getWindow().getDecorView()).contains("Hill Climb"));
    }

    /** The routes are stored with their elevation chart, the download's last step. */
    private static boolean charted(Activity main, String type, String... ids) {
        // All given ids must have a non-empty chart. A null or empty chart means that route's
        // download has not ended yet.
        for (String id : ids) {
            String chart = DataBaseUtils.readRouteChartString(main, id, type);
            if (chart == null || chart.isEmpty()) return false;
        }
        return true;
    }

    private static Activity routeTab() throws Exception {
        // Net.start signs out leftover accounts and records where the request log starts. The
        // settle lets the Route tab build its list.
        Activity main = Net.start();
        ((BottomNavigationViewEx) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_route_simulation);
        Services.settle(300);
        return main;
    }
}
