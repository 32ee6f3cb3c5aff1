/*
 * Signs in to TrainingPeaks, turns on only the course flag, then replaces the access token so the
 * first workout request answers 401. After the sync the test checks that a token refresh and a
 * successful retry happened and that both tokens were replaced. It also checks the two workouts
 * stored as "TP" plans on their own days and today's plan shown on the My tab. Signing out
 * afterwards must delete those plans once the refresh the account screen starts has ended.
 */
package com.belleria.workoutplus.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.belleria.host.Services;
import com.belleria.workoutplus.R;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.setting.ThirdPartyActivity;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The week's TrainingPeaks workouts (DOWNLOAD_TP_FILE) as dated "TP" plans; a 401 refreshes the token and retries. */
@RunWith(RobolectricTestRunner.class)
public class TrainingPeaksTest {

    @Test
    public void weekOfWorkoutsArrivesAfterTokenRefresh() throws Exception {
        Activity main = Net.start();
        // Plans persist across tests in this JVM, so leftover "TP" plans would spoil the count of
        // two.
        Net.dropPlans("TP");
        Net.signIn("TrainingPeaks", "tp-code");
        Net.flags("TrainingPeaks", false, true, false);
        // Kept so the test can prove the refresh replaced it too.
        String refresh = Net.accounts().getString("TrainingPeaks_refresh_token", null);
        // An access token the server no longer takes: the list answers 401.
        Net.accounts().edit().putString("TrainingPeaks_access_token", "tp-expired").commit();

        ThirdPartyActivity.getServerData(main);
        // Waits until both plans exist and both have their .json file path set, which the plan
        // rows carry once the workout files are written.
        Net.until(20000, () -> {
            List<Plan> stored = DataBaseUtils.queryAllData(main, "_type=?", new String[]{"TP"}, "");
            return stored.size() == 2 && stored.get(0).getJsonFilePath().endsWith(".json") && stored.get(1).getJsonFilePath().endsWith(".json");
        });

        // Every TrainingPeaks request line since Net.start, oldest first.
        List<String> asked = Net.requests("trainingpeaks.com");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
        // The workout request is dated today as yyyy-MM-dd, so the expected 401, token call and
        // retried 200 are all for that path.
        assertTrue(String.valueOf(asked), asked.contains("GET api.trainingpeaks.com/v1/workouts/wod/" + today + " -> 401"));
        assertTrue(String.valueOf(asked), asked.contains("POST oauth.trainingpeaks.com/oauth/token -> 200"));
        assertTrue(String.valueOf(asked), asked.contains("GET api.trainingpeaks.com/v1/workouts/wod/" + today + " -> 200"));
        assertTrue(!Net.accounts().getString("TrainingPeaks_access_token", "").equals("tp-expired"));
        assertTrue(!Net.accounts().getString("TrainingPeaks_refresh_token", "").equals(refresh));

        // Each workout is a plan on its own day: today's shows under the My tab's calendar.
        List<Plan> plans = DataBaseUtils.queryAllData(main, "_type=?", new String[]{"TP"}, "");
        // Start times are yyyyMMdd strings, so comparing them as text orders them by date.
        Collections.sort(plans, (a, b) -> a.getStartTime().compareTo(b.getStartTime()));
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        assertEquals("Sweet Spot 3x10", plans.get(0).getTitle());
        assertEquals(day.format(System.currentTimeMillis()), plans.get(0).getStartTime());
        // Two days is 2·24·3600·1000 = 172,800,000 ms after now.
        assertEquals(day.format(System.currentTimeMillis() + 2 * 24 * 3600 * 1000L), plans.get(1).getStartTime());
        // The file name begins with the workout's id after "tp_".
        assertTrue(plans.get(1).getJsonFilePath().contains("plan/tp_1000000000000880002_"));
        BottomNavigationViewEx nav = (BottomNavigationViewEx) main.findViewById(R.id.navigation);
        // Training is selected first so that selecting My is a change of tab.
        nav.setSelectedItemId(R.id.navigation_training);
        nav.setSelectedItemId(R.id.navigation_my);
        Services.settle(500);
        assertTrue(Net.texts(main.getWindow().getDecorView()).contains("Sweet Spot 3x10"));

        // Signing out deletes the account's workouts (once the refresh the screen starts has ended).
        ThirdPartyActivity account = Robolectric.buildActivity(ThirdPartyActivity.class,
                new Intent(main, ThirdPartyActivity.class).putExtra("PartyName", "TrainingPeaks")).setup().get();
        // Opening the account screen starts another refresh. Its second 200 for today's workouts,
        // plus a settle, ensures it has ended before signing out.
        Net.until(20000, () -> Net.requests("/v1/workouts/wod/" + today + " -> 200").size() == 2);
        Services.settle(1000);
        // While signed in, the same button signs out.
        account.findViewById(R.id.btnLogin).performClick();
        assertTrue(Net.until(20000, () -> DataBaseUtils.queryAllData(main, "_type=?", new String[]{"TP"}, "").isEmpty()));
    }
}
