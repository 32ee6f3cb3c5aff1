/*
 * Decodes FIT files with the Garmin FIT SDK on one background thread and reports each result to
 * every registered callback. Each public parse call queues a runnable on a single-thread executor.
 * The runnable builds a decoder and broadcaster, attaches the shared listener fields, and reads
 * the file, while the listeners fill the shared m_FitParserData that the runnable has just
 * replaced with a fresh object. The runnable then either inserts a track through DatabaseHelper,
 * inserts a route track subject to a vertex limit, or builds challenge data, and finally notifies
 * a copy of the callback list. getInstance must run before any job, because it sets the static
 * database helper the runnables use.
 */
package com.belleria.sportmanager.datamanager.fitconverter;

import android.content.Context;

import com.garmin.fit.CourseMesg;
import com.garmin.fit.CourseMesgListener;
import com.garmin.fit.Decode;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.FileIdMesgListener;
import com.garmin.fit.LapMesg;
import com.garmin.fit.LapMesgListener;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionMesgListener;
import com.garmin.fit.TrainingFileMesg;
import com.garmin.fit.TrainingFileMesgListener;
import com.garmin.fit.WorkoutMesg;
import com.garmin.fit.WorkoutMesgListener;
import com.garmin.fit.ZonesTargetMesg;
import com.garmin.fit.ZonesTargetMesgListener;
import com.belleria.sportmanager.datamanager.FitParserCallback;
import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.sportmanager.datamanager.datamodel.ChallengeRouteComputeData;
import com.belleria.sportmanager.datamanager.datamodel.FitParserData;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FitParser {

	/**
	 * Largest number of record messages a route import accepts; above it the route is not inserted
	 * and FailOutOfLimit is reported.
	 */
	private static final int LIMIT_VERTICES = 30000;

    private static FitParser INSTANCE = null;

    /**
     * Lazy singleton: only the first call builds the instance and the database helper, on the
     * application context rather than the given one, and later calls ignore their context
     * argument.
     */
    public static FitParser getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new FitParser();
            m_DatabaseHelper = new DatabaseHelper(context.getApplicationContext());
        }
        return INSTANCE;
    }

    /**
     * Write target of every listener below; each job replaces it before decoding, so it holds only
     * the data of the job in progress or the last one.
     */
    private FitParserData m_FitParserData = null;
    /**
     * Guarded by this object's monitor through the synchronized register, unregister and snapshot
     * methods.
     */
    private ArrayList<FitParserCallback> m_FitParserCallbackList = new ArrayList<>();
    /**
     * One worker thread runs jobs one at a time in the order they were queued, so two decodes
     * never write into m_FitParserData at once.
     */
    private ExecutorService m_SingleThreadPool = Executors.newSingleThreadExecutor();
    private boolean m_IsParsing = false;
    /**
     * Static and set only in getInstance; runnables that run before it is set fail inside their
     * try block.
     */
    private static DatabaseHelper m_DatabaseHelper;

    private FitParser() {
        
    }

    public void parse(final String fitPath) {
    	parse(fitPath, null);
    }

    /**
     * Returns at once; the result arrives later through onResult on the executor thread, with the
     * tag passed back unchanged so callers can match replies to requests.
     */
    public synchronized void parse(final String fitPath, final Object tag) {
        m_SingleThreadPool.execute(new FitParserRunnable(fitPath, tag));
    }

    /**
     * Route variant; the result arrives through onRouteResult with a FitParserStatus.
     */
    public synchronized void parseForRoute(final String fitPath, String routeID, final Object tag) {
        m_SingleThreadPool.execute(new FitParserForRouteRunnable(fitPath, routeID, tag));
    }

    /**
     * Challenge variant; nothing is written to the database, and the result arrives through
     * onChallengeResult.
     */
    public synchronized void parseForChanllengeData(final String fitPath, final Object tag) {
        m_SingleThreadPool.execute(new FitParserOtherChallenge(fitPath, tag));
    }

    /**
     * Duplicates are allowed, so a callback registered twice is notified twice, and one unregister
     * removes only one occurrence.
     */
    public synchronized void registerFitParserCallback(FitParserCallback fitParserCallback) {
        m_FitParserCallbackList.add(fitParserCallback);
    }

    public synchronized void unregisterFitParserCallback(FitParserCallback fitParserCallback) {
        m_FitParserCallbackList.remove(fitParserCallback);
    }

    /**
     * Copies the list under the lock, so callbacks run without holding it and may register or
     * unregister during notification without breaking the loop.
     */
    private synchronized ArrayList<FitParserCallback> snapshotCallbacks() {
        return new ArrayList<>(m_FitParserCallbackList);
    }

    /**
     * Decodes a file and stores it as a new track; callbacks always fire, with -1 when the file is
     * missing or any step throws.
     */
    private class FitParserRunnable implements Runnable {

        private String filePath;
        private Object tag;

        public FitParserRunnable(String fitPath, final Object tag) {
            this.filePath = fitPath;
            this.tag = tag;
        }

        @Override
        public void run() {

            Decode m_Decode = new Decode();
            MesgBroadcaster m_MesgBroadcaster = new MesgBroadcaster(m_Decode);

            m_MesgBroadcaster.addListener(m_RecordMesgListener);
            m_MesgBroadcaster.addListener(m_SessionMesgListener);
            m_MesgBroadcaster.addListener(m_LapMesgListener);

            m_MesgBroadcaster.addListener(m_ZonesTargetMesgListener);
            m_MesgBroadcaster.addListener(m_FileIdMesgListener);
            m_MesgBroadcaster.addListener(m_WorkoutMesgListener);
            m_MesgBroadcaster.addListener(m_CourseMesgListener);

            // -1 tells callbacks that no track was inserted.
            long resultID = -1;

            try {

                // A missing file skips decoding, but the callbacks below still run with -1.
                if ( new File(filePath).exists() ) {
                    // Replaced before reading, so the listeners write into this job's object and
                    // not into a previous result.
                    m_FitParserData = new FitParserData();
                    m_FitParserData.fitPath = filePath;
                    // try-with-resources closes the stream even when decoding throws.
                    try (FileInputStream in = new FileInputStream(filePath)) {
                        m_Decode.read(in, m_MesgBroadcaster, m_MesgBroadcaster);
                    }
                    // Runs only after the whole file is decoded; the id it returns goes to the
                    // callbacks unchanged.
                    resultID = m_DatabaseHelper.insertNewTrackFromFit(m_FitParserData);
                }

            } catch (Exception e) {
                // Exceptions are only printed; control still reaches the notification loop.
                e.printStackTrace();
            }


            for ( FitParserCallback fitParserCallback : snapshotCallbacks() ) {
                fitParserCallback.onResult(resultID, filePath, tag);
            }

        }

    }

