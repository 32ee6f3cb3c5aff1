/*
 * Static hub that connects several indoor trainer helpers (Noza, Magene, Wahoo, Tacx, fitness
 * machine and Noza One), a heart-rate helper and a cadence helper to the app's listeners. Each
 * getter lazily builds one helper with a private listener class. Those listeners write incoming
 * samples into shared static fields and then call notifyListeners, which runs calculateData to
 * derive distance, speed and cadence and sends every registered Listener the array {distance,
 * cadence, power, speed, bpm}. A trainer's onConnected records sTrainerType, and the resistance,
 * calibration and smoothing commands use it to pick the helper field to act on. close releases
 * every helper and clears all listener lists; closeAllBLE only closes the helpers.
 */
package com.belleria.sportmanager.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.belleria.sportmanager.ble.fitness.FitnessMachineHelper;
import com.belleria.sportmanager.ble.magene.MageneHelper;
import com.belleria.sportmanager.ble.noza.NozaHelper;
import com.belleria.sportmanager.ble.tacx.TacxHelper;
import com.belleria.sportmanager.ble.wahoo.WahooHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class BLEGateway {
    private static final String TAG = "Tool_BLEGateway";
    private static final boolean sbShowValueLog = false;

    /**
     * Receives every data array; registerListener ignores null and duplicates, so each listener is
     * called once per update.
     */
    private static ArrayList<Listener> sListenerList = new ArrayList<>();
    /**
     * When true, a reading whose power is at or above sMaxValidPower is discarded before any
     * shared field changes, so no update is sent for it.
     */
    private static boolean sbPowerFilterEnabled = true;
    /**
     * The check is sMaxValidPower <= power, so a reading of exactly 2000 is dropped as well as
     * anything higher.
     */
    private static final int sMaxValidPower = 2000;
    /**
     * Only one event listener is held; setEventListener ignores null, so only close clears it.
     */
    private static EventListener sEventListener = null;
    public interface Listener {
        void onValueChanged(double[] doubleListData);
    }

    public interface EventListener {
        void onFitnessMachineFeatureRead(boolean[] machineFeatures, boolean[] targetSettingFeatures);
        void onFirmwareVersionRead(String firmwareVersion);
        void onDataSmoothRead(boolean isDataSmoothEnabled);
    }

    /**
     * register methods remove then re-add, so a listener appears at most once and re-registering
     * moves it to the end of the notification order.
     */
    private static ArrayList<ConnectionStateListener> sTrainerConnectionStateListenerList
            = new ArrayList<>();
    /**
     * Set only by startTrainerSpinDownCalibration for Magene or Noza One trainers; it receives raw
     * type 1 and type 2 packets from MageneListener and TacxListener and is cleared only by
     * unregisterCalibrationListener.
     */
    private static CalibrationListener sCalibrationListener = null;
    public interface ConnectionStateListener {
        void onConnected();
        void onDisconnected();
    }
    public interface CalibrationListener {
        void onValueChanged(double[] doubleData);
    }

    /**
     * Trainer type identifiers: the listeners' onConnected callbacks assign them to sTrainerType,
     * and the command switches compare against them.
     */
    public static final int DEVICE_TYPE_NOZA = 181016;
    public static final int DEVICE_TYPE_MAGENE = 190618;
    public static final int DEVICE_TYPE_WAHOO = 200212;
    public static final int DEVICE_TYPE_TACX = 200420;
    public static final int DEVICE_TYPE_FTM = 200602;
    public static final int DEVICE_TYPE_NOZA_ONE = 210824;

    public static final int DEVICE_TYPE_HRM = 181211;

    /**
     * Sentinel for "no value yet" in every reading field. calculateData tests the previous-sample
     * fields against it so the first sample after a reset produces no delta.
     */
    public static final double NO_READING = -1;
    public static final double DEFAULT_VALUE = 0.0;

    /**
     * One helper per trainer kind, created on first get and set back to null by close.
     */
    private static NozaHelper sNozaHelper = null;
    private static MageneHelper sMageneHelper = null;
    private static WahooHelper sWahooHelper = null;
    private static TacxHelper sTacxHelper = null;
    private static FitnessMachineHelper sFitnessMachineHelper = null;
    /**
     * A second MageneHelper instance, separate from sMageneHelper, built in Noza One mode.
     */
    private static MageneHelper sNozaOneHelper = null;
    private static boolean sbTrainerConnected = false;
    /**
     * Remains 0 until a trainer connects, and 0 matches no case, so the command methods return
     * false and calculateData reports zero distance and speed. Disconnect callbacks do not reset
     * it, so it keeps the last trainer's type.
     */
    private static int sTrainerType = 0;
    /**
     * Wheel circumference; calculateData divides it by 1000, so a size in millimetres gives
     * distance in metres per revolution.
     */
    private static int sTrainerWheelSize = 2096;
    /**
     * Wall-clock milliseconds of the last trainer sample that showed movement or power. It starts
     * at 0, so getTrainerIdleTimeMS returns the full epoch time until the first such sample.
     */
    private static long sTrainerLastTimestamp = 0;

    private static ArrayList<ConnectionStateListener> sHrmConnectionStateListenerList
            = new ArrayList<>();
    private static boolean sbHRMConnected = false;
    private static HrmHelper sHrmHelper = null;

    private static ArrayList<ConnectionStateListener> sCscConnectionStateListenerList
            = new ArrayList<>();
    private static boolean sbCSCConnected = false;
    private static CscHelper sCscHelper = null;

    /**
     * Lazy singleton: the first call creates the helper from the caller's application context, not
     * the caller's own context, plus a new NozaListener. Later calls ignore their argument and
     * return the same instance until close.
     */
    public static NozaHelper getNozaHelper(Context context){
        if (sNozaHelper == null) {
            sNozaHelper = new NozaHelper(context.getApplicationContext(), new NozaListener());
        }

        return sNozaHelper;
    }

    /**
     * Same lazy pattern as getNozaHelper. MageneListener here also serves the Noza One helper.
     */
    public static MageneHelper getMageneHelper(Context context){
        if (sMageneHelper == null) {
            sMageneHelper = new MageneHelper(context.getApplicationContext(),
                    new MageneListener());
        }

        return sMageneHelper;
    }

    public static WahooHelper getWahooHelper(Context context){
        if (sWahooHelper == null) {
            sWahooHelper = new WahooHelper(context.getApplicationContext(), new WahooListener());
        }

        return sWahooHelper;
    }

    public static TacxHelper getTacxHelper(Context context){
        if (sTacxHelper == null) {
            sTacxHelper = new TacxHelper(context.getApplicationContext(), new TacxListener());
        }

        return sTacxHelper;
    }

    public static FitnessMachineHelper getFitnessMachineHelper(Context context){
        if (sFitnessMachineHelper == null) {
            sFitnessMachineHelper = new FitnessMachineHelper(context.getApplicationContext(),
                    new FitnessMachineListener());
        }

        return sFitnessMachineHelper;
    }

    /**
     * Builds a MageneHelper with the extra true flag. MageneListener.onConnected receives
     * isNozaOne from the helper and stores DEVICE_TYPE_NOZA_ONE instead of DEVICE_TYPE_MAGENE.
     */
    public static MageneHelper getNozaOneHelper(Context context){
        if (sNozaOneHelper == null) {
            sNozaOneHelper = new MageneHelper(context.getApplicationContext(),
                    new MageneListener(), true);
        }

        return sNozaOneHelper;
    }

    public static boolean IsTrainerConnected() { return sbTrainerConnected; }

    // HRM
    public static HrmHelper getHrmHelper(Context context){
        // Lazy like the trainer getters; the single HrmListener feeds sBPM.
        if (sHrmHelper == null) {
            sHrmHelper = new HrmHelper(context.getApplicationContext(), new HrmListener());
        }
        return sHrmHelper;
    }

    public static boolean IsHrmConnected() {
        return sbHRMConnected;
    }

    // CSC
    public static CscHelper getCscHelper(Context context){
        // Lazy like the other getters; the single CscListener feeds the crank fields that
        // calculateData turns into cadence.
        if (sCscHelper == null) {
            sCscHelper = new CscHelper(context.getApplicationContext(), new CscListener());
        }
        return sCscHelper;
    }

    public static boolean IsCscConnected() {
        return sbCSCConnected;
    }

    public static void registerListener(Listener listener) {
        // contains uses equals, so an equal listener already in the list is not added again.
        if (listener != null && !sListenerList.contains(listener)) {
            sListenerList.add(listener);
        }
    }

    public static void unregisterListener(Listener listener) {
        if (listener != null) {
            sListenerList.remove(listener);
        }
    }

    public static void setEventListener(EventListener listener) {
        // Replaces any previous event listener; passing null leaves the current one in place.
        if (listener != null) {
            sEventListener = listener;
        }
    }

    public static void registerTrainerConnectionStateListener(ConnectionStateListener listener){
        if (listener != null){
            // Removing first keeps the list free of duplicates, so onConnected and onDisconnected
            // fire once per listener.
            sTrainerConnectionStateListenerList.remove(listener);
            sTrainerConnectionStateListenerList.add(listener);
        }
    }

    public static void unregisterTrainerConnectionStateListener(ConnectionStateListener listener){
        if (listener != null){
            sTrainerConnectionStateListenerList.remove(listener);
        }
    }

    public static void registerHrmConnectionStateListener(ConnectionStateListener listener){
        if (listener != null){
            sHrmConnectionStateListenerList.remove(listener);
            sHrmConnectionStateListenerList.add(listener);
        }
    }

    public static void unregisterHrmConnectionStateListener(ConnectionStateListener listener){
        if (listener != null){
            sHrmConnectionStateListenerList.remove(listener);
        }
    }

    public static void registerCscConnectionStateListener(ConnectionStateListener listener){
        if (listener != null){
            sCscConnectionStateListenerList.remove(listener);
            sCscConnectionStateListenerList.add(listener);
        }
    }

    public static void unregisterCscConnectionStateListener(ConnectionStateListener listener){
        if (listener != null){
            sCscConnectionStateListenerList.remove(listener);
        }
    }

    /**
     * Closes and drops every helper, so later getters build fresh helpers and listener objects. It
     * then clears all listener registrations. Connection flags, sTrainerType, readings and the
     * calibration listener are left unchanged.
     */
    public static void close(){
        Log.v(TAG, "[close]");

        if (sNozaHelper != null) {
            sNozaHelper.closeBLE();
            sNozaHelper = null;
        }
        if (sMageneHelper != null) {
            sMageneHelper.closeBLE();
            sMageneHelper = null;
        }
        if (sWahooHelper != null) {
            sWahooHelper.closeBLE();
            sWahooHelper = null;
        }
        if (sTacxHelper != null) {
            sTacxHelper.closeBLE();
            sTacxHelper = null;
        }
        if (sFitnessMachineHelper != null) {
            sFitnessMachineHelper.closeBLE();
            sFitnessMachineHelper = null;
        }
        if (sNozaOneHelper != null) {
            sNozaOneHelper.closeBLE();
            sNozaOneHelper = null;
        }
        if (sHrmHelper != null) {
            sHrmHelper.closeBLE();
            sHrmHelper = null;
        }
        if (sCscHelper != null) {
            sCscHelper.closeBLE();
            sCscHelper = null;
        }

        sListenerList.clear();
        sEventListener = null;
        sTrainerConnectionStateListenerList.clear();
        sHrmConnectionStateListenerList.clear();
        sCscConnectionStateListenerList.clear();
    }

    /**
     * Sends a power target to the connected trainer type through CommandHelper, passing the helper
     * field for that type. Noza One and the initial type 0 have no case and return false.
     */
    public static boolean setTrainerResistanceByPower(int powerInWatt){
        switch (sTrainerType){
            case DEVICE_TYPE_NOZA:
                return CommandHelper.setNozaResistanceByPower(powerInWatt, sNozaHelper);
            case DEVICE_TYPE_MAGENE:
                return CommandHelper.setMageneResistanceByPower(powerInWatt, sMageneHelper);
            case DEVICE_TYPE_WAHOO:
                return CommandHelper.setWahooResistanceByPower(powerInWatt, sWahooHelper);
            case DEVICE_TYPE_TACX:
                return CommandHelper.setTacxResistanceByPower(powerInWatt, sTacxHelper);
            case DEVICE_TYPE_FTM:
                return CommandHelper.setFTMResistanceByPower(powerInWatt, sFitnessMachineHelper);
        }
            return false;
    }

    /**
     * Slope dispatch works like setTrainerResistanceByPower, except that Wahoo uses its
     * simulation-mode command. Noza One returns false.
     */
    public static boolean setTrainerResistanceBySlope(float slope){
        switch (sTrainerType){
            case DEVICE_TYPE_NOZA:
                return CommandHelper.setNozaResistanceBySlope(slope,sNozaHelper);
            case DEVICE_TYPE_MAGENE:
                return CommandHelper.setMageneResistanceBySlope(slope, sMageneHelper);
            case DEVICE_TYPE_WAHOO:
                return CommandHelper.setWahooSimMode(slope, sWahooHelper);
            case DEVICE_TYPE_TACX:
                return CommandHelper.setTacxResistanceBySlope(slope, sTacxHelper);
            case DEVICE_TYPE_FTM:
                return CommandHelper.setFTMResistanceBySlope(slope, sFitnessMachineHelper);
        }
        return false;
    }

    /**
     * Sends a raw resistance value with the same type dispatch as the power and slope setters.
     */
    public static boolean setTrainerResistance(float value){
        switch (sTrainerType){
            case DEVICE_TYPE_NOZA:
                return CommandHelper.setNozaResistance(value, sNozaHelper);
            case DEVICE_TYPE_MAGENE:
                return CommandHelper.setMageneResistance(value, sMageneHelper);
            case DEVICE_TYPE_WAHOO:
                return CommandHelper.setWahooResistance(value, sWahooHelper);
            case DEVICE_TYPE_TACX:
                return CommandHelper.setTacxResistance(value, sTacxHelper);
            case DEVICE_TYPE_FTM:
                return CommandHelper.setFTMResistance(value, sFitnessMachineHelper);
        }
        return false;
    }

    /**
     * Only Magene and Noza One support spin-down here. The listener is stored before the command
     * is sent so the calibration packets it triggers have somewhere to go. A null listener keeps
     * the previously stored one. Other types return false and leave the listener untouched.
     */
    public static boolean startTrainerSpinDownCalibration(CalibrationListener listener){
        switch (sTrainerType){

            case DEVICE_TYPE_MAGENE:
                if (listener != null) {
                    sCalibrationListener = listener;
                }
                return CommandHelper.startMageneSpinDownCalibration(sMageneHelper);
            case DEVICE_TYPE_NOZA_ONE:
                if (listener != null) {
                    sCalibrationListener = listener;
                }
                return CommandHelper.startMageneSpinDownCalibration(sNozaOneHelper);
        }
        return false;
    }

    /**
     * Only Magene and Noza One are handled; the result comes from the helper's enable or disable
     * call. Other types return false without contacting any device.
     */
    public static boolean setTrainerDataSmooth(boolean enable){
        switch (sTrainerType){

            case DEVICE_TYPE_MAGENE:
                return enable ? sMageneHelper.enableDataSmooth() : sMageneHelper.disableDataSmooth();
            case DEVICE_TYPE_NOZA_ONE:
                return enable ? sNozaOneHelper.enableDataSmooth() : sNozaOneHelper.disableDataSmooth();
        }
        return false;
    }

    /**
     * Returns the helper's smoothing status for Magene or Noza One; every other type returns 0.
     */
    public static int getTrainerDataSmooth(){
        switch (sTrainerType) {

            case DEVICE_TYPE_MAGENE:
                return sMageneHelper.getDataSmoothStatus();
            case DEVICE_TYPE_NOZA_ONE:
                return sNozaOneHelper.getDataSmoothStatus();
        }
        return 0;
    }

    public static void unregisterCalibrationListener(){
        sCalibrationListener = null;
    }

    public static void setTrainerWheelSize(int wheelSize){
        // Zero or negative sizes are ignored and the previous circumference is kept, so speed and
        // distance never use a non-positive size.
        if (wheelSize > 0){
            sTrainerWheelSize = wheelSize;
        }
    }

    public static void setPowerFilterEnabled(boolean enabled) {
        // Takes effect at the next incoming sample; readings already stored are not filtered
        // again.
        sbPowerFilterEnabled = enabled;
    }

    public static long getTrainerIdleTimeMS(){
        // Example: last activity at 1,000,000 ms and now 1,003,500 ms gives 3500. The value keeps
        // growing while the trainer sends only idle samples, and sample times come from the device
        // clock.
        long difference = Calendar.getInstance().getTimeInMillis() - sTrainerLastTimestamp;
        Log.d(TAG, "[getTrainerIdleTimeMS]"+difference);
        return difference;
    }

    public static double getHRMReading(){
        // Returns the last bpm stored by the HRM or fitness-machine listener, or -1 before any
        // reading and after the HRM disconnects.
        return sBPM;
    }

    public static double getCSCReading(){
        // Returns the cadence last stored by calculateData or the fitness-machine listener, or -1
        // before any reading and after the CSC sensor disconnects.
        return sCadence;
    }

    // return: double[]{distance, cadence, power, speed, bpm}
    private static double[] calculateData(boolean needUpdateTimestamp) {
        // Builds the array {distance, cadence, power, speed, bpm} from the current and previous
        // samples and also stores the new cadence in sCadence. 65536 is the span of a 16-bit
        // counter and is added when a counter has wrapped past its maximum.
        final int U16_MAX_COUNT = (0xffff+1);
        double distance = 0.0;
        double speed = 0.0;

        // The trainer type picks how distance and speed are derived; for type 0 both stay 0.
        switch (sTrainerType) {
        case DEVICE_TYPE_NOZA:
        case DEVICE_TYPE_WAHOO:
            speed = 0.0;

            // Needs a previous sample and a new wheel event. Event times are ticks of 1/2048 s.
            // Example: previous 65000 and current 500 wrapped, so (500 − 65000 + 65536) / 2048 =
            // 1036 / 2048 ≈ 0.506 s. With 2 new revolutions and a 2096 mm wheel, distance is 4.192
            // m and speed ≈ 8.28 m/s.
            if ((sLastWheelEventTime != sPrevLastWheelEventTime) && sPrevLastWheelEventTime != NO_READING) {
                double timeDifferenceS = (sLastWheelEventTime - sPrevLastWheelEventTime
                        + (sLastWheelEventTime < sPrevLastWheelEventTime ? U16_MAX_COUNT:0))/2048.0;
                distance = (sCumulativeWheelRevolutions - sPrevCumulativeWheelRevolutions)
                        * (sTrainerWheelSize / 1000.0);
                speed = distance / timeDifferenceS;

                // Only trainer-sample updates (true) move the idle timestamp, and only if the
                // wheel turned or power is positive.
                if ((distance > 0.0 || sPower > 0.0) && needUpdateTimestamp){
                    sTrainerLastTimestamp = Calendar.getInstance().getTimeInMillis();
                }

                // HRM, CSC and power-only updates leave the previous and current trainer fields
                // unchanged. This method would therefore recompute the same delta, so distance is
                // zeroed to keep it from being reported twice. Speed is still sent.
                if (!needUpdateTimestamp) {
                    distance = 0.0;
                }
            }
            break;

        // Speed comes straight from the machine even on the first sample. The distance counter
        // wraps at 65536 × 256 = 16,777,216. Example: previous 16,777,000 and current 100 give 100
        // − 16,777,000 + 16,777,216 = 316.
        case DEVICE_TYPE_FTM:
            speed = sSpeed;

            if ((sAccumulatedDistance != sPrevAccumulatedDistance)
                    && sPrevAccumulatedDistance != NO_READING) {
                distance = (sAccumulatedDistance - sPrevAccumulatedDistance
                        + (sAccumulatedDistance < sPrevAccumulatedDistance ?
                        (U16_MAX_COUNT * 256):0));

                // For fitness machines, activity is judged by distance or speed rather than power.
                if ((distance > 0.0 || sSpeed > 0.0) && needUpdateTimestamp) {
                    sTrainerLastTimestamp = Calendar.getInstance().getTimeInMillis();
                }

                if (!needUpdateTimestamp) {
                    distance = 0.0;
                }
            }
            break;

        // Here the wrap correction adds 65536 / 256 = 256. Example: previous 250 and current 4
        // give 4 − 250 + 256 = 10. Speed is reported only when the distance changed; otherwise it
        // stays 0.
        case DEVICE_TYPE_MAGENE:
        case DEVICE_TYPE_TACX:
        case DEVICE_TYPE_NOZA_ONE:
            if ((sAccumulatedDistance != sPrevAccumulatedDistance)
                    && sPrevAccumulatedDistance != NO_READING) {
                distance = (sAccumulatedDistance - sPrevAccumulatedDistance
                        + (sAccumulatedDistance < sPrevAccumulatedDistance ?
                        (U16_MAX_COUNT/256):0));
                speed = sSpeed;

                if ((distance > 0.0 || sPower > 0.0) && needUpdateTimestamp){
                    sTrainerLastTimestamp = Calendar.getInstance().getTimeInMillis();
                }

                if (!needUpdateTimestamp) {
                    distance = 0.0;
                }
            }
            break;
        }


        // Cadence comes from crank data of any source. Event times are ticks of 1/1024 s. Example:
        // times 1024 to 3072 give 2 s, and 3 new revolutions give 3 / 2 × 60 = 90 rpm. A repeated
        // event time means no new crank event, so cadence becomes 0. With no previous crank
        // sample, sCadence is left alone, so a fitness machine's own cadence passes through.
        if ((sLastCrankEventTime != sPrevLastCrankEventTime) && sPrevLastCrankEventTime != NO_READING) {
            double timeDifferenceS = (sLastCrankEventTime - sPrevLastCrankEventTime
                    + (sLastCrankEventTime < sPrevLastCrankEventTime ? U16_MAX_COUNT:0))/1024.0;
            sCadence = (sCumulativeCrankRevolutions - sPrevCumulativeCrankRevolutions)
                    / timeDifferenceS * 60.0;
        } else if ((sLastCrankEventTime == sPrevLastCrankEventTime)
                && sPrevLastCrankEventTime != NO_READING){
            sCadence = 0.0;
        }

        // The output order differs from the fitness-machine input order, which puts speed before
        // power.
        return new double[]{distance, sCadence, sPower, speed, sBPM};
    }

    private static void notifyListeners(boolean needUpdateTimestamp){
        // One array is computed once and the same instance is handed to every listener, so a
        // listener that changes it affects those called after it.
        double[] dataList = calculateData(needUpdateTimestamp);

        for (Listener listener : sListenerList){
            listener.onValueChanged(dataList);
        }
    }

    private static void notifyTrainerConnected(){
        // Runs listener callbacks synchronously on whatever thread the helper used to report the
        // connection.
        for (ConnectionStateListener listener : sTrainerConnectionStateListenerList){
            listener.onConnected();
        }
    }

    private static void notifyTrainerDisconnected(){
        for (ConnectionStateListener listener : sTrainerConnectionStateListenerList){
            listener.onDisconnected();
        }
    }

    private static void notifyHRMConnected(){
        for (ConnectionStateListener listener : sHrmConnectionStateListenerList){
            listener.onConnected();
        }
    }

    private static void notifyHRMDisconnected(){
        for (ConnectionStateListener listener : sHrmConnectionStateListenerList){
            listener.onDisconnected();
        }
    }

    private static void notifyCSCConnected(){
        for (ConnectionStateListener listener : sCscConnectionStateListenerList){
            listener.onConnected();
        }
    }

    private static void notifyCSCDisconnected(){
        for (ConnectionStateListener listener : sCscConnectionStateListenerList){
            listener.onDisconnected();
        }
    }

    private static void resetTrainerData(){
        // Clears only trainer fields; cadence and bpm belong to the CSC and HRM sensors and
        // survive a trainer reconnect. Setting the previous values to NO_READING stops the first
        // new sample from being compared with stale data.
        sPower = NO_READING;
        sAccumulatedTorque = NO_READING;
        sCumulativeWheelRevolutions = NO_READING;
        sLastWheelEventTime = NO_READING;
        sPrevCumulativeWheelRevolutions = NO_READING;
        sPrevLastWheelEventTime = NO_READING;
        sAccumulatedDistance = NO_READING;
        sPrevAccumulatedDistance = NO_READING;
        sSpeed = NO_READING;
    }

    private static void resetHRMData(){
        // Causes getHRMReading to return -1 until a new bpm arrives.
        sBPM = NO_READING;
    }

    private static void resetCSCData(){
        // Resets both the current and previous crank samples, so the next two CSC samples are
        // needed before cadence is computed again.
        sCumulativeCrankRevolutions = NO_READING;
        sLastCrankEventTime = NO_READING;
        sPrevCumulativeCrankRevolutions = NO_READING;
        sPrevLastCrankEventTime = NO_READING;
        sCadence = NO_READING;
    }

    /**
     * Unlike close, it keeps the helper instances and all listener registrations, so getters
     * return the same helpers afterwards.
     */
    public static void closeAllBLE() {
        if (sNozaHelper != null) {
            sNozaHelper.closeBLE();
        }
        if (sMageneHelper != null) {
            sMageneHelper.closeBLE();
        }
        if (sWahooHelper != null) {
            sWahooHelper.closeBLE();
        }
        if (sTacxHelper != null) {
            sTacxHelper.closeBLE();
        }
        if (sFitnessMachineHelper != null) {
            sFitnessMachineHelper.closeBLE();
        }
        if (sNozaOneHelper != null) {
            sNozaOneHelper.closeBLE();
        }
        if (sHrmHelper != null) {
            sHrmHelper.closeBLE();
        }
        if (sCscHelper != null) {
            sCscHelper.closeBLE();
        }
    }

    private static void sendTrainerDisconnectReading(){
        // Called after resetTrainerData, so power here is -1. Distance and speed are sent as
        // NO_READING, while cadence and bpm keep their current values from the other sensors.
        double[] dataList = {NO_READING, sCadence, sPower, NO_READING, sBPM};

        for (Listener listener : sListenerList){
            listener.onValueChanged(dataList);
        }
    }

    private static void sendHRMDisconnectReading(){
        // Runs after resetHRMData, so bpm is -1. Passing false makes distance 0 and leaves the
        // idle timestamp unchanged.
        double[] dataList = calculateData(false);

        for (Listener listener : sListenerList){
            listener.onValueChanged(dataList);
        }
    }

    private static void sendCSCDisconnectReading(){
        // Runs after resetCSCData; with no previous crank sample, calculateData keeps cadence at
        // the -1 the reset set.
        double[] dataList = calculateData(false);

        for (Listener listener : sListenerList){
            listener.onValueChanged(dataList);
        }
    }

    /**
     * Shared sample state written by the private listener classes and read by calculateData; every
     * field starts as NO_READING.
     */
    private static double sPower = NO_READING;
    private static double sAccumulatedTorque = NO_READING;
    /**
     * Current wheel sample; the matching Prev fields hold the sample before it, and their
     * difference gives distance and speed.
     */
    private static double sCumulativeWheelRevolutions = NO_READING;
    private static double sLastWheelEventTime = NO_READING;

    private static double sBPM = NO_READING;

    private static double sPrevCumulativeWheelRevolutions = NO_READING;
    private static double sPrevLastWheelEventTime = NO_READING;
    private static double sCadence = NO_READING;
    /**
     * Current crank sample; compared with the Prev crank fields to compute cadence.
     */
    private static double sCumulativeCrankRevolutions = NO_READING;
    private static double sLastCrankEventTime = NO_READING;
    private static double sPrevCumulativeCrankRevolutions = NO_READING;
    private static double sPrevLastCrankEventTime = NO_READING;

    // MAGENE/TACX/NOZA ONE/FTM
    private static double sAccumulatedDistance = NO_READING;
    /**
     * Latest speed reported directly by Magene, Tacx, Noza One or fitness-machine trainers.
     */
    private static double sSpeed = NO_READING;
    private static double sPrevAccumulatedDistance = NO_READING;

    /**
     * Handles Noza trainer samples as {?, power, torque, wheel revolutions, wheel event time};
     * index 0 is not read.
     */
    private static class NozaListener implements NozaHelper.BLEListener {
        private static final String TAG = "Tool_NozaListener";

        @Override
        public void onValueChanged(BluetoothDevice device, String address, long[] data) {
            // An over-limit reading is dropped before the previous-sample shift, so the next
            // accepted sample computes its delta across the dropped one.
            if (sMaxValidPower <= data[1] && sbPowerFilterEnabled) return;

            // Current values must move to the Prev fields before they are overwritten; otherwise
            // calculateData would see a zero delta.
            sPrevCumulativeWheelRevolutions = sCumulativeWheelRevolutions;
            sPrevLastWheelEventTime = sLastWheelEventTime;

            sPower = data[1];
            sAccumulatedTorque = data[2];
            sCumulativeWheelRevolutions = data[3];
            sLastWheelEventTime = data[4];

            // true lets this sample count toward distance and refresh the idle timestamp.
            notifyListeners(true);
        }

        @Override
        public void onConnectionTimeout(BluetoothDevice device) {
        }

        @Override
        public void onDeviceDiscovered(BluetoothDevice device, int rssi) {
        }

        @Override
        public void onConnected(BluetoothDevice device) {
            Log.d(TAG, "[onConnected@NozaListener]" + device.getName());

            sbTrainerConnected = true;
            // The type is set before listeners are told, so a listener that sends a command from
            // onConnected reaches this trainer.
            sTrainerType = BLEGateway.DEVICE_TYPE_NOZA;

            notifyTrainerConnected();
            // Readings are reset after listeners are notified, so the first real sample always
            // starts from NO_READING.
            resetTrainerData();
        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            Log.d(TAG, "[onDisconnected@NozaListener]" + device.getName());

            sbTrainerConnected = false;

            notifyTrainerDisconnected();
            // Resetting before sendTrainerDisconnectReading is what makes the final reading carry
            // -1 power.
            resetTrainerData();
            sendTrainerDisconnectReading();
        }

        @Override
        public void onFirmwareVersionRead(String firmwareVer) {
            Log.d(TAG, "[onFirmwareVersionRead@NozaListener]" + firmwareVer);

            if (sEventListener != null) {
                sEventListener.onFirmwareVersionRead(firmwareVer);
            }
        }
    }

    /**
     * Serves both Magene and Noza One helpers. data[0] is a packet type: 0x10 carries distance and
     * speed, 0x19 carries power, and 1 or 2 are calibration results. Other types are ignored.
     */
    private static class MageneListener implements MageneHelper.BLEListener {
        private static final String TAG = "Tool_MageneListener";

        @Override
        public void onValueChanged(BluetoothDevice device, String address, double[] data) {
            double type = data[0];

            if (type == 0x10) { // 16
                // Only the distance history is shifted; a power packet leaves it unchanged.
                sPrevAccumulatedDistance = sAccumulatedDistance;

                sAccumulatedDistance = data[1];
                sSpeed = data[2];

                notifyListeners(true);
            } else if (type == 0x19) { // 25
                // The filter drops only this power packet; distance and speed packets still
                // arrive.
                if (sMaxValidPower <= data[1] && sbPowerFilterEnabled) return;

                sPower = data[1];

                // false keeps the previous distance delta from being reported again and leaves the
                // idle timestamp unchanged.
                notifyListeners(false);
            } else if (type == 1 || type == 2){
                if (sCalibrationListener != null){
                    // The whole array, including the type in data[0], goes to the calibration
                    // listener; nothing is sent to the data listeners.
                    sCalibrationListener.onValueChanged(data);
                }
            }
        }

        @Override
        public void onConnectionTimeout(BluetoothDevice device) {
        }

        @Override
        public void onDeviceDiscovered(BluetoothDevice device, int rssi) {
        }

        @Override
        public void onConnected(BluetoothDevice device, boolean isNozaOne) {
            Log.d(TAG, "[onConnected@MageneListener]" + device.getName());

            sbTrainerConnected = true;
            // The helper's flag distinguishes the two trainer kinds that share this listener
            // class.
            sTrainerType = isNozaOne ? BLEGateway.DEVICE_TYPE_NOZA_ONE
                    : BLEGateway.DEVICE_TYPE_MAGENE;

            notifyTrainerConnected();
            resetTrainerData();
        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            Log.d(TAG, "[onDisconnected@MageneListener]" + device.getName());

            sbTrainerConnected = false;

            notifyTrainerDisconnected();
            resetTrainerData();
            sendTrainerDisconnectReading();
        }

        @Override
        public void onFirmwareVersionRead(String firmwareVer) {
            Log.d(TAG, "[onFirmwareVersionRead@MageneListener]" + firmwareVer);

            if (sEventListener != null) {
                sEventListener.onFirmwareVersionRead(firmwareVer);
            }
        }

        @Override
        public void onDataSmoothRead(boolean isDataSmoothEnabled) {
            Log.d(TAG, "[onDataSmoothRead@MageneListener]" + isDataSmoothEnabled);

            if (sEventListener != null) {
                sEventListener.onDataSmoothRead(isDataSmoothEnabled);
            }
        }
    }

    /**
     * Same sample layout and handling as NozaListener.
     */
    private static class WahooListener implements WahooHelper.BLEListener {
        private static final String TAG = "Tool_WahooListener";

        @Override
        public void onValueChanged(BluetoothDevice device, String address, long[] data) {
            if (sMaxValidPower <= data[1] && sbPowerFilterEnabled) return;

            sPrevCumulativeWheelRevolutions = sCumulativeWheelRevolutions;
            sPrevLastWheelEventTime = sLastWheelEventTime;

            sPower = data[1];
            sAccumulatedTorque = data[2];
            sCumulativeWheelRevolutions = data[3];
            sLastWheelEventTime = data[4];

            notifyListeners(true);
        }

        @Override
        public void onConnectionTimeout(BluetoothDevice device) {
        }

        @Override
        public void onDeviceDiscovered(BluetoothDevice device, int rssi) {
        }

        @Override
        public void onConnected(BluetoothDevice device) {
            Log.d(TAG, "[onConnected@WahooListener]" + device.getName());

            sbTrainerConnected = true;
            sTrainerType = BLEGateway.DEVICE_TYPE_WAHOO;

            notifyTrainerConnected();
            resetTrainerData();
        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            Log.d(TAG, "[onDisconnected@WahooListener]" + device.getName());

            sbTrainerConnected = false;

            notifyTrainerDisconnected();
            resetTrainerData();
            sendTrainerDisconnectReading();
        }

        @Override
        public void onFirmwareVersionRead(String firmwareVer) {
            Log.d(TAG, "[onFirmwareVersionRead@WahooListener]" + firmwareVer);

            if (sEventListener != null) {
                sEventListener.onFirmwareVersionRead(firmwareVer);
            }
        }
    }

    /**
     * Same packet types and handling as MageneListener.
     */
    private static class TacxListener implements TacxHelper.BLEListener {
        private static final String TAG = "Tool_TacxListener";

        @Override
        public void onValueChanged(BluetoothDevice device, String address, double[] data) {
            double type = data[0];

            if (type == 0x10) {
                sPrevAccumulatedDistance = sAccumulatedDistance;

                sAccumulatedDistance = data[1];
                sSpeed = data[2];

                notifyListeners(true);
            } else if (type == 0x19) {
                if (sMaxValidPower <= data[1] && sbPowerFilterEnabled) return;

                sPower = data[1];

                notifyListeners(false);
            } else if (type == 1 || type == 2){
                if (sCalibrationListener != null){
                    sCalibrationListener.onValueChanged(data);
                }
            }
        }

        @Override
        public void onConnectionTimeout(BluetoothDevice device) {
            Log.d(TAG, "[onConnectionTimeout@TacxListener]" + device.getName());
        }

        @Override
        public void onDeviceDiscovered(BluetoothDevice device, int rssi) {
            Log.d(TAG, "[onDeviceDiscovered@TacxListener]" + device.getName());
        }

        @Override
        public void onConnected(BluetoothDevice device) {
            Log.d(TAG, "[onConnected@TacxListener]" + device.getName());

            sbTrainerConnected = true;
            sTrainerType = BLEGateway.DEVICE_TYPE_TACX;

            notifyTrainerConnected();
            resetTrainerData();
        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            Log.d(TAG, "[onDisconnected@TacxListener]" + device.getName());

            sbTrainerConnected = false;

            notifyTrainerDisconnected();
            resetTrainerData();
            sendTrainerDisconnectReading();
        }

        @Override
        public void onFirmwareVersionRead(String firmwareVer) {
            Log.d(TAG, "[onFirmwareVersionRead@TacxListener]" + firmwareVer);

            if (sEventListener != null) {
                sEventListener.onFirmwareVersionRead(firmwareVer);
            }
        }
    }

    /**
     * Receives full fitness-machine samples as {distance, cadence, speed, power, bpm} and forwards
     * feature reads to the event listener.
     */
    private static class FitnessMachineListener implements FitnessMachineHelper.BLEListener {
        private static final String TAG = "Tool_FitnessMachineListener";

        @Override
        public void onFeatureRead(boolean[] machineFeatures, boolean[] targetSettingFeatures) {
            if (sEventListener != null) {
                sEventListener.onFitnessMachineFeatureRead(machineFeatures, targetSettingFeatures);
            }
        }

        @Override
        public void onConnectionTimeout(BluetoothDevice device) {
            Log.d(TAG, "[onConnectionTimeout@FitnessMachineListener]" + device.getName());
        }

        @Override
        public void onDeviceDiscovered(BluetoothDevice device, int rssi) {
            Log.d(TAG, "[onDeviceDiscovered@FitnessMachineListener]" + device.getName());
        }

        @Override
        public void onValueChanged(BluetoothDevice device, String address, double[] dataList) {
            // Index of instantaneous power in the incoming array.
            final int instPower = 3;

            // with the filter on, readings without a valid power value are dropped
            if ((dataList[instPower] == NO_READING || sMaxValidPower <= dataList[instPower])
                    && sbPowerFilterEnabled) return;

            // The distance history is shifted only after the filter check, so a dropped sample
            // does not disturb the delta.
            sPrevAccumulatedDistance = sAccumulatedDistance;

            sAccumulatedDistance = dataList[0];

            // Cadence is taken only when present, so a reading from a separate cadence sensor is
            // not overwritten with -1.
            if (dataList[1] != NO_READING) {
                sCadence = dataList[1];
            }

            // Speed and power are stored as received; with the filter off they can be -1.
            sSpeed = dataList[2];
            sPower = dataList[3];

            // As with cadence, a missing bpm keeps the value from a separate heart-rate sensor.
            if (dataList[4] != NO_READING) {
                sBPM = dataList[4];
            }

            notifyListeners(true);
        }

        @Override
        public void onConnected(BluetoothDevice device) {
            Log.d(TAG, "[onConnected@FitnessMachineListener]" + device.getName());

            sbTrainerConnected = true;
            sTrainerType = BLEGateway.DEVICE_TYPE_FTM;

            notifyTrainerConnected();
            resetTrainerData();
        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            Log.d(TAG, "[onDisconnected@FitnessMachineListener]" + device.getName());

            sbTrainerConnected = false;

            notifyTrainerDisconnected();
            resetTrainerData();
            sendTrainerDisconnectReading();
        }
    }

    private static class HrmListener implements HrmHelper.BLEListener {
        private static final String TAG = "Tool_HrmListener";

        @Override
        public void onValueChanged(BluetoothDevice device, String address, double data) {
            Log.d(TAG, "[onValueChanged@HrmListener]bpm: " + data);

            // A repeated bpm sends no update. Passing false keeps the trainer's last distance
            // delta from being reported twice.
            if (data != sBPM) {
                sBPM = data;
                notifyListeners(false);
            }
        }

        @Override
        public void onConnected(BluetoothDevice device) {
            Log.d(TAG, "[onConnected@HrmListener]" + device.getName());

            // Unlike the trainer listeners, sBPM is not reset on connect; it is reset only on
            // disconnect.
            sbHRMConnected = true;

            notifyHRMConnected();
        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            Log.d(TAG, "[onDisconnected@HrmListener]" + device.getName());

            sbHRMConnected = false;

            notifyHRMDisconnected();
            resetHRMData();
            sendHRMDisconnectReading();
        }
    }

    private static class CscListener implements CscHelper.BLEListener {
        private static final String TAG = "Tool_CscListener";

        @Override
        public void onValueChanged(BluetoothDevice device, String address, long[] dataList) {
            Log.d(TAG, "[onValueChanged@CscListener]value: " + Arrays.toString(dataList));

            // Index 2 holds cumulative crank revolutions and index 3 the last crank event time. A
            // negative value in either drops the sample before the history shifts.
            if (dataList[2] < 0 || dataList[3] < 0) return;

            // Shifting before overwrite gives calculateData the pair it needs for cadence.
            sPrevCumulativeCrankRevolutions = sCumulativeCrankRevolutions;
            sPrevLastCrankEventTime = sLastCrankEventTime;

            sCumulativeCrankRevolutions = dataList[2];
            sLastCrankEventTime = dataList[3];

            // false keeps the trainer distance from being repeated while cadence is recomputed.
            notifyListeners(false);
        }

        @Override
        public void onConnected(BluetoothDevice device) {
            Log.d(TAG, "[onConnected@CscListener]" + device.getName());

            sbCSCConnected = true;

            // The crank fields are not reset on connect, so cadence resumes once two samples with
            // different event times arrive.
            notifyCSCConnected();
        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            Log.d(TAG, "[onDisconnected@CscListener]" + device.getName());

            sbCSCConnected = false;

            notifyCSCDisconnected();
            resetCSCData();
            sendCSCDisconnectReading();
        }
    }
}
