/*
 * Drives the app from its launcher through Screens: the first start checks the bottom tabs by
 * reading which fragment sits in R.id.container after each switch, and later starts pass extras
 * through WelcomeActivity to MainActivity and check what ends up on top. The shared-file case runs
 * twice, first signed out (a prompt leading to the Belleria account screen) and then after
 * Screens.signIn. The signed-in cases use opened(), which builds WelcomeActivity and MainActivity
 * by hand and returns the explicit intent MainActivity starts, without launching it. Every start
 * in the test shares one application, so the sign-in made through one start is still in place for
 * opened().
 */
package com.belleria.workoutplus.my;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.belleria.host.Services;
import com.belleria.workoutplus.MainActivity;
import com.belleria.workoutplus.MoreFragment;
import com.belleria.workoutplus.MyFragment;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.WelcomeActivity;
import com.belleria.workoutplus.event.ImportEventActivity;
import com.belleria.workoutplus.ride.ImportActivity;
import com.belleria.workoutplus.ride.WorkoutCategoryFragment;
import com.belleria.workoutplus.setting.NewsActivity;
import com.belleria.workoutplus.setting.ThirdPartyActivity;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher opens MainActivity, which acts on the extras WelcomeActivity hands on; the bottom tabs switch. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Test
    public void tabsSwitchAndForwardedExtrasAreHandled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity main = Screens.start().top();
        assertTrue(main instanceof MainActivity);
        BottomNavigationViewEx navigation = (BottomNavigationViewEx) main.findViewById(R.id.navigation);
        // The event tab is hidden on a fresh start, so only the other four tabs are switched
        // through below.
        assertFalse(navigation.getMenu().findItem(R.id.navigation_event).isVisible());
        // My is the tab shown at launch, before any selection is made.
        assertTrue(shown(main) instanceof MyFragment);
        navigation.setSelectedItemId(R.id.navigation_training);
        // Gives the selection time to swap the fragment before shown() reads the container; the
        // same pause follows each switch.
        Services.settle(1000);
        assertTrue(shown(main) instanceof WorkoutCategoryFragment);
        // Training and route simulation both show a WorkoutCategoryFragment, so the tag, which
        // equals each tab's title string, is what tells them apart.
        assertEquals(main.getString(R.string.workout_training), shown(main).getTag());
        navigation.setSelectedItemId(R.id.navigation_route_simulation);
        Services.settle(1000);
        assertEquals(main.getString(R.string.workout_route_simulation), shown(main).getTag());
        navigation.setSelectedItemId(R.id.navigation_more);
        Services.settle(1000);
        assertTrue(shown(main) instanceof MoreFragment);
        // texts() walks only visible views, so this shows the More list is on screen and not just
        // attached.
        assertTrue(Screens.texts(main.findViewById(R.id.container)).contains(main.getString(R.string.setting_about)));
        navigation.setSelectedItemId(R.id.navigation_my);
        Services.settle(1000);
        assertTrue(shown(main) instanceof MyFragment);

        // The news notification's extra opens NewsActivity over MainActivity; a class that is not there, or another
        // of the app's screens named by another app, opens nothing.
        assertTrue(Screens.start(new Intent().putExtra("start_activity", NewsActivity.class.getName())).top() instanceof NewsActivity);
        assertTrue(Screens.start(new Intent().putExtra("start_activity", "com.belleria.workoutplus.NoSuchActivity")).top() instanceof MainActivity);
        assertTrue(Screens.start(new Intent().putExtra("start_activity", ThirdPartyActivity.class.getName())).top() instanceof MainActivity);

        // A shared file while signed out: the sign-in prompt, whose OK opens the maker's account screen.
        Uri gpx = Uri.parse("file:///sdcard/Download/hill.gpx");
        // Screens.start copies the intent's data onto the launch intent, so the gpx Uri reaches
        // WelcomeActivity along with import_uri; nobody has signed in yet in this test.
        Screens shared = Screens.start(new Intent().putExtra("import_uri", true).setData(gpx));
        assertTrue(shared.top() instanceof MainActivity);
        // The prompt is a dialog over MainActivity rather than a new activity, which is why the
        // top is still MainActivity.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.login_belleria_prompt), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // run() picks up the activity that the OK button started and pushes it on the Screens
        // stack.
        Activity accounts = shared.run(300);
        assertTrue(accounts instanceof ThirdPartyActivity);
        // PartyName selects which party's detail ThirdPartyActivity shows.
        assertEquals("Belleria", accounts.getIntent().getStringExtra("PartyName"));

        // Signed in, the file goes to ImportActivity and an event link to ImportEventActivity.
        shared.signIn("start-" + System.nanoTime());
        // Back finishes the account screen; run() then destroys it and resumes MainActivity below.
        assertTrue(shared.back() instanceof MainActivity);
        // Unlike Screens.start, opened() returns what MainActivity would open, so the target and
        // data of that intent can be checked without ImportActivity ever starting.
        Intent toImport = opened(new Intent().putExtra("import_uri", true).setData(gpx));
        assertEquals(ImportActivity.class.getName(), toImport.getComponent().getClassName());
        assertEquals(gpx, toImport.getData());
        Intent toEvent = opened(new Intent().putExtra("import_event", true).putExtra("eventid", 77));
        assertEquals(ImportEventActivity.class.getName(), toEvent.getComponent().getClassName());
        assertEquals(77, toEvent.getIntExtra("eventid", 0));
    }

    /**
     * Reads whichever fragment the bottom tabs last placed in R.id.container.
     */
    private static Fragment shown(Activity main) {
        return ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** What the MainActivity that WelcomeActivity starts with these extras opens in turn (not followed). */
    private static Intent opened(Intent extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The extras and their data go onto the launcher intent the same way Screens.start puts
        // them there.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtras(extras).setData(extras.getData());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // WelcomeActivity finishes as soon as it has handed the extras on to MainActivity.
        assertTrue(welcome.isFinishing());
        Intent forwarded = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, forwarded).setup().get();
        // Lets MainActivity act on the forwarded extras before the intents it started are read.
        Services.settle(500);
        // Intents without a component are skipped, as Screens.run skips them; the first explicit
        // one is returned, and if the queue runs dry the test fails.
        for (Intent intent = shadowOf(main).getNextStartedActivity(); intent != null; intent = shadowOf(main).getNextStartedActivity()) {
            if (intent.getComponent() != null) return intent;
        }
        throw new AssertionError("MainActivity opened nothing");
    }
}
