/*
 * Starts the app and checks the Routes tab before any import. It then imports the GPX and XPR
 * files and checks that both routes appear under New routes and Imported routes, in the list
 * opened from that category, and on Hill's detail screen.
 */
package com.belleria.workoutplus.route;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.ride.WorkoutListActivity;
import com.belleria.workoutplus.training.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Route tab's categories, filled by the routes the rider imports. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class RouteTabTest {

    @Test
    public void categoriesShowImportedRoutes() throws Exception {
        Ui ui = Ui.start();
        ui.tap(R.id.navigation_route_simulation);
        // Before any import, only the Belleria category and its sign-in hint are shown; there is
        // no Imported routes category yet.
        assertEquals("Route simulation|Belleria routes|Log in to Belleria to get its content|My|Training|Routes|More|", ui.texts());

        File folder = ui.app.getExternalFilesDir("import");
        ui.importFile(Ui.write(new File(folder, "Hill.gpx"), ImportTest.GPX));
        ui.importFile(Ui.write(new File(folder, "Coast.xpr"), ImportTest.XPR));
        // both imported within a second: their order in a category is not fixed
        String hill = "Hill|373m|25m|★|", coast = "Coast Road|3.30km|35m|★★|";
        // Rewrites Hill-then-Coast into Coast-then-Hill, so either order of the two rows compares
        // equal.
        String tab = ui.texts().replace(hill + coast, coast + hill);
        assertTrue(tab, tab.startsWith("Route simulation|New routes|" + coast + hill)
                && tab.contains("Belleria routes|Log in to Belleria to get its content|Imported routes|" + coast + hill));

        assertTrue(ui.tap("Imported routes") instanceof WorkoutListActivity);
        assertEquals("Imported routes|" + coast + hill, ui.texts().replace(hill + coast, coast + hill));
        assertTrue(ui.tap("Hill") instanceof RouteDetailActivity);
        assertTrue(ui.texts(), ui.texts().contains("Hill|Distance|373m|Ascent|25m|Level|★|"));
    }
}
