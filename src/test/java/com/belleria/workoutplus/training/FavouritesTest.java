/*
 * Tests that plans marked favourite on their detail screens fill My's "Favourite workouts" list
 * and that hiding one removes it everywhere. The catalogue is loaded first through the Belleria
 * tile, two plans are favourited, and the list is compared exactly before and after a long-press
 * delete.
 */
package com.belleria.workoutplus.training;

import android.content.DialogInterface;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.ride.WorkoutListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Plans marked favourite on their detail screen make up My's "Favourite workouts" list; a long press hides one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class FavouritesTest {

    @Test
    public void favouriteWorkoutsAreListedAndHidden() throws Exception {
        Ui ui = Ui.start();
        ui.tap(R.id.navigation_training);
        ui.tap("Log in to Belleria to get its content");
        ui.back();
        // The catalogue downloads in the background, so this waits up to 8000 ms for plans 101 and
        // 102 and their files to be stored.
        assertTrue(ui.until(8000, () -> Ui.catalogued(ui.app)));
        ui.tap("Belleria workouts");
        for (String plan : new String[]{"Endurance Base", "Threshold Intervals"}) {
            ui.tap(plan);
            ui.menu(R.id.action_addfavorite);
            ui.back();
        }
        ui.back();

        ui.tap(R.id.navigation_my);
        assertTrue(ui.tap("Favourite workouts") instanceof WorkoutListActivity);
        // An exact comparison, so the order and each row's time, TSS/IF and stars are all checked.
        assertEquals("Favourite workouts|Endurance Base|45:00|25.8/0.58|★|Threshold Intervals|35:00|30.4/0.68|★★|", ui.texts());

        ui.press("Threshold Intervals");
        ui.press(ui.dialog("Delete"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Favourite workouts|Endurance Base|45:00|25.8/0.58|★|", ui.texts());
        // After the delete, plan 102 no longer has _isShow=1 in the database.
        assertEquals(0, DataBaseUtils.queryAllData(ui.app, "_isShow=1 AND _id=?", new String[]{"102"}, "").size());

        ui.back();
        ui.tap(R.id.navigation_training);
        // The hidden plan also disappears from the Training tab.
        assertFalse(ui.texts(), ui.texts().contains("Threshold Intervals|"));
    }
}
