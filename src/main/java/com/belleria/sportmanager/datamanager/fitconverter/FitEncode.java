/*
 * Wraps a FIT SDK FileEncoder to turn one track into a FIT activity file. OpenFileEncoder prepares
 * the target file on external storage and creates the encoder. Each write method builds one
 * message type from TrackData, LogData or the shared request data and appends it to that encoder.
 * CloseFileEncoder finishes the file and asks the media scanner to index it, so the write methods
 * work only between a successful open and the close. Static helpers convert between degrees and
 * semicircles and produce FIT timestamps.
 */
package com.belleria.sportmanager.datamanager.fitconverter;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.TextUtils;

import com.garmin.fit.Activity;
import com.garmin.fit.ActivityMesg;
import com.garmin.fit.ActivityType;
import com.garmin.fit.CourseMesg;
import com.garmin.fit.DateTime;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventType;
import com.garmin.fit.FileCreatorMesg;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.LapMesg;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionTrigger;
import com.garmin.fit.SoftwareMesg;
import com.garmin.fit.Sport;
import com.garmin.fit.TimerTrigger;
import com.garmin.fit.TrainingFileMesg;
import com.garmin.fit.WorkoutMesg;
import com.garmin.fit.ZonesTargetMesg;
import com.belleria.sportmanager.datamanager.MyLog;
import com.belleria.sportmanager.datamanager.datamodel.LogData;
import com.belleria.sportmanager.datamanager.datamodel.TrackData;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;

public class FitEncode {
	/**
	 * Semicircles per degree (2^31 / 180); semi2deg divides by it.
	 */
	private static final double SEMICIRCLE_FACTOR = ((java.lang.Math.pow(2, 31)) / 180);
	/**
	 * Degrees per semicircle, the reciprocal of SEMICIRCLE_FACTOR; deg2semi divides by it.
	 */
	private static final double DEGREES_FACTOR = 180 / java.lang.Math.pow(2, 31);

	private File mFile;
	private String mFilePath;
	private Context mContext;

	/**
	 * Null until OpenFileEncoder succeeds; every write method uses it directly.
	 */
	public FileEncoder mEncoder;

    /**
     * Supplies the software version and the user FTP and maximum heart rate, which serve as
     * fallbacks for the zones target.
     */
    private FitCreaterData m_FitCreaterData = null;

	protected FitEncode(Context appContext, FitCreaterData fitCreaterData) {
		MyLog.v(String.format("FIT Encode - Protocol %d.%d Profile %.2f %s\n",
				com.garmin.fit.Fit.PROTOCOL_VERSION_MAJOR, com.garmin.fit.Fit.PROTOCOL_VERSION_MINOR,
				20.76,
				"Release"));

        m_FitCreaterData = fitCreaterData;
		// Kept for the media scanner calls made after a close or a rename.
		mContext = appContext;
	}

	/**
	 * Returns false if external storage is not mounted, if creating the folder or file throws, or
	 * if the encoder constructor throws. mFilePath is set before any of these checks, and mFile is
	 * set even when the encoder later fails.
	 */
	public boolean OpenFileEncoder(String filePath) {
		mFilePath = filePath;
		try {
			// When storage is not mounted, nothing is created and the caller gets false.
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				return false;
			}
			
			mFile = new File(mFilePath);
			if(!mFile.getParentFile().exists()) {
				mFile.getParentFile().mkdirs();
			}
			
			// An existing file with the same name is removed, so the encoder always starts from an
			// empty file.
			if(mFile.exists()) {
				mFile.delete();
				MyLog.v("Temp FIT "+mFile.getPath() + " Exists. Delete!!");
			}
		
			mFile.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		try {
			// The encoder writes FIT protocol version 2.0.
			mEncoder = new FileEncoder(mFile, Fit.ProtocolVersion.V2_0);
		} catch (FitRuntimeException e) {
			MyLog.v("Error opening file " + mFile.getPath());
			return false;
		}
		MyLog.v("openFileEncoder " + mFile.getPath());

		return true;
	}

	/**
	 * Must follow a successful OpenFileEncoder. The media scan runs only when close succeeds, and
	 * it is requested without a completion callback.
	 */
	public boolean CloseFileEncoder() {

		try {
			mEncoder.close();
		} catch (FitRuntimeException e) {
			MyLog.v("Error closing encode");
			return false;
		}

		MyLog.v("Encoded FIT file " + mFile.getPath());
		MediaScannerConnection.scanFile(mContext, new String[] { mFile.getAbsolutePath() }, null, null);
		return true;
	}

