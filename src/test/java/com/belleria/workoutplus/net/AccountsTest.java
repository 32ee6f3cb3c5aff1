/*
 * Walks the account screens without Screens: each activity is built by hand from the intent its
 * parent started, and a party's detail opens inside ThirdPartyActivity, so its views are looked up
 * through that activity. Strava and TrainingPeaks are signed in by entering a code, and Belleria
 * by account and password. Each result is read back from the detail views, from the values in
 * Net.accounts() and from the party rows in the database. The request log is sampled just before a
 * refresh of the list, so only requests made afterwards are matched. The Strava token saved at
 * sign-in is compared again after RefreshStravaToken.
 */
package com.belleria.workoutplus.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belleria.host.Services;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.setting.PartyDetailFragment;
import com.belleria.workoutplus.setting.ThirdPartyActivity;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The account screens from More, each party's sign-in against the local servers, the flags and the refreshes. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Test
    public void signsInToEachPartyAndEveryRefreshStartsTheDownloads() throws Exception {
        Activity main = Net.start();
        ((BottomNavigationViewEx) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_more);
        Services.settle(300);
        ListView more = (ListView) main.findViewById(R.id.list);
        for (int i = 0; i < more.getCount(); i++) {
            // More's adapter holds maps, so the row is found by its title_text entry rather than
            // by a fixed position; the click passes no view.
            if (main.getString(R.string.setting_thirdparty).equals(((Map<?, ?>) more.getItemAtPosition(i)).get("title_text"))) {
                more.performItemClick(null, i, i);
            }
        }
        // The click only records the started intent; the activity is then built from it by hand.
        Intent opened = shadowOf(main).getNextStartedActivity();
        ThirdPartyActivity list = Robolectric.buildActivity(ThirdPartyActivity.class, opened).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.extensions_list);
        // There are two party rows, Strava at position 0 and TrainingPeaks at 1, as the clicks
        // below rely on.
        assertEquals(2, rows.getCount());

        // Strava, the first row shown: the code is exchanged for tokens naming the athlete; the route switch downloads.
        rows.performItemClick(null, 0, 0);
        Services.settle(300);
        // The detail replaces the list inside the same activity, which is why its views are looked
        // up on list.
        assertEquals("Strava", ((TextView) list.findViewById(R.id.tvToolbarTitle)).getText().toString());
        ((EditText) list.findViewById(R.id.etCode)).setText("strava-code");
        Net.answered(list);
        // The answered exchange names athlete 1, which shows as Rider 1 and is stored as
        // Strava_AthleteId.
        assertEquals("Rider 1", ((TextView) list.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals(1L, Net.accounts().getLong("Strava_AthleteId", 0));
        // Kept so the end of the test can check that RefreshStravaToken replaces it.
        String stravaToken = Net.accounts().getString("Strava_Token", null);
        list.findViewById(R.id.swGetRoute).performClick();
        // Each switch click writes its flag to the party's database row straight away, so it can
        // be read back without leaving the screen.
        assertTrue(DataBaseUtils.queryParty_name(list, "Strava").isGetRoute());
        list.onBackPressed();
        Services.settle(300);
        // Back returns to the list, whose first row now shows the signed-in athlete's name.
        assertEquals("Rider 1", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.context1)).getText().toString());

        // TrainingPeaks: code, then the athlete profile with the new token.
        rows.performItemClick(null, 1, 1);
        Services.settle(300);
        ((EditText) list.findViewById(R.id.etCode)).setText("tp-code");
        Net.answered(list);
        String tpName = ((TextView) list.findViewById(R.id.tvUserName)).getText().toString();
        // Only the prefix is checked, because this test does not fix the number after it.
        assertTrue(tpName, tpName.startsWith("Rider "));
        list.findViewById(R.id.swGetCourse).performClick();
        list.findViewById(R.id.swAutoUpload).performClick();
        assertTrue(DataBaseUtils.queryParty_name(list, "TrainingPeaks").isGetCourse() && DataBaseUtils.queryParty_name(list, "TrainingPeaks").isAutoUpload());
        list.onBackPressed();

        // The maker's cloud: an account's first sign-in sets its password, a wrong one is refused.
        String account = "rider" + System.nanoTime() + "@example.com";
        Net.signIn("Belleria", account, "secret");
        String belleriaToken = PartyDetailFragment.getBelleriaToken(Net.app());
        ThirdPartyActivity belleria = Robolectric.buildActivity(ThirdPartyActivity.class,
                new Intent(Net.app(), ThirdPartyActivity.class).putExtra("PartyName", "Belleria")).setup().get();
        // Clicking the login button on a signed-in Belleria detail signs out, leaving no token.
        belleria.findViewById(R.id.btnLogin).performClick();
        assertNull(PartyDetailFragment.getBelleriaToken(Net.app()));
        Net.signIn("Belleria", account, "guess");
        // A wrong password shows the failure toast and leaves the party row signed out.
        assertEquals(Net.app().getString(R.string.party_detail_login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(DataBaseUtils.queryParty_name(Net.app(), "Belleria").isLoginStatus());
        ThirdPartyActivity signedIn = Net.signIn("Belleria", account, "secret");
        // A new sign-in yields a token that differs from the first session's.
        assertNotEquals(belleriaToken, PartyDetailFragment.getBelleriaToken(Net.app()));
        String userId = Net.accounts().getString("Belleria_UserId", null);
        assertEquals("Rider " + userId, ((TextView) signedIn.findViewById(R.id.tvUserName)).getText().toString());
        Net.flags("Belleria", true, false, false);

        // A refresh of the list starts every action getServerData owns for the signed-in parties.
        final int before = Net.requests("").size();
        // Opening a party's detail and backing out to the list is the refresh that starts the
        // downloads.
        rows.performItemClick(null, 0, 0);
        list.onBackPressed();
        // The TrainingPeaks entry has no status suffix, so any answer to that request counts.
        final String[] asked = {"GET www.strava.com/api/v3/athletes/1/routes -> 200", "POST webapi.vendor.example/moment/api/route/my -> 200",
                "GET rest.vendor.example/workoutplus/storage/workout -> 200", "POST webapi.vendor.example/moment/api/record/my_lists -> 200",
                "GET plans.example/workout/api/v1/plans -> 200", "GET api.trainingpeaks.com/v1/workouts/wod/"};
        Net.until(20000, () -> {
            String since = String.valueOf(Net.requests("").subList(before, Net.requests("").size()));
            for (String line : asked) if (!since.contains(line)) return false;
            return true;
        });
        // Checked again after the wait so that a missing request fails with the list of requests
        // it was looked for in.
        String since = String.valueOf(Net.requests("").subList(before, Net.requests("").size()));
        for (String line : asked) assertTrue(line + " in " + since, since.contains(line));

        // The token getters and the Strava refresh LocalService calls when the token has expired.
        assertEquals("bearer " + Net.accounts().getString("TrainingPeaks_access_token", null), PartyDetailFragment.getTPLocalToken(Net.app()));
        // RefreshStravaToken is static and replaces the token saved just after sign-in.
        PartyDetailFragment.RefreshStravaToken();
        assertNotEquals(stravaToken, Net.accounts().getString("Strava_Token", null));
    }
}
