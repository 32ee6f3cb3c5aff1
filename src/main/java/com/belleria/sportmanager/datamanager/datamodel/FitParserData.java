/*
 * Holds the messages read from one FIT activity file and turns their fields into plain numbers.
 * Callers fill the public fields: single session, zones-target, file-id, workout, training-file
 * and course messages, plus lists of record and lap messages. The getters then read those fields
 * on each call. Most getters return 0 when a message or field is absent, while a few return -1,
 * null or fixed defaults. Speeds are converted from m/s to km/h and lap durations from seconds to
 * milliseconds. Lap and record accessors take an index into their list, and createRecordLogData
 * packs one record into a LogData sample.
 */
package com.belleria.sportmanager.datamanager.datamodel;

import com.garmin.fit.CourseMesg;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.LapMesg;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.TrainingFileMesg;
import com.garmin.fit.WorkoutMesg;
import com.garmin.fit.ZonesTargetMesg;
import com.belleria.sportmanager.ble.ProductInfo;
import com.belleria.sportmanager.datamanager.fitconverter.FitEncode;

import java.util.ArrayList;

public class FitParserData {

    public String fitPath = null;
    public SessionMesg sessionMesg = null;
    public ZonesTargetMesg zonesTargetMesg = null;
    public FileIdMesg fileIdMesg = null;
    public WorkoutMesg workoutMesg = null;
    public TrainingFileMesg trainingFileMesg = null;
    public CourseMesg courseMesg = null;
    /**
     * createRecordLogData reads one entry of this list per call, by index. Both lists start empty
     * rather than null, so their size can be read before anything is added.
     */
    public ArrayList<RecordMesg> recordMesgList = new ArrayList<RecordMesg>();
    public ArrayList<LapMesg> lapMesgList = new ArrayList<LapMesg>();

    public FitParserData() {
    }

    /**
     * True only when both sessionMesg and its start time are present; this is the check to make
     * before getSessionCreateTime, which has no null guards of its own.
     */
    public boolean hasSessionStartTime() {

        boolean timeNoNull = false;

        if (sessionMesg != null) {
            if (sessionMesg.getStartTime() != null) {
                timeNoNull = true;
            }
        }

        return timeNoNull;
    }

    /**
     * Start of the session in epoch milliseconds. It requires a non-null sessionMesg with a start
     * time, otherwise a NullPointerException is thrown, so guard it with hasSessionStartTime.
     */
    public long getSessionCreateTime() {

        return sessionMesg.getStartTime().getDate().getTime();
    }

    /**
     * Unlike most session getters this one checks only the timestamp, so sessionMesg itself must
     * already be set; a missing timestamp gives 0.
     */
    public long getSessionEndTime() {

        long endTime = 0;

        if (sessionMesg.getTimestamp() != null) {

            endTime = sessionMesg.getTimestamp().getDate().getTime();
        }

        return endTime;
    }

    /**
     * Time spent stopped: the wall-clock span from start to final timestamp, minus the timer time.
     * With a timestamp one hour after the start and 3300 s of timer time, that is 3,600,000 −
     * 3,300,000 = 300,000 ms. The millisecond difference is a long, but the timer term is a Float,
     * so the final subtraction happens in float before the cast to long. If any of the three
     * fields is missing, the result is 0.
     */
    public long getSessionPaustTimeMS() {

        long pause_time = 0;

        if (sessionMesg != null) {
            if (sessionMesg.getTimestamp() != null && sessionMesg.getStartTime() != null && sessionMesg.getTotalTimerTime() != null) {

                pause_time = (long) (sessionMesg.getTimestamp().getDate().getTime() - sessionMesg.getStartTime().getDate().getTime() - sessionMesg.getTotalTimerTime() * 1000);
            }
        }

        return pause_time;

    }

    /**
     * Total ascent is an integer in the message and is widened to float on return; 0 when the
     * session or field is missing, which looks the same as a real ascent of 0.
     */
    public float getSessionRiseHeight() {

        int rise_hight = 0;

        if (sessionMesg != null) {
            if (sessionMesg.getTotalAscent() != null) {

                rise_hight = sessionMesg.getTotalAscent();
            }
        }

        return rise_hight;
    }

    public float getSessionDropHeight() {

        int drop_hight = 0;

        if (sessionMesg != null) {
            if (sessionMesg.getTotalDescent() != null) {

                drop_hight = sessionMesg.getTotalDescent();
            }
        }

        return drop_hight;

    }

