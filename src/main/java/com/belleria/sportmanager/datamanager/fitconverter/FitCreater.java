/*
 * Exports one stored track as a FIT activity file off the main thread. doInBackground reads the
 * track and its laps from the database and has FitEncode write every message in a fixed order. It
 * then saves the file path on the track row and returns it. onPostExecute hands that path to the
 * registered listener together with the same request object, or null if the file could not be
 * opened. The request object is shared with FitEncode, and its export folder path is rewritten in
 * place so that it ends with a slash.
 */
package com.belleria.sportmanager.datamanager.fitconverter;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.garmin.fit.LapMesg;
import com.belleria.sportmanager.datamanager.MyLog;
import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.sportmanager.datamanager.datamodel.LogData;
import com.belleria.sportmanager.datamanager.datamodel.TrackData;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Takes no parameters and reports no progress; the String result is the written file path, or
 * null.
 */
public class FitCreater extends AsyncTask<Void, Integer, String> {

    protected FitEncode m_FitEncode;

    private Context m_AppContext = null;
    private DatabaseHelper m_DatabaseHelper = null;
    private FitCreaterData m_FitCreaterData = null;
    /**
     * Optional; when null, onPostExecute delivers the result to no one.
     */
    private FitCreaterListener m_FitCreaterListener = null;

    public FitCreater(Context appContext, FitCreaterData fitCreaterData) {
        m_FitCreaterData = fitCreaterData;
        m_AppContext = appContext.getApplicationContext();
        m_DatabaseHelper = new DatabaseHelper(m_AppContext.getApplicationContext());
        // FitEncode receives the same request object, so the folder path normalised in exportFit
        // and the user settings are the same for both.
        m_FitEncode = new FitEncode(appContext, fitCreaterData);
    }

    /**
     * Must be set before the task finishes, because onPostExecute reads this field only once, on
     * completion.
     */
    public void setFitCreaterListener(FitCreaterListener fitCreaterListener) {
        m_FitCreaterListener = fitCreaterListener;
    }

    @Override
    protected String doInBackground(Void... params) {
        return exportFit();
    }

    @Override
    protected void onPostExecute(String fitPath) {
        super.onPostExecute(fitPath);
        if(m_FitCreaterListener != null) {
            m_FitCreaterListener.onResult(m_FitCreaterData, fitPath);
        }
    }

    private String exportFit() {
        TrackData trackData = m_DatabaseHelper.readTrackDataForTrackID(m_FitCreaterData.trackID);
        ArrayList<LapMesg> lapMesgList = m_DatabaseHelper.readLapMesgForLap(m_FitCreaterData.trackID);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(trackData.mStartTime);
        // Builds a 14-digit name from the start time: a four-digit year, then two-digit month,
        // day, 24-hour hour, minute and second. Two tracks that start in the same second get the
        // same name, and OpenFileEncoder deletes the older file before writing the newer one.
        String fileName = String.format("%1$tY%2$tm%3$td%4$tH%5$tM%6$tS",cal, cal, cal, cal, cal, cal, cal);
        // For example, "exports" becomes "exports/" and "exports/" stays as it is; the result is
        // written back into the shared request object.
        m_FitCreaterData.exportFolderPath = !m_FitCreaterData.exportFolderPath.endsWith("/") ? m_FitCreaterData.exportFolderPath+"/" : m_FitCreaterData.exportFolderPath;

        String filePath = m_FitCreaterData.exportFolderPath+fileName+".fit";
        // Order of messages: the file id goes first, then the start timer event, every record, the
        // stop event, the laps, the session, the session end event, the activity, and finally the
        // optional workout, training-file and course messages.
        if(m_FitEncode.OpenFileEncoder(filePath)) {
            m_FitEncode.writeActivityFileId(trackData);
            m_FitEncode.writeFileCreatorMesg();
            m_FitEncode.writeProductInfo(trackData);
            m_FitEncode.writeStartMesg(trackData);
            writeRecordWaypoints(trackData);
            m_FitEncode.writeEndMesg(trackData);

            // Lap write to FIT
            for(LapMesg lapMesg : lapMesgList) {
                m_FitEncode.writeLap(lapMesg);
            }

            m_FitEncode.writeSession(trackData);
            m_FitEncode.writeSessionEndMesg(trackData);
            m_FitEncode.writeActivity(trackData);
            m_FitEncode.writeWorkoutMesg(trackData);
            m_FitEncode.writeEventTrainTime(trackData);
            m_FitEncode.writeRouteMesg(trackData);

            m_FitEncode.CloseFileEncoder();
        } else {
            return null;
        }

        // Runs only when the encoder opened, so the track row gets a path to a written file.
        ContentValues values = new ContentValues();
        values.put("fitPath", filePath);
        m_DatabaseHelper.updateTrack(trackData.mId, values);

        MyLog.v("filePath="+filePath);

        return filePath;
    }

    /**
     * Writes one record message per logged sample, in list order, between the start and stop timer
     * events.
     */
    private void writeRecordWaypoints(final TrackData trackData) {

        for(LogData logData : trackData.mLogData) {
            m_FitEncode.writeRecord(logData);
        }
    }

}
