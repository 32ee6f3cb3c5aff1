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
import com.belleria.host.device.BleStandIn;
import com.belleria.host.device.CameraStandIn;
import com.belleria.host.device.FtmsTrainer;
import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.stubs.server.LocalServers;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.db.DataBase;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.event.Riders;
import com.belleria.workoutplus.go.GoActivity;
import com.belleria.workoutplus.go.Rider;
import com.belleria.workoutplus.view.MyDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraStandIn.class)
public class QuickTeamRideTest {

    /** The camera sees a team-ride QR code naming a route; the missing route is fetched and the team ride records. */
    @Test
    public void scannedRouteCodeFetchesTheRouteAndRecordsATeamRide() throws Exception {
        AddTeamRideActivity activity = joiner();
        // The app's database outlives a test in this JVM: this phone has not got the route yet.
        new DataBase(activity).deleteDB("Table_Route", "_id=? AND _type=?", new String[]{"R-3002", "X"});
        Intent ride = scan(activity, "{\"version\":1,\"organizer\":\"Rider\",\"routeId\":\"R-3002\",\"serverId\":42}");
        assertTrue(DataBaseUtils.isRouteExist(activity, "R-3002", "X"));
        assertEquals("R-3002", ride.getStringExtra("_id"));
        assertEquals("X", ride.getStringExtra("_type"));
        records(ride);
    }

    /** A team-ride QR code naming a workout: the workout is fetched and the team ride (no event) records from its first step. */
    @Test
    public void scannedWorkoutCodeFetchesTheWorkoutAndRecordsATeamRide() throws Exception {
        AddTeamRideActivity activity = joiner();
        new DataBase(activity).deleteDB("Table_Data", "_id=? AND _type=?", new String[]{"1015", "X"});
        Intent ride = scan(activity, "{\"version\":1,\"organizer\":\"Nina K\",\"planId\":1015,\"serverId\":77}");
        assertTrue(DataBaseUtils.isDataExist(activity, 1015, "X"));
        assertEquals(1015, ride.getLongExtra("Plan_Id", -1));
        records(ride);
    }

    /** A signed-in user on the add-team-ride screen, with the camera allowed. */
    private static AddTeamRideActivity joiner() throws Exception {
        LocalServers.start();
        Services.host();
        Riders.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AddTeamRideActivity activity = Robolectric.buildActivity(AddTeamRideActivity.class).setup().get();
        Services.settle(500);
        return activity;
    }

    /** The camera sees the code; the start dialog's button opens the team ride: its intent. */
    private static Intent scan(final AddTeamRideActivity activity, String code) throws Exception {
        assertTrue(CameraStandIn.show(code));
        assertTrue(Riders.await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag("StartDialog") != null;
            }
        }, 10000));
        assertEquals(code, ((TextView) activity.findViewById(R.id.tvText)).getText().toString());
        MyDialogFragment dialog = (MyDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("StartDialog");
        Button start = ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        Services.settle(100);
        Intent ride = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoActivity.class.getName(), ride.getComponent().getClassName());
        assertEquals(GoActivity.RideMode.Team.name(), ride.getStringExtra("RideMode"));
        assertTrue(activity.isFinishing());
        return ride;
    }

    /**
     * With a trainer streaming, the ride counts down, opens a new track (a quick team ride carries no event) and its
     * dashboard shows the trainer's cadence.
     */
    private static void records(Intent ride) throws Exception {
        FtmsTrainer trainer = Riders.trainer();
        trainer.start(1000);
        SQLiteDatabase tracks = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        long before = DatabaseUtils.queryNumEntries(tracks, "tracks");
        ActivityController<GoActivity> controller = Robolectric.buildActivity(GoActivity.class, ride).setup();
        View screen = controller.get().getWindow().getDecorView();
        String cadence = RuntimeEnvironment.getApplication().getString(R.string.cadence_Title) + " "
                + Math.round(BleStandIn.cadence) + " ";
        for (int i = 0; i < 600 && !Rider.texts(screen).contains(cadence); i++) Services.settle(0);
        assertTrue(Rider.texts(screen), Rider.texts(screen).contains(cadence));
        assertEquals(before + 1, DatabaseUtils.queryNumEntries(tracks, "tracks"));
        controller.pause().stop().destroy();
        trainer.outOfRange();
    }
}