    /**
     * Total distance as stored in the session message, with no unit conversion; 0 when absent.
     */
    public float getSessionDistance() {

        float distance = 0;

        if (sessionMesg != null) {

            if (sessionMesg.getTotalDistance() != null) {
                distance = sessionMesg.getTotalDistance();
            }
        }

        return distance;
    }

    public int getSessionCalories() {

        int calories = 0;

        if (sessionMesg != null) {

            if (sessionMesg.getTotalCalories() != null) {
                calories = sessionMesg.getTotalCalories();
            }
        }

        return calories;
    }

    public int getSessionNumLaps() {

        int num_laps = 0;

        if (sessionMesg != null) {

            if (sessionMesg.getNumLaps() != null) {
                num_laps = sessionMesg.getNumLaps();
            }
        }

        return num_laps;
    }

    /**
     * Speed in the message is metres per second; multiplying by 3.6 gives km/h, so 5 m/s becomes
     * 18 km/h. getSessionMaxSpeedKMH and the lap speed getters use the same factor.
     */
    public float getSessionAvgSpeedKMH() {


        float avg_speed = 0;

        if (sessionMesg != null) {

            if (sessionMesg.getAvgSpeed() != null) {
                avg_speed = (sessionMesg.getAvgSpeed() * 3.6f);
            }
        }

        return avg_speed;
    }

    public float getSessionMaxSpeedKMH() {

        float max_speed = 0;

        if (sessionMesg != null) {

            if (sessionMesg.getMaxSpeed() != null) {
                max_speed = (sessionMesg.getMaxSpeed() * 3.6f);
            }
        }

        return max_speed;
    }

    public int getSessionAvgCadence() {

        int avg_cadence = 0;

        if (sessionMesg != null) {

            if (sessionMesg.getAvgCadence() != null) {
                avg_cadence = sessionMesg.getAvgCadence();
            }
        }

        return avg_cadence;
    }

    public int getSessionMaxCadence() {

        int max_cadence = 0;

        if (sessionMesg != null) {

            if (sessionMesg.getMaxCadence() != null) {
                max_cadence = sessionMesg.getMaxCadence();
            }
        }

        return max_cadence;
    }

    public int getSessionAvgPower() {

        int avg_power = 0;

        if (sessionMesg != null) {

            if (sessionMesg.getAvgPower() != null) {
                avg_power = sessionMesg.getAvgPower();
            }
        }

        return avg_power;
    }

    public int getSessionMaxPower() {

        int max_power = 0;

        if (sessionMesg != null) {

            if (sessionMesg.getMaxPower() != null) {
                max_power = sessionMesg.getMaxPower();
            }
        }

        return max_power;
    }

    public int getSessionAvgHR() {

        int avg_hr = 0;

        if (sessionMesg != null) {

            if (sessionMesg.getAvgHeartRate() != null) {
                avg_hr = sessionMesg.getAvgHeartRate();
            }
        }

        return avg_hr;
    }

    public int getSessionMaxHR() {

        int max_hr = 0;

        if (sessionMesg != null) {

            if (sessionMesg.getMaxHeartRate() != null) {
                max_hr = sessionMesg.getMaxHeartRate();
            }
        }

        return max_hr;

    }

    /**
     * A missing altitude returns 0, so a real reading of 0 and no reading look the same to
     * callers.
     */
    public float getSessionMinAlt() {

        float min_alt = 0;

        if (sessionMesg != null) {
            if (sessionMesg.getMinAltitude() != null) {
                min_alt = sessionMesg.getMinAltitude();
            }
        }

        return min_alt;
    }

    public float getSessionMaxAlt() {

        float max_alt = 0;

        if (sessionMesg != null) {

            if (sessionMesg.getMaxAltitude() != null) {
                max_alt = sessionMesg.getMaxAltitude();
            }
        }

        return max_alt;
    }

    public int getSessionAvgTemperature() {

        int avg_temperature = 0;

        if (sessionMesg != null) {

            if (sessionMesg.getAvgTemperature() != null) {
                avg_temperature = sessionMesg.getAvgTemperature();
            }
        }

        return avg_temperature;
    }

