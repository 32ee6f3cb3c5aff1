/*
 * Runs a signed-in account's self-made workouts through LocalService actions and compares them
 * with the "workouts" list the local servers hold. A save uploads a new workout, and an update
 * with a newer updateDatetime replaces the cloud copy. A resync with equal times sends nothing. A
 * list sync pulls in a workout held only in the cloud and replaces a local copy that is 40 days
 * older. Each plan() call stamps its updateDatetime with TIME, the same pattern the server list's
 * updateTime is compared in.
 */
package com.belleria.workoutplus.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.belleria.host.Services;
import com.belleria.stubs.server.LocalServers;
import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.db.DataBaseUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Self-made workouts saved and updated up to the cloud, and one made on another device synced down. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutSyncTest {

    /**
     * Second-resolution pattern with a numeric zone offset. Times compared through it must be
     * whole seconds, hence the truncation of now below.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    @Test
    public void workoutsSyncBothWays() throws Exception {
        Activity main = Net.start();
        Net.signIn("Belleria", "self" + System.nanoTime() + "@example.com", "secret");
        Long user = Long.valueOf(Net.accounts().getString("Belleria_UserId", null));
        // Truncated to whole seconds so that times formatted with TIME compare equal after the
        // round trip.
        long now = System.currentTimeMillis() / 1000 * 1000;
        // For example, now = 1_700_000_000_000 gives 2_000_001_700_000_000_000, still below
        // Long.MAX_VALUE. The later ids add 1000 and 2000 to it.
        long id = 2000000000000000000L + now;

        // Saved: the cloud answers 201 (not held), so the workout is uploaded.
        service(main, LocalService.ACTION_saveWorkout, "planString", plan(id, "Hill repeats", now - 60000).toString());
        Net.until(20000, () -> held(user, id) != null);
        // Before uploading, the service reads the cloud copy once. That first GET is counted here.
        assertEquals(1, Net.requests("GET rest.vendor.example/workoutplus/storage/workout/" + id + " -> 200").size());
        // The held updateTime is the plan's own updateDatetime, one minute before now.
        assertEquals(TIME.format(now - 60000), held(user, id).get("updateTime"));

        // Updated: newer than the cloud's copy, so uploaded again in its place.
        service(main, LocalService.ACTION_updateWorkout, "planString", plan(id, "Hill repeats x6", now).toString());
        // The update counts as done once the held time equals the newer plan's time.
        Net.until(20000, () -> TIME.format(now).equals(held(user, id).get("updateTime")));
        assertTrue(new String((byte[]) held(user, id).get("file"), StandardCharsets.UTF_8).contains("Hill repeats x6"));

        // Re-synced with the cloud's copy as new as the local one: nothing is sent.
        int posts = Net.requests("POST rest.vendor.example/workoutplus/storage/workout").size();
        Intent resync = new Intent(main, LocalService.class).setAction(LocalService.ACTION_resync_Workout).putExtra("Plan_Id", id);
        main.startService(resync);
        // The third GET for this id, after the save and the update, marks the resync's check. The
        // settle leaves room for any POST it might send.
        Net.until(20000, () -> Net.requests("GET rest.vendor.example/workoutplus/storage/workout/" + id + " -> 200").size() == 3);
        Services.settle(1000);
        assertEquals(posts, Net.requests("POST rest.vendor.example/workoutplus/storage/workout").size());

        // Made on another device: the list sync downloads it into the Self plans with a sync-log row.
        long other = id + 1000;
        Map<String, Object> elsewhere = new LinkedHashMap<>();
        elsewhere.put("user", user);
        // The server keys workouts by uId as a string, which held() compares with
        // String.valueOf(id).
        elsewhere.put("uId", String.valueOf(other));
        elsewhere.put("updateTime", TIME.format(now));
        elsewhere.put("status", "y");
        elsewhere.put("fileName", other + ".json");
        elsewhere.put("file", plan(other, "Tempo 2x20", now).toString().getBytes(StandardCharsets.UTF_8));
        // Appending to the servers' shared list is what puts the workout in the cloud for this
        // user.
        LocalServers.held("workouts").add(elsewhere);
        main.startService(new Intent(main, LocalService.class).setAction(LocalService.ACTION_sync_Workout));
        Net.until(20000, () -> !DataBaseUtils.queryDataFromId(main, other).isEmpty());

        List<Plan> self = DataBaseUtils.queryAllData(main, "_type=?", new String[]{"Self"}, "");
        // Two Self plans: the uploaded one and the one just pulled down. The old one is only made
        // below.
        assertEquals(2, self.size());
        assertEquals("Tempo 2x20", DataBaseUtils.queryDataFromId(main, other).get(0).getTitle());
        assertEquals("Hill repeats x6", DataBaseUtils.queryDataFromId(main, id).get(0).getTitle());

        // A local copy 40 days older than the cloud's: the list sync takes the cloud's copy and leaves that one alone.
        long old = id + 2000;
        // 40 days is 40·86,400,000 = 3,456,000,000 ms, beyond int range, hence the long literal.
        service(main, LocalService.ACTION_saveWorkout, "planString", plan(old, "Flats", now - 40 * 86400000L).toString());
        Net.until(20000, () -> held(user, old) != null);
        // Locks the shared list while editing, as held() does when reading it.
        synchronized (LocalServers.held("workouts")) {
            held(user, old).put("updateTime", TIME.format(now));
            held(user, old).put("file", plan(old, "Flats x2", now).toString().getBytes(StandardCharsets.UTF_8));
        }
        main.startService(new Intent(main, LocalService.class).setAction(LocalService.ACTION_sync_Workout));
        assertTrue(Net.until(20000, () -> "Flats x2".equals(DataBaseUtils.queryDataFromId(main, old).get(0).getTitle())));
        // The cloud's time is unchanged, so the older local copy was not uploaded over it.
        assertEquals(TIME.format(now), held(user, old).get("updateTime"));
    }

    private static void service(Activity main, String action, String key, String value) {
        main.startService(new Intent(main, LocalService.class).setAction(action).putExtra(key, value));
        // The settle gives the service time to start on the action before the caller's polling
        // begins.
        Services.settle(200);
    }

    /**
     * Returns null until the user's workout with that uId is held, so callers can poll it with
     * Net.until.
     */
    private static Map<String, Object> held(Long user, long id) {
        synchronized (LocalServers.held("workouts")) {
            for (Map<String, Object> workout : LocalServers.held("workouts")) {
                if (user.equals(workout.get("user")) && String.valueOf(id).equals(workout.get("uId"))) return workout;
            }
        }
        return null;
    }

    /** A self-made workout as AddTrainingV2Activity writes it, from a catalogue plan's steps. */
    private static JSONObject plan(long id, String title, long updated) throws Exception {
        // The seed catalogue plan is found next to the file named by the jdk.net.hosts.file
        // property.
        File seed = new File(new File(System.getProperty("jdk.net.hosts.file")).getParentFile(), "data/plans/101.json");
        JSONObject plan = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        // Version −1 and week −1 are set on the copy, with the given id, title and update time,
        // before the plan is sent as its planString.
        plan.put("version", -1);
        plan.getJSONObject("data").put("id", id).put("title", title).put("week", -1).put("updateDatetime", TIME.format(updated));
        return plan;
    }
}
