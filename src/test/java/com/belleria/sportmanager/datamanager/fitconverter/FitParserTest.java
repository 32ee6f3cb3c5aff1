/*
 * Builds a small FIT activity with FileEncoder (file id, N records, one lap, one session) and runs
 * FitParser over it twice. parse turns the file into a stored track, which is read back through
 * DatabaseHelper. parseForRoute turns it into route data handed to the callback. Both results come
 * through a registered callback and reach the test thread through a queue.
 */
package com.belleria.sportmanager.datamanager.fitconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belleria.sportmanager.datamanager.FitParserCallback;
import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.garmin.fit.DateTime;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.LapMesg;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;

import java.io.File;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * FitParser reads a FIT activity into a new track, and into a route track.
 */
@RunWith(RobolectricTestRunner.class)
public class FitParserTest {

    /**
     * The number of records written; the lap, the session and the expected values are all derived
     * from it.
     */
    private static final int N = 20;

    @Test
    public void parsesIntoTrackAndRoute() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long t0 = 1600000000000L;
        File file = new File(app.getFilesDir(), "ride.fit");
        FileEncoder encoder = new FileEncoder(file);
        FileIdMesg fileId = new FileIdMesg();
        fileId.setType(com.garmin.fit.File.ACTIVITY);
        fileId.setProduct(20017);
        fileId.setSerialNumber(1234L);
        fileId.setTimeCreated(new DateTime(new Date(t0)));
        encoder.write(fileId);
        for (int i = 0; i < N; i++) {
            RecordMesg r = new RecordMesg();
            r.setTimestamp(new DateTime(new Date(t0 + i * 1000)));
            // Degrees become semicircles as degrees × 2^31 / 180; 25.0 becomes 298261617 once the
            // cast truncates.
            r.setPositionLat((int) ((25.0 + i * 0.0001) * Math.pow(2, 31) / 180));
            r.setPositionLong((int) (121.5 * Math.pow(2, 31) / 180));
            r.setAltitude(100f + i);
            // Distance starts at 0, so the last record, the lap and the session all hold 10 × (N -
            // 1) = 190 m.
            r.setDistance(10f * i);
            r.setPower(200 + i);
            encoder.write(r);
        }
        LapMesg lap = new LapMesg();
        lap.setStartTime(new DateTime(new Date(t0)));
        lap.setTimestamp(new DateTime(new Date(t0 + N * 1000)));
        lap.setTotalDistance(10f * (N - 1));
        encoder.write(lap);
        SessionMesg session = new SessionMesg();
        session.setStartTime(new DateTime(new Date(t0)));
        session.setTimestamp(new DateTime(new Date(t0 + N * 1000)));
        session.setTotalTimerTime((float) N);
        session.setTotalDistance(10f * (N - 1));
        session.setNumLaps(1);
        encoder.write(session);
        // Closing completes the header and CRC, so it has to happen before the parser reads the
        // file.
        encoder.close();

        // poll waits up to 20 seconds for each result. On a timeout it returns null, and the next
        // index then throws.
        final BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(2);
        FitParserCallback callback = new FitParserCallback() {
            @Override
            public void onResult(long trackID, String fitPath, Object tag) {
                // fitPath is not kept; only the new track id and the tag are checked.
                results.add(new Object[]{trackID, tag});
            }

            @Override
            public void onRouteResult(long trackID, String fitPath, RecordData data, Object tag, FitParserStatus status) {
                results.add(new Object[]{trackID, tag, data, status});
            }
        };
        FitParser parser = FitParser.getInstance(app);
        parser.registerFitParserCallback(callback);
        try {
            parser.parse(file.getPath(), "server-1");
            Object[] track = results.poll(20, TimeUnit.SECONDS);
            assertEquals("server-1", track[1]);
            RecordData record = new DatabaseHelper(app).readRecordDataForTrackID((Long) track[0]);
            assertTrue(record.isFromFit);
            assertEquals(10f * (N - 1), record.distance, 0.01);
            assertEquals(N, record.mPowerList.size());
            assertEquals(200 + N - 1, record.mPowerList.get(N - 1).intValue());
            // Record times come back in milliseconds, so index 5 is t0 + 5 × 1000.
            assertEquals(t0 + 5000, record.mTimeMSList.get(5).longValue());

            parser.parseForRoute(file.getPath(), "XPR_1", 7L);
            Object[] route = results.poll(20, TimeUnit.SECONDS);
            assertEquals(FitParserStatus.Success, route[3]);
            RecordData routeRecord = (RecordData) route[2];
            assertEquals("XPR_1", routeRecord.routeID);
            assertEquals(100f, routeRecord.routeCompletionRate, 0.01);
            assertEquals(N, routeRecord.mLocationList.size());
            assertEquals(25.0 + 3 * 0.0001, routeRecord.mLocationList.get(3).latitude, 1e-6);
            // The last altitude is 100 + 19 = 119, and 0.2 allows for the FIT altitude step.
            assertEquals(100f + N - 1, routeRecord.mAltitudeList.get(N - 1), 0.2);
        } finally {
            // The parser comes from getInstance, so the callback is removed even when an assertion
            // fails.
            parser.unregisterFitParserCallback(callback);
        }
    }
}
