package com.belleria.workoutplus.teamride;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belleria.host.Services;
import com.belleria.host.device.CameraStandIn;
import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.stubs.server.LocalServers;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.db.DataBase;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.event.Riders;
import com.belleria.workoutplus.go.GoActivity;
import com.belleria.workoutplus.view.MyDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraStandIn.class)
public class QuickTeamRideTest {

    /** J42: the camera sees a team-ride QR code; the missing route is fetched and the ride starts as a team ride. */
    @Test
    public void scannedCodeFetchesTheRouteAndStartsATeamRide() throws Exception {
        LocalServers.start();
        Services.host();
        Riders.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final AddTeamRideActivity activity = Robolectric.buildActivity(AddTeamRideActivity.class).setup().get();
        Services.settle(500);
        // The app's database outlives a test in this JVM: this phone has not got the route yet.
        new DataBase(activity).deleteDB("Table_Route", "_id=? AND _type=?", new String[]{"R-3002", "X"});

        String code = "{\"version\":1,\"organizer\":\"Rider\",\"routeId\":\"R-3002\",\"serverId\":42}";
        assertTrue(CameraStandIn.show(code));
        assertTrue(Riders.await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag("StartDialog") != null;
            }
        }, 10000));

        assertEquals(code, ((TextView) activity.findViewById(R.id.tvText)).getText().toString());
        assertTrue(DataBaseUtils.isRouteExist(activity, "R-3002", "X"));
        MyDialogFragment dialog = (MyDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("StartDialog");
        Button start = ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        Services.settle(100);
        Intent ride = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoActivity.class.getName(), ride.getComponent().getClassName());
        assertEquals("R-3002", ride.getStringExtra("_id"));
        assertEquals("X", ride.getStringExtra("_type"));
        assertEquals(GoActivity.RideMode.Team.name(), ride.getStringExtra("RideMode"));
        assertTrue(activity.isFinishing());

        // With a trainer connected, the ride counts down and starts recording on a new track (a quick team ride
        // carries no event).
        Riders.trainer();
        SQLiteDatabase tracks = new DatabaseHelper(activity).getReadableDatabase();
        long before = DatabaseUtils.queryNumEntries(tracks, "tracks");
        Robolectric.buildActivity(GoActivity.class, ride).setup();
        for (int i = 0; i < 600 && DatabaseUtils.queryNumEntries(tracks, "tracks") == before; i++) Services.settle(0);
        assertEquals(before + 1, DatabaseUtils.queryNumEntries(tracks, "tracks"));
    }
}
