/*
 * Puts FIT rides on the local server's "records" list for a freshly signed-in account, then runs
 * the server sync. It checks that each ride is downloaded once, saved as <id>.fit, logged in the
 * sync log, and parsed into the ride history. A second sync must list the records again but
 * download neither. record() builds each ride with the FIT encoder and registers it under the
 * signed-in user's id, which is how the listing finds it.
 */
package com.belleria.workoutplus.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belleria.host.Services;
import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.stubs.server.LocalServers;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.setting.ThirdPartyActivity;
import com.garmin.fit.DateTime;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.LapMesg;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rides the account recorded elsewhere listed by SYNC_RECORD, fetched through the download queue and parsed into the history. */
@RunWith(RobolectricTestRunner.class)
public class RecordSyncTest {

    @Test
    public void ridesRecordedElsewhereArriveInTheHistoryOnce() throws Exception {
        Activity main = Net.start();
        // The database outlives earlier tests in this JVM, so stale "X" sync-log rows are cleared
        // before the per-record row counts are checked.
        DataBaseUtils.deleteSyncLog(main, "X");
        // The nanoTime in the address gives a fresh account, so the server's listing starts out
        // empty for it.
        Net.signIn("Belleria", "records" + System.nanoTime() + "@example.com", "secret");
        // Sign-in stores the account's user id. Each server record is tagged with it below, so the
        // listing returns them for this user.
        Long user = Long.valueOf(Net.accounts().getString("Belleria_UserId", null));
        // Signing in lists the account's records: none yet.
        Net.until(20000, () -> Net.requests("POST webapi.vendor.example/moment/api/record/my_lists -> 200").size() == 1);
        // Truncates now to whole seconds, because FIT times have second resolution, then goes back
        // three hours. For example, 1_700_000_123_456 becomes 1_700_000_123_000, minus 10_800_000.
        // Both rides, the second an hour later, then lie in the past.
        long start = System.currentTimeMillis() / 1000 * 1000 - 3 * 3600000;
        long[] ids = {record(main, user, start, 200), record(main, user, start + 3600000, 150)};

        // This second listing sees both records and queues their downloads. The wait ends once
        // both are parsed into the history.
        ThirdPartyActivity.getServerData(main);
        Net.until(20000, () -> new DatabaseHelper(main).readSummaryAllRecord().size() == 2);

        assertEquals(2, Net.requests("POST webapi.vendor.example/moment/api/record/my_lists -> 200").size());
        for (long id : ids) {
            // Each record id must appear in exactly one successful download request and leave one
            // .fit file and one downloaded sync-log row.
            assertEquals(1, Net.requests("moment/api/record/download/" + id + " -> 200").size());
            assertTrue(new File(main.getExternalFilesDir("fit"), id + ".fit").isFile());
            assertEquals(1, DataBaseUtils.queryDownedRecordSyncLog(main, String.valueOf(id)).size());
        }
        List<RecordData> history = new DatabaseHelper(main).readSummaryAllRecord();
        float distance = history.get(0).distance + history.get(1).distance;
        // Record i carries a distance of 10·i metres, so a ride of n records covers 10·(n−1). That
        // gives 1990 for the first ride and 1490 for the second, 3480 in all.
        assertEquals(10f * 199 + 10f * 149, distance, 0.1);

        // A later sync lists them again and fetches neither.
        ThirdPartyActivity.getServerData(main);
        // The third listing proves the sync ran. The extra second gives any download it might
        // start time to show up before counting.
        Net.until(20000, () -> Net.requests("POST webapi.vendor.example/moment/api/record/my_lists -> 200").size() == 3);
        Services.settle(1000);
        assertEquals(2, Net.requests("moment/api/record/download/").size());
        assertEquals(2, new DatabaseHelper(main).readSummaryAllRecord().size());
    }

    /** A ride another device of the account uploaded: a FIT activity of n seconds, one record a second, 10 m apart. */
    private static long record(Activity main, Long user, long t0, int n) throws Exception {
        // Named by the start time in the cache dir. The same name is later sent as the record's
        // name and fileName.
        File file = new File(main.getCacheDir(), "elsewhere-" + t0 + ".fit");
        FileEncoder encoder = new FileEncoder(file);
        FileIdMesg fileId = new FileIdMesg();
        fileId.setType(com.garmin.fit.File.ACTIVITY);
        fileId.setProduct(20017);
        fileId.setSerialNumber(4321L);
        fileId.setTimeCreated(new DateTime(new Date(t0)));
        encoder.write(fileId);
        for (int i = 0; i < n; i++) {
            RecordMesg r = new RecordMesg();
            r.setTimestamp(new DateTime(new Date(t0 + i * 1000L)));
            // FIT positions are semicircles: degrees × 2^31 / 180. 25.0° gives about 298261617,
            // and each record moves 0.0001° north while longitude stays fixed.
            r.setPositionLat((int) ((25.0 + i * 0.0001) * Math.pow(2, 31) / 180));
            r.setPositionLong((int) (121.5 * Math.pow(2, 31) / 180));
            r.setDistance(10f * i);
            r.setPower(180);
            encoder.write(r);
        }
        LapMesg lap = new LapMesg();
        lap.setStartTime(new DateTime(new Date(t0)));
        lap.setTimestamp(new DateTime(new Date(t0 + n * 1000L)));
        // The last record sits at 10·(n−1), so the lap and session totals match the record
        // distances.
        lap.setTotalDistance(10f * (n - 1));
        encoder.write(lap);
        SessionMesg session = new SessionMesg();
        session.setStartTime(new DateTime(new Date(t0)));
        session.setTimestamp(new DateTime(new Date(t0 + n * 1000L)));
        session.setTotalTimerTime((float) n);
        session.setTotalDistance(10f * (n - 1));
        session.setNumLaps(1);
        encoder.write(session);
        // Closing the encoder finishes the file, so the bytes read below are complete.
        encoder.close();

        // The id is 900000 plus nanoTime's remainder mod 100000, so the two calls in one test get
        // different ids as long as the clock moves between them.
        long id = 900000 + (System.nanoTime() % 100000);
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("id", id);
        record.put("GUID", "elsewhere-" + id);
        record.put("user", user);
        record.put("name", file.getName());
        record.put("time", System.currentTimeMillis());
        // Pattern with seconds and a numeric zone offset, formatted from the ride's start.
        record.put("beginDatetime", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(t0));
        record.put("fileName", file.getName());
        record.put("file", Files.readAllBytes(file.toPath()));
        // Adding to the servers' shared "records" list is what makes the next listing and download
        // return this ride.
        LocalServers.held("records").add(record);
        return id;
    }
}
