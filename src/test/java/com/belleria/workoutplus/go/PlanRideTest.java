/*
 * Drives a two-step workout plan through a ride and checks each stage in turn. The plan is stored
 * from catalogue JSON, and the go item on its detail screen opens the ride screen. After the
 * countdown, each rideUntil waits for the next stage before the checks that follow read the
 * trainer, the screen, the log or the database. Later asserts therefore depend on the earlier
 * waits having passed.
 */
package com.belleria.workoutplus.go;

import android.content.Intent;

import com.belleria.host.device.BleStandIn;
import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.training.ItemDetailActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A workout from a plan in the database, started from its detail screen. The trainer gets each step's ERG power,
 * the next-step alert shows before a step ends, a cadence below the step's target raises the not-reached alert, and at
 * the plan's end the ride is saved with its plan and completion rate.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanRideTest {
    private Rider r;

    @After
    public void tearDown() {
        if (r != null) r.quit();
    }

    /**
     * Builds the JSON of one step. Bounds the test sets no target for are -1, as the Push step's
     * rpmMin is.
     */
    static String step(String title, int sec, int ftpMin, int ftpMax, int rpmMin) {
        return "{\"title\":\"" + title + "\",\"duration\":" + sec + ",\"distance\":-1,\"ftpMin\":" + ftpMin + ",\"ftpMax\":" + ftpMax
                + ",\"hrmMin\":-1,\"hrmMax\":-1,\"rpmMin\":" + rpmMin + ",\"rpmMax\":-1,\"spdMin\":-1,\"spdMax\":-1}";
    }

    @Test
    public void stepsAlertsAndFinish() throws Exception {
        r = Rider.start(true);
        // a catalogue plan: 12 s at 50-60 % FTP and at least 100 rpm, then 4 s at 100-110 % FTP
        Plan plan = LocalService.insertDbPlan(new JSONObject("{\"version\":1,\"data\":{\"id\":7101,\"title\":\"Short Push\",\"week\":-1,"
                + "\"level\":1,\"sport\":\"bike\",\"accessories\":[\"power\"],\"totalTime\":{\"week\":-1,\"sec\":16},\"totalDistance\":-1,"
                + "\"description\":\"\",\"image\":\"\",\"coach\":\"\",\"updateDatetime\":\"2024-01-01T00:00:00Z\",\"topics\":[{\"id\":7101,"
                + "\"workoutDatetime\":\"\",\"week\":-1,\"day\":1,\"title\":\"Short Push\",\"level\":1,\"items\":[{\"id\":7101,\"title\":\"Short Push\","
                + "\"description\":\"\",\"steps\":[{\"title\":\"Warm up\",\"loop\":1,\"mode\":0,\"step\":[" + step("Warm up", 12, 50, 60, 100)
                + "]},{\"title\":\"Push\",\"loop\":1,\"mode\":0,\"step\":[" + step("Push", 4, 100, 110, -1) + "]}]}]}]}}"));
        assertNotNull(plan);
        Intent detail = new Intent(r.app, ItemDetailActivity.class);
        detail.putExtra("Plan", plan);
        detail.putExtra("Accessories", plan.getAccessoriesType());
        // The extras carry the plan and its accessories to the detail screen, and open pushes that
        // screen onto the rider's stack.
        r.open(detail);
        shadowOf(r.top()).clickMenuItem(R.id.action_go);
        r.run(300);
        assertTrue(r.top() instanceof GoActivity);
        r.countdown();

        BleStandIn t = r.trainer;
        assertEquals(BleStandIn.Mode.ERG, t.mode);
        // The profile's FTP here is 200 W, so the warm-up's 50 % lower bound gives 100 W.
        assertEquals(100, t.ergWatts);
        assertEquals("Warm up", Rider.texts(r.top().findViewById(R.id.tv_context2)).trim());
        final List<String> alerts = new ArrayList<>();
        // The warm-up lasts 12 s, so the next-step alert is expected within the first 8 s of
        // riding.
        assertTrue(r.rideUntil(8, new Rider.Condition() {
            @Override
            public boolean holds() {
                if (r.dialog("GoAlert") != null) alerts.add(Rider.texts(r.dialog("GoAlert").getWindow().getDecorView()));
                return !alerts.isEmpty();
            }
        }));
        assertTrue(alerts.get(0), alerts.get(0).contains(r.app.getString(R.string.alert_10s_nextstep)) && alerts.get(0).contains("Push"));

        // Push starts at 100 % of 200 W, so 200 W on the trainer marks the step change.
        assertTrue(r.rideUntil(15, new Rider.Condition() {
            @Override
            public boolean holds() {
                return r.trainer.ergWatts == 200;
            }
        }));
        assertEquals("Push", Rider.texts(r.top().findViewById(R.id.tv_context2)).trim());
        boolean notReached = false;
        // A "Chk" log entry reading notReachValue records the cadence falling short of the target.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Chk")) notReached |= item.msg.equals("notReachValue");
        assertTrue(notReached);

        // About 4 s of Push remain before the finish page shows.
        assertTrue(r.rideUntil(8, new Rider.Condition() {
            @Override
            public boolean holds() {
                return r.finished();
            }
        }));
        // Both steps ran their full length, so the finish page reports 100.0 %.
        String finish = r.finishMessage();
        assertTrue(finish, finish.contains(r.app.getString(R.string.completerate)) && finish.contains("100.0%"));
        // the trainer is let go to the end power
        assertEquals(30, t.ergWatts);
        // The last record holds the ride just saved, and 7101 is the item id given in the plan
        // JSON.
        RecordData saved = new DatabaseHelper(r.app).queryLastRecord();
        assertEquals(7101, saved.trainingItemID);
        assertEquals(100, saved.trainingCompletionRate, 0.01);
    }
}
