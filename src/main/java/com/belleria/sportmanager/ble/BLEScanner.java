/*
 * Runs the Android adapter's legacy LE scan and sorts what it finds. startScan clears three lists,
 * registers one callback and may post a delayed stopScan on a main-looper handler. Each scan
 * result goes to the listener first. It is then added once to the named-device list and, if the
 * filter returns a type other than DEVICE_TYPE_DEFAULT, wrapped as a BLEDevice in the custom list.
 * A static flag shared by every instance lets only one scan start at a time, and only the instance
 * that set it clears it.
 */
package com.belleria.sportmanager.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

public class BLEScanner {

    public static final String SERVICE_ID_HEART_RATE = "180d";
    public static final String SERVICE_ID_CYCLING_SPEED_CADENCE = "1816";
    public static final String SERVICE_ID_CYCLING_POWER = "1818";
    public static final String SERVICE_ID_FITNESS_MACHINE = "1826";

    public static final int SCAN_FOREVER = -1;

    private static final boolean LOG = true;

    private static final String TAG = "Tool_BLEScanner";

    private ArrayList<BluetoothDevice> mScannedDevices = null;
    private ArrayList<BLEDevice> mScannedCustomDevices = null;
    private ArrayList<BluetoothDevice> mAcceptedCustomDevices = null;

    // stops the scan after the requested duration
    private Handler mHandler = null;
    private Runnable mStopScanRunnable = null;

    private BluetoothAdapter mBluetoothAdapter = null;
    private MyLeScanCallback mLeScanCallback = null;
    private BLEScannerListener mBLEScannerListener = null;
    private DeviceFilter mCustomDeviceFilter = null;

    /**
     * Set by a successful startScan and cleared only by the stopScan of the instance that set it,
     * so all instances see one scanning state.
     */
    private static boolean sIsScanning = false;

    // true while this instance holds the shared scanning flag
    private boolean mOwnsScan = false;

    /**
     * The handler is bound to the main looper, so the timed stop runs on the main thread. If no
     * BluetoothManager is returned, the adapter stays null and both startScan and stopScan do
     * nothing.
     */
    public BLEScanner(Context context, BLEScannerListener listener, DeviceFilter deviceFilter) {
        mHandler = new Handler(context.getMainLooper());

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) mBluetoothAdapter = bluetoothManager.getAdapter();

        mBLEScannerListener = listener;
        mCustomDeviceFilter = deviceFilter;
    }

    public static boolean isScanning() {
        return sIsScanning;
    }

    public boolean isBluetoothAdapterAvailable() {
        return mBluetoothAdapter != null;
    }

    public void startScan() {
        startScan(SCAN_FOREVER);
    }

    /**
     * Duration is in milliseconds and is handed to postDelayed. SCAN_FOREVER posts nothing, so the
     * scan runs until stopScan is called. The lists are created once and reused across scans.
     */
    public void startScan(int duration) {
        if (mLeScanCallback == null) mLeScanCallback = new MyLeScanCallback();
        if (mScannedDevices == null) mScannedDevices = new ArrayList<BluetoothDevice>();
        if (mScannedCustomDevices == null) mScannedCustomDevices = new ArrayList<BLEDevice>();
        if (mAcceptedCustomDevices == null) mAcceptedCustomDevices = new ArrayList<BluetoothDevice>();

        if (mBluetoothAdapter != null) {
            // When a scan is already running, even one from another instance, this call only logs.
            // The lists are not cleared and mOwnsScan stays false.
            if (!sIsScanning) {
                sIsScanning = true;
                mOwnsScan = true;

                if (LOG) Log.v(TAG, "[startScan]");
                mScannedDevices.clear();
                mScannedCustomDevices.clear();
                mAcceptedCustomDevices.clear();
                mBluetoothAdapter.startLeScan(mLeScanCallback);

                if (mStopScanRunnable == null) mStopScanRunnable = new Runnable() {
                    @Override
                    public void run() {
                        stopScan();
                    }
                };

                // For example, startScan(10000) runs stopScan about 10 seconds later.
                if (mHandler != null && duration != SCAN_FOREVER) mHandler.postDelayed(mStopScanRunnable, duration);

            } else Log.d(TAG, "[startScan]Already scanning..");
        }
    }

    public void stopScan() {
        if (mBluetoothAdapter != null && mLeScanCallback != null) {
            if (LOG) Log.d(TAG, "[stopScan]");

            // Removes any pending timed stop so it cannot fire later, after a manual stop or
            // during a new scan.
            if (mHandler != null && mStopScanRunnable != null) mHandler.removeCallbacks(mStopScanRunnable);

            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            // A non-owning instance still stops its own callback here but leaves the shared flag
            // as the owner set it.
            if (mOwnsScan) {
                sIsScanning = false;
                mOwnsScan = false;
            }
        }
    }

    public ArrayList<BluetoothDevice> getScannedDevices() {
        return new ArrayList<BluetoothDevice>(mScannedDevices);
    }

    public ArrayList<BLEDevice> getScannedCustomDevices() {
        return new ArrayList<BLEDevice>(mScannedCustomDevices);
    }

    private class MyLeScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, int Rssi, byte[] scanRecord) {
            if (mBLEScannerListener != null) {
                // Called for every advertisement, including repeats from a known device, before
                // any de-duplication.
                mBLEScannerListener.onDeviceDiscovered(bluetoothDevice, Rssi);
            }
            // Named devices already listed skip the filter. Unnamed devices never enter
            // mScannedDevices, so they reach the filter on every advertisement, and
            // mAcceptedCustomDevices stops them being added twice.
            if (!mScannedDevices.contains(bluetoothDevice)) {
                if (bluetoothDevice.getName() != null) {
                    if (LOG) Log.d(TAG, "[onLeScan]Device found. Name: " + bluetoothDevice.getName() + ", address: " + bluetoothDevice.getAddress());
                    mScannedDevices.add(bluetoothDevice);
                }

                if (mCustomDeviceFilter != null) {
                    int deviceType = mCustomDeviceFilter.deviceType(bluetoothDevice, Rssi, scanRecord);
                    if (deviceType != DeviceFilter.DEVICE_TYPE_DEFAULT && !mAcceptedCustomDevices.contains(bluetoothDevice)) {
                        Log.d(TAG, "[onLeScan]Adding custom device: " + bluetoothDevice.getName());
                        mAcceptedCustomDevices.add(bluetoothDevice);
                        mScannedCustomDevices.add(new BLEDevice(bluetoothDevice, deviceType));
                    }
                }
            }
        }
    }

    public interface BLEScannerListener {
        void onDeviceDiscovered(BluetoothDevice bluetoothDevice, int Rssi);
    }

    public interface DeviceFilter {
        /**
         * Returning this value rejects the device, and it is not added to the custom list.
         */
        int DEVICE_TYPE_DEFAULT = -1;

        /**
         * Implement this method to define which devices to be added to custom device list
         * @param strRecord byte array of BLE device
         * @return device type if valid. otherwise, returns DEVICE_TYPE_DEFAULT
         */
        int deviceType(BluetoothDevice bluetoothDevice, int Rssi, byte[] strRecord);
    }
}