	public String GetFilePath() {
		if (mFile != null) {
			return mFile.getPath();
		}
		return null;
	}

	/**
	 * Moves the current file within its directory to fileName and replaces any file already there.
	 * mFile points to the new file, and the new file is scanned, only when renameTo reports
	 * success; otherwise the method returns false and keeps the old file.
	 */
	public boolean RenameTo(String fileName) {
		boolean result = false;
		if (mFile != null) {
			File dir = new File(mFilePath).getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			File to = new File(dir, fileName);
			if (to.exists()) {
				to.delete();
			}
			result = mFile.renameTo(to);
			if (result) {
				mFile = to;
			}
			if (result) {
				MyLog.v("Encoded RenameTo file " + mFile.getPath());
				MediaScannerConnection.scanFile(mContext, new String[] { mFile.getAbsolutePath() }, null, null);
			} else {
				MyLog.v("Encoded RenameTo file Error");
			}
		}
		return result;
	}

	public void writeActivityFileId(TrackData trackData) {
        // Fallbacks: a null or empty product name is written as "99999", and a negative serial
        // number is written as 99999.
        String productFwVersion = TextUtils.isEmpty(trackData.fitProductName) ? "99999" : trackData.fitProductName;
        long productSN = trackData.fitSerialNumber < 0 ? 99999 : trackData.fitSerialNumber;
		int productID;

		try {
			// A null or non-numeric ID such as "abc" makes parseInt throw, so DEFAULT_PRODUCT_ID
			// is used instead.
			productID = Integer.parseInt(trackData.fitProductID);
		} catch (Exception e) {
			productID = DEFAULT_PRODUCT_ID;
		}

		FileIdMesg fileIdMesg = new FileIdMesg();
		fileIdMesg.setLocalNum(0);
		fileIdMesg.setType(com.garmin.fit.File.ACTIVITY);
		fileIdMesg.setManufacturer(45);
		fileIdMesg.setProduct(productID);
		fileIdMesg.setSerialNumber(productSN);
		fileIdMesg.setTimeCreated(new DateTime(new Date(trackData.mStartTime)));
        fileIdMesg.setProductName(productFwVersion);
		mEncoder.write(fileIdMesg);

		ZonesTargetMesg targetMesg = new ZonesTargetMesg();
		targetMesg.setLocalNum(8);
		// Values from the track win over the user's settings; for example, mTrainingFTP of -1 with
		// a userFTP of 250 writes 250. Maximum heart rate follows the same rule.
		targetMesg.setFunctionalThresholdPower(trackData.mTrainingFTP > -1 ? trackData.mTrainingFTP : m_FitCreaterData.userFTP);
		targetMesg.setMaxHeartRate((short) (trackData.mTrainingMaxHR > -1 ? trackData.mTrainingMaxHR : m_FitCreaterData.userMaxHR));
		// Threshold heart rate is written only when it is positive; otherwise the field is left
		// unset.
		if (trackData.mTrainingThresholdHR > 0) {
			targetMesg.setThresholdHeartRate((short) trackData.mTrainingThresholdHR);
		}
		mEncoder.write(targetMesg);

	}

	public void writeFileCreatorMesg() {
		FileCreatorMesg creatorMesg = new FileCreatorMesg();
		creatorMesg.setLocalNum(1);
		creatorMesg.setSoftwareVersion(m_FitCreaterData.softwareVersion);
		mEncoder.write(creatorMesg);
	}

	public void writeProductInfo(TrackData trackData) {
        // Packs five device fields, in a fixed order, into a JSON array whose text becomes the
        // software message part number. The serial number goes in as a string, so -1 appears as
        // "-1".
        JSONArray productInfoJsonArray = new JSONArray();
        productInfoJsonArray.put(trackData.fitProductDeviceName);
        productInfoJsonArray.put(trackData.fitProductBrand);
        productInfoJsonArray.put(trackData.fitProductModel);
        productInfoJsonArray.put(String.valueOf(trackData.fitSerialNumber));
		productInfoJsonArray.put(trackData.fitProductAppName);

		SoftwareMesg productInfoMesg = new SoftwareMesg();
		productInfoMesg.setPartNumber(productInfoJsonArray.toString());
		mEncoder.write(productInfoMesg);
	}

