package com.belleria.sportmanager.ble.noza.dfu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Help to conduct firmware update process.
 *
 * Scan devices, get available devices list, get target device for update, etc.
 *
 * Scan function also guides an auto select mechanism in case target device hasn't been found but only one other device was found.
 * Abort if another device appears while the auto chooser is pending, or when the scan time elapses.
 */
public class NozaDfuHelper {
    private ArrayList<BluetoothDevice> mScannedDevices = null;
    private Context mContext = null;
    private Handler mHandler = null;
    private Runnable mStopScanRunnable = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private MyLeScanCallback mLeScanCallback = null;
    private BluetoothGatt mBluetoothGatt = null;
    private BLEListener mBLEListener = null;
    private String mTargetSN = null;
    private String mZipPath = null;
    private static final int AUTO_CHOOSE_TIME_MS = 5000;

    /**
     * Static, so one flag is shared by all helper instances. While any instance is scanning,
     * startScan on another instance does nothing.
     */
    private static boolean sIsScanning = false;

    private Runnable mAutoChooseRunnable = null;

    private static final String TAG = "Tool_NozaDfuHelper";
    private static final boolean LOG = true;

    /**
     * Define error code when the scan time elapses
     */
    public static final int ERROR_NO_DEVICE_FOUND = 1810171;

    /**
     * Define error code when trying to auto choose a device for update but multiple devices available
     */
    public static final int ERROR_MULTIPLE_DEVICES_FOUND = 1810172;

    /**
     * 30 * 1000 = 30000 ms, which gives a 30 s scan when passed to startScan(int).
     */
    public static final int SCAN_DEFAULT_MS = 30 * 1000;
    /**
     * Marker value: startScan posts no stop timer for it, so the scan runs until stopScan is
     * called or a device is chosen.
     */
    public static final int SCAN_FOREVER = -1;


    // Interface