/**
 * Decodes a file as a route track. Status starts at Fail, becomes FailOutOfLimit when there are
 * too many records, and becomes Success only after a successful insert and read-back.
 */
private class FitParserForRouteRunnable implements Runnable {

        private String filePath;
        private String routeID;
        private Object tag;

        public FitParserForRouteRunnable(String fitPath, String routeID, final Object tag) {
            this.filePath = fitPath;
            this.routeID = routeID;
            this.tag = tag;
        }

        @Override
        public void run() {

            FitParserStatus status = FitParserStatus.Fail;

            Decode m_Decode = new Decode();
            MesgBroadcaster m_MesgBroadcaster = new MesgBroadcaster(m_Decode);

            m_MesgBroadcaster.addListener(m_RecordMesgListener);
            m_MesgBroadcaster.addListener(m_SessionMesgListener);
            m_MesgBroadcaster.addListener(m_LapMesgListener);

            m_MesgBroadcaster.addListener(m_ZonesTargetMesgListener);
            m_MesgBroadcaster.addListener(m_FileIdMesgListener);
            m_MesgBroadcaster.addListener(m_WorkoutMesgListener);
            m_MesgBroadcaster.addListener(m_CourseMesgListener);

            long resultID = -1;
            RecordData data = null;

            try {

                if ( new File(filePath).exists() ) {
                    m_FitParserData = new FitParserData();
                    m_FitParserData.fitPath = filePath;
                    try (FileInputStream in = new FileInputStream(filePath)) {
                        m_Decode.read(in, m_MesgBroadcaster, m_MesgBroadcaster);
                    }

                    // Counts records after a full decode; for example, 30001 records give
                    // FailOutOfLimit with resultID -1 and null data, while exactly 30000 records
                    // are still inserted.
                    if ( m_FitParserData.recordMesgList.size() > LIMIT_VERTICES ) {
                        status = FitParserStatus.FailOutOfLimit;
                    } else {

                        resultID = m_DatabaseHelper.insertNewTrackFromFitForRoute(m_FitParserData, routeID);
                        // Any id of 0 or more counts as inserted.
                        if ( resultID > -1) {
                            // If this read throws, status stays Fail while resultID already holds
                            // the inserted id.
                            data = m_DatabaseHelper.readRecordDataForTrackID(resultID);
                            status = FitParserStatus.Success;
                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            for ( FitParserCallback fitParserCallback : snapshotCallbacks() ) {
                fitParserCallback.onRouteResult(resultID, filePath, data, tag, status);
            }
        }

    }



    /**
     * Decodes a file into ChallengeRouteComputeData without touching the database; callbacks get
     * null when the file is missing or decoding fails.
     */
    private class FitParserOtherChallenge implements Runnable {

        private String filePath;
        private Object tag;

        public FitParserOtherChallenge(String fitPath, final Object tag) {
            this.filePath = fitPath;
            this.tag = tag;
        }

        @Override
        public void run() {

            Decode m_Decode = new Decode();
            MesgBroadcaster m_MesgBroadcaster = new MesgBroadcaster(m_Decode);

            m_MesgBroadcaster.addListener(m_RecordMesgListener);
            m_MesgBroadcaster.addListener(m_SessionMesgListener);
            m_MesgBroadcaster.addListener(m_LapMesgListener);

            m_MesgBroadcaster.addListener(m_ZonesTargetMesgListener);
            m_MesgBroadcaster.addListener(m_FileIdMesgListener);
            m_MesgBroadcaster.addListener(m_WorkoutMesgListener);
            // Only this job attaches the training-file listener, so trainingFileMesg stays unset
            // in the other two jobs.
            m_MesgBroadcaster.addListener(m_TrainingFileMesgListener);
            m_MesgBroadcaster.addListener(m_CourseMesgListener);

            ChallengeRouteComputeData returnData = null;

            try {

                if ( new File(filePath).exists() ) {
                    m_FitParserData = new FitParserData();
                    m_FitParserData.fitPath = filePath;
                    try (FileInputStream in = new FileInputStream(filePath)) {
                        m_Decode.read(in, m_MesgBroadcaster, m_MesgBroadcaster);
                    }

                    ChallengeRouteComputeData challengeRouteComputeData = new ChallengeRouteComputeData();
                    // Called only after decoding finishes, so it sees every message the listeners
                    // collected.
                    challengeRouteComputeData.setData(m_FitParserData);

                    returnData = challengeRouteComputeData;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            for ( FitParserCallback fitParserCallback : snapshotCallbacks() ) {
                fitParserCallback.onChallengeResult(filePath, returnData, tag);
            }

        }

    }


    /**
     * The listeners below are shared by all jobs and run on the executor thread during
     * m_Decode.read, writing into whatever m_FitParserData is current.
     */
    private RecordMesgListener m_RecordMesgListener = new RecordMesgListener() {
        @Override
        public void onMesg(RecordMesg recordMesg) {

            // Records are appended in the order they appear in the file; route imports compare
            // this count with LIMIT_VERTICES.
            m_FitParserData.recordMesgList.add(recordMesg);
        }
    };

    private SessionMesgListener m_SessionMesgListener = new SessionMesgListener() {
        @Override
        public void onMesg(SessionMesg sessionMesg) {

            // Single-valued: if a file holds several session messages, each overwrites the last,
            // so only the final one is kept; the zones, file id, workout, course and training-file
            // listeners behave the same way.
            m_FitParserData.sessionMesg = sessionMesg;
        }
    };

    private LapMesgListener m_LapMesgListener = new LapMesgListener() {
        @Override
        public void onMesg(LapMesg lapMesg) {

            // Unlike the session, laps accumulate, one entry per lap message.
            m_FitParserData.lapMesgList.add(lapMesg);
        }
    };

    private ZonesTargetMesgListener m_ZonesTargetMesgListener = new ZonesTargetMesgListener() {

        @Override
        public void onMesg(ZonesTargetMesg zonesTargetMesg) {

            m_FitParserData.zonesTargetMesg = zonesTargetMesg;
        }
    };

    private FileIdMesgListener m_FileIdMesgListener = new FileIdMesgListener() {
        @Override
        public void onMesg(FileIdMesg fileIdMesg) {

            m_FitParserData.fileIdMesg = fileIdMesg;
        }
    };

    private WorkoutMesgListener m_WorkoutMesgListener = new WorkoutMesgListener() {
        @Override
        public void onMesg(WorkoutMesg workoutMesg) {

            m_FitParserData.workoutMesg = workoutMesg;
        }
    };

    private CourseMesgListener m_CourseMesgListener = new CourseMesgListener() {
        @Override
        public void onMesg(CourseMesg courseMesg) {

            m_FitParserData.courseMesg = courseMesg;
        }
    };

    private TrainingFileMesgListener m_TrainingFileMesgListener = new TrainingFileMesgListener() {
        @Override
        public void onMesg(TrainingFileMesg trainingFileMesg) {
            m_FitParserData.trainingFileMesg = trainingFileMesg;
        }
    };
}
