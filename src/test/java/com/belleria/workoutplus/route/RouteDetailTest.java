/*
 * Imports a FIT ride and the XPR route through the import folder, then opens each from the Routes
 * tab. For each it checks the detail screen's map line, info texts, elevation chart and ride list,
 * and for the ride's route also the favourite flag and the share intent. map() finds the MapView
 * in the top activity's view tree with the depth-first find(), asks it for its GoogleMap, and runs
 * the looper so the callback has fired before the result is read.
 */
package com.belleria.workoutplus.route;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.ride.ImportActivity;
import com.belleria.workoutplus.ride.WorkoutListActivity;
import com.belleria.workoutplus.training.Ui;
import com.belleria.workoutplus.view.MyLineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.MapView;
import com.google.android.libraries.maps.OnMapReadyCallback;
import com.google.android.libraries.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A route's detail: its line on the map, info, elevation chart and the rides on it; favourite and sharing it as .xpr. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class RouteDetailTest {

    @Test
    public void detailShowsMapChartRidesAndShares() throws Exception {
        Ui ui = Ui.start();
        // The rider allowed the location permission the app asks for at start.
        shadowOf(ui.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        File folder = ui.app.getExternalFilesDir("import");
        ui.importFile(Ui.fit(new File(folder, "Morning.fit"), null));
        ui.importFile(Ui.write(new File(folder, "Coast.xpr"), ImportTest.XPR));
        ui.tap(R.id.navigation_route_simulation);

        ui.tap("Coast Road");
        // The map line is drawn from the XPR's four vertices in order, so the fourth point has
        // latitude 24.03.
        List<LatLng> line = map(ui).getPolylines().get(0).getPoints();
        assertEquals(4, line.size());
        assertEquals(24.03, line.get(3).latitude, 1e-9);
        // The route shown, with its start and end places, goes through serialization whole.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Serializes the fragment's route object and reads it back, which fails if MyRoute or its
        // places cannot be serialized; the copy must still carry two places.
        new ObjectOutputStream(bytes).writeObject(((RouteDetailFragment) ((RouteDetailActivity) ui.top())
                .getSupportFragmentManager().findFragmentByTag(RouteDetailFragment.TAG)).mRoute);
        MyRoute copy = (MyRoute) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(2, copy.getListMyPlace().size());
        // The distance of 3300.0 m is shown as 3.30km and the ascent of 35.0 as 35m.
        assertTrue(ui.texts(), ui.texts().contains("Coast Road|Distance|3.30km|Ascent|35m|Level|★★|"));
        ui.tap("Elevation");
        ILineDataSet profile = ((MyLineChart) ui.top().findViewById(R.id.chart)).getData().getDataSetByIndex(0);
        assertEquals(4, profile.getEntryCount());
        // One chart entry per vertex; the fourth takes the last vertex's altitude, "28.0", as 28.
        assertEquals(28f, profile.getEntryForIndex(3).getY(), 1e-3);
        ui.tap("Rides");
        // The XPR route has no recorded ride, so the ride list ends with its empty-state text.
        assertTrue(ui.texts(), ui.texts().endsWith("|km|No data|"));
        ui.back();

        // A route made from a ride's FIT file has that ride on it.
        ui.tap("Morning");
        // The route built from the FIT file has 20 points on its map line.
        assertEquals(20, map(ui).getPolylines().get(0).getPoints().size());
        ui.tap("Rides");
        // The ride that made the route is listed with its time and distance.
        assertTrue(ui.texts(), ui.texts().contains("|00:20|1.04 km|"));

        ui.menu(R.id.action_addfavorite);
        ui.menu(R.id.action_share);
        // Sharing goes out through a chooser: the last intent leaving the app wraps the real send
        // intent in EXTRA_INTENT, and the file URI is in that intent's EXTRA_STREAM.
        Intent send = ui.outside.get(ui.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        MyRoute morning = ImportTest.named(ui, "Morning").get(0);
        assertTrue(morning.isFavorite());
        // The shared URI is built from the route's id with an .xpr extension under the app's
        // provider.
        assertEquals("content://com.belleria.workoutplus.provider/shared/" + morning.getId() + ".xpr", shared.toString());
        // The shared copy in the cache must match the route's stored file, compared as UTF-8 text.
        assertEquals(new String(Files.readAllBytes(new File(morning.getFilePath()).toPath()), "UTF-8"),
                new String(Files.readAllBytes(new File(ImportActivity.getSharedCachePath(ui.app), morning.getId() + ".xpr").toPath()), "UTF-8"));

        // Two backs leave the detail screen and the Routes tab for the main screen, where the My
        // tab lists favourites.
        ui.back();
        ui.back();
        ui.tap(R.id.navigation_my);
        assertTrue(ui.tap("Favourite routes") instanceof WorkoutListActivity);
        assertEquals("Favourite routes|Morning|1.05km|38m|★|", ui.texts());
    }

    /** The map the route screen drew on (the maps stand-in hands back what it was given). */
    private static GoogleMap map(Ui ui) {
        // A one-element array lets the anonymous callback hand its map back to this method.
        final GoogleMap[] map = new GoogleMap[1];
        find(ui.top().getWindow().getDecorView()).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // Runs queued work so onMapReady has delivered; if it has not, map[0] stays null and that
        // is returned.
        ui.run(100);
        return map[0];
    }

    /**
     * Searches depth-first in child order and returns the first MapView found, or null when the
     * tree holds none.
     */
    private static MapView find(View view) {
        if (view instanceof MapView) return (MapView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MapView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
