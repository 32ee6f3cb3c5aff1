/*
 * Stores sixty one-second samples, one lap and the track totals, exports the track with
 * FitCreater, and decodes the file with the FIT SDK. The decoded records are then compared sample
 * by sample with what was stored, and the lap and session distances and the session timer time
 * with the values written to the database.
 */
package com.belleria.sportmanager.datamanager.fitconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.os.Environment;

import com.belleria.sportmanager.ble.ProductInfo;
import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.sportmanager.datamanager.datamodel.LatLong;
import com.belleria.sportmanager.datamanager.datamodel.LogData;
import com.belleria.sportmanager.datamanager.datamodel.UserData;
import com.garmin.fit.Decode;
import com.garmin.fit.LapMesg;
import com.garmin.fit.Mesg;
import com.garmin.fit.MesgListener;
import com.garmin.fit.MesgNum;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A ride stored through DatabaseHelper is exported by FitCreater and read back with the FIT SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class FitCreaterTest {

    @Test
    public void recordedRideDecodesToTheSameRecords() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric reports external storage as mounted for the rest of this test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DatabaseHelper db = new DatabaseHelper(app);
        UserData user = new UserData();
        user.userFTP = 200;
        user.userMaxHR = 190;
        long t0 = 1600000000000L;
        long id = db.startNewTrack(null, -1, new ProductInfo("NOZA N1", 20017, 1234), null, user, null, -1, null, -1);
        for (int i = 0; i < 60; i++) {
            LogData log = new LogData();
            // Samples are one second apart from t0 and fall on whole seconds, so the second-based
            // FIT timestamps keep them exactly.
            log.mTime = t0 + i * 1000;
            log.mLatLong = new LatLong(25.0 + i * 0.0001, 121.5);
            log.mAltitude = 100 + i;
            // Read back as 10 below: 36 / 3.6 = 10, km/h to m/s.
            log.mSpeed = 36;
            log.mPower = 150 + i;
            log.mHeartRate = 120 + i % 10;
            log.mCadence = 90;
            log.mDistance = 10 * (i + 1);
            db.storeLocation(id, log);
        }
        ContentValues lap = new ContentValues();
        lap.put("tracksegment", id);
        lap.put("starttime", t0);
        lap.put("endtime", t0 + 60000);
        lap.put("elapsedtime", 60000);
        lap.put("timertime", 60000);
        lap.put("distance", 600);
        lap.put("avgspeed", 36);
        // The mean of the powers 150 through 209 is 179.5; 179 is that mean without the fraction.
        lap.put("avgpower", 179);
        db.insertLap(id, lap);
        ContentValues track = new ContentValues();
        track.put("creationtime", t0);
        track.put("endtime", t0 + 60000);
        track.put("distance", 600);
        track.put("maxspeed", 36);
        // Each maximum matches the samples: power peaks at 150 + 59 = 209 and heart rate at 120 +
        // 9 = 129.
        track.put("maxpower", 209);
        track.put("maxheartrate", 129);
        track.put("maxcadence", 90);
        // These values agree with each other: 185 / 200 FTP = 0.925, and 0.925² × 100 × 60 s /
        // 3600 s ≈ 1.4.
        track.put("normalized_power", 185);
        track.put("intensity_facor", 0.925);
        track.put("training_stress_score", 1.4);
        db.updateTrack(id, track);

        FitCreaterData data = new FitCreaterData();
        data.trackID = id;
        data.exportFolderPath = new File(app.getFilesDir(), "fit").getPath();
        data.userFTP = 200;
        data.userMaxHR = 190;
        // Called directly, so the export runs on the test thread and returns the file path at
        // once.
        String path = new FitCreater(app, data).doInBackground();

        final List<RecordMesg> records = new ArrayList<>();
        final List<LapMesg> laps = new ArrayList<>();
        final List<SessionMesg> sessions = new ArrayList<>();
        // Each Decode consumes its own stream, so the file is opened once for the integrity check
        // and again for reading.
        assertTrue(new Decode().checkFileIntegrity(new FileInputStream(path)));
        new Decode().read(new FileInputStream(path), new MesgListener() {
            @Override
            public void onMesg(Mesg mesg) {
                if (mesg.getNum() == MesgNum.RECORD) records.add(new RecordMesg(mesg));
                if (mesg.getNum() == MesgNum.LAP) laps.add(new LapMesg(mesg));
                if (mesg.getNum() == MesgNum.SESSION) sessions.add(new SessionMesg(mesg));
            }
        });

        // The export also stores the file path for this track in the database.
        assertEquals(path, db.readFitPath(id));
        assertEquals(60, records.size());
        for (int i = 0; i < 60; i++) {
            RecordMesg r = records.get(i);
            assertEquals(t0 + i * 1000, r.getTimestamp().getDate().getTime());
            // Positions are stored as semicircles. A 1e-6 degree tolerance is well above one
            // semicircle step, 180 / 2^31 ≈ 8.4e-8 degrees.
            assertEquals(25.0 + i * 0.0001, FitEncode.semi2deg(r.getPositionLat()), 1e-6);
            // 0.2 m is the step size of the FIT altitude field.
            assertEquals(100 + i, r.getAltitude(), 0.2);
            assertEquals(10f, r.getSpeed(), 1e-3);
            assertEquals(150 + i, r.getPower().intValue());
            assertEquals(120 + i % 10, r.getHeartRate().intValue());
            assertEquals(90, r.getCadence().intValue());
            assertEquals(10 * (i + 1), r.getDistance(), 0.01);
        }
        assertEquals(1, laps.size());
        assertEquals(600f, laps.get(0).getTotalDistance(), 0.01);
        assertEquals(600f, sessions.get(0).getTotalDistance(), 0.01);
        // The 60000 ms timer time comes back as 60 seconds.
        assertEquals(60f, sessions.get(0).getTotalTimerTime(), 0.01);
    }
}
