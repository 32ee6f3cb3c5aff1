/*
 * Reads, writes and deletes the saved trainer, heart rate monitor and speed/cadence sensor. It
 * also stores trainer settings: firmware date, firmware version, last-check time and wheel size.
 * All of them live in one private SharedPreferences file named "Device". Device identity is kept
 * under a prefix plus ".NAME" and ".ADDRESS", and for the trainer also ".TYPE". Every write uses
 * commit, so it finishes before returning and its boolean reports whether the write reached disk.
 * readTrainerSN parses a serial from the stored trainer name according to the trainer type.
 */
package com.belleria.workoutplus.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.belleria.sportmanager.ble.BLEDevice;
import com.belleria.sportmanager.ble.BLEGateway;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceSharedPreferences {
    private static final String TAG = "Tool_DeviceSharedPreferences";

    private static final String PREF_FILE_DEVICE = "Device";
    private static final String PREF_KEY_Power_Filter_Enabled = "Power.Filter.Enabled";

    private static final String PREF_KEY_Trainer = "Trainer";
    private static final String PREF_KEY_Trainer_Firmware_Date = "Trainer.Firmware.Date";
    private static final String PREF_KEY_Trainer_Firmware_Version = "Trainer.Firmware.Version";
    private static final String PREF_KEY_Trainer_Firmware_Last_Check = "Trainer.Firmware.Last.Check";
    private static final String PREF_KEY_Trainer_Wheel_Size = "Trainer.Wheel.Size";
    private static final String PREF_KEY_HRM = "HeartRateMonitor";
    private static final String PREF_KEY_CSC = "CyclingSpeedAndCadence";

    /**
     * Appended to a prefix key; for example, "Trainer" + ".NAME" gives the key "Trainer.NAME".
     */
    private static final String SUFFIX_NAME = ".NAME";
    private static final String SUFFIX_ADDRESS = ".ADDRESS";
    private static final String SUFFIX_TYPE = ".TYPE";

    /**
     * Missing strings read back as null and missing ints as -1. Since -1 matches no DeviceConstant
     * type, an unsaved trainer falls through every type switch.
     */
    private static final String DEFAULT_STRING = null;
    private static final int DEFAULT_NUMBER = -1;
    private static final int DEFAULT_DEVICE_TYPE = DEFAULT_NUMBER;

    public static boolean readPowerFilterEnabled(Context context) {
        // Defaults to true when the key has never been written.
        return context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE).getBoolean(PREF_KEY_Power_Filter_Enabled, true);
    }

    public static boolean writePowerFilterEnabled(Context context, boolean enabled) {
        return context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE).edit().putBoolean(PREF_KEY_Power_Filter_Enabled, enabled).commit();
    }

    /**
     * Returns a record even when nothing is stored; name and address are then null and type is -1.
     */
    public static BLEDevice.saved readTrainer(Context context) {
        String name;
        String address;
        int type;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE);
        name = sharedPreferences.getString(PREF_KEY_Trainer + SUFFIX_NAME, DEFAULT_STRING);
        address = sharedPreferences.getString(PREF_KEY_Trainer + SUFFIX_ADDRESS, DEFAULT_STRING);
        type = sharedPreferences.getInt(PREF_KEY_Trainer + SUFFIX_TYPE, DEFAULT_DEVICE_TYPE);
        return new BLEDevice.saved(name, address, type);
    }

    public static boolean saveTrainer(Context context, BLEDevice bleDevice) {
        String name = bleDevice.device.getName();
        String address = bleDevice.device.getAddress();
        Log.d(TAG, "[saveTrainer]Name: " + name + ", address: " + address + ", type: " + bleDevice.type);
        // Passing a null name or address to putString removes that key, so a later readTrainer
        // sees null for it.
        return context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE).edit()
                .putString(PREF_KEY_Trainer + SUFFIX_NAME, name)
                .putString(PREF_KEY_Trainer + SUFFIX_ADDRESS, address)
                .putInt(PREF_KEY_Trainer + SUFFIX_TYPE, bleDevice.type)
                .commit();
    }

    /**
     * Returns "" for a missing name, an unlisted type or a name that no rule matches; it never
     * returns null.
     */
    public static String readTrainerSN(Context context) {
        String name = context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE).getString(PREF_KEY_Trainer + SUFFIX_NAME, DEFAULT_STRING);
        String result = "";
        if (name != null) {
            Pattern pattern;
            Matcher matcher;
            // The type comes from a second read of the same file, separate from the name read
            // above.
            switch (DeviceSharedPreferences.readTrainer(context).type) {
                case DeviceConstant.DEVICE_TYPE_NOZA:
                    // Captures the last run of digits that follows a non-digit with at least one
                    // character before it; for example, "ABC 12345" gives "12345".
                    pattern = Pattern.compile(".+[^0-9]([0-9]+)");
                    matcher = pattern.matcher(name);
                    if (matcher.find()) {
                        result = matcher.group(1);
                    }
                    break;
                case DeviceConstant.DEVICE_TYPE_NOZA_ONE:
                    // The prefix test ignores case. The 9-character prefix is cut off and the rest
                    // is returned upper-cased, so lower-case "ab12" after the prefix gives "AB12".
                    if (name.toUpperCase().startsWith("NOZA-ONE ")) {
                        result = name.toUpperCase().substring(9);
                    }
                    break;
                case DeviceConstant.DEVICE_TYPE_MAGENE:
                    // This prefix test is case-sensitive, unlike the previous case. The
                    // 7-character prefix is dropped and the rest is returned unchanged.
                    if (name.startsWith("NOZA-S ")) {
                        result = name.substring(7);
                    } else {
                        // Takes 4 or 5 digits that are followed by a hyphen and 2 or 3 digits; for
                        // example, "AB 1234-56" gives "1234".
                        pattern = Pattern.compile("[^0-9]*([0-9]{4,5})-[0-9]{2,3}");
                        matcher = pattern.matcher(name);
                        if (matcher.find()) {
                            result = matcher.group(1);
                        }
                    }
                    break;
            }
        }
        return result;
    }

    // read serial number as Long type from device name; set 9999999 if failure
    public static long readTrainerSNLong(Context context) {
        // An empty serial from readTrainerSN throws NumberFormatException, as does a digit run too
        // long for a long, so both end in the catch.
        try {
            return Long.valueOf(readTrainerSN(context));
        } catch (Exception e) {
            return 9999999L;
        }
    }

    /**
     * Clears the trainer identity and every trainer setting key, and returns true only if all five
     * commits succeed.
     */
    public static boolean deleteTrainer(Context context) {
        Log.v(TAG, "[deleteTrainer]");
        boolean success =  context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE).edit()
                .remove(PREF_KEY_Trainer + SUFFIX_NAME)
                .remove(PREF_KEY_Trainer + SUFFIX_ADDRESS)
                .remove(PREF_KEY_Trainer + SUFFIX_TYPE)
                .commit();
        // The delete call sits to the left of &&, so it still runs after an earlier step has
        // failed. Putting success first would short-circuit and skip it.
        success = deleteTrainerFirmwareDate(context) && success;
        success = deleteTrainerFirmwareVersion(context) && success;
        success = deleteTrainerWheelSize(context) && success;
        success = deleteTrainerFirmwareLastCheck(context) && success;
        return success;
    }


    public static long readTrainerFirmwareDate(Context context) {
        // Returns -1 when never written; readTrainerFirmwareLastCheck does the same for its key.
        return context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE).getLong(PREF_KEY_Trainer_Firmware_Date, -1);
    }

    public static boolean writeTrainerFirmwareDate(Context context, long value) {
        return context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE).edit().putLong(PREF_KEY_Trainer_Firmware_Date, value).commit();
    }

    private static boolean deleteTrainerFirmwareDate(Context context) {
        Log.v(TAG, "[deleteTrainerFirmwareDate]");
        return context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE).edit().remove(PREF_KEY_Trainer_Firmware_Date).commit();
    }

    public static String readTrainerFirmwareVersion(Context context) {
        return context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE).getString(PREF_KEY_Trainer_Firmware_Version, DEFAULT_STRING);
    }

    public static boolean writeTrainerFirmwareVersion(Context context, String value) {
        return context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE).edit().putString(PREF_KEY_Trainer_Firmware_Version, value).commit();
    }

    private static boolean deleteTrainerFirmwareVersion(Context context) {
        Log.v(TAG, "[deleteTrainerFirmwareVersion]");
        return context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE).edit().remove(PREF_KEY_Trainer_Firmware_Version).commit();
    }

    public static int readTrainerWheelSize(Context context) {
        // A return of -1 means no wheel size has been saved.
        return context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE).getInt(PREF_KEY_Trainer_Wheel_Size, -1);
    }

    /**
     * BLEGateway receives the new size only after it is stored. A failed commit leaves BLEGateway
     * uncalled.
     */
    public static boolean writeTrainerWheelSize(Context context, int rollout) {
        boolean result = context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE).edit().putInt(PREF_KEY_Trainer_Wheel_Size, rollout).commit();
        if (result) {
            BLEGateway.setTrainerWheelSize(rollout);
        }
        return result;
    }

    private static boolean deleteTrainerWheelSize(Context context) {
        Log.v(TAG, "[deleteTrainerWheelSize]");
        return context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE).edit().remove(PREF_KEY_Trainer_Wheel_Size).commit();
    }

    public static long readTrainerFirmwareLastCheck(Context context) {
        return context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE).getLong(PREF_KEY_Trainer_Firmware_Last_Check, -1);
    }

    public static boolean writeTrainerFirmwareLastCheck(Context context, long value) {
        return context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE).edit().putLong(PREF_KEY_Trainer_Firmware_Last_Check, value).commit();
    }

    private static boolean deleteTrainerFirmwareLastCheck(Context context) {
        Log.v(TAG, "[deleteTrainerFirmwareLastCheck]");
        return context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE).edit().remove(PREF_KEY_Trainer_Firmware_Last_Check).commit();
    }

    /**
     * Only name and address are stored for the heart rate monitor, so the type passed on is always
     * -1.
     */
    public static BLEDevice.saved readHRM(Context context) {
        String name;
        String address;
        int type;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE);
        name = sharedPreferences.getString(PREF_KEY_HRM + SUFFIX_NAME, DEFAULT_STRING);
        address = sharedPreferences.getString(PREF_KEY_HRM + SUFFIX_ADDRESS, DEFAULT_STRING);
        type = DEFAULT_DEVICE_TYPE;
        return new BLEDevice.saved(name, address, type);
    }

    /**
     * Takes a plain BluetoothDevice, so no type key is written, unlike saveTrainer.
     */
    public static boolean saveHRM(Context context, BluetoothDevice bleDevice) {
        String name = bleDevice.getName();
        String address = bleDevice.getAddress();
        Log.d(TAG, "[saveHRM]Name: " + name + ", address: " + address);
        return context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE).edit()
                .putString(PREF_KEY_HRM + SUFFIX_NAME, name)
                .putString(PREF_KEY_HRM + SUFFIX_ADDRESS, address)
                .commit();
    }

    public static boolean deleteHRM(Context context) {
        Log.v(TAG, "[deleteHRM]");
        return context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE).edit()
                .remove(PREF_KEY_HRM + SUFFIX_NAME)
                .remove(PREF_KEY_HRM + SUFFIX_ADDRESS)
                .commit();
    }

    /**
     * Same layout as readHRM under the "CyclingSpeedAndCadence" prefix; the type passed on is
     * always -1.
     */
    public static BLEDevice.saved readCSC(Context context) {
        String name;
        String address;
        int type;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE);
        name = sharedPreferences.getString(PREF_KEY_CSC + SUFFIX_NAME, DEFAULT_STRING);
        address = sharedPreferences.getString(PREF_KEY_CSC + SUFFIX_ADDRESS, DEFAULT_STRING);
        type = DEFAULT_DEVICE_TYPE;
        return new BLEDevice.saved(name, address, type);
    }

    public static boolean saveCSC(Context context, BluetoothDevice bleDevice) {
        String name = bleDevice.getName();
        String address = bleDevice.getAddress();
        Log.d(TAG, "[saveCSC]Name: " + name + ", address: " + address);
        return context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE).edit()
                .putString(PREF_KEY_CSC + SUFFIX_NAME, name)
                .putString(PREF_KEY_CSC + SUFFIX_ADDRESS, address)
                .commit();
    }

    public static boolean deleteCSC(Context context) {
        Log.v(TAG, "[deleteCSC]");
        return context.getSharedPreferences(PREF_FILE_DEVICE, Context.MODE_PRIVATE).edit()
                .remove(PREF_KEY_CSC + SUFFIX_NAME)
                .remove(PREF_KEY_CSC + SUFFIX_ADDRESS)
                .commit();
    }
}