	/**
	 * Timer start at the track start time. writeEndMesg writes the matching stop, and both use
	 * local number 2, which writeSessionEndMesg also uses.
	 */
	public void writeStartMesg(TrackData trackData) {
		EventMesg eventMesg = new EventMesg();
		eventMesg.setTimerTrigger(TimerTrigger.MANUAL);
		eventMesg.setLocalNum(2);
		eventMesg.setTimestamp(new DateTime(new Date(trackData.mStartTime)));
		eventMesg.setEvent(Event.TIMER);
		eventMesg.setEventType(EventType.START);
		eventMesg.setEventGroup((short) 0);
		mEncoder.write(eventMesg);
	}

	public void writeRecord(LogData logData) {
		RecordMesg recordMesg = new RecordMesg();

		recordMesg.setTimestamp(new DateTime(new Date(logData.mTime)));
		// Records with and without a position use separate local numbers, 3 and 4, because their
		// field sets differ.
		if (logData.mLatLong != null) {
			recordMesg.setLocalNum(3);
			// Degrees become semicircles; for example, a latitude of 90 becomes 1073741824.
			recordMesg.setPositionLat(deg2semi(logData.mLatLong.getLatitude()));
			recordMesg.setPositionLong(deg2semi(logData.mLatLong.getLongitude()));
		} else {
			recordMesg.setLocalNum(4);
		}

		// Altitude is skipped when it equals the NULL_VALUE sentinel. The other optional channels
		// below are skipped when they are negative.
		if (logData.mAltitude != LogData.NULL_VALUE) {
			recordMesg.setAltitude((float) logData.mAltitude);
		}

		if (logData.mHeartRate >= 0) {
			recordMesg.setHeartRate((short) logData.mHeartRate);
		}

		if (logData.mCadence >= 0) {
			recordMesg.setCadence((short) logData.mCadence);
		}

		// Distance, temperature and grade have no presence check and are written on every record.
		recordMesg.setDistance((float) logData.mDistance);

		if (logData.mSpeed >= 0) {
			// Dividing by 3.6 is the km/h to m/s factor, so 36 becomes 10.
			recordMesg.setSpeed((float) (logData.mSpeed / 3.6));
		}

		if (logData.mPower >= 0) {
			recordMesg.setPower((int) logData.mPower);
		}

		recordMesg.setTemperature((byte) logData.mTemperature);

		recordMesg.setGrade((float) logData.mSlope);

		// Every record is tagged as cycling, which matches the sport set in writeSession.
		recordMesg.setActivityType(ActivityType.CYCLING);

		if (logData.mLeftPS >= 0) {
			recordMesg.setLeftPedalSmoothness((float) logData.mLeftPS);
		}

		if (logData.mRightPS >= 0) {
			recordMesg.setRightPedalSmoothness((float) logData.mRightPS);
		}

		if (logData.mLeftTE >= 0) {
			recordMesg.setLeftTorqueEffectiveness((float) logData.mLeftTE);
		}

		if (logData.mRightTE >= 0) {
			recordMesg.setRightTorqueEffectiveness((float) logData.mRightTE);
		}

		mEncoder.write(recordMesg);
	}

	public void writeEndMesg(TrackData trackData) {
		EventMesg eventMesg = new EventMesg();
		eventMesg.setTimerTrigger(TimerTrigger.MANUAL);
		eventMesg.setLocalNum(2);
		// STOP_ALL at the track end time closes the timer span opened by writeStartMesg; all
		// records fall between the two events.
		eventMesg.setTimestamp(new DateTime(new Date(trackData.mEndTime)));
		eventMesg.setEvent(Event.TIMER);
		eventMesg.setEventType(EventType.STOP_ALL);
		eventMesg.setEventGroup((short) 0);
		mEncoder.write(eventMesg);
	}

	public void writeSessionEndMesg(TrackData trackData) {
		EventMesg eventMesg = new EventMesg();
		eventMesg.setLocalNum(2);
		eventMesg.setTimestamp(new DateTime(new Date(trackData.mEndTime)));
		eventMesg.setEvent(Event.SESSION);
		// Session event in group 1, timestamped at the track end. FitCreater writes it right after
		// the session message.
		eventMesg.setEventType(EventType.STOP_DISABLE_ALL);
		eventMesg.setEventGroup((short) 1);
		mEncoder.write(eventMesg);
	}