    public int getSessionMaxTemperature() {

        int max_temperature = 0;

        if (sessionMesg != null) {

            if (sessionMesg.getMaxTemperature() != null) {

                max_temperature = sessionMesg.getMaxTemperature();
            }
        }

        return max_temperature;
    }

    public int getSessionNP() {

        int sessionNP = 0;

        if (sessionMesg != null) {

            if (sessionMesg.getNormalizedPower() != null) {

                sessionNP = sessionMesg.getNormalizedPower();
            }
        }

        return sessionNP;
    }

    /**
     * TSS here and IF below are floats passed through unchanged, and 0 when absent.
     */
    public float getSessionTSS() {

        float session_tss = 0;

        if (sessionMesg != null) {

            if (sessionMesg.getTrainingStressScore() != null) {
                session_tss = sessionMesg.getTrainingStressScore();
            }
        }

        return session_tss;
    }

    public float getSessionIF() {

        float session_if = 0;

        if (sessionMesg != null) {

            if (sessionMesg.getIntensityFactor() != null) {

                session_if = sessionMesg.getIntensityFactor();
            }
        }

        return session_if;
    }

    /**
     * Subtracts 0x8000 from the raw balance and integer-divides by 100, truncating toward zero. A
     * raw value of 37768 gives (37768 − 32768) / 100 = 50, 37799 also gives 50, and a raw value
     * below 0x8000 gives a negative result.
     */
    public int getSessionLeftRightBalance() {

        int leftRightBalance = 0;

        if (sessionMesg != null) {

            if (sessionMesg.getLeftRightBalance() != null) {

                leftRightBalance = (sessionMesg.getLeftRightBalance() - 0x8000) / 100;
            }
        }

        return leftRightBalance;
    }

    public float getSessionPlayerScore() {

        float player_score = 0;

        if (sessionMesg != null) {

            if (sessionMesg.getPlayerScore() != null) {

                player_score = sessionMesg.getPlayerScore();
            }
        }

        return player_score;
    }

    /**
     * User limits come from zonesTargetMesg, not from the session; this getter and getUserMaxHR
     * return 0 when that message or its field is missing.
     */
    public int getUserFTP() {

        int userFTP = 0;

        if (zonesTargetMesg != null) {

            if (zonesTargetMesg.getFunctionalThresholdPower() != null) {
                userFTP = zonesTargetMesg.getFunctionalThresholdPower();
            }
        }

        return userFTP;
    }

    public int getUserMaxHR() {
        int userMaxHR = 0;

        if (zonesTargetMesg != null) {

            if (zonesTargetMesg.getMaxHeartRate() != null) {
                userMaxHR = zonesTargetMesg.getMaxHeartRate();
            }
        }

        return userMaxHR;
    }

