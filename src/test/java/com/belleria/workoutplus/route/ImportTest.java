/*
 * Drives the app under Robolectric to check that route and workout files are imported along two
 * paths: a VIEW intent from another app, which view() resolves to the app's own activity, and the
 * import folder browsed from the My tab. Each test starts the app with Ui.start and writes files
 * built from the GPX, XPR and XPW strings. It then taps through the import screen's confirm and
 * result pages and checks the database rows read through DataBaseUtils and the stored file paths.
 * Because rows left by earlier tests remain, the checks look up routes by name and compare route
 * counts before and after an import rather than checking totals.
 */
package com.belleria.workoutplus.route;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.belleria.workoutplus.MainActivity;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.ride.ImportActivity;
import com.belleria.workoutplus.ride.browser.BrowserActivity;
import com.belleria.workoutplus.setting.ThirdPartyActivity;
import com.belleria.workoutplus.training.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Route and workout files imported from another app's VIEW intent (behind the sign-in) and from the import folder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ImportTest {
    /**
     * Four track points climbing 100, 110, 105 and 120 m give a total ascent of 10 + 15 = 25 m,
     * which RouteTabTest expects as "25m" for Hill.
     */
    static final String GPX = "<?xml version=\"1.0\"?>\n<gpx version=\"1.1\">\n <trk><name>Hill</name><trkseg>\n"
            + "  <trkpt lat=\"25.000\" lon=\"121.5\"><ele>100</ele></trkpt>\n"
            + "  <trkpt lat=\"25.001\" lon=\"121.5\"><ele>110</ele></trkpt>\n"
            + "  <trkpt lat=\"25.002\" lon=\"121.5\"><ele>105</ele></trkpt>\n"
            + "  <trkpt lat=\"25.003\" lon=\"121.501\"><ele>120</ele></trkpt>\n </trkseg></trk>\n</gpx>\n";
    /**
     * A route in XPR JSON with four vertices; other tests expect its 3300.0 distance as "3.30km",
     * its ascent as "35m", and the last vertex's altitude, 28, as the final point of the elevation
     * chart.
     */
    static final String XPR = "{\"error_code\":0,\"description\":\"\",\"result\":{\"GUID\":\"R-9\",\"name\":\"Coast Road\","
            + "\"distance\":\"3300.0\",\"ascent\":\"35.0\",\"descent\":\"12.0\",\"difficulty\":\"2\",\"thumb\":\"\","
            + "\"updateDatetime\":\"2021-02-01T10:00:00+0000\",\"vertices\":[{\"lat\":24.0,\"lng\":120.6,\"alt\":\"5.0\"},"
            + "{\"lat\":24.01,\"lng\":120.6,\"alt\":\"20.0\"},{\"lat\":24.02,\"lng\":120.61,\"alt\":\"40.0\"},"
            + "{\"lat\":24.03,\"lng\":120.61,\"alt\":\"28.0\"}],\"instructions\":[],\"signs\":[],\"points\":[]}}";
    /**
     * One step group loops 3 times over 300 s on and 200 s off, so 3 × 500 = 1500 s, which matches
     * totalTime and appears as 25:00 in the training list.
     */
    static final String XPW = "{\"version\":-1,\"data\":{\"id\":7,\"title\":\"Tempo Blocks\",\"week\":-1,\"level\":-1,\"sport\":\"\","
            + "\"accessories\":[\"power\"],\"totalTime\":{\"week\":-1,\"sec\":1500},\"totalDistance\":-1,\"description\":\"\","
            + "\"image\":\"\",\"coach\":\"\",\"topics\":[{\"id\":7,\"workoutDatetime\":\"\",\"week\":-1,\"day\":-1,\"title\":\"Tempo Blocks\","
            + "\"level\":-1,\"items\":[{\"id\":7,\"title\":\"Tempo Blocks\",\"description\":\"\",\"goal\":null,\"steps\":[{\"title\":\"Tempo\","
            + "\"loop\":3,\"mode\":3,\"break\":{\"distance\":-1,\"consecutive\":-1,\"pace\":-1},\"step\":["
            + "{\"title\":\"On\",\"duration\":300,\"distance\":-1,\"ftpMin\":80,\"ftpMax\":-1,\"hrmMin\":-1,\"hrmMax\":-1,\"rpmMin\":-1,\"rpmMax\":-1,\"spdMin\":-1,\"spdMax\":-1},"
            + "{\"title\":\"Off\",\"duration\":200,\"distance\":-1,\"ftpMin\":50,\"ftpMax\":-1,\"hrmMin\":-1,\"hrmMax\":-1,\"rpmMin\":-1,\"rpmMax\":-1,\"spdMin\":-1,\"spdMax\":-1}"
            + "]}]}]}],\"updateDatetime\":\"2021-03-01T08:00:00+0000\"}}";

    /** Opens the file from another app: the system picks the app's import screen by the file's extension. */
    private static void view(Ui ui, File file) {
        // resolveActivity matches on the file URI's action and data, so the extension decides
        // which of the app's activities answers; if none matches it returns null and the next line
        // throws.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        // Setting the resolved component makes the intent explicit, so ui.open starts exactly that
        // activity.
        view.setComponent(ui.app.getPackageManager().resolveActivity(view, 0).activityInfo.getComponentName());
        ui.open(view);
    }

    @Test
    public void filesFromOtherAppsImportAfterSignIn() throws Exception {
        Ui ui = Ui.start();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File gpx = Ui.write(new File(downloads, "Hill.gpx"), GPX);

        // Signed out, the app asks for the maker's sign-in first.
        view(ui, gpx);
        // While signed out, the VIEW intent lands on the main screen with a prompt instead of the
        // import screen.
        assertTrue(ui.top() instanceof MainActivity);
        ui.press(ui.dialog("Prompt"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(ui.top() instanceof ThirdPartyActivity);
        ui.signIn("import@example.com", "pw");
        ui.back();
        assertTrue(ui.top() instanceof MainActivity);

        // The same file is opened again after sign-in; this time it reaches the import screen.
        view(ui, gpx);
        assertTrue(ui.top() instanceof ImportActivity);
        assertTrue(ui.texts(), ui.texts().contains("Hill.gpx|"));
        ui.tap(R.id.btnOK);
        // Waits, with a bound of 8000, for the result page, since the import finishes after the
        // tap rather than inside it.
        assertTrue(ui.until(8000, () -> ui.texts().contains("Import finished.")));
        ui.tap(R.id.btnOK);
        assertTrue(ui.top() instanceof MainActivity);
        List<MyRoute> routes = named(ui, "Hill");
        assertEquals(1, routes.size());
        // A GPX file opened from another app is stored as JSON named after the new route's id
        // under route/gpx.
        assertTrue(routes.get(0).getFilePath().endsWith("route/gpx/" + routes.get(0).getId() + ".json"));

        view(ui, Ui.write(new File(downloads, "Tempo.xpw"), XPW));
        ui.tap(R.id.btnOK);
        assertTrue(ui.until(8000, () -> ui.texts().contains("Import finished.")));
        ui.tap(R.id.btnOK);
        List<Plan> plans = DataBaseUtils.queryAllData(ui.app, "_type=?", new String[]{"EXT"}, "");
        assertEquals(1, plans.size());
        // Imported workouts get ids above this bound, and the JSON file the row points to must
        // exist on disk.
        assertTrue(plans.get(0).getId() > 3000000000000000000L && new File(plans.get(0).getJsonFilePath()).exists());
        ui.tap(R.id.navigation_training);
        assertTrue(ui.texts(), ui.texts().contains("Imported workouts|Tempo Blocks|25:00|20.2/0.68|★★|"));
        // Counts the imported routes now, so the broken file can be shown to add none.
        int imported = DataBaseUtils.readMyRoute(ui.app, "_type=?", new String[]{"EXT"}, "").size();

        // A file that is not what its name says ends on the error page.
        view(ui, Ui.write(new File(downloads, "Broken.gpx"), "not a track"));
        // A file whose content does not parse still passes the confirm page; the failure only
        // appears on the result page.
        ui.tap(R.id.btnOK);
        assertTrue(ui.until(8000, () -> ui.texts().contains("This file cannot be imported.")));
        ui.tap(R.id.btnOK);
        assertTrue(ui.top() instanceof MainActivity);
        // The failed import left the number of imported routes unchanged.
        assertEquals(imported, DataBaseUtils.readMyRoute(ui.app, "_type=?", new String[]{"EXT"}, "").size());
    }

    @Test
    public void importFolderFilesAreImportedAndRemoved() throws Exception {
        Ui ui = Ui.start();
        File folder = ui.app.getExternalFilesDir("import");
        // A FIT ride file, an XPR route, and a text file whose extension the import browser should
        // not list.
        Ui.fit(new File(folder, "Morning.fit"), null);
        Ui.write(new File(folder, "Coast.xpr"), XPR);
        Ui.write(new File(folder, "notes.txt"), "not a route");

        ui.tap(R.id.navigation_my);
        assertTrue(ui.tap("Import") instanceof BrowserActivity);
        assertTrue(ui.texts(), ui.texts().contains("Morning.fit|") && ui.texts().contains("Coast.xpr|"));
        // Only files with an importable extension are listed; notes.txt stays hidden.
        assertFalse(ui.texts(), ui.texts().contains("notes.txt"));
        // Each import must return to the browser, and the file must be gone from both the list and
        // the folder.
        for (String file : new String[]{"Morning.fit", "Coast.xpr"}) {
            assertTrue(ui.tap(file) instanceof ImportActivity);
            ui.tap(R.id.btnOK);
            assertTrue(ui.until(8000, () -> ui.texts().contains("Import finished.")));
            ui.tap(R.id.btnOK);
            assertTrue(ui.top() instanceof BrowserActivity);
            assertFalse(ui.texts(), ui.texts().contains(file));
            assertFalse(new File(folder, file).exists());
        }
        // With both importable files removed, the browser shows its hint for an empty folder.
        assertTrue(ui.texts(), ui.texts().contains("Put files to import in this folder:"));
        // Files imported from the folder are stored with an XPR_ prefix under a directory per
        // source format, unlike the id-named JSON from the VIEW path.
        assertTrue(named(ui, "Morning").get(0).getFilePath().contains("route/fit/XPR_"));
        assertTrue(named(ui, "Coast Road").get(0).getFilePath().contains("route/xpr/XPR_"));
    }

    /** The imported routes of that name (tests in one class share the app's database). */
    static List<MyRoute> named(Ui ui, String name) {
        // Filters on both _type EXT and the name, so rows of other types or routes with other
        // names never match.
        return DataBaseUtils.readMyRoute(ui.app, "_type=? AND _name=?", new String[]{"EXT", name}, "");
    }
}
