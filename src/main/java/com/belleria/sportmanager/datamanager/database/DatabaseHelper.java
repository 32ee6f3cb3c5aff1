/*
 * Stores and reads activity records in an on-device SQLite database with three tables: one row per
 * activity in tracks, one row per lap in Laps, and one row per sampled point in waypoints, the
 * latter two linked to their activity through the tracksegment column. Activities arrive either
 * live, through startNewTrack, then storeLocation calls, then an updateTrack that writes endtime,
 * or from parsed FIT data through the two import methods, which write the track row, its laps and
 * its points in one call. The summary readers map tracks rows into RecordData and can attach
 * per-point series and laps, while the TrackData readers rebuild running totals from stored points
 * so an activity can be shown or restored. Most summary queries filter on endtime>0, so a track
 * whose endtime is still -1 stays out of them.
 */
package com.belleria.sportmanager.datamanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.garmin.fit.DateTime;
import com.garmin.fit.Event;
import com.garmin.fit.EventType;
import com.garmin.fit.LapMesg;
import com.garmin.fit.Sport;
import com.belleria.sportmanager.ble.ProductInfo;
import com.belleria.sportmanager.datamanager.ActivityTime;
import com.belleria.sportmanager.datamanager.MyLog;
import com.belleria.sportmanager.datamanager.datamodel.FitParserData;
import com.belleria.sportmanager.datamanager.datamodel.LatLong;
import com.belleria.sportmanager.datamanager.datamodel.LogData;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.sportmanager.datamanager.datamodel.TrackData;
import com.belleria.sportmanager.datamanager.datamodel.UserData;
import com.belleria.sportmanager.datamanager.math.FitnessMath;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * SQLiteOpenHelper opens or creates the file with this name in the app's database directory;
     * changing it would start a separate, empty database and leave the stored tracks in the old
     * file.
     */
    private static final String DATABASE_NAME = "GpsLog.db";
    /**
     * Schema version handed to SQLiteOpenHelper. When an installed database has a lower version,
     * onUpgrade runs with the old number, and the last block there handles oldVersion < 9, so
     * raising this value needs a matching new block. A fresh install at this version runs only
     * onCreate.
     */
    private static final int DATABASE_VERSION = 9;
    /**
     * Integer forms of true and false for INTEGER flag columns such as isFromFit;
     * createSummaryRecordData treats a stored value as true only when it equals VALUE_BOOL_YES, so
     * any other number reads as false.
     */
    public static final int VALUE_BOOL_YES = 1;
    public static final int VALUE_BOOL_FALSE = 0;
    /**
     * Passes a null cursor factory, so the platform's default cursors are used. The database file
     * is not opened here but on the first getReadableDatabase or getWritableDatabase call, which
     * is also when onCreate or onUpgrade runs.
     */
    public DatabaseHelper( Context context )
    {
        super( context, DATABASE_NAME, null, DATABASE_VERSION );
    }

    /**
     * Runs only when the database file does not exist yet. The track and lap tables come from the
     * create statements held by ActivityTrack and ActivityLap, and waypoints is built inline
     * below. A fresh install skips onUpgrade, so a column added there reaches new installs only if
     * these statements contain it as well.
     */
    @Override
    public void onCreate( SQLiteDatabase db )
    {
        db.execSQL( ActivityTrack.CREATE_STATEMENT );
        db.execSQL( ActivityLap.CREATE_STATEMENT );
        // One row per sampled point. tracksegment holds the owning tracks row id and is how
        // deleteTrack, the waypoint loaders and the import methods link points to an activity; no
        // foreign key is declared, so only this code keeps the link. Latitude and longitude are
        // NOT NULL, which is why storeLocation writes -1 for both when a point has no position,
        // and the TrackData readers turn that pair back into a null LatLong.
        String s = "CREATE TABLE waypoints(" + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " latitude REAL NOT NULL," + " longitude REAL NOT NULL," + " time INTEGER NOT NULL,"
                + " speed REAL NOT NULL," + " tracksegment INTEGER NOT NULL,"
                + " accuracy REAL," + " altitude REAL," + " bearing REAL," + " slope REAL,"
                + " heartrate REAL," + " cadence REAL," + " power REAL," + " temperature REAL,"
                + " distance REAL," + " LeftPS REAL," + " RightPS REAL," + " LeftTE REAL,"
                + " RightTE REAL," + " RightPEDAL REAL);";
        db.execSQL( s );
    }

    /**
     * Applies schema changes step by step from the installed version. The blocks are independent
     * ifs, not else-ifs, so an old database passes through every later block in order. Each block
     * adds columns to tracks with ALTER TABLE, and the DEFAULT clauses fill the rows that already
     * exist.
     */
    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
    {
        // Example: a database at version 5 skips the first four blocks and runs those for versions
        // below 6, 7, 8 and 9, gaining isFromFit, the four fitProduct text columns, the two
        // eventRoute columns and the two eventTrain columns, in that order. newVersion is not
        // consulted.
        if ( oldVersion < 2 )
        {
            db.execSQL( "ALTER TABLE tracks ADD COLUMN routeID TEXT;" );
        }
        if ( oldVersion < 3 )
        {
            // With the -1 default, rows from before this step read back -1 for the user's max
            // heart rate and FTP, values that createSummaryRecordData passes to FitnessMath when
            // choosing zone targets.
            db.execSQL( "ALTER TABLE tracks ADD COLUMN userDataMaxHR INTEGER DEFAULT -1;" );
            db.execSQL( "ALTER TABLE tracks ADD COLUMN userDataFTP INTEGER DEFAULT -1;" );
        }

        if ( oldVersion < 4 )
        {
            db.execSQL( "ALTER TABLE tracks ADD COLUMN fitProductName TEXT DEFAULT 'NOZA N1';" );
            db.execSQL( "ALTER TABLE tracks ADD COLUMN fitProductID TEXT DEFAULT 20017;" );
        }

        if ( oldVersion < 5 )
        {
            db.execSQL( "ALTER TABLE tracks ADD COLUMN trainingCompletionRate REAL DEFAULT -1;" );
            db.execSQL( "ALTER TABLE tracks ADD COLUMN routeCompletionRate REAL DEFAULT -1;" );
        }

        if ( oldVersion < 6 )
        {
            // Existing tracks get 0 here, which createSummaryRecordData reads as not imported from
            // a FIT file, since only VALUE_BOOL_YES counts as true.
            db.execSQL( "ALTER TABLE tracks ADD COLUMN isFromFit INTEGER DEFAULT 0;" );
        }

        if ( oldVersion < 7 )
        {
            // Empty-string defaults match what startNewTrack writes when a ProductInfo detail
            // field is null, so old and new rows both hold text rather than NULL in these columns.
            db.execSQL( "ALTER TABLE tracks ADD COLUMN fitProductDeviceName TEXT DEFAULT '';" );
            db.execSQL( "ALTER TABLE tracks ADD COLUMN fitProductBrand TEXT DEFAULT '';" );
            db.execSQL( "ALTER TABLE tracks ADD COLUMN fitProductModel TEXT DEFAULT '';" );
            db.execSQL( "ALTER TABLE tracks ADD COLUMN fitProductAppName TEXT DEFAULT '';" );
        }
        if ( oldVersion < 8 )
        {
            db.execSQL( "ALTER TABLE tracks ADD COLUMN eventRouteID TEXT DEFAULT '';" );
            // A start time of -1 is what remains when startNewTrack has no event route or event
            // train to record, because it writes these columns only for a non-null id paired with
            // a start time of 0 or more.
            db.execSQL( "ALTER TABLE tracks ADD COLUMN eventRouteStartTimeMS INTEGER DEFAULT -1;" );
        }
        if ( oldVersion < 9 )
        {
            db.execSQL( "ALTER TABLE tracks ADD COLUMN eventTrainID TEXT DEFAULT '';" );
            db.execSQL( "ALTER TABLE tracks ADD COLUMN eventTrainStartTimeMS INTEGER DEFAULT -1;" );
        }
    }

    /**
     * Imports one parsed FIT session as a finished track and returns the new tracks row id, or -1
     * when the session has no start time or SQLiteDatabase.insert cannot write the track row. The
     * tracks row goes in first with endtime -1, then one Laps row per lap message, then one
     * waypoint per record message inside a transaction, and endtime is set last. Until that final
     * update the readers that filter on endtime>0 do not see the track.
     */
    public long insertNewTrackFromFit( FitParserData fitParserData )
    {
        // Without a session start time nothing is written at all, and the -1 result tells the
        // caller so.
        if ( !fitParserData.hasSessionStartTime() ) { return -1; }
        String routeGUID = fitParserData.getRouteGUID();
        long trainGUID = fitParserData.getTrainingItemID();
        int maxHR = fitParserData.getUserMaxHR();
        int FTP = fitParserData.getUserFTP();
        ContentValues cv = new ContentValues();
        cv.put( "name", (String) null );
        // Times come from the FIT session. pausetime is stored in milliseconds, and
        // createSummaryRecordData subtracts it from the end-minus-creation span to get moving
        // time.
        cv.put( "creationtime", fitParserData.getSessionCreateTime() );
        cv.put( "pausetime", fitParserData.getSessionPaustTimeMS() );
        // endtime starts at -1 and is replaced by the session end time only after all laps and
        // points are stored, so an import that stops part way does not show up in the endtime>0
        // summary queries.
        cv.put( "endtime", -1 );
        cv.put( "riseheight", fitParserData.getSessionRiseHeight() );
        cv.put( "dropheight", fitParserData.getSessionDropHeight() );
        cv.put( "distance", fitParserData.getSessionDistance() );
        cv.put( "calories", fitParserData.getSessionCalories() );
        cv.put( "calibration_alt_diff", 0 );
        // Speeds are stored in km/h; createSummaryRecordData divides them by 3.6 to give m/s when
        // reading back.
        cv.put( "avgspeed", fitParserData.getSessionAvgSpeedKMH() );
        cv.put( "avgcadence", fitParserData.getSessionAvgCadence() );
        cv.put( "avgpower", fitParserData.getSessionAvgPower() );
        cv.put( "avgheartrate", fitParserData.getSessionAvgHR() );
        cv.put( "maxspeed", fitParserData.getSessionMaxSpeedKMH() );
        cv.put( "maxcadence", fitParserData.getSessionMaxCadence() );
        cv.put( "maxpower", fitParserData.getSessionMaxPower() );
        cv.put( "maxheartrate", fitParserData.getSessionMaxHR() );
        cv.put( "maxaltitude", fitParserData.getSessionMaxAlt() );
        cv.put( "minaltitude", fitParserData.getSessionMinAlt() );
        cv.put( "normalized_power", fitParserData.getSessionNP() );
        cv.put( "training_stress_score", fitParserData.getSessionTSS() );
        cv.put( "intensity_facor", fitParserData.getSessionIF() );
        cv.put( "avg_right_ppp", fitParserData.getSessionLeftRightBalance() );
        cv.put( "max_power20min", 0 );
        cv.put( "maxtemperature", fitParserData.getSessionMaxTemperature() );
        cv.put( "avgtemperature", fitParserData.getSessionAvgTemperature() );
        cv.put( "lap_num", fitParserData.getSessionNumLaps() );
        // The lap_* running-total columns are zeroed and lap_count set to 1; the per-lap figures
        // of the imported file go to the Laps table below instead.
        cv.put( "lap_time", 0 );
        cv.put( "lap_pre_time", 0 );
        cv.put( "lap_avg_time", 0 );
        cv.put( "lap_avg_speed", 0 );
        cv.put( "lap_avg_pre_speed", 0 );
        cv.put( "lap_max_speed", 0 );
        cv.put( "lap_pre_max_speed", 0 );
        cv.put( "lap_avg_hr", 0 );
        cv.put( "lap_pre_avg_hr", 0 );
        cv.put( "lap_max_hr", 0 );
        cv.put( "lap_pre_max_hr", 0 );
        cv.put( "lap_cadence", 0 );
        cv.put( "lap_pre_cadence", 0 );
        cv.put( "lap_distance", 0 );
        cv.put( "lap_pre_distance", 0 );
        cv.put( "lap_count", 1 );
        cv.put( "lap_cadence_count", 0 );
        // The ProductInfo is read field by field here, so this path expects getProductInfo to
        // return an object; startNewTrack instead writes -1 and empty strings when its ProductInfo
        // is null.
        final ProductInfo proInfo = fitParserData.getProductInfo();
        cv.put( "fitSerialNumber", proInfo.sn );
        cv.put( "fitProductName", proInfo.name );
        cv.put( "fitProductID", proInfo.id );

        cv.put( "userDataMaxHR", maxHR );
        cv.put( "userDataFTP", FTP );
        cv.put( "calibration_alt_diff", 0 );

        // Both completion rates default to 0 and take the session's player score only for the kind
        // of activity present. Example: a session with training item 7 and no route GUID stores
        // the score as trainingCompletionRate and 0 as routeCompletionRate; when both are present,
        // the same score goes into both columns.
        float trainCompleteRate = 0.0f, routeCompleteRate = 0.0f;
        // A negative training item id leaves every training column unwritten. Otherwise the parsed
        // user max HR and FTP double as training max heart rate and training FTP, and threshold
        // speed is written as -1.
        if ( trainGUID >= 0 )
        {
            cv.put( "trainingItemID", trainGUID );
            cv.put( "trainingMaxHeart", maxHR );
            cv.put( "trainingThresholdHR", fitParserData.getTrainingThresholdHR() );
            cv.put( "trainingThresholdSpeed", -1 );
            cv.put( "trainingFTP", FTP );
            trainCompleteRate = fitParserData.getSessionPlayerScore();
        }
        if ( routeGUID != null )
        {
            cv.put( "routeID", routeGUID );
            routeCompleteRate = fitParserData.getSessionPlayerScore();
        }
        cv.put( "routeCompletionRate", routeCompleteRate );
        cv.put( "trainingCompletionRate", trainCompleteRate );

        cv.put( "fitPath", fitParserData.fitPath );
        // Marks the row as imported, which createSummaryRecordData turns into isFromFit true, and
        // stores the source FIT file path that readFitPath returns later.
        cv.put( "isFromFit", VALUE_BOOL_YES );

        SQLiteDatabase db = getWritableDatabase();
        // SQLiteDatabase.insert returns -1 when the row cannot be written. In that case
        // storeLocation rejects the negative id and stores no points, the closing updateTrack
        // matches no row, and -1 is returned.
        long rowID = db.insert( "tracks", null, cv );
        // One Laps row per parsed lap message. Ascent, descent and altitude fields are written as
        // 0 instead of being taken from the FIT lap; timertime and elapsedtime are later divided
        // by 1000 by the lap readers, so they are expected in milliseconds.
        for ( int numLap=0; numLap<fitParserData.lapMesgList.size() ; numLap++ )
        {
            LapMesg lapMesg = fitParserData.lapMesgList.get ( numLap ) ;
            ContentValues cvLap = new ContentValues() ;

            // tracksegment on Laps holds the tracks row id, the same link the waypoints table
            // uses, so deleteTrack and the lap readers find these rows by it.
            cvLap.put ( "tracksegment" , rowID) ;
            cvLap.put ( "endtime" , fitParserData.getLapEndTime( numLap ) );
            cvLap.put ( "elapsedtime" , fitParserData.getLapTotalElapsedTimeMS( numLap ) );
            cvLap.put ( "distance" , fitParserData.getLapDistanceM( numLap ) );
            cvLap.put ( "calories" , fitParserData.getLapCalories( numLap ) );
            cvLap.put ( "avgspeed" , fitParserData.getLapAvgSpeedKMH( numLap ) );
            cvLap.put ( "maxspeed" , fitParserData.getLapMaxSpeedKMH( numLap ) );
            cvLap.put ( "avgheartrate" , fitParserData.getLapAvgHR( numLap ) );
            cvLap.put ( "maxheartrate" , fitParserData.getLapMaxHR( numLap ) );
            cvLap.put ( "avgcadence" , fitParserData.getLapAvgCadence( numLap ) );
            cvLap.put ( "maxcadence" , fitParserData.getLapMaxCadence( numLap ) );
            cvLap.put ( "avgpower" , fitParserData.getLapAvgPower( numLap ) );
            cvLap.put ( "maxpower" , fitParserData.getLapMaxPower( numLap ) );
            cvLap.put ( "totalascent" , 0 );
            cvLap.put ( "totaldescent" , 0 );
            cvLap.put ( "maxaltitude" , 0 );
            cvLap.put ( "minaltitude" , 0 );
            cvLap.put ( "starttime" , fitParserData.getLapStartTime( numLap ) );
            cvLap.put ( "timertime" , fitParserData.getLapTimerTime( numLap ) );
            //写入
            db.insert( "Laps" , null , cvLap ) ;
        }
        // All point inserts run inside one transaction, so they commit together at endTransaction
        // instead of one by one. storeLocation fetches its database from this same helper, which
        // hands back the same open connection, so its inserts join the transaction; the lap
        // inserts above run outside it and commit individually.
        db.beginTransaction();
        for ( int t = 0; t < fitParserData.recordMesgList.size(); t++ )
        {
            // createRecordLogData turns record message t into a LogData; a record without position
            // is stored by storeLocation as latitude and longitude -1.
            LogData logData = fitParserData.createRecordLogData( t );
            storeLocation( rowID, logData );
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        cv = new ContentValues();
        // Setting endtime last is what makes the track visible to the endtime>0 readers; the
        // returned id is the one the laps and points were written under.
        cv.put( "endtime", fitParserData.getSessionEndTime() );
        updateTrack( rowID, cv );
        return rowID;
    }

    /**
     * Imports a FIT session as a finished ride of the given route and returns the new track id, or
     * -1. Unlike insertNewTrackFromFit, it stores only records with a position, uses the caller's
     * routeID instead of one from the file, writes no training columns, and rejects sessions
     * lacking positions or usable altitude.
     */
    public long insertNewTrackFromFitForRoute( FitParserData fitParserData, String routeID )
    {
        if ( !fitParserData.hasSessionStartTime() ) { return -1; }
        int maxHR = fitParserData.getUserMaxHR();
        int FTP = fitParserData.getUserFTP();
        ContentValues cv = new ContentValues();
        cv.put( "name", (String) null );
        cv.put( "creationtime", fitParserData.getSessionCreateTime() );
        cv.put( "pausetime", fitParserData.getSessionPaustTimeMS() );
        cv.put( "endtime", -1 );
        cv.put( "riseheight", fitParserData.getSessionRiseHeight() );
        cv.put( "dropheight", fitParserData.getSessionDropHeight() );
        cv.put( "distance", fitParserData.getSessionDistance() );
        cv.put( "calories", fitParserData.getSessionCalories() );
        cv.put( "calibration_alt_diff", 0 );
        cv.put( "avgspeed", fitParserData.getSessionAvgSpeedKMH() );
        cv.put( "avgcadence", fitParserData.getSessionAvgCadence() );
        cv.put( "avgpower", fitParserData.getSessionAvgPower() );
        cv.put( "avgheartrate", fitParserData.getSessionAvgHR() );
        cv.put( "maxspeed", fitParserData.getSessionMaxSpeedKMH() );
        cv.put( "maxcadence", fitParserData.getSessionMaxCadence() );
        cv.put( "maxpower", fitParserData.getSessionMaxPower() );
        cv.put( "maxheartrate", fitParserData.getSessionMaxHR() );
        cv.put( "maxaltitude", fitParserData.getSessionMaxAlt() );
        cv.put( "minaltitude", fitParserData.getSessionMinAlt() );
        cv.put( "normalized_power", fitParserData.getSessionNP() );
        cv.put( "training_stress_score", fitParserData.getSessionTSS() );
        cv.put( "intensity_facor", fitParserData.getSessionIF() );
        cv.put( "avg_right_ppp", fitParserData.getSessionLeftRightBalance() );
        cv.put( "max_power20min", 0 );
        cv.put( "maxtemperature", fitParserData.getSessionMaxTemperature() );
        cv.put( "avgtemperature", fitParserData.getSessionAvgTemperature() );
        cv.put( "lap_num", fitParserData.getSessionNumLaps() );
        cv.put( "lap_time", 0 );
        cv.put( "lap_pre_time", 0 );
        cv.put( "lap_avg_time", 0 );
        cv.put( "lap_avg_speed", 0 );
        cv.put( "lap_avg_pre_speed", 0 );
        cv.put( "lap_max_speed", 0 );
        cv.put( "lap_pre_max_speed", 0 );
        cv.put( "lap_avg_hr", 0 );
        cv.put( "lap_pre_avg_hr", 0 );
        cv.put( "lap_max_hr", 0 );
        cv.put( "lap_pre_max_hr", 0 );
        cv.put( "lap_cadence", 0 );
        cv.put( "lap_pre_cadence", 0 );
        cv.put( "lap_distance", 0 );
        cv.put( "lap_pre_distance", 0 );
        cv.put( "lap_count", 1 );
        cv.put( "lap_cadence_count", 0 );
        final ProductInfo proInfo = fitParserData.getProductInfo();
        cv.put( "fitSerialNumber", proInfo.sn );
        cv.put( "fitProductName", proInfo.name );
        cv.put( "fitProductID", proInfo.id );
        cv.put( "userDataMaxHR", maxHR );
        cv.put( "userDataFTP", FTP );
        cv.put( "calibration_alt_diff", 0 );
        cv.put( "routeID", routeID );

        // The route is recorded as fully completed: routeCompletionRate 100 meets the
        // routeCompletionRate >= 100 condition in readSummaryChallengeRecordData, while
        // trainingCompletionRate is 0.
        int trainCompleteRate = 0, routeCompleteRate = 100;

        cv.put( "routeCompletionRate", routeCompleteRate );
        cv.put( "trainingCompletionRate", trainCompleteRate );

        cv.put( "fitPath", fitParserData.fitPath );
        cv.put( "isFromFit", VALUE_BOOL_YES );

        SQLiteDatabase db = getWritableDatabase();
        long rowID = db.insert( "tracks", null, cv );
        for ( int numLap=0; numLap<fitParserData.lapMesgList.size() ; numLap++ )
        {
            LapMesg lapMesg = fitParserData.lapMesgList.get ( numLap ) ;
            ContentValues cvLap = new ContentValues() ;
            cvLap.put ( "tracksegment" , rowID) ;
            cvLap.put ( "endtime" , fitParserData.getLapEndTime( numLap ) );
            cvLap.put ( "elapsedtime" , fitParserData.getLapTotalElapsedTimeMS( numLap ) );
            cvLap.put ( "distance" , fitParserData.getLapDistanceM( numLap ) );
            cvLap.put ( "calories" , fitParserData.getLapCalories( numLap ) );
            cvLap.put ( "avgspeed" , fitParserData.getLapAvgSpeedKMH( numLap ) );
            cvLap.put ( "maxspeed" , fitParserData.getLapMaxSpeedKMH( numLap ) );
            cvLap.put ( "avgheartrate" , fitParserData.getLapAvgHR( numLap ) );
            cvLap.put ( "maxheartrate" , fitParserData.getLapMaxHR( numLap ) );
            cvLap.put ( "avgcadence" , fitParserData.getLapAvgCadence( numLap ) );
            cvLap.put ( "maxcadence" , fitParserData.getLapMaxCadence( numLap ) );
            cvLap.put ( "avgpower" , fitParserData.getLapAvgPower( numLap ) );
            cvLap.put ( "maxpower" , fitParserData.getLapMaxPower( numLap ) );
            cvLap.put ( "totalascent" , 0 );
            cvLap.put ( "totaldescent" , 0 );
            cvLap.put ( "maxaltitude" , 0 );
            cvLap.put ( "minaltitude" , 0 );
            cvLap.put ( "starttime" , fitParserData.getLapStartTime( numLap ) );
            cvLap.put ( "timertime" , fitParserData.getLapTimerTime( numLap ) );
            //写入
            db.insert( "Laps" , null , cvLap ) ;
        }

        // The records are scanned inside one transaction, while validCount and altitudeCount tally
        // stored records and stored records with a usable altitude for the check after the loop.
        db.beginTransaction();
        int validCount = 0;
        int altitudeCount = 0;
        for ( int t = 0; t < fitParserData.recordMesgList.size(); t++ )
        {
            LogData logData = fitParserData.createRecordLogData( t );
            // Records where either latitude or longitude is -1 are neither counted nor stored, so
            // every stored point of this track has a position. mLatLong is read directly here, so
            // createRecordLogData has to supply a LatLong for each record.
            if ( logData.mLatLong.latitude != -1 && logData.mLatLong.longitude != -1 )
            {
                validCount++;
                // Only records that passed the position test reach this count, so it measures
                // altitude among stored points alone.
                if ( logData.mAltitude != 0 && logData.mAltitude != -1 )
                {
                    altitudeCount++;
                }
                storeLocation( rowID, logData );
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // The import fails when no record has a position, or when no positioned record has an
        // altitude other than 0 or -1. For example, 100 records with 80 positioned but all at
        // altitude 0 returns -1. The track, lap and waypoint rows already written are deleted
        // again before returning.
        if ( validCount <= 0 || altitudeCount <= 0 )
        {
            deleteTrack( rowID );
            return -1;
        }
        cv = new ContentValues();
        cv.put( "endtime", fitParserData.getSessionEndTime() );
        updateTrack( rowID, cv );
        return rowID;
    }

    /**
     * Creates the tracks row for a live activity and returns its id, or -1 from
     * SQLiteDatabase.insert when the row cannot be written. The row starts with endtime -1 and
     * zeroed totals; points go in through storeLocation under the returned id, and once
     * updateTrack writes a positive endtime the summary readers include the track.
     */
    public long startNewTrack( String name , long trainID , ProductInfo proInfo ,
                               String routeID , final UserData userData , String eventRouteID ,
                               long eventRouteStartTimeMS , String eventTrainID , long eventTrainStartTimeMS )
    {
        // creationtime comes from ActivityTime.currentTime; the date-range readers compare it
        // against their bounds and the newest-first readers sort on it.
        long currentTime = ActivityTime.currentTime();
        ContentValues cv = new ContentValues();

        cv.put( "name", name );
        cv.put( "creationtime", currentTime );
        cv.put( "pausetime", 0 );
        // -1 keeps the new activity out of every query that filters on endtime>0 until updateTrack
        // writes a real end time; restoreTrackData and the track-id readers do not filter on
        // endtime and still find it.
        cv.put( "endtime", -1 );
        cv.put( "riseheight", 0 );
        cv.put( "dropheight", 0 );
        cv.put( "distance", 0 );
        cv.put( "calories", 0 );
        cv.put( "calibration_alt_diff", 0 );
        cv.put( "lap_num", 1 );
        cv.put( "lap_time", 0 );
        cv.put( "lap_pre_time", 0 );
        cv.put( "lap_avg_time", 0 );
        cv.put( "lap_avg_speed", 0 );
        cv.put( "lap_avg_pre_speed", 0 );
        cv.put( "lap_max_speed", 0 );
        cv.put( "lap_pre_max_speed", 0 );
        cv.put( "lap_avg_hr", 0 );
        cv.put( "lap_pre_avg_hr", 0 );
        cv.put( "lap_max_hr", 0 );
        cv.put( "lap_pre_max_hr", 0 );
        cv.put( "lap_cadence", 0 );
        cv.put( "lap_pre_cadence", 0 );
        cv.put( "lap_distance", 0 );
        cv.put( "lap_pre_distance", 0 );
        cv.put( "lap_count", 1 );
        cv.put( "lap_cadence_count", 0 );

        // Without a ProductInfo the serial number is -1 and the product name and id are empty
        // strings, while the four fitProduct detail columns are left to their column defaults.
        // createSummaryRecordData later maps these: serial -1 becomes 99999, the empty id fails
        // Integer.parseInt and becomes 55555, and the empty name becomes the text 99999.
        if ( proInfo == null )
        {
            cv.put( "fitSerialNumber", -1 );
            cv.put( "fitProductName", "" );
            cv.put( "fitProductID", "" );
        }
        else
        {
            cv.put( "fitSerialNumber", proInfo.sn );
            cv.put( "fitProductName", proInfo.name );
            cv.put( "fitProductID", proInfo.id );
            // Null detail fields are written as empty strings, the same value the schema upgrade
            // uses as default, so these columns hold text either way.
            cv.put( "fitProductDeviceName", proInfo.deviceName == null ? "" : proInfo.deviceName );
            cv.put( "fitProductBrand", proInfo.brand == null ? "" : proInfo.brand );
            cv.put( "fitProductModel", proInfo.model == null ? "" : proInfo.model );
            cv.put( "fitProductAppName", proInfo.appName == null ? "" : proInfo.appName );
        }
        // userData is dereferenced for both user columns, so it must not be null even when the
        // activity has no training. The user max HR and FTP are stored with every track and later
        // feed the zone targets in createSummaryRecordData.
        cv.put( "userDataMaxHR", userData.userMaxHR );
        cv.put( "userDataFTP", userData.userFTP );
        // A negative trainID leaves the training columns unwritten. For 0 or more, the thresholds
        // come from userData, with thresholdPower stored under trainingFTP and maxHR under
        // trainingMaxHeart.
        if ( trainID >= 0 )
        {
            cv.put( "trainingItemID", trainID );
            cv.put( "trainingMaxHeart", userData.maxHR );
            cv.put( "trainingThresholdHR", userData.thresholdHR );
            cv.put( "trainingThresholdSpeed", userData.thresholdSpeedMS );
            cv.put( "trainingFTP", userData.thresholdPower );
        }
        if ( routeID != null )
        {
            cv.put( "routeID", routeID );
        }
        // Event route data is stored only as a pair: a non-null id together with a start time of 0
        // or more. Example: eventRouteID "a" with start time -1 writes neither column, so
        // restoreTrackData and readSummaryRecordDataForEventRouteID cannot find this row by "a".
        // The event train pair below follows the same rule.
        if ( eventRouteID != null && eventRouteStartTimeMS >= 0 )
        {
            cv.put( "eventRouteID" , eventRouteID );
            cv.put( "eventRouteStartTimeMS" , eventRouteStartTimeMS );
        }
        if ( eventTrainID != null && eventTrainStartTimeMS >= 0 )
        {
            cv.put( "eventTrainID" , eventTrainID );
            cv.put( "eventTrainStartTimeMS" , eventTrainStartTimeMS );
        }
        SQLiteDatabase db = getWritableDatabase();
        return db.insert( "tracks", null, cv );
    }

    /**
     * Writes the given columns into the tracks row with this id and returns how many rows changed:
     * 1 when the row exists, 0 when it does not. Only keys present in values are touched; the
     * import methods, for example, pass just endtime.
     */
    public int updateTrack( long trackID, ContentValues values )
    {
        String where = ActivityTrack._ID + " = " + trackID;
        /* Get writable database for update record. */
        SQLiteDatabase db = getWritableDatabase();
        return db.update( "tracks", values, where, null );
    }

    /**
     * Removes one activity: its tracks row first, then its waypoints and laps, both matched
     * through tracksegment. The three deletes are separate statements with no transaction opened
     * here; an unknown id deletes nothing in any table.
     */
    public void deleteTrack( long aRowId )
    {
        SQLiteDatabase db = getWritableDatabase();
        db.delete( "tracks", ActivityTrack._ID + "= ?",
                new String[]{String.valueOf( aRowId )} );
        deleteWaypoints( aRowId );
        deleteLaps( aRowId );
    }

    private void deleteWaypoints( long trackId )
    {
        SQLiteDatabase db = getWritableDatabase();
        String where = "tracksegment= ?";
        db.delete( "waypoints", where, new String[]{String.valueOf( trackId )} );
    }

    private void deleteLaps( long trackId )
    {
        SQLiteDatabase db = getWritableDatabase();
        String where = "tracksegment= ?";
        db.delete( "Laps", where, new String[]{String.valueOf( trackId )} );
    }

    /**
     * Adds one Laps row and returns its row id, or -1 from SQLiteDatabase.insert on failure.
     * trackId is only checked, never written: the caller's ContentValues must already carry the
     * tracksegment value that links the lap to its track. A negative trackId throws
     * IllegalArgumentException before anything is written.
     */
    public long insertLap( long trackId, ContentValues lap )
    {
        if ( trackId < 0 ) { throw new IllegalArgumentException( "Track and segments may not the less then 0." ); }
        SQLiteDatabase writableDatabase = this.getWritableDatabase();
        return writableDatabase.insert( "Laps", null, lap );
    }

    /**
     * Appends one point to waypoints for the track rowId. A negative rowId, such as the -1 a
     * failed track insert returns, is ignored without error, so nothing is stored. log must not be
     * null, since its fields are read directly.
     */
    public void storeLocation( long rowId, LogData log )
    {
        // Data validation
        if ( rowId < 0 )
        { return; }

        ContentValues values = new ContentValues();
        LatLong coordinate;
        // A point without position is stored as latitude -1, longitude -1 because both columns are
        // NOT NULL; restoreWayPointTrackData and loadWayPointTrackData map that exact pair back to
        // a null LatLong, and insertNewTrackFromFitForRoute never passes such points here.
        if ( log.mLatLong != null )
        {
            coordinate = log.mLatLong;
        }
        else
        {
            coordinate = new LatLong( -1.0, -1.0 );
        }
        values.put( "tracksegment", rowId );
        values.put( "latitude", coordinate.latitude );
        values.put( "longitude", coordinate.longitude );
        // Sensor values are stored as given, negatives included; the TrackData loaders later treat
        // a negative reading as absent and leave it out of totals and counts.
        values.put( "speed", log.mSpeed );
        values.put( "time", log.mTime );
        values.put( "accuracy", log.mAccuracy );
        values.put( "altitude", log.mAltitude );
        values.put( "bearing", log.mBearing );
        values.put( "slope", log.mSlope );
        values.put( "heartrate", log.mHeartRate );
        values.put( "cadence", log.mCadence );
        values.put( "power", log.mPower );
        values.put( "temperature", log.mTemperature );
        values.put( "distance", log.mDistance );
        values.put( "LeftPS", log.mLeftPS );
        values.put( "RightPS", log.mRightPS );
        values.put( "LeftTE", log.mLeftTE );
        values.put( "RightTE", log.mRightTE );
        values.put( "RightPEDAL", log.mRightPedal );
        /* Get writable database for location insert. */
        SQLiteDatabase db = getWritableDatabase();
        getWritableDatabase();
        db.insert( "waypoints", null, values );

    }

    /**
     * Returns the FIT file path saved with the track, or null when no row has this id or the
     * column is NULL.
     */
    public String readFitPath( long trackId )
    {
        final String selection = ActivityTrack._ID + "=?";
        final String[] selectionArgs = new String[]{String.valueOf( trackId )};
        String path = null;
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        String[] projection = new String[]{"fitPath"};
        cursor = db.query( "tracks", projection, selection, selectionArgs,
                null, null, null );
        if ( cursor != null && cursor.moveToFirst()
                && cursor.getCount() > 0 )
        {
            path = cursor.getString( 0 );
        }
        cursor.close();
        return path;
    }

    /**
     * Loads the summary records of finished tracks created within the given time period.
     */
    public List<RecordData> readSummaryRecordDataForDate( long startTime, long endTime )
    {
        final List<RecordData> todayTrackDataList = new ArrayList<RecordData>();
        // Tracks are selected by creationtime in the half-open range [startTime, endTime) and must
        // be finished. Example: with bounds 1000 and 2000, a track created at 1000 is included and
        // one created at 2000 is not, so back-to-back ranges never return a track twice. Results
        // come newest first and carry summary fields only; readRecordDataForDate is the variant
        // that also loads points and laps.
        final String selection = "creationtime>=? and creationtime<? and endtime>0";
        final String[] selectionArgs = new String[]{String.valueOf( startTime ), String.valueOf( endTime )};
        final SQLiteDatabase db = getReadableDatabase();
        if ( db != null )
        {
            Cursor cursor = null;
            cursor = db.query( "tracks", null, selection, selectionArgs, null, null,
                    "creationtime desc" );
            if ( cursor != null && cursor.moveToFirst()
                    && cursor.getCount() > 0 )
            {
                // SummaryColIndex is built once per cursor, before the loop, and reused for every
                // row passed to createSummaryRecordData.
                SummaryColIndex colIndex = new SummaryColIndex( cursor );
                do
                {
                    RecordData record = createSummaryRecordData( cursor, colIndex );
                    todayTrackDataList.add( record );
                }
                while ( cursor.moveToNext() );
            }
            cursor.close();
        }
        return todayTrackDataList;
    }

    /**
     * Returns every finished track as a summary, newest creation time first; tracks whose endtime
     * is -1 or 0 are left out. The list is empty, never null, when nothing matches.
     */
    public List<RecordData> readSummaryAllRecord()
    {
        final List<RecordData> todayTrackDataList = new ArrayList<RecordData>();
        SQLiteDatabase db = getReadableDatabase();
        if ( db != null )
        {
            Cursor cursor = null;
            cursor = db.query( "tracks", null, "endtime>0", null, null, null,
                    "creationtime desc" );
            if ( cursor != null && cursor.moveToFirst()
                    && cursor.getCount() > 0 )
            {
                SummaryColIndex colIndex = new SummaryColIndex( cursor );
                do
                {
                    RecordData record = createSummaryRecordData( cursor, colIndex );
                    todayTrackDataList.add( record );
                }
                while ( cursor.moveToNext() );
            }
            cursor.close();
        }
        return todayTrackDataList;
    }

    public List<RecordData> readSummaryRecordDataForNew( int numberOfItem )
    {
        List<RecordData> listData = new ArrayList<>();
        // SQLiteDatabase.query places the orderBy text after ORDER BY, so appending LIMIT here
        // caps the result. Example: numberOfItem 5 yields the five finished tracks with the latest
        // creationtime, and 0 yields an empty list.
        String limitStr = "creationtime desc LIMIT " + numberOfItem;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        if ( db != null )
        {
            cursor = db.query( "tracks", null, "endtime>0", null, null, null,
                    limitStr );
            if ( cursor != null && cursor.moveToFirst()
                    && cursor.getCount() > 0 )
            {
                SummaryColIndex colIndex = new SummaryColIndex( cursor );
                do
                {
                    listData.add( createSummaryRecordData( cursor, colIndex ) );
                }
                while ( cursor.moveToNext() );
            }
            cursor.close();
        }
        return listData;
    }

    /**
     * Same selection and order as readSummaryRecordDataForDate, but after the cursor is closed
     * each record also receives its point series through loadWaypointData and its laps through
     * loadLap, which costs two more queries per track.
     */
    public List<RecordData> readRecordDataForDate( long startTime, long endTime )
    {
        final List<RecordData> todayTrackDataList = new ArrayList<RecordData>();
        final String selection = "creationtime>=? and creationtime<? and endtime>0";
        final String[] selectionArgs = new String[]{String.valueOf( startTime ), String.valueOf( endTime )};
        final SQLiteDatabase db = getReadableDatabase();
        if ( db != null )
        {
            Cursor cursor = null;
            cursor = db.query( "tracks", null, selection, selectionArgs, null, null,
                    "creationtime desc" );
            if ( cursor != null && cursor.moveToFirst()
                    && cursor.getCount() > 0 )
            {
                SummaryColIndex colIndex = new SummaryColIndex( cursor );
                do
                {
                    RecordData record = createSummaryRecordData( cursor, colIndex );
                    todayTrackDataList.add( record );
                }
                while ( cursor.moveToNext() );
            }
            cursor.close();
        }
        loadWaypointData( todayTrackDataList );
        loadLap( todayTrackDataList );
        return todayTrackDataList;
    }

    /**
     * Returns the finished track with the latest creationtime together with its points, including
     * timestamps, and its laps, or null when no finished track exists.
     */
    public RecordData queryLastRecord()
    {
        SQLiteDatabase db = getReadableDatabase();
        RecordData lastRecord = null;
        if ( db != null )
        {
            Cursor cursor = null;
            String limitStr = "creationtime desc LIMIT 1";
            cursor = db.query( "tracks", null, "endtime>0", null, null, null, limitStr );
            if ( cursor != null && cursor.moveToFirst() && cursor.getCount() > 0 )
            {
                SummaryColIndex colIndex = new SummaryColIndex( cursor );
                lastRecord = createSummaryRecordData( cursor, colIndex );
            }
            cursor.close();
        }
        if ( lastRecord == null )
        {
            return null;
        }
        else
        {
            loadWaypointForTrackID( lastRecord );
            loadLapForTrackID( lastRecord );
        }
        return lastRecord;
    }

    /**
     * Finds finished tracks of one route, newest end time first, as an empty list when none match.
     * The match uses LIKE, so SQLite ignores ASCII letter case and treats % and _ inside routeID
     * as wildcards; a null routeID becomes the text "null" through String.valueOf and matches only
     * rows holding that text.
     */
    public List<RecordData> readSummaryRecordDataForRouteID( String routeID )
    {
        ArrayList<RecordData> listData = new ArrayList<RecordData>();
        final String selection = "routeID LIKE ? and endtime>0";
        final String[] selectionArgs = new String[]{String.valueOf( routeID )};
        final SQLiteDatabase db = getReadableDatabase();
        if ( db != null )
        {
            Cursor cursor = null;
            cursor = db.query( "tracks", null, selection, selectionArgs, null, null, "endtime desc" );
            if ( cursor != null && cursor.moveToFirst() && cursor.getCount() > 0 )
            {
                SummaryColIndex colIndex = new SummaryColIndex( cursor );
                do
                {
                    listData.add( createSummaryRecordData( cursor, colIndex ) );
                }
                while ( cursor.moveToNext() );
            }
            cursor.close();
        }
        return listData;
    }

    /**
     * Finds finished tracks of one training item, newest end time first; the id is bound as its
     * decimal text, and an empty list comes back when nothing matches.
     */
    public List<RecordData> readSummaryRecordDataForTrainID( long guid )
    {
        ArrayList<RecordData> listData = new ArrayList<RecordData>();
        final String selection = "trainingItemID = ? and endtime>0";
        final String[] selectionArgs = new String[]{String.valueOf( guid )};
        final SQLiteDatabase db = getReadableDatabase();
        if ( db != null )
        {
            Cursor cursor = null;
            cursor = db.query( "tracks", null, selection, selectionArgs, null, null, "endtime desc" );
            if ( cursor != null && cursor.moveToFirst() && cursor.getCount() > 0 )
            {
                SummaryColIndex colIndex = new SummaryColIndex( cursor );
                do
                {
                    listData.add( createSummaryRecordData( cursor, colIndex ) );
                }
                while ( cursor.moveToNext() );
            }
            cursor.close();
        }
        return listData;
    }

    /**
     * Returns the newest challenge results by end time, at most numberOfItem of them.
     */
    public List<RecordData> readSummaryChallengeRecordData( int numberOfItem )
    {
        ArrayList<RecordData> listData = new ArrayList<RecordData>();
        final SQLiteDatabase db = getReadableDatabase();
        String limitStr = "endtime desc LIMIT " + numberOfItem;
        if ( db != null )
        {
            Cursor cursor = null;
            // A finished track qualifies when its training item id is 0 or more, or its route
            // completion rate is at least 100. insertNewTrackFromFitForRoute stores 100, so its
            // imports qualify; a track with rate 80 and no training id does not, and a NULL in
            // either column fails that column's test.
            cursor = db.query( "tracks", null, "endtime> 0 and ("
                    + "trainingItemID >= 0 OR "
                    + "routeCompletionRate >= 100 ) ", null,
                    null, null, limitStr );
            if ( cursor != null && cursor.moveToFirst() && cursor.getCount() > 0 )
            {
                SummaryColIndex colIndex = new SummaryColIndex( cursor );
                do
                {
                    listData.add( createSummaryRecordData( cursor, colIndex ) );
                }
                while ( cursor.moveToNext() );
            }
            cursor.close();
        }
        return listData;
    }

    /**
     * Looks up one track by id, finished or not, with summary fields only; returns null when no
     * row matches. The id is compared with LIKE against its decimal text, which for a digits-only
     * argument behaves as an exact match.
     */
    public RecordData readSummaryRecordDataForTrackID( long trackID )
    {
        final String selection = ActivityTrack._ID + " LIKE ?";
        final String[] selectionArgs = new String[]{String.valueOf( trackID )};
        RecordData record = null;
        final SQLiteDatabase db = getReadableDatabase();
        if ( db != null )
        {
            Cursor cursor = null;
            cursor = db.query( "tracks", null, selection, selectionArgs, null, null, null );
            if ( cursor != null && cursor.moveToFirst() && cursor.getCount() > 0 )
            {
                SummaryColIndex colIndex = new SummaryColIndex( cursor );
                record = createSummaryRecordData( cursor, colIndex );
            }
            cursor.close();
        }
        return record;
    }

    /**
     * Same lookup as readSummaryRecordDataForTrackID, then adds points, including timestamps, and
     * laps through loadWaypointForTrackID and loadLapForTrackID; null when the id does not exist.
     */
    public RecordData readRecordDataForTrackID( long trackID )
    {
        final String selection = ActivityTrack._ID + " LIKE ?";
        final String[] selectionArgs = new String[]{String.valueOf( trackID )};
        RecordData record = null;
        final SQLiteDatabase db = getReadableDatabase();
        if ( db != null )
        {
            Cursor cursor = null;
            cursor = db.query( "tracks", null, selection, selectionArgs, null, null, null );
            if ( cursor != null && cursor.moveToFirst() && cursor.getCount() > 0 )
            {
                SummaryColIndex colIndex = new SummaryColIndex( cursor );
                record = createSummaryRecordData( cursor, colIndex );
            }
            cursor.close();
        }
        if ( record == null )
        {
            return null;
        }
        else
        {
            loadWaypointForTrackID( record );
            loadLapForTrackID( record );
        }
        return record;
    }

    public RecordData readSummaryRecordDataForEventRouteID( String eventRouteID )
    {
        // Ordering by _ID descending with LIMIT 1 picks the row inserted last, so when an event
        // route was ridden more than once only the newest finished result comes back, or null if
        // there is none.
        final String orderStr = ActivityTrack._ID + " desc LIMIT 1";
        final String selection = "eventRouteID = ? ";
        final String[] selectionArgs = new String[]{eventRouteID};
        RecordData record = null;
        final SQLiteDatabase db = getReadableDatabase();
        if ( db != null )
        {
            Cursor cursor = null;
            cursor = db.query( "tracks", null, selection + " and endtime>0", selectionArgs, null, null, orderStr );
            if ( cursor != null && cursor.moveToFirst() && cursor.getCount() > 0 )
            {
                SummaryColIndex colIndex = new SummaryColIndex( cursor );
                record = createSummaryRecordData( cursor, colIndex );
            }
            cursor.close();
        }
        return record;
    }

    /**
     * Same rule as the event route lookup, applied to eventTrainID: the last inserted finished
     * track for that id, or null.
     */
    public RecordData readSummaryRecordDataForEventTrainID( String eventTrainID )
    {
        final String orderStr = ActivityTrack._ID + " desc LIMIT 1";
        final String selection = "eventTrainID = ? ";
        final String[] selectionArgs = new String[]{eventTrainID};
        RecordData record = null;
        final SQLiteDatabase db = getReadableDatabase();
        if ( db != null )
        {
            Cursor cursor = null;
            cursor = db.query( "tracks", null, selection + " and endtime>0", selectionArgs, null, null, orderStr );
            if ( cursor != null && cursor.moveToFirst() && cursor.getCount() > 0 )
            {
                SummaryColIndex colIndex = new SummaryColIndex( cursor );
                record = createSummaryRecordData( cursor, colIndex );
            }
            cursor.close();
        }
        return record;
    }


    /**
     * Fills the per-point series of one RecordData from its waypoints: distance, speed, heart
     * rate, cadence, power, altitude, temperature, position and time are appended row by row in
     * the order SQLite returns them, since the query has no ORDER BY. Values are read as doubles
     * and narrowed, so a heart rate of 142.8 is added as 142.
     */
    private void loadWaypointForTrackID( RecordData record )
    {
        final String selection = "tracksegment" + " = ? ";
        final String[] selectionArgs = new String[]{String.valueOf( record.trackID )};
        final SQLiteDatabase db = getReadableDatabase();
        Cursor gpsCursor = db.query( "waypoints", null, selection, selectionArgs, null, null, null );
        double totalAltitude = 0;
        int altitudePointCount = 0;
        if ( gpsCursor != null && gpsCursor.moveToFirst() && gpsCursor.getCount() > 0 )
        {
            int idx_distance = gpsCursor.getColumnIndex( "distance" );
            int idx_speed = gpsCursor.getColumnIndex( "speed" );
            int idx_heartrate = gpsCursor.getColumnIndex( "heartrate" );
            int idx_cadence = gpsCursor.getColumnIndex( "cadence" );
            int idx_power = gpsCursor.getColumnIndex( "power" );
            int idx_altitude = gpsCursor.getColumnIndex( "altitude" );
            int idx_temperature = gpsCursor.getColumnIndex( "temperature" );
            int idx_latitude = gpsCursor.getColumnIndex( "latitude" );
            int idx_longitude = gpsCursor.getColumnIndex( "longitude" );
            int idx_time = gpsCursor.getColumnIndex( "time" );
            do
            {
                LatLong geo_point = new LatLong( gpsCursor.getDouble( idx_latitude ), gpsCursor.getDouble( idx_longitude ) );
                double v = gpsCursor.getDouble( idx_altitude );
                // Every row counts toward the average, including points whose altitude was stored
                // as 0 or -1. Example: altitudes 10, 20 and -1 give (10 + 20 - 1) / 3, about 9.67.
                totalAltitude += v;
                altitudePointCount++;
                record.addDistance( (float) gpsCursor.getDouble( idx_distance ) );
                record.addSpeed( (float) gpsCursor.getDouble( idx_speed ) );
                record.addHeartRate( (int) gpsCursor.getDouble( idx_heartrate ) );
                record.addCadence( (int) gpsCursor.getDouble( idx_cadence ) );
                record.addPower( (int) gpsCursor.getDouble( idx_power ) );
                record.addAltitude( (float) v );
                record.addTemperature( (float) gpsCursor.getDouble( idx_temperature ) );
                record.addLocation( geo_point );
                record.addTimeMS( gpsCursor.getLong( idx_time ) );
            }
            while ( gpsCursor.moveToNext() );
        }
        gpsCursor.close();
        // Called after the series are filled, and also for a track with no points, so the zone
        // percentages are worked out from whatever series the record holds.
        record.calculateZoneTargetPercent();
        if ( altitudePointCount > 0 )
        {
            // average altitude
            record.avgAltitude = (float) ( totalAltitude / altitudePointCount );
        }
        else
        {
            // No waypoints
            record.avgAltitude = 0f;
        }
    }

    /**
     * Appends one LapData per Laps row of the track. timertime is treated as milliseconds and
     * divided with integer division, so 65500 becomes 65 s; avgspeed is stored in km/h and divided
     * by 3.6, so 36 km/h becomes 10 m/s. The column positions are looked up again on each row but
     * do not change within a cursor.
     */
    private void loadLapForTrackID( RecordData newRecord )
    {
        final String selection = "tracksegment" + " = ? ";
        final String[] selectionArgs = new String[]{String.valueOf( newRecord.trackID )};
        Cursor cursor;
        final SQLiteDatabase db = getReadableDatabase();
        cursor = db.query( "Laps" , null , selection,
                selectionArgs , null, null, null );
        if ( cursor != null && cursor.moveToFirst()
                && cursor.getCount() > 0 )
        {
            int timer_index = 0, dis_index = 0, avgspeed_index = 0;
            do
            {
                timer_index = cursor
                        .getColumnIndex( "timertime" );
                dis_index = cursor
                        .getColumnIndex( "distance" );
                avgspeed_index = cursor
                        .getColumnIndex( "avgspeed" );
                RecordData.LapData lapData = new RecordData.LapData();
                lapData.duration = cursor.getLong( timer_index ) / 1000;
                lapData.distance = (float) cursor.getDouble( dis_index );
                lapData.avgSpeed = (float) cursor.getDouble( avgspeed_index ) / 3.6f;
                newRecord.addLap( lapData );
            }
            while ( cursor.moveToNext() );
        }
        cursor.close();
    }

    /**
     * Batch form of loadWaypointForTrackID, with one waypoint query per record. Unlike the
     * single-track version it does not append timestamps, so records loaded this way get positions
     * and sensor series but no time series.
     */
    private void loadWaypointData( List<RecordData> dataList )
    {
        for ( RecordData record : dataList )
        {
            String selection = "tracksegment" + " = ? ";
            String[] selectionArgs = new String[]{String.valueOf( record.trackID )};
            final SQLiteDatabase db = getReadableDatabase();
            Cursor gpsCursor = db.query( "waypoints" , null , selection ,
                    selectionArgs , null , null , null );
            double totalAltitude = 0;
            int altitudePointCount = 0;
            if ( gpsCursor != null && gpsCursor.moveToFirst()
                    && gpsCursor.getCount() > 0 )
            {
                int idx_distance = gpsCursor.getColumnIndex( "distance" );
                int idx_speed = gpsCursor.getColumnIndex( "speed" );
                int idx_heartrate = gpsCursor.getColumnIndex( "heartrate" );
                int idx_cadence = gpsCursor.getColumnIndex( "cadence" );
                int idx_power = gpsCursor.getColumnIndex( "power" );
                int idx_altitude = gpsCursor.getColumnIndex( "altitude" );
                int idx_temperature = gpsCursor.getColumnIndex( "temperature" );
                int idx_latitude = gpsCursor.getColumnIndex( "latitude" );
                int idx_longitude = gpsCursor.getColumnIndex( "longitude" );

                double altitude;
                do
                {
                    LatLong geo_point = new LatLong( gpsCursor
                            .getDouble( idx_latitude ), gpsCursor
                            .getDouble( idx_longitude ) );
                    altitude = gpsCursor.getDouble( idx_altitude );
                    altitudePointCount++;
                    record.addDistance( (float) gpsCursor.getDouble( idx_distance ) );
                    record.addSpeed( (float) gpsCursor.getDouble( idx_speed ) );
                    record.addHeartRate( (int) gpsCursor.getDouble( idx_heartrate ) );
                    totalAltitude += altitude;
                    record.addCadence( (int) gpsCursor.getDouble( idx_cadence ) );
                    record.addPower( (int) gpsCursor.getDouble( idx_power ) );
                    record.addAltitude( (float) altitude );
                    record.addTemperature( (float) gpsCursor.getDouble( idx_temperature ) );
                    record.addLocation( geo_point );
                }
                while ( gpsCursor.moveToNext() );
            }
            gpsCursor.close();
            record.calculateZoneTargetPercent();
            if ( altitudePointCount > 0 )
            {
                record.avgAltitude = (float) ( totalAltitude / altitudePointCount );
            }
            else
            {
                record.avgAltitude = 0f;
            }
        }
    }



    /**
     * Rebuilds a TrackData for one track id from its tracks row and all its waypoints, without
     * filtering on endtime. Values are read by fixed positions in the projection below, so the
     * column list and every index number have to change together. Any exception returns null; when
     * the id does not exist, a TrackData is still returned with none of the row fields set, after
     * loadWayPointTrackData has run on it.
     */
    public TrackData readTrackDataForTrackID( long trackID )
    {
        TrackData record = null;
        Cursor cursor = null;
        try
        {
            final SQLiteDatabase db = getReadableDatabase();
            String selection = ActivityTrack._ID + " = ? ";
            String[] selectionArgs = new String[]{String.valueOf( trackID )};
            // Positions used below: 0 id, 2 to 9 timing, distance, calories and calibration, 10 to
            // 27 lap running totals, 28 to 31 the averages, which are not read, 32 to 46 maxima
            // and power metrics, 47 to 52 training fields and 53 to 63 device, route, completion
            // rates and eventTrainStartTimeMS. riseheight and dropheight appear twice, at 5 and 6
            // and again at 36 and 37.
            cursor = db.query( "tracks", new String[]{
                            ActivityTrack._ID
                            , "name"
                            , "creationtime"
                            , "pausetime"
                            , "endtime"
                            , "riseheight"
                            , "dropheight"
                            , "distance"
                            , "calories"
                            , "calibration_alt_diff"
                            , "lap_num"
                            , "lap_time"
                            , "lap_pre_time"
                            , "lap_avg_time"
                            , "lap_avg_speed"
                            , "lap_avg_pre_speed"
                            , "lap_max_speed"
                            , "lap_pre_max_speed"
                            , "lap_avg_hr"
                            , "lap_pre_avg_hr"
                            , "lap_max_hr"
                            , "lap_pre_max_hr"
                            , "lap_cadence"
                            , "lap_pre_cadence"
                            , "lap_distance"
                            , "lap_pre_distance"
                            , "lap_count"
                            , "lap_cadence_count"
                            , "avgspeed"
                            , "avgcadence"
                            , "avgpower"
                            , "avgheartrate"
                            , "maxspeed"
                            , "maxcadence"
                            , "maxpower"
                            , "maxheartrate"
                            , "riseheight"
                            , "dropheight"
                            , "maxaltitude"
                            , "minaltitude"
                            , "normalized_power"
                            , "training_stress_score"
                            , "intensity_facor"
                            , "avg_right_ppp"
                            , "max_power20min"
                            , "maxtemperature"
                            , "avgtemperature"
                            , "trainingItemID"
                            , "trainingName"
                            , "trainingMaxHeart"
                            , "trainingThresholdHR"
                            , "trainingThresholdSpeed"
                            , "trainingFTP"
                            , "fitSerialNumber"
                            , "fitProductName"
                            , "fitProductID"
                            , "routeID"
                            , "trainingCompletionRate"
                            , "routeCompletionRate"
                            , "fitProductBrand"
                            , "fitProductModel"
                            , "fitProductDeviceName"
                            , "fitProductAppName"
                            , "eventTrainStartTimeMS"
                    }, selection, selectionArgs, null, null, null );
            if ( cursor != null )
            {
                record = new TrackData();
                // moveToNext on a fresh cursor moves to the first row, so at most one row is read;
                // without a row the new TrackData keeps its initial values.
                if ( cursor.moveToNext() )
                {
                    record.mId = cursor.getInt( 0 );
                    record.mStartTime = cursor.getLong( 2 );
                    record.mPauseTime = cursor.getLong( 3 );
                    record.mEndTime = cursor.getLong( 4 );
                    record.mRiseHeight = cursor.getLong( 5 );
                    record.mDropHeight = cursor.getLong( 6 );

                    record.mTripDist = cursor.getDouble( 7 );
                    record.mCalories = cursor.getLong( 8 );
                    record.mCalibrationAltDiff = cursor.getDouble( 9 );

                    record.mLapNum = cursor.getInt( 10 );
                    record.mLapTimerTime = cursor.getLong( 11 );
                    record.mLapPreTime = cursor.getLong( 12 );
                    record.mLapAvgTime = cursor.getInt( 13 );

                    record.mLapTotalSpeed = cursor.getDouble( 14 );
                    record.mLapAvgPreSpeed = cursor.getDouble( 15 );
                    record.mLapMaxSpeed = cursor.getDouble( 16 );
                    record.mLapPreMaxSpeed = cursor.getDouble( 17 );

                    record.mLapTotalHeartRate = cursor.getDouble( 18 );
                    record.mLapAvgPreHeartRate = cursor.getDouble( 19 );
                    record.mLapMaxHeartRate = cursor.getDouble( 20 );
                    record.mLapPreMaxHeartRate = cursor.getDouble( 21 );

                    record.mLapTotalCandence = cursor.getDouble( 22 );
                    record.mLapAvgPreCandence = cursor.getDouble( 23 );

                    record.mLapDistance = cursor.getDouble( 24 );
                    record.mLapPreDistance = cursor.getDouble( 25 );

                    record.mLapCount = cursor.getInt( 26 );
                    record.mLapCandenceCount = cursor.getInt( 27 );

                    // Starting at 32, the maxspeed position, skips the four average columns at 28
                    // to 31; the counter then advances once per read, so inserting a projection
                    // column anywhere before trainingFTP shifts every value read after it.
                    int columnIndex = 32;
                    record.mMaxSpeed = cursor.getDouble( columnIndex++ );
                    record.mMaxCandence = cursor.getDouble( columnIndex++ );
                    record.mMaxPower = cursor.getDouble( columnIndex++ );
                    record.mMaxHeartRate = cursor.getDouble( columnIndex++ );
                    // This second read of riseheight and dropheight, from positions 36 and 37 as
                    // doubles, replaces the long values read from 5 and 6 above.
                    record.mRiseHeight = cursor.getDouble( columnIndex++ );
                    record.mDropHeight = cursor.getDouble( columnIndex++ );
                    record.mMaxAltitude = cursor.getDouble( columnIndex++ );
                    record.mMinAltitude = cursor.getDouble( columnIndex++ );
                    record.mNP = cursor.getDouble( columnIndex++ );
                    record.mTSS = cursor.getDouble( columnIndex++ );
                    record.mIF = cursor.getDouble( columnIndex++ );
                    record.mAvgRightPedalPowerPercentage = cursor.getInt( columnIndex++ );
                    record.mMaxPower20Min = cursor.getDouble( columnIndex++ );
                    record.mMaxTemperature = cursor.getDouble( columnIndex++ );
                    // avgtemperature is not read
                    columnIndex++;

                    record.mTrainingItemID = cursor.getLong( columnIndex++ );
                    record.mTrainingName = cursor.getString( columnIndex++ );
                    record.mTrainingMaxHR = cursor.getInt( columnIndex++ );
                    record.mTrainingThresholdHR = cursor.getInt( columnIndex++ );
                    record.mTrainingThresholdSpeed = cursor.getFloat( columnIndex++ );
                    record.mTrainingFTP = cursor.getInt( columnIndex++ );

                    // From here the positions are fixed numbers again; after trainingFTP at 52 the
                    // counter stands at 53, so both styles point at the same columns while the
                    // projection stays as it is.
                    record.fitSerialNumber = cursor.getLong( 53 );
                    record.fitProductName = cursor.getString( 54 );
                    record.fitProductID = cursor.getString( 55 );
                    record.routeID = cursor.getString( 56 );
                    record.mTrainingCompleteRate = cursor.getFloat( 57 );
                    record.mRouteCompleteRate = cursor.getFloat( 58 );
                    record.fitProductBrand = cursor.getString( 59 );
                    record.fitProductModel = cursor.getString( 60 );
                    record.fitProductDeviceName = cursor.getString( 61 );
                    record.fitProductAppName = cursor.getString( 62 );
                    record.eventTrainStartTimeMS = cursor.getLong( 63 );
                }
                // Runs for a found row and for the empty record alike; it fills the point list and
                // running sums, but not the current-lap counters or NP, IF and TSS that
                // restoreWayPointTrackData also computes.
                loadWayPointTrackData( record );
            }
        }
        catch ( Exception e )
        {
            // A failure in the query or the reads returns null; the finally block still closes the
            // cursor after this return.
            return null;
        }
        finally
        {
            if ( cursor != null )
            {
                cursor.close();
            }
        }
        return record;
    }

    /**
     * Finds the most recently inserted track for an event route or, when no route id is given, for
     * an event train, and rebuilds its state including lap start and power metrics, whether or not
     * the track has ended. Returns null when both ids are empty, when no row matches, or when
     * anything throws.
     */
    public TrackData restoreTrackData( final String eventRouteID , final String eventTrainID )
    {
        // TextUtils.isEmpty is true for null and for the empty string, so both count as missing.
        if ( TextUtils.isEmpty( eventRouteID ) && TextUtils.isEmpty( eventTrainID ) )
        {
            return null;
        }
        TrackData record = null;
        Cursor cursor = null;
        try
        {
            final SQLiteDatabase db = getReadableDatabase();
            // The route id takes priority: when both ids are present only eventRouteID is used.
            // Example: ("r1", "t1") selects on eventRouteID = r1, while (null, "t1") selects on
            // eventTrainID = t1.
            final String selection = TextUtils.isEmpty( eventRouteID ) ?
                    ( "eventTrainID = ? ") :
                    ( "eventRouteID = ? ") ;
            // _ID descending with LIMIT 1 picks the last row inserted for that event; unlike
            // readSummaryRecordDataForEventRouteID there is no endtime>0 test, so an activity
            // still at endtime -1 is found.
            final String limitStr = ActivityTrack._ID + " desc LIMIT 1";
            final String[] selectionArgs = TextUtils.isEmpty( eventRouteID ) ?
                    new String[]{ eventTrainID } : new String[]{ eventRouteID };

            cursor = db.query( "tracks", new String[]{
                            ActivityTrack._ID, "name",
                            "creationtime",
                            "pausetime",
                            "endtime",
                            "riseheight",
                            "dropheight",
                            "distance",
                            "calories",
                            "calibration_alt_diff",
                            "lap_num",
                            "lap_time",
                            "lap_pre_time",
                            "lap_avg_time",
                            "lap_avg_speed",
                            "lap_avg_pre_speed",
                            "lap_max_speed",
                            "lap_pre_max_speed",
                            "lap_avg_hr",
                            "lap_pre_avg_hr",
                            "lap_max_hr",
                            "lap_pre_max_hr",
                            "lap_cadence",
                            "lap_pre_cadence",
                            "lap_distance",
                            "lap_pre_distance",
                            "lap_count",
                            "lap_cadence_count",
                            "avgspeed",
                            "avgcadence",
                            "avgpower",
                            "avgheartrate",
                            "maxspeed",
                            "maxcadence",
                            "maxpower",
                            "maxheartrate",
                            "riseheight",
                            "dropheight",
                            "maxaltitude",
                            "minaltitude",
                            "normalized_power",
                            "training_stress_score",
                            "intensity_facor",
                            "avg_right_ppp",
                            "max_power20min",
                            "maxtemperature",
                            "avgtemperature",
                            "trainingItemID",
                            "trainingName",
                            "trainingMaxHeart",
                            "trainingThresholdHR",
                            "trainingThresholdSpeed",
                            "trainingFTP",
                            "fitSerialNumber",
                            "fitProductName",
                            "fitProductID",
                            "routeID",
                            "trainingCompletionRate",
                            "routeCompletionRate",
                            "fitProductBrand",
                            "fitProductModel",
                            "fitProductDeviceName",
                            "fitProductAppName",
                            "userDataFTP" } , selection, selectionArgs, null, null, limitStr );
            // The projection matches readTrackDataForTrackID up to position 62, so the same fixed
            // indexes apply; position 63 here is userDataFTP rather than eventTrainStartTimeMS.
            if ( cursor != null && cursor.moveToNext() )
            {
                record = new TrackData();

                int userFTP = 0 ;
                record.mId = cursor.getInt( 0 );
                record.mStartTime = cursor.getLong( 2 );
                record.mPauseTime = cursor.getLong( 3 );
                record.mEndTime = cursor.getLong( 4 );
                record.mRiseHeight = cursor.getLong( 5 );
                record.mDropHeight = cursor.getLong( 6 );

                record.mTripDist = cursor.getDouble( 7 );
                record.mCalories = cursor.getLong( 8 );
                record.mCalibrationAltDiff = cursor.getDouble( 9 );

                record.mLapNum = cursor.getInt( 10 );
                record.mLapTimerTime = cursor.getLong( 11 );
                record.mLapPreTime = cursor.getLong( 12 );
                record.mLapAvgTime = cursor.getInt( 13 );

                record.mLapTotalSpeed = cursor.getDouble( 14 );
                record.mLapAvgPreSpeed = cursor.getDouble( 15 );
                record.mLapMaxSpeed = cursor.getDouble( 16 );
                record.mLapPreMaxSpeed = cursor.getDouble( 17 );

                record.mLapTotalHeartRate = cursor.getDouble( 18 );
                record.mLapAvgPreHeartRate = cursor.getDouble( 19 );
                record.mLapMaxHeartRate = cursor.getDouble( 20 );
                record.mLapPreMaxHeartRate = cursor.getDouble( 21 );

                record.mLapTotalCandence = cursor.getDouble( 22 );
                record.mLapAvgPreCandence = cursor.getDouble( 23 );

                record.mLapDistance = cursor.getDouble( 24 );
                record.mLapPreDistance = cursor.getDouble( 25 );

                record.mLapCount = cursor.getInt( 26 );
                record.mLapCandenceCount = cursor.getInt( 27 );

                int columnIndex = 32;
                record.mMaxSpeed = cursor.getDouble( columnIndex++ );
                record.mMaxCandence = cursor.getDouble( columnIndex++ );
                record.mMaxPower = cursor.getDouble( columnIndex++ );
                record.mMaxHeartRate = cursor.getDouble( columnIndex++ );
                record.mRiseHeight = cursor.getDouble( columnIndex++ );
                record.mDropHeight = cursor.getDouble( columnIndex++ );
                record.mMaxAltitude = cursor.getDouble( columnIndex++ );
                record.mMinAltitude = cursor.getDouble( columnIndex++ );
                record.mNP = cursor.getDouble( columnIndex++ );
                record.mTSS = cursor.getDouble( columnIndex++ );
                record.mIF = cursor.getDouble( columnIndex++ );
                record.mAvgRightPedalPowerPercentage = cursor.getInt( columnIndex++ );
                record.mMaxPower20Min = cursor.getDouble( columnIndex++ );
                record.mMaxTemperature = cursor.getDouble( columnIndex++ );
                // avgtemperature is not read
                columnIndex++;

                record.mTrainingItemID = cursor.getLong( columnIndex++ );
                record.mTrainingName = cursor.getString( columnIndex++ );
                record.mTrainingMaxHR = cursor.getInt( columnIndex++ );
                record.mTrainingThresholdHR = cursor.getInt( columnIndex++ );
                record.mTrainingThresholdSpeed = cursor.getFloat( columnIndex++ );
                record.mTrainingFTP = cursor.getInt( columnIndex++ );

                record.fitSerialNumber = cursor.getLong( 53 );
                record.fitProductName = cursor.getString( 54 );
                record.fitProductID = cursor.getString( 55 );
                record.routeID = cursor.getString( 56 );
                record.mTrainingCompleteRate = cursor.getFloat( 57 );
                record.mRouteCompleteRate = cursor.getFloat( 58 );
                record.fitProductBrand = cursor.getString( 59 );
                record.fitProductModel = cursor.getString( 60 );
                record.fitProductDeviceName = cursor.getString( 61 );
                record.fitProductAppName = cursor.getString( 62 );

                // The user FTP stored with the track becomes the divisor for the intensity factor
                // and the FTP given to the TSS calculation in restoreWayPointTrackData.
                userFTP = cursor.getInt( 63 );

                // Order matters: restoreLapTrackData sets mLapStartTime, which
                // restoreWayPointTrackData compares each point's time against to decide whether
                // the point belongs to the current lap.
                restoreLapTrackData( record );
                restoreWayPointTrackData( record , userFTP );
            }
        }
        catch ( Exception e )
        {
            return null;
        }
        finally
        {
            if ( cursor != null )
            {
                cursor.close();
            }
        }
        return record;
    }

    /**
     * Sets trackData.mLapStartTime to the endtime of the track's lap with the highest
     * ActivityLap._ID, or to the track start time when the track has no laps. LIMIT 1 means the
     * loop below runs at most once.
     */
    private void restoreLapTrackData( TrackData trackData )
    {
        String selection = "tracksegment" + " = ? ";
        String[] selectionArgs = new String[]{String.valueOf( trackData.mId )};
        Cursor cursor;
        final SQLiteDatabase db = getReadableDatabase();
        String lastEndTime = ActivityLap._ID + " desc LIMIT 1";
        cursor = db.query( "Laps" , null , selection,
                selectionArgs , null, null, lastEndTime );
        if ( cursor != null && cursor.moveToFirst()
                && cursor.getCount() > 0 )
        {
            int end_index = 0 ;
            do
            {
                end_index = cursor.getColumnIndex( "endtime" );
                // The current lap begins where that last stored lap ended, so points with a time
                // at or after this value are treated as current-lap points.
                trackData.mLapStartTime = cursor.getLong( end_index );
            }
            while ( cursor.moveToNext() );
        }
        else
        {
            trackData.mLapStartTime = trackData.mStartTime;
        }
        cursor.close();
    }

    /**
     * Loads every point of trackData's track into mLogData and mLatLongArray and rebuilds running
     * sums, counts, current-lap figures and power metrics. A value below 0 marks a missing
     * reading: the point is still kept in mLogData, but that value is left out of its total and
     * count. Exceptions are printed and swallowed, so the caller keeps whatever was accumulated
     * before the failure.
     */
    private void restoreWayPointTrackData( TrackData trackData , int userFTP )
    {
        Cursor cursor = null;
        try
        {
            final SQLiteDatabase db = getReadableDatabase();
            final String selection = "tracksegment" + " = ? ";
            final String[] selectionArgs = new String[]{String.valueOf( trackData.mId )};
            final String[] column = new String[]{ "latitude" , "longitude" , "speed" , "time", "accuracy",
                    "altitude" , "bearing", "slope" , "heartrate" , "cadence" , "power" , "temperature" , "distance" ,
                    "LeftPS" , "RightPS" , "LeftTE"  , "RightTE" , "RightPEDAL" };
            cursor = db.query( "waypoints", column, selection, selectionArgs, null, null, null );
            if ( cursor == null )
            {
                return;
            }
            while ( cursor.moveToNext() )
            {
                LogData logData = new LogData();
                double tmp_lat = cursor.getDouble( 0 ) ;
                double tmp_long = cursor.getDouble( 1 ) ;
                // Only the exact pair -1, -1 that storeLocation writes for a missing position
                // becomes null; a point with just one coordinate equal to -1 keeps its LatLong.
                if ( tmp_lat == -1 && tmp_long == -1 )
                {
                    logData.mLatLong = null ;
                }
                else
                {
                    logData.mLatLong = new LatLong( cursor.getDouble( 0 ) , cursor.getDouble( 1 ) ) ;
                }
                logData.mSpeed = cursor.getDouble( 2 );
                logData.mTime = cursor.getLong( 3 );
                logData.mAccuracy = (float) cursor.getDouble( 4 );
                logData.mAltitude = cursor.getDouble( 5 );
                logData.mBearing = (float) cursor.getDouble( 6 );
                logData.mSlope = cursor.getDouble( 7 );
                logData.mHeartRate = cursor.getDouble( 8 );
                logData.mCadence = cursor.getDouble( 9 );
                logData.mPower = cursor.getDouble( 10 );
                logData.mTemperature = cursor.getDouble( 11 );
                logData.mDistance = cursor.getDouble( 12 );
                logData.mLeftPS = cursor.getDouble( 13 );
                logData.mRightPS = cursor.getDouble( 14 );
                logData.mLeftTE = cursor.getDouble( 15 );
                logData.mRightTE = cursor.getDouble( 16 );
                logData.mRightPedal = cursor.getInt( 17 );

                // Example: heart rates 120, -1 and 140 add 260 to mTotalHeartRate and 2 to
                // mLogHeartRateCount further down, while all three points stay in mLogData.
                // mTotalTemperature has no matching count in this method.
                if ( logData.mHeartRate >= 0 )
                {
                    trackData.mTotalHeartRate += logData.mHeartRate;
                }
                if ( logData.mPower >= 0 )
                {
                    trackData.mTotalPower += logData.mPower;
                }
                if ( logData.mCadence >= 0 )
                {
                    trackData.mTotalCandence += logData.mCadence;
                }
                if ( logData.mSpeed >= 0 )
                {
                    trackData.mTotalSpeed += logData.mSpeed;
                }
                if ( logData.mTemperature >= 0 )
                {
                    trackData.mTotalTemperature += logData.mTemperature;
                }
                if ( logData.mLeftPS >= 0 )
                {
                    trackData.mTotalLeftPS += (double) logData.mLeftPS;
                    trackData.mLogLeftPSCount++;
                }
                if ( logData.mRightPS >= 0 )
                {
                    trackData.mTotalRightPS += (double) logData.mRightPS;
                    trackData.mLogRightPSCount++;
                }
                if ( logData.mLeftTE >= 0 )
                {
                    trackData.mTotalLeftTE += (double) logData.mLeftTE;
                    trackData.mLogLeftTECount++;
                }
                if ( logData.mRightTE >= 0 )
                {
                    trackData.mTotalRightTE += (double) logData.mRightTE;
                    trackData.mLogRightTECount++;
                }
                if ( logData.mRightPedal >= 0 )
                {
                    trackData.mTotalRightPedal += (double) logData.mRightPedal;
                    trackData.mLogRightPedalPowerPercentCount++;
                }
                // A speed of 0 or more raises both mSpeedTimeCount and mLogSpeedCount, so the two
                // move in step.
                if ( logData.mSpeed >= 0 )
                {
                    trackData.mSpeedTimeCount++;
                    trackData.mLogSpeedCount++;
                }
                if ( logData.mPower >= 0 )
                {
                    trackData.mLogPowerCount++;
                }
                if ( logData.mCadence >= 0 )
                {
                    trackData.mLogCandenceCount++;
                }
                if ( logData.mHeartRate >= 0 )
                {
                    trackData.mLogHeartRateCount++;
                }

                // Points at or after mLapStartTime belong to the current lap: their cadence and
                // power can raise the lap maxima, and their non-negative readings raise the lap
                // sample counts. A point exactly at the lap start time counts for the new lap.
                if ( logData.mTime >= trackData.mLapStartTime )
                {
                    if ( logData.mCadence > trackData.mLapMaxCadence )
                    {
                        trackData.mLapMaxCadence = logData.mCadence;
                    }
                    if ( logData.mPower > trackData.mLapMaxPower )
                    {
                        trackData.mLapMaxPower = logData.mPower;
                    }
                    if ( logData.mHeartRate >= 0 )
                    {
                        trackData.mLapHeartRateCount++;
                    }
                    if ( logData.mSpeed >= 0 )
                    {
                        trackData.mLapSpeedCount++;
                    }
                    if ( logData.mPower >= 0 )
                    {
                        trackData.mLapPowerCount++;
                    }
                    if ( logData.mCadence >= 0 )
                    {
                        trackData.mLapCandenceCount++;
                    }
                }

                trackData.mLogData.add( logData );
                trackData.mLatLongArray.add( logData.mLatLong );
                // Each point adds one power sample to m_ListPower20Min, with a missing reading
                // counted as 0 and fractions dropped, so -1 becomes 0 and 250.7 becomes 250; the
                // list therefore stays as long as mLogData.
                double tmpValue = ( logData.mPower < 0 ? 0 : (int) logData.mPower );
                trackData.m_ListPower20Min.add( (int)tmpValue );

                //NP/TSS/IF
                if ( trackData.mLogPowerCount <= 30 )
                {
                    // NP, IF and TSS are not computed until more than 30 power samples have been
                    // counted, though the point was already stored above. After that they are
                    // recalculated at each point with power, so the values left on trackData are
                    // those computed at the last point with power.
                    continue;
                }
                if ( logData.mPower >= 0 )
                {
                    double normal_power = FitnessMath.
                            calculateNormalPower( false, trackData );
                    MyLog.v( "normal: " + normal_power );
                    trackData.mNP = normal_power;
                    // userFTP is an int dividing a double, so an FTP of 0 yields an infinite IF,
                    // or NaN when NP is also 0, rather than an exception.
                    double if_value = normal_power / userFTP;
                    trackData.mIF = if_value;
                    MyLog.v( "intensityFactor: " + if_value );

                    double tss_value = FitnessMath.calculateTSS( (double) userFTP, trackData );
                    MyLog.v( "tss: " + tss_value );
                    trackData.mTSS = tss_value;
                }
            }
            // mLogCount and mLogCandenceCount are raised to 1 when no point qualified, so neither
            // is 0 afterwards; other counts, such as mLogPowerCount or mLogHeartRateCount, can
            // still be 0.
            trackData.mLogCount = trackData.mLogData.size();
            if ( trackData.mLogCount == 0 )
            {
                trackData.mLogCount = 1;
            }
            if ( trackData.mLogCandenceCount == 0 )
            {
                trackData.mLogCandenceCount = 1;
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            if ( cursor != null )
            {
                cursor.close();
            }
        }
    }

    /**
     * Variant of restoreWayPointTrackData used by readTrackDataForTrackID: the same per-point
     * parsing, totals and counts, without the current-lap counters, the 20-minute power list or
     * NP, IF and TSS. It needs neither mLapStartTime nor an FTP, so no lap lookup has to run
     * first.
     */
    private void loadWayPointTrackData( TrackData trackData )
    {
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = getReadableDatabase();
            String selection = "tracksegment" + " = ? ";
            String[] selectionArgs = new String[]{String.valueOf( trackData.mId )};
            String[] column = new String[]{ "latitude" , "longitude" , "speed" , "time", "accuracy",
                    "altitude" , "bearing", "slope" , "heartrate" , "cadence" , "power" , "temperature" , "distance" ,
                    "LeftPS" , "RightPS" , "LeftTE"  , "RightTE" , "RightPEDAL" };
            cursor = db.query( "waypoints", column, selection, selectionArgs, null, null, null );
            if ( cursor == null )
            {
                return;
            }
            while ( cursor.moveToNext() )
            {
                LogData logData = new LogData();
                double tmp_lat = cursor.getDouble( 0 ) ;
                double tmp_long = cursor.getDouble( 1 ) ;
                if ( tmp_lat == -1 && tmp_long == -1 )
                {
                    logData.mLatLong = null ;
                }
                else
                {
                    logData.mLatLong = new LatLong( cursor.getDouble( 0 ) , cursor.getDouble( 1 ) ) ;
                }
                logData.mSpeed = cursor.getDouble( 2 );
                logData.mTime = cursor.getLong( 3 );
                logData.mAccuracy = (float) cursor.getDouble( 4 );
                logData.mAltitude = cursor.getDouble( 5 );
                logData.mBearing = (float) cursor.getDouble( 6 );
                logData.mSlope = cursor.getDouble( 7 );
                logData.mHeartRate = cursor.getDouble( 8 );
                logData.mCadence = cursor.getDouble( 9 );
                logData.mPower = cursor.getDouble( 10 );
                logData.mTemperature = cursor.getDouble( 11 );
                logData.mDistance = cursor.getDouble( 12 );
                logData.mLeftPS = cursor.getDouble( 13 );
                logData.mRightPS = cursor.getDouble( 14 );
                logData.mLeftTE = cursor.getDouble( 15 );
                logData.mRightTE = cursor.getDouble( 16 );
                logData.mRightPedal = cursor.getInt( 17 );

                if ( logData.mHeartRate >= 0 )
                {
                    trackData.mTotalHeartRate += logData.mHeartRate;
                }
                if ( logData.mPower >= 0 )
                {
                    trackData.mTotalPower += logData.mPower;
                }
                if ( logData.mCadence >= 0 )
                {
                    trackData.mTotalCandence += logData.mCadence;
                }
                if ( logData.mSpeed >= 0 )
                {
                    trackData.mTotalSpeed += logData.mSpeed;
                }
                if ( logData.mTemperature >= 0 )
                {
                    trackData.mTotalTemperature += logData.mTemperature;
                }
                if ( logData.mLeftPS >= 0 )
                {
                    trackData.mTotalLeftPS += (double) logData.mLeftPS;
                    trackData.mLogLeftPSCount++;
                }
                if ( logData.mRightPS >= 0 )
                {
                    trackData.mTotalRightPS += (double) logData.mRightPS;
                    trackData.mLogRightPSCount++;
                }
                if ( logData.mLeftTE >= 0 )
                {
                    trackData.mTotalLeftTE += (double) logData.mLeftTE;
                    trackData.mLogLeftTECount++;
                }
                if ( logData.mRightTE >= 0 )
                {
                    trackData.mTotalRightTE += (double) logData.mRightTE;
                    trackData.mLogRightTECount++;
                }
                if ( logData.mRightPedal >= 0 )
                {
                    trackData.mTotalRightPedal += (double) logData.mRightPedal;
                    trackData.mLogRightPedalPowerPercentCount++;
                }
                if ( logData.mSpeed >= 0 )
                {
                    trackData.mSpeedTimeCount++;
                    trackData.mLogSpeedCount++;
                }
                if ( logData.mPower >= 0 )
                {
                    trackData.mLogPowerCount++;
                }
                if ( logData.mCadence >= 0 )
                {
                    trackData.mLogCandenceCount++;
                }
                if ( logData.mHeartRate >= 0 )
                {
                    trackData.mLogHeartRateCount++;
                }
                trackData.mLogData.add( logData );
                trackData.mLatLongArray.add( logData.mLatLong );
            }
            trackData.mLogCount = trackData.mLogData.size();
            if ( trackData.mLogCount == 0 )
            {
                trackData.mLogCount = 1;
            }
            if ( trackData.mLogCandenceCount == 0 )
            {
                trackData.mLogCandenceCount = 1;
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            if ( cursor != null )
            {
                cursor.close();
            }
        }
    }

    /**
     * Batch form of loadLapForTrackID, running one Laps query per record and converting timer time
     * to whole seconds and average speed from km/h to m/s in the same way.
     */
    private void loadLap( List<RecordData> dataList )
    {
        for ( RecordData newRecord : dataList )
        {
            String selection = "tracksegment" + " = ? ";
            String[] selectionArgs = new String[]{String.valueOf( newRecord.trackID )};
            Cursor cursor;
            final SQLiteDatabase db = getReadableDatabase();
            cursor = db.query( "Laps" , null , selection,
                    selectionArgs , null, null, null );
            if ( cursor != null && cursor.moveToFirst()
                    && cursor.getCount() > 0 )
            {
                int timer_index = 0, dis_index = 0, avgspeed_index = 0;
                do
                {
                    timer_index = cursor
                            .getColumnIndex( "timertime" );
                    dis_index = cursor
                            .getColumnIndex( "distance" );
                    avgspeed_index = cursor
                            .getColumnIndex( "avgspeed" );
                    RecordData.LapData lapData = new RecordData.LapData();
                    lapData.duration = cursor.getLong( timer_index ) / 1000;
                    lapData.distance = (float) cursor.getDouble( dis_index );
                    lapData.avgSpeed = (float) cursor.getDouble( avgspeed_index ) / 3.6f;
                    newRecord.addLap( lapData );
                }
                while ( cursor.moveToNext() );
            }
            cursor.close();
        }
    }

    /**
     * Turns the stored Laps rows of a track into FIT LapMesg objects, one per row, in the order
     * SQLite returns them. Returns an empty list when the track has no laps; no exception is
     * caught here, so a failure reaches the caller after the cursor is closed.
     */
    public ArrayList<LapMesg> readLapMesgForLap( long trackID )
    {
        Cursor cursor = null ;
        ArrayList<LapMesg> lapMesgArrayList = new ArrayList<>();
        final SQLiteDatabase db = getReadableDatabase();
        String selection = "tracksegment" + " = ? ";
        String[] selectionArgs = new String[]{ String.valueOf( trackID ) };
        String[] columns = new String[]{
                ActivityLap._ID,
                "endtime",
                "elapsedtime",
                "distance",
                "calories",
                "avgspeed",
                "maxspeed",
                "avgheartrate",
                "maxheartrate",
                "avgcadence",
                "maxcadence",
                "avgpower",
                "maxpower",
                "totalascent",
                "totaldescent",
                "maxaltitude",
                "minaltitude",
                "starttime",
                "timertime"};
        try
        {
            // The columns array fixes the positions read below: 1 endtime, 2 elapsedtime, 3
            // distance, 5 and 6 speeds, 7 to 10 heart rate and cadence, 11 avgpower, 17 starttime
            // and 18 timertime. Positions 4 and 12 to 16, calories, max power, ascent, descent and
            // altitudes, are queried but not copied into the message.
            cursor = db.query( "Laps", columns, selection , selectionArgs , null, null, null );
            if ( cursor == null || !cursor.moveToFirst() )
            {
                return lapMesgArrayList;
            }

            do
            {
                LapMesg lapMesg = new LapMesg();
                // Each message gets FIT local message number 5 and is marked as a lap stop event,
                // and every lap is given the cycling sport.
                lapMesg.setLocalNum( 5 );
                // Stored times are milliseconds turned into java.util.Date and then into the FIT
                // SDK DateTime; the lap end time becomes the message timestamp and starttime the
                // lap start.
                lapMesg.setTimestamp( new DateTime( new Date( cursor.getLong( 1 ) ) ) );
                lapMesg.setEvent( Event.LAP );
                lapMesg.setEventType( EventType.STOP );
                lapMesg.setStartTime( new DateTime( new Date( cursor.getLong( 17 ) ) ) );
                // Durations stored in milliseconds are written in seconds as floats, so an elapsed
                // time of 90500 becomes 90.5 s; unlike loadLapForTrackID, the fraction is kept.
                lapMesg.setTotalElapsedTime( (float) cursor.getFloat( 2 ) / 1000 );
                lapMesg.setTotalTimerTime( (float) cursor.getFloat( 18 ) / 1000 );
                lapMesg.setTotalDistance( (float) cursor.getDouble( 3 ) );
                // Speeds stored in km/h are written in m/s, hence the division by 3.6: 27 km/h
                // becomes 7.5 m/s. Heart rate and cadence are narrowed to short and power to int,
                // dropping any fraction.
                lapMesg.setAvgSpeed( (float) ( cursor.getDouble( 5 ) / 3.6 ) );
                lapMesg.setMaxSpeed( (float) ( cursor.getDouble( 6 ) / 3.6 ) );
                lapMesg.setAvgHeartRate( (short) cursor.getDouble( 7 ) );
                lapMesg.setMaxHeartRate( (short) cursor.getDouble( 8 ) );
                lapMesg.setAvgCadence( (short) cursor.getDouble( 9 ) );
                lapMesg.setMaxCadence( (short) cursor.getDouble( 10 ) );
                lapMesg.setAvgPower( (int) cursor.getDouble( 11 ) );
                lapMesg.setSport( Sport.CYCLING );
                lapMesgArrayList.add( lapMesg );
            }while( cursor.moveToNext() );

        }
        finally
        {
            if ( cursor != null )
            {
                cursor.close();
            }
        }
        return lapMesgArrayList;
    }

    /**
     * Maps the current cursor row of tracks to a summary RecordData using the column positions in
     * index; it reads only this row and does not move the cursor. Point series and laps are not
     * loaded here, and avgAltitude is filled in later only by the waypoint loaders.
     */
    private RecordData createSummaryRecordData( Cursor cursor, SummaryColIndex index )
    {

        int trainingMaxHR = cursor.getInt( index.colIndexTrainingMaxHR );
        int trainingThresholdHR = cursor.getInt( index.colIndexTrainingThresholdHR );
        int trainingFTP = cursor.getInt( index.colIndexTrainingFTP );
        float trainingThresholdSppedms = cursor.getFloat( index.colIndexTrainingSpeed );
        int userFTP = cursor.getInt( index.colIndexUserFTP );
        int userMaxHR = cursor.getInt( index.colIndexUserMaxHR );

        RecordData record = new RecordData();
        long startMillis = cursor.getLong( index.colIndexCreationTime );
        long endMillis = cursor.getLong( index.colIndexEndTime );
        long pauseMillis = cursor.getLong( index.colIndexPauseTime );
        record.setEventRouteID( cursor.getString( index.colIndexEventRouteID ) );
        record.setEventTrainID( cursor.getString( index.colIndexEventTrainID ) );

        record.trackID = cursor.getLong( index.colIndexID );

        record.fitPath = cursor.getString( index.colIndexFitPath );
        record.startTime = new Date( startMillis );
        record.endTime = new Date( endMillis );
        // Times are derived from the stored milliseconds with integer division. Example: creation
        // 0, end 3600000 and pause 600000 give totalTime 3600 s and movingTime 3000 s. For a track
        // still at endtime -1, which the track-id readers can return, creation 1000 gives
        // totalTime (-1 - 1000) / 1000 = -1.
        record.totalTime = ( endMillis - startMillis ) / 1000;
        record.distance = cursor.getFloat( index.colIndexDistance );

        record.movingTime = ( endMillis - startMillis - pauseMillis ) / 1000;
        // Stored speeds are km/h; dividing by 3.6 gives m/s, so 36 km/h reads as 10 m/s. Heart
        // rate, cadence and power are truncated to int.
        record.avgSpeed = (float) cursor.getDouble( index.colIndexAvgSpeed )/3.6f;
        record.maxSpeed = (float) cursor.getDouble( index.colIndexMaxSpeed )/3.6f;
        record.avgHeartRate = (int) cursor.getDouble( index.colIndexAvgHeartRate );
        record.maxHeartRate = (int) cursor.getDouble( index.colIndexMaxHeartRate );
        record.avgCadence = (int) cursor.getDouble( index.colIndexAvgCadence );
        record.maxCadence = (int) cursor.getDouble( index.colIndexMaxCadence );
        record.avgPower = (int) cursor.getDouble( index.colIndexAvgPower );
        record.maxPower = (int) cursor.getDouble( index.colIndexMaxPower );
        // Power metrics are copied only when both average and maximum power are 0 or more; a
        // negative value in either leaves power_NP, power_IF, power_TSS and maxPower20Min as a new
        // RecordData holds them.
        if ( record.avgPower >= 0 && record.maxPower >= 0 )
        {
            double vNp;
            vNp = cursor.getDouble( index.colIndexNP );
            record.power_NP = vNp;
            double vIf;
            vIf = cursor.getDouble( index.colIndexIF );
            record.power_IF = vIf;
            double vTss;
            vTss = cursor.getDouble( index.colIndexTSS );
            record.power_TSS = vTss;
            int tmp = 0;
            tmp = cursor.getInt( index.colIndexMaxPower20Min );
            record.maxPower20Min = (int) tmp;
        }
        // Route & Train Competition
        record.routeID = cursor.getString( index.colIndexRouteID );
        // Completion rates come back as stored: the general FIT import writes the player score or
        // 0, the route import 100.
        record.routeCompletionRate = cursor.getFloat( index.colIndexRouteCompletionRate );
        record.trainingItemID = cursor.getLong( index.colIndexTrainingItemID );
        record.trainingCompletionRate = cursor.getFloat( index.colIndexTrainingCompletionRate );

        record.avgAltitude = 0;
        record.maxAltitude = 0;
        record.avgTemperature = 0;
        record.maxTemperature = 0;
        record.totalAscent = cursor.getInt ( index.colIndexRiseHeight ) ;
        record.totalDescent = cursor.getInt ( index.colIndexDropHeight ) ;
        double totalKiloCaloriel ;
        totalKiloCaloriel = cursor.getDouble( index.colIndexTotalKilocalorie ) ;
        record.totalKilocalorie = totalKiloCaloriel;
        record.normalized_power = 0 ;
        record.training_stress_score = 0.f ;
        record.intensity_factor = 0.f ;
        record.avg_left_pedal_smoothness = 0.f ;
        record.avg_right_pedal_smoothness = 0.f ;
        record.avg_left_torque_effectiveness = 0.f ;
        record.avg_right_torque_effectiveness = 0.f ;
        record.left_right_balance = 0 ;

        // Zone targets come from FitnessMath, which receives the training-specific FTP, threshold
        // HR and max HR together with the user's values stored with the track.
        record.setZonesTargetFTP(FitnessMath.getTargetFTP(trainingFTP, userFTP));
        record.setZonesTargetMaxHR(FitnessMath.getTargetHR(trainingThresholdHR, trainingMaxHR, userMaxHR));

        String productID = cursor.getString( index.colIndexFitProductID ) ;
        String productName = cursor.getString( index.colIndexFitProductName ) ;
        long serialID = cursor.getLong( index.colIndexFitSerialNumber ) ;
        // productID is stored as text; when it is null or not a whole number, Integer.parseInt
        // throws and 55555 is used, so the empty id that startNewTrack writes without ProductInfo
        // ends up as 55555.
        try
        {
            int tmpInt = Integer.parseInt( productID );
            record.fitProductID = tmpInt;
        }
        catch( Exception e )
        {
            record.fitProductID = 55555 ;
        }
        // A negative serial number, such as the -1 that startNewTrack writes without ProductInfo,
        // is replaced by 99999.
        if ( serialID < 0 )
        {
            serialID = 99999 ;
        }
        record.fitSerialNumber = serialID ;

        // Null or empty product names become the text 99999.
        if ( TextUtils.isEmpty( productName ) )
        {
            productName = "99999" ;
        }
        record.fitProductName = productName ;
        int isFromFitValue = cursor.getInt( index.colIndexIsFromFit ) ;
        // Only VALUE_BOOL_YES counts as imported; 0, the upgrade default, and any other number
        // give false.
        record.isFromFit = ( isFromFitValue == VALUE_BOOL_YES );

        return record;
    }

}
