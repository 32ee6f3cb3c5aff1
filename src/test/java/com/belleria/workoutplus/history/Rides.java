/*
 * Creates finished rides for the tests in the way the app takes them in: it encodes a synthetic
 * FIT activity file with the Garmin FIT SDK and hands it to FitParser. The method blocks until the
 * parser reports a track id through a callback. The records, laps and session are written so that
 * their totals agree with the numbers the tests assert. For example, a ride of m minutes has 60·m
 * one-second records, 8 m/s speed, 8·(60·m − 1) metres of session distance and 10·m kcal.
 */
package com.belleria.workoutplus.history;

import android.content.Context;

import com.belleria.sportmanager.datamanager.FitParserCallback;
import com.belleria.sportmanager.datamanager.fitconverter.FitParser;
import com.garmin.fit.CourseMesg;
import com.garmin.fit.DateTime;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.LapMesg;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.WorkoutMesg;
import com.garmin.fit.ZonesTargetMesg;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Rides in the history as the app takes them in from its maker's cloud: a FIT file that FitParser parses into GpsLog.db. */
public class Rides {

    /**
     * Writes a ride of the given minutes from start to fit/&lt;serverId&gt;.fit (two equal laps, 8 m/s, power
     * 150..249 W, heart rate 110..169 bpm, cadence 85, FTP 200 and max HR 190 in its zones) and parses it. plan (the
     * workout name) or route (course "route_&lt;id&gt;", ridden to the end) may be null. Returns the new track id.
     */
    public static long ride(long start, int minutes, String serverId, Long plan, String route) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The file is named by serverId, so calling again with the same serverId writes over the
        // earlier file.
        File file = new File(app.getExternalFilesDir("fit"), serverId + ".fit");
        // One record per second. Because n is a multiple of 60, it is always even, and the two
        // laps below split it exactly in half.
        int n = minutes * 60;
        FileEncoder encoder = new FileEncoder(file);
        FileIdMesg fileId = new FileIdMesg();
        fileId.setType(com.garmin.fit.File.ACTIVITY);
        fileId.setProduct(20017);
        fileId.setSerialNumber(1234L);
        fileId.setTimeCreated(new DateTime(new Date(start)));
        encoder.write(fileId);
        ZonesTargetMesg zones = new ZonesTargetMesg();
        // These zone targets are what the detail screen shows as max heart rate 190 and FTP 200.
        zones.setFunctionalThresholdPower(200);
        zones.setMaxHeartRate((short) 190);
        encoder.write(zones);
        if (plan != null) {
            WorkoutMesg workout = new WorkoutMesg();
            // The workout name is the plan id's decimal text, for example 5004L becomes "5004".
            workout.setWktName(String.valueOf(plan));
            encoder.write(workout);
        }
        if (route != null) {
            CourseMesg course = new CourseMesg();
            // The course name takes the form "route_" followed by the route id, for example
            // "route_R-3001".
            course.setName("route_" + route);
            encoder.write(course);
        }
        for (int i = 0; i < n; i++) {
            RecordMesg r = new RecordMesg();
            r.setTimestamp(new DateTime(new Date(start + i * 1000L)));
            // FIT stores positions in semicircles, which are degrees × 2^31 / 180. Latitude climbs
            // 0.00007 degrees per record from 25.0, while longitude stays at 121.5.
            r.setPositionLat((int) ((25.0 + i * 0.00007) * Math.pow(2, 31) / 180));
            r.setPositionLong((int) (121.5 * Math.pow(2, 31) / 180));
            // Altitude rises one metre per minute, matching the total ascent of minutes metres set
            // on the session.
            r.setAltitude(100f + i / 60f);
            r.setDistance(8f * i);
            r.setSpeed(8f);
            // Power cycles 150..249 W and heart rate 110..169 bpm, so their maxima are 249 and
            // 169.
            r.setPower(150 + i % 100);
            r.setHeartRate((short) (110 + i % 60));
            r.setCadence((short) 85);
            encoder.write(r);
        }
        for (int lap = 0; lap < 2; lap++) {
            // Lap bounds in seconds. For example, n = 1200 gives laps 0..600 and 600..1200, each
            // 4800 m.
            int from = lap * n / 2, to = (lap + 1) * n / 2;
            LapMesg l = new LapMesg();
            l.setStartTime(new DateTime(new Date(start + from * 1000L)));
            l.setTimestamp(new DateTime(new Date(start + to * 1000L)));
            l.setTotalElapsedTime((float) (to - from));
            l.setTotalTimerTime((float) (to - from));
            l.setTotalDistance(8f * (to - from));
            l.setAvgSpeed(8f);
            l.setAvgPower(199);
            l.setAvgHeartRate((short) 139);
            l.setAvgCadence((short) 85);
            encoder.write(l);
        }
        SessionMesg session = new SessionMesg();
        session.setStartTime(new DateTime(new Date(start)));
        session.setTimestamp(new DateTime(new Date(start + n * 1000L)));
        session.setTotalElapsedTime((float) n);
        session.setTotalTimerTime((float) n);
        // The last record is at i = n − 1, so the session distance equals that record's distance,
        // for example 8 × 1199 = 9592 m for 20 minutes.
        session.setTotalDistance(8f * (n - 1));
        session.setTotalCalories(10 * minutes);
        session.setAvgSpeed(8f);
        session.setMaxSpeed(8f);
        session.setAvgPower(199);
        session.setMaxPower(249);
        session.setAvgHeartRate((short) 139);
        session.setMaxHeartRate((short) 169);
        session.setAvgCadence((short) 85);
        session.setMaxCadence((short) 85);
        session.setTotalAscent(minutes);
        session.setNumLaps(2);
        // A player score is written only when the ride has a plan or a route.
        if (plan != null || route != null) session.setPlayerScore(100);
        encoder.write(session);
        // Closing finishes the file before the parser reads it.
        encoder.close();

        // A queue of capacity one carries the track id from the parser's callback to this thread.
        final BlockingQueue<Long> results = new ArrayBlockingQueue<>(1);
        FitParserCallback callback = new FitParserCallback() {
            @Override
            public void onResult(long trackID, String fitPath, Object tag) {
                results.add(trackID);
            }
        };
        FitParser parser = FitParser.getInstance(app);
        // The callback is registered before parsing starts so that a result cannot arrive unseen.
        // It is removed in finally so that later parses do not report into this queue.
        parser.registerFitParserCallback(callback);
        try {
            parser.parse(file.getPath(), serverId);
            // poll returns null after 30 seconds without a result. Unboxing null to the long
            // return type then throws a NullPointerException.
            return results.poll(30, TimeUnit.SECONDS);
        } finally {
            parser.unregisterFitParserCallback(callback);
        }
    }
}
