package com.belleria.workoutplus.training;

import android.app.Dialog;
import android.content.DialogInterface;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.training.addtrainingv2.AddTrainingV2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Building a workout from templates, saving it through LocalService, editing it, and finding it in My workouts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class AddWorkoutTest {

    @Test
    public void workoutIsBuiltSavedAndEdited() throws Exception {
        Ui ui = Ui.start();
        ui.tap(R.id.navigation_training);
        ui.tap("Create your own workout");
        assertTrue(ui.texts(), ui.texts().contains("Total time 10:00|TSS 2.7|IF 0.4|Step 1: Warm up|"));

        // Saving while the main set has no pattern is refused.
        ui.menu(R.id.action_save);
        Dialog refused = ui.dialog("SaveErrorDialog");
        assertTrue(Ui.texts(refused.getWindow().getDecorView()).contains("Every step needs a pattern before saving."));
        ui.press(refused, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ui.top() instanceof AddTrainingV2Activity);
        // Shown again and the device turned: the copy that the system recreates has no button, so it is closed.
        ui.menu(R.id.action_save);
        ui.rotate();
        assertNull(ui.dialog("SaveErrorDialog"));

        pattern(ui, "Step 2: choose a pattern", R.id.layoutInterval);
        assertTrue(ui.texts(), ui.texts().contains("Total time 40:00|TSS 28.2|IF 0.63|"));
        // One more repeat of the interval: 5 + 6 x (4 + 2) + 5 minutes.
        ui.tap("Repeats: 5");
        Dialog values = ui.dialog("TemplateDialog");
        values.findViewById(R.id.item_Interval_loop).findViewById(R.id.btnIncrease).performClick();
        values.dismiss();
        ui.run(300);
        assertTrue(ui.texts(), ui.texts().contains("Total time 46:00|"));
        ui.type(R.id.etTitle, "Sweet Spot");
        ui.menu(R.id.action_save);
        assertTrue(ui.until(5000, () -> ui.top() instanceof ItemDetailActivity));
        assertTrue(ui.texts(), ui.texts().contains("Sweet Spot||Type|FTP|Total time|46:00|"));

        List<Plan> own = DataBaseUtils.queryAllData(ui.app, "_type=?", new String[]{"Self"}, "");
        assertEquals(1, own.size());
        long id = own.get(0).getId();
        assertTrue(id > 2000000000000000000L && new File(own.get(0).getJsonFilePath()).getName().equals(id + ".json"));

        // Edit: renamed and the main set made a ramp up; the same plan is updated.
        ui.menu(R.id.action_training_modify);
        assertTrue(ui.texts(), ui.top() instanceof AddTrainingV2Activity && ui.texts().contains("Sweet Spot|"));
        ui.type(R.id.etTitle, "Ramp Builder");
        pattern(ui, "Step 2: Interval", R.id.layoutRampUp);
        ui.menu(R.id.action_save);
        assertTrue(ui.until(5000, () -> ui.top() instanceof ItemDetailActivity));
        assertTrue(ui.texts(), ui.texts().contains("Ramp Builder||Type|FTP|Total time|40:00|Level|★★★|TSS|40.3|IF|0.74|"));
        own = DataBaseUtils.queryAllData(ui.app, "_type=?", new String[]{"Self"}, "");
        assertEquals(1, own.size());
        assertEquals(id, own.get(0).getId());
        assertEquals("Ramp Builder", own.get(0).getTitle());

        // A second workout, from the tab's menu.
        ui.back();
        ui.menu(R.id.action_addWorkout);
        // A customised step that was an interval runs its three 10-minute tasks once.
        pattern(ui, "Step 2: choose a pattern", R.id.layoutInterval);
        pattern(ui, "Step 2: Interval", R.id.layoutCustomized);
        assertTrue(ui.texts(), ui.texts().contains("Total time 40:00|"));
        pattern(ui, "Step 2: Customised", R.id.layoutContinuous);
        ui.type(R.id.etTitle, "Steady Climb");
        ui.menu(R.id.action_save);
        assertTrue(ui.until(5000, () -> ui.top() instanceof ItemDetailActivity));
        ui.back();
        assertTrue(ui.texts(), ui.texts().contains("My workouts|Steady Climb|40:00|"));
        assertEquals(2, DataBaseUtils.queryAllData(ui.app, "_type=?", new String[]{"Self"}, "").size());
    }

    /** Taps the step's title and picks a pattern in the template chooser. */
    private static void pattern(Ui ui, String step, int pattern) {
        ui.tap(step);
        ui.dialog("TemplateDialog").findViewById(pattern).performClick();
        ui.run(300);
    }
}