    public NozaDfuHelper(Context context, String targetSN, String firmwarePath, BLEListener bleListener) {
        mContext = context;
        mTargetSN = targetSN;
        mZipPath = firmwarePath;
        mBLEListener = bleListener;
        // The main looper makes the timeout and auto-choose runnables run on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter may be null on hardware without Bluetooth. The scan methods then do nothing.
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    public static void registerProgressListener(Context context, DfuListener listener) {
        // DfuService progress reaches the listener only while it is registered. Pair each call
        // with unregisterProgressListener.
        DfuServiceListenerHelper.registerProgressListener(context, listener);
    }

    public static void unregisterProgressListener(Context context, DfuListener listener) {
        DfuServiceListenerHelper.unregisterProgressListener(context, listener);
    }


    /**
     * Reset mScannedDevices and scan for DFU devices without a time limit.
     * Scan result is available through getScannedDevices().
     * Scan result will filter by appearance of devices in callback. (See implementation of MyLeScanCallback)
     * Scan stops once a device is chosen for update.
     */
    public void startScan() {
        startScan(SCAN_FOREVER);
    }

    /**
     * Reset mScannedDevices and scan for DFU devices.
     * Scan result is available through getScannedDevices().
     * Scan result will filter by appearance of devices in callback. (See implementation of MyLeScanCallback)
     * Scan will be terminated after the specified duration unless it is SCAN_FOREVER.
     * Scan stops once a device is chosen for update.
     * @param timeMS Scan duration in millisecond.
     */
    public void startScan(int timeMS) {
        if (mBluetoothAdapter != null) {
            if (!sIsScanning) {
                sIsScanning = true;
                if (LOG) Log.d(TAG, "[startScan]");
                if (mLeScanCallback == null) mLeScanCallback = new MyLeScanCallback();
                if (mScannedDevices == null) mScannedDevices = new ArrayList<>();
                // The list is emptied on every new scan, so the duplicate check and the
                // auto-choose logic only see devices from this scan.
                mScannedDevices.clear();
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                // The runnable is created once and reused, because stopScan removes it by
                // identity.
                if (mStopScanRunnable == null) {
                    mStopScanRunnable = new Runnable() {
                        @Override
                        public void run() {
                            stopScan();
                            if (mBLEListener != null) {
                                mBLEListener.onAborted(ERROR_NO_DEVICE_FOUND);
                            }
                        }
                    };
                }
                // For example, startScan(30000) stops after 30 s and reports
                // onAborted(ERROR_NO_DEVICE_FOUND) unless a device was chosen first.
                if (mHandler != null && timeMS != SCAN_FOREVER) mHandler.postDelayed(mStopScanRunnable, timeMS);
            } else if (LOG) Log.d(TAG, "[startScan]Already scanning..");
        }
    }


    /**
     * Stop scanning, no onAborted callback invoked.
     */
    public void stopScan() {
        if (mBluetoothAdapter != null && mLeScanCallback != null) {
            if (LOG) Log.d(TAG, "[stopScan]");
            // The pending timeout is removed first, so a manual or auto stop never reports
            // ERROR_NO_DEVICE_FOUND later.
            if (mHandler != null && mStopScanRunnable != null) mHandler.removeCallbacks(mStopScanRunnable);
            if (mHandler != null && mAutoChooseRunnable != null) mHandler.removeCallbacks(mAutoChooseRunnable);
            mAutoChooseRunnable = null;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            sIsScanning = false;
        }
    }

    /**
     * Clear runnable for auto choosing target device to update and perform close for bluetooth gatt connection.
     */
    public void closeBLE() {
        if (LOG) Log.d(TAG, "[closeBLE]");
        // Removing the auto-choose runnable keeps a pending choice from starting a second DFU.
        if (mHandler != null && mAutoChooseRunnable != null) mHandler.removeCallbacks(mAutoChooseRunnable);
        mAutoChooseRunnable = null;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    // End Interface

    public interface BLEListener {
        /**
         * Called when the scan is aborted: the scan time elapsed (ERROR_NO_DEVICE_FOUND),
         * or multiple devices were found while auto choosing (ERROR_MULTIPLE_DEVICES_FOUND).
         * Related device means that device name starts with keyword "Dfu".
         * @param state Error code defined in this class.
         */
        void onAborted(int state);

        /**
         * Called when BLE scanner found a related device whose name starts with "Dfu".
         *
         * Note that function may be called repeatedly for the same device.
         * @param device Related device named "Dfu"
         */
        void onDfuDeviceFound(BluetoothDevice device);
    }

    /**
     * Only names starting with "Dfu" count. A name containing the target SN starts DFU at once.
     * The first other device waits AUTO_CHOOSE_TIME_MS. A second distinct one inside that window
     * aborts the scan.
     */
    private class MyLeScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            String name = device.getName();
            if (name != null && name.startsWith("Dfu")) {
                // This is called before the duplicate check, so it fires for every advertisement,
                // including repeats.
                if (mBLEListener != null) mBLEListener.onDfuDeviceFound(device);
                // BluetoothDevice equality is by address, so each address is handled once per
                // scan.
                if (!mScannedDevices.contains(device)) {
                    if (LOG) Log.d(TAG, "[onLeScan]Noza DFU device found. Name: " + name + ", address: " + device.getAddress());
                    mScannedDevices.add(device);
                    // This is a substring match: target "123" also matches "Dfu 41234".
                    if (name.contains(mTargetSN)) {
                        stopScan();
                        // This also cancels any pending auto-choice, so only this device gets
                        // updated.
                        closeBLE();
                        DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress())
                                .setDeviceName(device.getName())
                                .setKeepBond(true)
                                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                                .setZip(mZipPath);
                        if (LOG) Log.d(TAG, "[onLeScan]DfuServiceInitiator created");
                        // Notification channels exist only from API 26.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) DfuServiceInitiator.createDfuNotificationChannel(mContext);
                        starter.start(mContext, DfuService.class);
                    } else {
                        // A pending auto-choice means this is a second distinct non-target device.
                        if (mAutoChooseRunnable != null) {
                            // Another non-target device found while auto choosing
                            stopScan();
                            closeBLE();
                            if (mBLEListener != null) mBLEListener.onAborted(ERROR_MULTIPLE_DEVICES_FOUND);
                        } else {
                            String foundSN = null;
                            try {
                                // Extract the numeric serial following "Dfu "
                                Matcher matcher = Pattern.compile("Dfu ([0-9]+)").matcher(name);
                                // For example, "Dfu 0042" gives "0042". A name without that
                                // pattern leaves foundSN null. The value is only logged.
                                if (matcher.find()) foundSN = matcher.group(1);
                            } catch (Exception e) {
                                Log.e(TAG, "[onLeScan]SN parsing onError: " + e.toString());
                            }
                            if (LOG) Log.d(TAG, "[onLeScan]found_sn: " + foundSN);
                            // If the target does not appear within 5000 ms, this single device is
                            // updated. A target found meanwhile removes this runnable through
                            // closeBLE.
                            mAutoChooseRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    stopScan();
                                    closeBLE();
                                    DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress())
                                            .setDeviceName(device.getName())
                                            .setKeepBond(true)
                                            .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                                            .setZip(mZipPath);
                                    if (LOG) Log.d(TAG, "[AutoChooseRunnable@onLeScan]DfuServiceInitiator created");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) DfuServiceInitiator.createDfuNotificationChannel(mContext);
                                    starter.start(mContext, DfuService.class);
                                }
                            };
                            if (mHandler != null) mHandler.postDelayed(mAutoChooseRunnable, AUTO_CHOOSE_TIME_MS);
                        }
                    }
                }
            }
        }
    }

    /**
     * Return list of devices scanned in function {@link #startScan()} as described above.
     * @return List of scanned devices.
     */
    public ArrayList<BluetoothDevice> getScannedDevices() {
        // Returns a copy, so changes to it or later scan results don't affect each other.
        if (mScannedDevices == null) return new ArrayList<>();
        return new ArrayList<>(mScannedDevices);
    }
}
