/*
 * Tests the Training tab before and after the plan catalogue downloads. At first it shows only the
 * tiles; after the account screen is opened and closed, it waits for the download and checks that
 * the first stored plan heads both New and Belleria workouts. It then checks that every catalogue
 * title appears in the Belleria list and that both ways of creating a workout open the editor.
 */
package com.belleria.workoutplus.training;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.ride.WorkoutListActivity;
import com.belleria.workoutplus.setting.ThirdPartyActivity;
import com.belleria.workoutplus.training.addtrainingv2.AddTrainingV2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Training tab's categories and cards, filled from the plan catalogue the app downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class TrainingTabTest {

    @Test
    public void categoriesFillFromTheCatalogue() throws Exception {
        Ui ui = Ui.start();
        ui.tap(R.id.navigation_training);
        String before = ui.texts();
        assertTrue(before, before.contains("Belleria workouts|Log in to Belleria to get its content|")
                && before.contains("My workouts|Create your own workout|"));
        // "New workouts" is absent until the catalogue has arrived.
        assertFalse(before, before.contains("New workouts"));

        // The Belleria tile opens its account screen, which downloads the catalogue as it starts.
        assertTrue(ui.tap("Log in to Belleria to get its content") instanceof ThirdPartyActivity);
        ui.back();
        // This waits up to 8000 ms for both catalogue plans to be stored and for the tab to show
        // the New workouts header.
        assertTrue(ui.texts(), ui.until(8000, () -> Ui.catalogued(ui.app) && ui.texts().contains("New workouts|")));
        List<Plan> catalogue = DataBaseUtils.queryAllData(ui.app, "_isShow=1 AND _type=?", new String[]{"X"}, "");
        String after = ui.texts();
        // Because texts joins views with '|', this requires the first catalogue title to appear
        // directly after each header.
        assertTrue(after, after.contains("New workouts|" + catalogue.get(0).getTitle() + "|"));
        assertTrue(after, after.contains("Belleria workouts|" + catalogue.get(0).getTitle() + "|"));

        ui.tap("Belleria workouts");
        assertTrue(ui.top() instanceof WorkoutListActivity);
        String list = ui.texts();
        // Every stored catalogue title must appear in the list, in addition to the exact rows
        // checked for the two known plans.
        for (Plan plan : catalogue) assertTrue(list, list.contains(plan.getTitle()));
        assertTrue(list, list.contains("Endurance Base|45:00|25.8/0.58|★|") && list.contains("Threshold Intervals|35:00|30.4/0.68|★★|"));
        ui.back();

        assertTrue(ui.tap("Create your own workout") instanceof AddTrainingV2Activity);
        ui.back();
        // The toolbar's add item opens the same editor as the "Create your own workout" tile.
        assertTrue(ui.menu(R.id.action_addWorkout) instanceof AddTrainingV2Activity);
    }
}