	public void writeLap(LapMesg lapMesg) {
		// Laps arrive prebuilt from the database and are written unchanged.
		mEncoder.write(lapMesg);
	}

	public void writeWorkoutMesg(TrackData trackData) {
		// Written only when the track has a training ID; the ID is stored as text in the workout
		// name.
		if (trackData.hasTrainingID()) {
			WorkoutMesg workoutMesg = new WorkoutMesg();
			workoutMesg.setWktName(trackData.mTrainingItemID + "");
			mEncoder.write(workoutMesg);
		}
	}

	public void writeEventTrainTime(TrackData trackData) {
		// Written only when the track has a training start time; that time becomes the training
		// file's creation time.
		if (trackData.hasEventTrainStartTimeMS()) {
			TrainingFileMesg trainingFileMesg = new TrainingFileMesg();
			trainingFileMesg.setTimeCreated(new DateTime(new Date(trackData.eventTrainStartTimeMS)));
			mEncoder.write(trainingFileMesg);
		}
	}

	public void writeRouteMesg(TrackData trackData) {
		// Skipped for a null or empty route ID; otherwise the course name is "route_" plus the ID,
		// for example "route_17".
		if (!TextUtils.isEmpty(trackData.routeID)) {
			CourseMesg courseMesg = new CourseMesg();
			courseMesg.setName("route_" + trackData.routeID);
			mEncoder.write(courseMesg);
		}
	}

	public void writeSession(TrackData trackData) {
		SessionMesg sessionMesg = new SessionMesg();
		sessionMesg.setLocalNum(6);
		sessionMesg.setTimestamp(new DateTime(new Date(trackData.mEndTime)));
		sessionMesg.setEvent(Event.SESSION);
		sessionMesg.setEventType(EventType.STOP);
		sessionMesg.setStartTime(new DateTime(new Date(trackData.mStartTime)));
		sessionMesg.setSport(Sport.CYCLING);
		sessionMesg.setTotalElapsedTime((float) (trackData.getTotalElapsedTime() / 1000));
		// Millisecond totals are divided before the float cast. For the timer total this is
		// whole-number division, so 65999 ms becomes 65 s.
		sessionMesg.setTotalTimerTime((float) (trackData.getTotalTimerTime() / 1000));
		sessionMesg.setTotalDistance((float) trackData.mTripDist);
		sessionMesg.setTotalCalories((int) trackData.mCalories);
		sessionMesg.setTrigger(SessionTrigger.ACTIVITY_END);
		sessionMesg.setNumLaps((int) trackData.mLapNum);
		// The average and maximum for each channel are set only when at least one sample of that
		// kind was logged.
		if (trackData.mLogSpeedCount > 0) {
			sessionMesg.setAvgSpeed((float) (trackData.getAvgSpeed() / 3.6));
			sessionMesg.setMaxSpeed((float) (trackData.mMaxSpeed / 3.6));
		}
		if (trackData.mLogHeartRateCount > 0) {
			sessionMesg.setAvgHeartRate((short) trackData.getAvgHeartRate());
			sessionMesg.setMaxHeartRate((short) trackData.mMaxHeartRate);
		}
		if (trackData.mLogCandenceCount > 0) {
			sessionMesg.setAvgCadence((short) trackData.getAvgCandence());
			sessionMesg.setMaxCadence((short) trackData.mMaxCandence);
		}
		// Power fields are guarded by a non-zero count check. NP, TSS and IF are each also skipped
		// when negative.
		if (trackData.mLogPowerCount != 0) {
			sessionMesg.setAvgPower((int) trackData.getAvgPower());
			sessionMesg.setMaxPower((int) trackData.mMaxPower);
			if (trackData.mNP >= 0)
				sessionMesg.setNormalizedPower((int)trackData.mNP);
			if (trackData.mTSS >= 0)
				sessionMesg.setTrainingStressScore((float)trackData.mTSS);
			if (trackData.mIF >= 0)
				sessionMesg.setIntensityFactor((float)trackData.mIF);
		}
		sessionMesg.setTotalAscent((int) trackData.mRiseHeight);
		sessionMesg.setTotalDescent((int) trackData.mDropHeight);
		if (trackData.mLogPowerCount != 0) {
			if (trackData.mNP >= 0)
				sessionMesg.setNormalizedPower((int) trackData.mNP);
			if (trackData.mTSS >= 0)
				sessionMesg.setTrainingStressScore((float) trackData.mTSS);
			if (trackData.mIF >= 0)
				sessionMesg.setIntensityFactor((float) trackData.mIF);
		}
		sessionMesg.setMaxAltitude((float) trackData.mMaxAltitude);
		sessionMesg.setMinAltitude((float) trackData.mMinAltitude);

		if (trackData.mLogLeftPSCount != 0) {
			sessionMesg.setAvgLeftPedalSmoothness((float) trackData.getAvgLeftPS());
		}
		if (trackData.mLogRightPSCount != 0) {
			sessionMesg.setAvgRightPedalSmoothness((float) trackData.getAvgRightPS());
		}
		if (trackData.mLogLeftTECount != 0) {
			sessionMesg.setAvgLeftTorqueEffectiveness((float) trackData.getAvgLeftTE());
		}
		if (trackData.mLogRightTECount != 0) {
			sessionMesg.setAvgRightTorqueEffectiveness((float) trackData.getAvgRightTE());
		}
		if (trackData.mLogRightPedalPowerPercentCount != 0) {
			// Example: an average right-pedal share of 52 gives 52 * 100 + 32768 = 37968.
			int balance = trackData.mAvgRightPedalPowerPercentage * 100 + 32768; // 0x8000
			sessionMesg.setLeftRightBalance(balance);
		}
		sessionMesg.setMaxTemperature((byte) trackData.mMaxTemperature);
		sessionMesg.setAvgTemperature((byte) trackData.getAvgTemperature());

		// The training completion rate takes priority over the route completion rate. Either one
		// is floored, so 87.9 becomes 87; with neither a training ID nor a route ID, no score is
		// written.
		if (trackData.hasTrainingID()) {
			sessionMesg.setPlayerScore((int)Math.floor(trackData.mTrainingCompleteRate));
		} else if (trackData.hasRouteID()){
			sessionMesg.setPlayerScore((int)Math.floor(trackData.mRouteCompleteRate));
		}

		mEncoder.write(sessionMesg);
	}