    /**
     * Reads the workout name as a decimal number. The result is -1 when there is no workout
     * message or name, or when Long.parseLong rejects the text; in that case the exception is
     * caught and its stack trace printed. For example, "12345" gives 12345 and "abc" gives -1.
     */
    public long getTrainingItemID() {

        long trainingID = -1;

        if (workoutMesg != null) {
            if (workoutMesg.getWktName() != null) {
                try {
                    trainingID = Long.parseLong(workoutMesg.getWktName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return trainingID;
    }

    /**
     * Threshold heart rate is also read from zonesTargetMesg; 0 when missing.
     */
    public int getTrainingThresholdHR() {

        int threadhold_hr = 0;

        if (zonesTargetMesg != null) {
            if (zonesTargetMesg.getThresholdHeartRate() != null) {
                threadhold_hr = zonesTargetMesg.getThresholdHeartRate();
            }
        }

        return threadhold_hr;
    }

    /**
     * Never returns null. Without a file-id message, all three values take their fixed defaults.
     * Otherwise each of product name, serial number and product falls back on its own, so a
     * message with only a serial number keeps the default name and product. The ProductInfo
     * constructor takes name, then product, then serial number.
     */
    public ProductInfo getProductInfo() {

        ProductInfo info = null;

        if (fileIdMesg == null) {
            info = new ProductInfo("99999", 55555, 99999);
            return info;
        }

        String productName = "99999";
        long serialNumber = 99999;
        int product = 55555;

        if (fileIdMesg.getProductName() != null) {
            productName = fileIdMesg.getProductName();
        }

        if (fileIdMesg.getSerialNumber() != null) {

            serialNumber = fileIdMesg.getSerialNumber();
        }

        if (fileIdMesg.getProduct() != null) {
            product = fileIdMesg.getProduct();
        }

        info = new ProductInfo(productName, product, serialNumber);

        return info;
    }

    /**
     * Splits the course name on underscores and accepts only exactly two parts whose first part
     * contains "route". "route_ab12" gives "ab12", and "myroute_x" gives "x" because contains is
     * used rather than equals. "route_a_b", or a name with no underscore, gives null.
     */
    public String getRouteGUID() {

        String route_id = null;

        if (courseMesg != null) {

            if (courseMesg.getName() != null) {

                String[] name_array = courseMesg.getName().split("_");

                if (name_array.length == 2) {

                    if (name_array[0].contains("route")) {

                        route_id = name_array[1];
                    }
                }

            }
        }

        return route_id;
    }

    /**
     * Lap getters index lapMesgList directly, so index must be in 0..size()-1 or ArrayList.get
     * throws IndexOutOfBoundsException; missing fields inside the lap return 0. This one returns
     * the lap's final timestamp in epoch milliseconds.
     */
    public long getLapEndTime(int index) {

        long endTime = 0;

        LapMesg lapMesg = lapMesgList.get(index);

        if (lapMesg.getTimestamp() != null) {

            endTime = lapMesg.getTimestamp().getDate().getTime();
        }

        return endTime;
    }

    /**
     * Elapsed time in seconds times 1000, kept as a float: 65.9 s gives 65900.0.
     */
    public float getLapTotalElapsedTimeMS(int index) {

        float lapTime = 0;

        LapMesg lapMesg = lapMesgList.get(index);

        if (lapMesg.getTotalElapsedTime() != null) {

            lapTime = lapMesg.getTotalElapsedTime() * 1000;
        }

        return lapTime;
    }

    /**
     * Lap distance as stored in the lap message, with no conversion.
     */
    public float getLapDistanceM(int index) {

        float distance = 0;

        LapMesg lapMesg = lapMesgList.get(index);

        if (lapMesg.getTotalDistance() != null) {

            distance = lapMesg.getTotalDistance();
        }

        return distance;
    }

    public int getLapCalories(int index) {

        int lap_calories = 0;

        LapMesg lapMesg = lapMesgList.get(index);

        if (lapMesg.getTotalCalories() != null) {

            lap_calories = lapMesg.getTotalCalories();
        }

        return lap_calories;
    }

    public float getLapAvgSpeedKMH(int index) {

        float lap_avg_speed = 0;

        LapMesg lapMesg = lapMesgList.get(index);

        if (lapMesg.getAvgSpeed() != null) {

            lap_avg_speed = lapMesg.getAvgSpeed() * 3.6f;
        }

        return lap_avg_speed;
    }

    public float getLapMaxSpeedKMH(int index) {

        float lap_max_speed = 0;

        LapMesg lapMesg = lapMesgList.get(index);

        if (lapMesg.getMaxSpeed() != null) {

            lap_max_speed = lapMesg.getMaxSpeed() * 3.6f;
        }

        return lap_max_speed;
    }

    public int getLapAvgHR(int index) {

        int lap_avg_hr = 0;

        LapMesg lapMesg = lapMesgList.get(index);

        if (lapMesg.getAvgHeartRate() != null) {

            lap_avg_hr = lapMesg.getAvgHeartRate();
        }

        return lap_avg_hr;
    }

    public int getLapMaxHR(int index) {

        int lap_max_hr = 0;

        LapMesg lapMesg = lapMesgList.get(index);

        if (lapMesg.getMaxHeartRate() != null) {

            lap_max_hr = lapMesg.getMaxHeartRate();
        }

        return lap_max_hr;
    }

    public int getLapAvgCadence(int index) {

        int lap_avg_cadence = 0;

        LapMesg lapMesg = lapMesgList.get(index);

        if (lapMesg.getAvgCadence() != null) {

            lap_avg_cadence = lapMesg.getAvgCadence();
        }

        return lap_avg_cadence;
    }

    public int getLapMaxCadence(int index) {

        int lap_max_cadence = 0;

        LapMesg lapMesg = lapMesgList.get(index);

        if (lapMesg.getMaxCadence() != null) {

            lap_max_cadence = lapMesg.getMaxCadence();
        }

        return lap_max_cadence;
    }

    public int getLapAvgPower(int index) {

        int lap_avg_power = 0;

        LapMesg lapMesg = lapMesgList.get(index);

        if (lapMesg.getAvgPower() != null) {

            lap_avg_power = lapMesg.getAvgPower();
        }

        return lap_avg_power;
    }

    public int getLapMaxPower(int index) {

        int lap_max_power = 0;

        LapMesg lapMesg = lapMesgList.get(index);

        if (lapMesg.getMaxPower() != null) {

            lap_max_power = lapMesg.getMaxPower();
        }

        return lap_max_power;
    }

    /**
     * Start of the lap in epoch milliseconds; together with getLapEndTime it gives the lap's
     * wall-clock span.
     */
    public long getLapStartTime(int index) {

        long start_time = 0;

        LapMesg lapMesg = lapMesgList.get(index);

        if (lapMesg.getStartTime() != null) {

            start_time = lapMesg.getStartTime().getDate().getTime();
        }

        return start_time;
    }

    public long getLapTimerTime(int index) {

        long time = 0;

        LapMesg lapMesg = lapMesgList.get(index);

        if (lapMesg.getTotalTimerTime() != null) {

            // Milliseconds, as the Laps table keeps timertime: 65.9 s becomes 65900.
            time = (long) Math.floor(lapMesg.getTotalTimerTime() * 1000);
        }

        return time;
    }

    /**
     * Builds one LogData sample from the record at index, which must be within recordMesgList.
     * Missing values get a different marker by kind: -1 for speed, heart rate, cadence, power and
     * coordinates; 0 for time, altitude, slope, temperature and distance; LogData.NULL_VALUE for
     * pedal smoothness and torque effectiveness. Fields not set here, such as accuracy and
     * bearing, keep LogData's own defaults.
     */
    public LogData createRecordLogData(int index) {

        RecordMesg recordMesg = recordMesgList.get(index);
        LogData logData = new LogData();

        // If either coordinate is missing, both are set to -1, so a half-present position is never
        // kept.
        if (recordMesg.getPositionLat() == null || recordMesg.getPositionLong() == null) {

            logData.mLatLong = new LatLong(-1, -1);

        } else {

            // Each raw coordinate is passed through FitEncode.semi2deg before the LatLong is
            // built.
            double lat = FitEncode.semi2deg(recordMesg.getPositionLat());
            double lng = FitEncode.semi2deg(recordMesg.getPositionLong());
            logData.mLatLong = new LatLong(lat, lng);
        }

        // Speed is converted from m/s to km/h like the session and lap speeds; -1 marks a record
        // without speed.
        logData.mSpeed = recordMesg.getSpeed() == null ? -1 : recordMesg.getSpeed() * 3.6f;
        logData.mTime = recordMesg.getTimestamp() == null ? 0 : recordMesg.getTimestamp().getDate().getTime();
        logData.mAltitude = recordMesg.getAltitude() == null ? 0 : recordMesg.getAltitude();
        logData.mSlope = recordMesg.getGrade() == null ? 0 : recordMesg.getGrade();
        logData.mHeartRate = recordMesg.getHeartRate() == null ? -1 : recordMesg.getHeartRate();
        logData.mCadence = recordMesg.getCadence() == null ? -1 : recordMesg.getCadence();
        logData.mPower = recordMesg.getPower() == null ? -1 : recordMesg.getPower();
        logData.mTemperature = recordMesg.getTemperature() == null ? 0 : recordMesg.getTemperature();
        logData.mDistance = recordMesg.getDistance() == null ? 0 : recordMesg.getDistance();

        // Pedal metrics use LogData.NULL_VALUE instead of -1 as their missing marker, matching the
        // defaults LogData gives these fields.
        logData.mLeftPS = recordMesg.getLeftPedalSmoothness() == null ? LogData.NULL_VALUE : recordMesg.getLeftPedalSmoothness();
        logData.mRightPS = recordMesg.getRightPedalSmoothness() == null ? LogData.NULL_VALUE : recordMesg.getRightPedalSmoothness();
        logData.mLeftTE = recordMesg.getLeftTorqueEffectiveness() == null ? LogData.NULL_VALUE : recordMesg.getLeftTorqueEffectiveness();
        logData.mRightTE = recordMesg.getRightTorqueEffectiveness() == null ? LogData.NULL_VALUE : recordMesg.getRightTorqueEffectiveness();

        return logData;
    }
}
