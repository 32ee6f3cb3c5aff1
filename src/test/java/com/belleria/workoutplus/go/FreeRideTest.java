package com.belleria.workoutplus.go;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belleria.host.device.BleStandIn;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.ride.DialogSetGoalFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A free ride from the My tab. The mode switch sends ERG watts, slope and resistance; the +/- buttons step the
 * target by a short press and keep stepping while held; a calorie goal set in the goal dialog is tracked on the
 * dashboard until the goal alert.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeRideTest {
    private Rider r;

    @After
    public void tearDown() {
        if (r != null) r.quit();
    }

    /** The +/- button of the panel row (view_targetpower, view_rideslope, view_resistance). */
    private View button(int row, boolean inc) {
        return r.top().findViewById(row).findViewById(inc ? R.id.layoutInc : R.id.layoutDec);
    }

    /**
     * Holds the + button of the row until the value shown in it has stepped the given times, then lifts the finger.
     * The hold's timer runs on the app's clock, which moves here 10 ms at a time, one step at the most each time: the
     * steps are counted, not the time, whatever the load of the machine.
     */
    private void hold(int row, int value, int steps) {
        View button = button(row, true);
        TextView shown = r.top().findViewById(row).findViewById(value);
        button.performLongClick();
        for (int i = 0; steps > 0 && i < 6000; i++) {
            String before = shown.getText().toString();
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (!before.equals(shown.getText().toString())) steps--;
        }
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        r.run(100);
    }

    /** Opens the sliding panel unless open (its switch works only then) and presses the mode switch. */
    private void switchMode() {
        View button = r.top().findViewById(R.id.imgbtnSwitch);
        if (!button.isEnabled()) {
            r.click(R.id.btnMoreState);
            slide();
        }
        assertTrue(button.isEnabled());
        r.click(R.id.imgbtnSwitch);
    }

    /** The panel slides as the screen is drawn. */
    private void slide() {
        View screen = r.top().getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            screen.draw(canvas);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void modesButtonsAndGoal() throws Exception {
        r = Rider.start(true);
        BleStandIn t = r.trainer;
        assertTrue(r.tap(R.id.gridFunc, r.app.getString(R.string.title_FreeRide)) instanceof GoActivity);
        r.countdown();
        // ERG at 40 % of the profile's FTP (200 W)
        assertEquals(BleStandIn.Mode.ERG, t.mode);
        assertEquals(80, t.ergWatts);

        button(R.id.view_targetpower, true).performClick();
        r.run(100);
        assertEquals(90, t.ergWatts);
        hold(R.id.view_targetpower, R.id.tvValue_power, 10);
        assertEquals(100, t.ergWatts);
        assertTrue(r.rideUntil(10, new Rider.Condition() {
            @Override
            public boolean holds() {
                return Rider.texts(r.top().findViewById(R.id.listView2)).contains("100");
            }
        }));

        switchMode();
        assertEquals(BleStandIn.Mode.SLOPE, t.mode);
        assertEquals(0, t.slope, 1e-6);
        button(R.id.view_rideslope, true).performClick();
        r.run(100);
        assertEquals(0.1, t.slope, 1e-6);
        hold(R.id.view_rideslope, R.id.tvValue_slope, 5);
        assertEquals(0.6, t.slope, 1e-6);
        assertEquals("0.6", Rider.texts(r.top().findViewById(R.id.tvValue_slope)).trim());

        switchMode();
        assertEquals(BleStandIn.Mode.RESISTANCE, t.mode);
        button(R.id.view_resistance, true).performClick();
        r.run(100);
        assertEquals(1, t.resistance, 1e-6);
        hold(R.id.view_resistance, R.id.tvValue_resistance, 10);
        assertEquals(11, t.resistance, 1e-6);

        switchMode();
        assertEquals(BleStandIn.Mode.ERG, t.mode);
        assertEquals(100, t.ergWatts);

        // goal: 1 kcal, set in the goal dialog from the menu
        shadowOf(r.top()).clickMenuItem(R.id.action_target);
        r.run(500);
        Dialog goal = r.dialog(DialogSetGoalFragment.TAG);
        assertNotNull(goal);
        r.click(goal, R.id.imgbtnCalories);
        EditText kcal = goal.findViewById(R.id.etCalories);
        kcal.requestFocus();
        kcal.setText("1");
        r.click(goal, R.id.btnConfirm);
        r.click(goal, R.id.imgbtnResume);
        assertTrue(r.dialog(DialogSetGoalFragment.TAG) == null);
        assertTrue(r.rideUntil(10, new Rider.Condition() {
            @Override
            public boolean holds() {
                return Rider.texts(r.top().findViewById(R.id.gridView2)).contains(r.app.getString(R.string.goal_column));
            }
        }));
        assertTrue(r.rideUntil(15, new Rider.Condition() {
            @Override
            public boolean holds() {
                return r.dialog("GoAlert") != null;
            }
        }));
        String alert = Rider.texts(r.dialog("GoAlert").getWindow().getDecorView());
        assertTrue(alert, alert.contains(r.app.getString(R.string.goal_complete)) && alert.contains("1 kcal"));
    }
}
