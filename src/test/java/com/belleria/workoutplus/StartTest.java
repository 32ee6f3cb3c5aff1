/*
 * Starts the local servers and the service host, resolves the app's launcher intent and launches
 * it. It then checks that the run lands on MainActivity with the My tab selected and its fragment
 * showing.
 */
package com.belleria.workoutplus;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.belleria.host.Services;
import com.belleria.host.Start;
import com.belleria.stubs.server.LocalServers;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainOnMyTab() throws Exception {
        LocalServers.start();
        Services.host();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher points at WelcomeActivity, so reaching MainActivity depends on what
        // Start.launch does from there; the returned Activity is the one on top.
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());

        Activity top = Start.launch(launch);

        assertTrue(top instanceof MainActivity);
        BottomNavigationViewEx navigation = (BottomNavigationViewEx) top.findViewById(R.id.navigation);
        assertEquals(R.id.navigation_my, navigation.getSelectedItemId());
        // The My tab is checked twice, by the navigation's selected id and by the fragment placed
        // in the container, plus the calendar view that fragment shows.
        assertTrue(((MainActivity) top).getSupportFragmentManager().findFragmentById(R.id.container) instanceof MyFragment);
        assertNotNull(top.findViewById(R.id.calendarView));
    }
}
