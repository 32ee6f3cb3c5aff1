package com.belleria.workoutplus.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.belleria.host.Services;
import com.belleria.sportmanager.ble.ProductInfo;
import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.sportmanager.datamanager.datamodel.LatLong;
import com.belleria.sportmanager.datamanager.datamodel.LogData;
import com.belleria.sportmanager.datamanager.datamodel.UserData;
import com.belleria.stubs.server.LocalServers;
import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.data.SyncLog;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.record.RecordDetailActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Saved rides exported to FIT and uploaded to each signed-in account, with their sync-log rows; a
 * TrainingPeaks 401 refreshes the token and retries; a Strava duplicate counts as uploaded; the ride detail's sync
 * sends a ride to the maker's cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class RideUploadTest {

    @Test
    public void ridesExportAndUploadToEachAccount() throws Exception {
        Activity main = Net.start();
        for (String party : new String[]{"S", "X", "TP"}) DataBaseUtils.deleteSyncLog(main, party);
        Net.signIn("Strava", "strava-code");
        Net.signIn("TrainingPeaks", "tp-code");
        Net.flags("Strava", false, false, true);
        Net.flags("TrainingPeaks", false, false, true);
        Net.accounts().edit().putString("TrainingPeaks_access_token", "tp-expired").commit();

        long t0 = System.currentTimeMillis() / 1000 * 1000 - 7200000;
        long[] rides = {ride(main, t0), ride(main, t0 + 3600000)};
        for (final long track : rides) {
            main.startService(new Intent(main, LocalService.class).setAction(LocalService.ACTION_startFitCreater).putExtra("trackID", track));
            Net.until(20000, () -> uploaded(main, track, "S") && uploaded(main, track, "TP"));
        }

        // Each ride's FIT file is named by its start, kept on the track and held by both services.
        String fit = new DatabaseHelper(main).readFitPath(rides[0]);
        assertTrue(fit, fit.endsWith("fit/" + new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(t0) + ".fit"));
        assertTrue(new File(fit).isFile());
        // Strava holds the file as written, under its name, as a virtual ride.
        Map<String, Object> strava = held("strava.uploads", "external_id", new File(fit).getName());
        assertEquals("virtualride", strava.get("activity_type"));
        assertArrayEquals(Files.readAllBytes(new File(fit).toPath()), (byte[]) strava.get("file"));
        assertEquals(2, Net.requests("POST www.strava.com/api/v3/uploads -> 201").size());
        assertEquals(2, Net.requests("POST api.trainingpeaks.com/v1/file -> 200").size());
        // The first TrainingPeaks answer was 401: a failure notice, a token refresh and the retry (one each for an
        // upload that started before the new token was stored).
        List<String> tp = Net.requests("POST api.trainingpeaks.com/v1/file");
        assertEquals("POST api.trainingpeaks.com/v1/file -> 401", tp.get(0));
        assertEquals(tp.size() - 2, Net.requests("POST oauth.trainingpeaks.com/oauth/token -> 200").size() - 1 /* the sign-in's */);
        boolean noticed = false;
        for (Notification n : shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            noticed |= String.valueOf(shadowOf(n).getContentTitle()).startsWith("TrainingPeaks");
        }
        assertTrue(noticed);

        // Sent again, Strava answers that it duplicates an activity: counted as uploaded.
        main.startService(new Intent(main, LocalService.class).setAction(LocalService.ACTION_reUpload_log)
                .putExtra("trackID", rides[0]).putExtra("sourceType", "S"));
        Net.until(20000, () -> Net.requests("POST www.strava.com/api/v3/uploads -> 409").size() == 1);
        assertTrue(Net.until(20000, () -> uploaded(main, rides[0], "S")));

        // Signed in to the maker's cloud after the rides: the ride detail offers its sync, which uploads it.
        Net.signIn("Belleria", "uploads" + System.nanoTime() + "@example.com", "secret");
        Net.flags("Belleria", false, false, true);
        RecordDetailActivity detail = Robolectric.buildActivity(RecordDetailActivity.class, new Intent(main, RecordDetailActivity.class)
                .putExtra("MyData", new DatabaseHelper(main).readSummaryRecordDataForTrackID(rides[0]))).setup().get();
        Services.settle(300);
        assertTrue(shadowOf(detail).getOptionsMenu().findItem(R.id.action_sync_record).isVisible());
        shadowOf(detail).clickMenuItem(R.id.action_sync_record);
        Net.until(20000, () -> uploaded(main, rides[0], "X"));
        assertEquals(1, Net.requests("POST webapi.vendor.example/moment/api/record/upload -> 200").size());
        String guid = DataBaseUtils.querySyncLog(main, String.valueOf(rides[0]), 0, "X").get(0).externalId;
        assertEquals(Long.valueOf(Net.accounts().getString("Belleria_UserId", null)), held("records", "GUID", guid).get("user"));
        assertFalse(uploaded(main, rides[1], "X"));
    }

    private static boolean uploaded(Context context, long track, String party) {
        List<SyncLog> rows = DataBaseUtils.querySyncLog(context, String.valueOf(track), 0, party);
        return !rows.isEmpty() && rows.get(0).status == 0;
    }

    /** What the local servers hold in the list with the key's value. */
    private static Map<String, Object> held(String list, String key, Object value) {
        synchronized (LocalServers.held(list)) {
            for (Map<String, Object> held : LocalServers.held(list)) if (value.equals(held.get(key))) return held;
        }
        return null;
    }

    /** A ten-minute ride stored as the ride screen's recorder stores it. */
    static long ride(Context context, long start) {
        DatabaseHelper db = new DatabaseHelper(context);
        UserData user = new UserData();
        user.userFTP = 200;
        user.userMaxHR = 190;
        long id = db.startNewTrack(null, -1, new ProductInfo("NOZA N1", 20017, 1234), null, user, null, -1, null, -1);
        for (int i = 0; i < 600; i += 5) {
            LogData log = new LogData();
            log.mTime = start + i * 1000L;
            log.mLatLong = new LatLong(25.0 + i * 0.0001, 121.5);
            log.mAltitude = 100;
            log.mSpeed = 30;
            log.mPower = 180;
            log.mHeartRate = 140;
            log.mCadence = 90;
            log.mDistance = 8.33f * (i + 5);
            db.storeLocation(id, log);
        }
        ContentValues track = new ContentValues();
        track.put("creationtime", start);
        track.put("endtime", start + 600000);
        track.put("distance", 5000);
        track.put("maxspeed", 30);
        track.put("maxpower", 180);
        db.updateTrack(id, track);
        return id;
    }
}