	/**
	 * Activity
	 * 
	 * @param trackData
	 */
	public void writeActivity(TrackData trackData) {
		// Always reports exactly one session, timestamped at the track end. The timer total is cut
		// to whole seconds, as in writeSession.
		ActivityMesg activityMesg = new ActivityMesg();
		activityMesg.setLocalNum(7);
		activityMesg.setTimestamp(new DateTime(new Date(trackData.mEndTime)));
		activityMesg.setTotalTimerTime((float) (trackData.getTotalTimerTime() / 1000));
		activityMesg.setNumSessions(1);
		activityMesg.setType(Activity.MANUAL);
		activityMesg.setEvent(Event.ACTIVITY);
		activityMesg.setEventType(EventType.STOP);
		mEncoder.write(activityMesg);
	}

	public static DateTime GetCurrentTimestamp() {
		// Current wall-clock time as a FIT DateTime.
		DateTime timeStamp = new DateTime(Calendar.getInstance().getTime());
		return timeStamp;
	}

	public static Long GetLocalTimestamp() {
		Calendar mCalendar = Calendar.getInstance();
		// Zone offset plus any daylight-saving offset, converted from milliseconds to seconds; for
		// example, UTC+2 without daylight saving gives 7200.
		long gmtOffset = (mCalendar.get(Calendar.ZONE_OFFSET) + mCalendar.get(Calendar.DST_OFFSET)) / 1000;
		DateTime timeStamp = new DateTime(mCalendar.getTime());
		// Adds that offset to the FIT timestamp in seconds, giving a local rather than a UTC
		// value.
		return timeStamp.getTimestamp() + gmtOffset;
	}

	private Long getTotalElapsedTime(TrackData trackData) {
		return trackData.getTotalTimerTime();
	}

	public static double semi2deg(int degrees) {
		// The inverse of deg2semi; for example, 1073741824 gives 90.0.
		return degrees / SEMICIRCLE_FACTOR;
	}

	public int deg2semi(double degrees) {
		// Dividing by degrees-per-semicircle scales by 2^31 / 180, and the int cast truncates
		// toward zero; for example, -45 gives -536870912.
		return (int) (degrees / DEGREES_FACTOR);
	}

	/**
	 * Used in writeActivityFileId when fitProductID is missing or is not an integer.
	 */
	public static final int DEFAULT_PRODUCT_ID = 55555;
}
