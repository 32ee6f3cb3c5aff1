/*
 * Holds the shared device-type ids, the broadcast intent action and its extra keys, and builds
 * firmware folders under the app's external files directory. The type ids are compared with the
 * int stored by DeviceSharedPreferences.saveTrainer. A trainer saved under an old value would
 * therefore match none of the type switches after a change.
 */
package com.belleria.workoutplus.device;

import android.content.Context;

import java.io.File;

public class DeviceConstant {

    public static final int DEVICE_TYPE_NOZA = 181016;
    public static final int DEVICE_TYPE_HRM = 181211;
    public static final int DEVICE_TYPE_MAGENE = 190618;
    public static final int DEVICE_TYPE_WAHOO = 200212;
    public static final int DEVICE_TYPE_FTM = 200602;
    public static final int DEVICE_TYPE_TACX = 200420;
    public static final int DEVICE_TYPE_NOZA_ONE = 210824;

    public static final int DEFAULT_TRAINER_WHEEL_SIZE = 2096;

    public static final String INTENT_ACTION_BROADCAST = "com.belleria.workoutplus.broadcast";

    public static final String INTENT_KEY_FIRMWARE_VERSION = "Firmware.Version";
    public static final String INTENT_KEY_DATA_SMOOTH = "Data.Smooth";
    public static final String INTENT_KEY_FTM_SUPPORTED = "Fitness.Machine.Supported";
    public static final String INTENT_KEY_FTM_CONTROLS = "Fitness.Machine.Controls";

    public static final String LOCAL_ZIP_INFO_FILENAME = "info";

    private static final String BLE = "ble";
    private static final String Noza = "Noza";
    private static final String Firmware = "LocalFirmware";

    /**
     * Returns <external files>/ble/<Noza>, creating any missing folders first so callers can write
     * into it at once.
     */
    public static String getNozaFirmwareSavePath(Context context) {
        String result = context.getExternalFilesDir(null) + File.separator + BLE + File.separator + Noza;
        File file = new File(result);
        if (!file.exists()) {
            file.mkdirs();
        }
        return result;
    }

    /**
     * Follows the same pattern as getNozaFirmwareSavePath, but returns <external
     * files>/LocalFirmware with no ble folder between.
     */
    public static String getNozaFirmwareLocalPath(Context context) {
        String result = context.getExternalFilesDir(null) + File.separator + Firmware;
        File file = new File(result);
        if (!file.exists()) {
            file.mkdirs();
        }
        return result;
    }
}
