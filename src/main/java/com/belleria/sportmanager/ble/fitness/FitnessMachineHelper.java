/*
 * Finds Bluetooth LE fitness machines with a legacy LE scan filtered on one service UUID, connects
 * to one over GATT, and forwards parsed indoor bike readings to a BLEListener. After connecting,
 * the GATT callback drives a fixed chain: it discovers services, reads the feature characteristic,
 * reads the resistance range if that feature bit is set, and subscribes to bike data. It then
 * subscribes to the control point, writes a request-control command, and on a success reply writes
 * a start-training command. Each step starts only from the previous step's callback, because an
 * Android BluetoothGatt handles one request at a time. Per-connection feature and resistance
 * fields are reset on every connect and disconnect, and are read back through getFeatures and
 * resistancePercentToLevel.
 */
package com.belleria.sportmanager.ble.fitness;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.belleria.sportmanager.ble.BLEDevice;

import java.util.ArrayList;
import java.util.UUID;

@SuppressWarnings({"deprecation", "MismatchedQueryAndUpdateOfCollection"})
public class FitnessMachineHelper {
    private static final String TAG = "Tool_FitnessMachineHelper";
    private static final boolean LOG = true;

    private static final String SERVICE_ID_FITNESS_MACHINE = "1826";
    private static final String CHARACTERISTIC_ID_FITNESS_MACHINE_FEATURE = "2acc";
    private static final String CHARACTERISTIC_ID_INDOOR_BIKE_DATA = "2ad2";
    private static final String CHARACTERISTIC_ID_CONTROL_POINT = "2ad9";
    private static final String CHARACTERISTIC_ID_SUPPORTED_RESISTANCE_LEVEL_RANGE = "2ad6";
    // Full 128-bit UUID of the control point, built by placing the 16-bit id into the Bluetooth
    // base UUID; for example "2ad9" parses to 0x2ad9 and formats as
    // "00002ad9-0000-1000-8000-00805f9b34fb".
    public static final UUID CHARACTERISTIC_ID_COMMAND_CHANNEL = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", Integer.parseInt(CHARACTERISTIC_ID_CONTROL_POINT, 16)));

    // Callbacks come from the scan callback, the GATT callback and the handler's timeout runnable.
    // Each call site checks for a null listener first.
    public interface BLEListener {
        void onDeviceDiscovered(BluetoothDevice device, int rssi);
        void onConnected(BluetoothDevice device);
        void onDisconnected(BluetoothDevice device);
        void onConnectionTimeout(BluetoothDevice device);
        void onValueChanged(BluetoothDevice device, String characteristicId, double[] readings);
        void onFeatureRead(boolean[] supported, boolean[] controls);
    }

    // Snapshot returned by getFeatures; the arrays are null until a feature read has been parsed
    // for the current connection.
    public static class Features {
        public boolean[] supported = null;
        public boolean[] controls = null;
        public boolean isCheckingFeatures = false;
    }

    // For the legacy Bluetooth LE scan callback
    private static boolean sIsScanning = false;
    // Period value meaning no stop runnable is posted, so scanning lasts until stopScan is called.
    private static final int SCAN_FOREVER = -1;
    // Devices found in the current scan, keyed by address; created on the first scan and cleared
    // at the start of each later one.
    private ArrayList<BLEDevice> mScannedDevices = null;

    // Member
    private Context mContext = null;
    // Bound to the main looper in the constructor, so the scan-stop and connect-timeout runnables
    // run on the main thread.
    private Handler mHandler = null;
    private Runnable mStopScanRunnable = null;
    // Pending timeout for a direct connection; it is cancelled once STATE_CONNECTED arrives or
    // closeBLE runs.
    private Runnable mStopConnectRunnable = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private MyLeScanCallback mLeScanCallback = null;
    private BluetoothGatt mBluetoothGatt = null;
    private MyBluetoothGattCallback mBluetoothGattCallback = null;
    // Service UUID used both as the scan filter and to look up characteristics after discovery.
    private UUID mTargetServiceID = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", Integer.parseInt(SERVICE_ID_FITNESS_MACHINE, 16)));
    // Indoor bike data characteristic; subscribing to it is the step that leads on to the control
    // point subscription in onDescriptorWrite.
    private UUID mTargetCharacteristicID = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", Integer.parseInt(CHARACTERISTIC_ID_INDOOR_BIKE_DATA, 16)));
    // Milliseconds a direct (non-auto) connection may take before the timeout runnable gives up
    // and closes it.
    private static final int CONNECT_TIMEOUT = 30000;
    private BLEListener mBLEListener = null;

    // Two 17-entry flag arrays parsed from the feature characteristic, in the bit order used in
    // onCharacteristicRead.
    private boolean[] mSupported = null;
    private boolean[] mControls = null;
    // True from STATE_CONNECTED until the feature read returns, so a caller of getFeatures can
    // tell "not read yet" from "read failed".
    private boolean bFeatureCheckingInProgress = false;

    private boolean bSupportResistanceLevel = false;
    // Resistance range in device units after the 0.1 scaling; -1 means the range is unknown for
    // this connection.
    private float mMinResistance = -1;
    private float mMaxResistance = -1;
    private float mIncrement = -1;

    // Constant
    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    // Device type tag stored with every BLEDevice this scanner reports.
    public static final int DEVICE_TYPE_FTM = 200602;

    // The adapter is taken from the system BluetoothManager; the listener may be null.
    public FitnessMachineHelper(Context context, BLEListener listener) {
        mContext = context;
        mHandler = new Handler(context.getMainLooper());
        mBluetoothAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mBLEListener = listener;
    }

    // Called once per advertisement, so one device usually arrives many times; only its first
    // sighting is recorded and reported.
    class MyLeScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Devices without a name are ignored entirely and never reach the listener.
            String deviceName = device.getName();
            if (deviceName == null)
                return;

            // Check if this device is discovered before
            boolean bIsNewDevice = true;
            // Linear search by MAC address; scans are expected to find only a handful of devices.
            for (BLEDevice iter : mScannedDevices) {
                if (iter.device.getAddress().equals(device.getAddress())) {
                    bIsNewDevice = false;
                    break;
                }
            }

            // mScannedDevices is non-null here because startScan creates it before starting the
            // scan that drives this callback.
            if (bIsNewDevice) {
                if (LOG) Log.d(TAG, "[onLeScan]Fitness machine found. Name: " + deviceName + ", address: " + device.getAddress());
                mScannedDevices.add(new BLEDevice(device, DEVICE_TYPE_FTM));

                if (mBLEListener !=null)
                    mBLEListener.onDeviceDiscovered(device, rssi);
            }
        }
    }

    public void startScan() {
        startScan(SCAN_FOREVER);
    }

    // period is in milliseconds; pass SCAN_FOREVER to keep scanning until stopScan.
    public void startScan(int period) {      // MS
        if (mBluetoothAdapter == null)
            return;

        // sIsScanning is static, so one scan in progress blocks startScan on every instance of
        // this helper until stopScan clears it.
        if (!sIsScanning) {
            sIsScanning = true;
            if (LOG) Log.d(TAG, "[startScan]");

            if (mLeScanCallback == null)
                mLeScanCallback = new MyLeScanCallback();

            // Prepare to store the newly found device.
            if (mScannedDevices == null) {    // First time
                mScannedDevices = new ArrayList<>();
            } else {    // This isn't the first time.
                // Each new scan starts with an empty list, so a device found earlier is reported
                // again.
                mScannedDevices.clear();
            }

            // The filter makes the platform deliver only advertisements that carry the target
            // service UUID.
            mBluetoothAdapter.startLeScan(new UUID[] {mTargetServiceID}, mLeScanCallback);

            // Stop scanning after a period of time.
            if (mStopScanRunnable == null) {
                mStopScanRunnable = new Runnable() {
                    @Override
                    public void run() {
                        stopScan();
                    }
                };
            }

            // For example period 10000 posts stopScan ten seconds from now; SCAN_FOREVER posts
            // nothing.
            if (mHandler != null && period != SCAN_FOREVER)
                mHandler.postDelayed(mStopScanRunnable, period);
        } else if (LOG) {
            Log.d(TAG, "[startScan]Already scanning..");
        }
    }

    // Does nothing before the first startScan, because no scan callback exists yet to unregister.
    public void stopScan() {
        if (mBluetoothAdapter == null || mLeScanCallback == null)
            return;

        if (LOG) Log.d(TAG, "[stopScan]");
        // Removes a pending timed stop so a manual stop followed by a new scan is not cut short by
        // the old timer.
        if (mHandler != null && mStopScanRunnable != null)
            mHandler.removeCallbacks(mStopScanRunnable);

        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        sIsScanning = false;
    }

    // Defaults to auto-connect, which posts no connection timeout.
    public boolean connect(String address) {
        return connect(address, true);
    }

    // Returns false when the adapter is missing, the address is null, or an exception is thrown
    // while starting the connection.
    public boolean connect(String address, boolean bAutoConnect) {
        if (mBluetoothAdapter == null || address == null) {
            if (LOG) Log.w(TAG, (mBluetoothAdapter == null) ? "[connect]BluetoothAdapter not initialized." : "[connect]Address is null.");
            return false;
        }

        boolean bIsSuccess = true;

        try {
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                if (LOG) Log.w(TAG, "[connect]Device not found.");
                return false;
            }

            // Device found
            if (mBluetoothGattCallback == null)
                mBluetoothGattCallback = new MyBluetoothGattCallback();

            // Reconnecting to the same address reuses the existing BluetoothGatt via connect()
            // instead of opening a second client.
            if (mBluetoothGatt != null && address.equals(mBluetoothGatt.getDevice().getAddress())) {
                if (LOG) Log.d(TAG, "[connect]Use an existing mBluetoothGatt for connection to " + mBluetoothGatt.getDevice().getName());
                bIsSuccess = mBluetoothGatt.connect();
            } else {
                // A different device replaces the current one: the old connection is closed
                // (notifying onDisconnected) before the new one is made.
                closeBLE();     // Close any existing connection

                if (LOG) Log.d(TAG, "[connect]Creating a new connection to " + device.getName());
                mBluetoothGatt = device.connectGatt(mContext, bAutoConnect, mBluetoothGattCallback);
            }

            // Direct connections time out if they are not built in time
            if (!bAutoConnect && mHandler != null) {
                // Replaces any earlier timeout so only the latest direct connection attempt can
                // time out.
                if (mStopConnectRunnable != null)
                    mHandler.removeCallbacks(mStopConnectRunnable);

                mStopConnectRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mBLEListener != null)
                            mBLEListener.onConnectionTimeout(device);

                        // On timeout the listener hears onConnectionTimeout first, then
                        // onDisconnected from closeBLE.
                        closeBLE();
                    }
                };
                mHandler.postDelayed(mStopConnectRunnable, CONNECT_TIMEOUT);
            }

            return bIsSuccess;
        } catch (Exception e) {
            if (LOG) Log.w(TAG, "[connect]Failed to start to the device, error: " + e.toString());
            bIsSuccess = false;
        }

        return bIsSuccess;
    }

    // Same flow as the address overload, but matches an existing connection by BluetoothDevice
    // equality instead of by address string.
    public boolean connect(BluetoothDevice targetDevice) {
        return connect(targetDevice, true);
    }

    public boolean connect(BluetoothDevice targetDevice, boolean bAutoConnect) {
        if (mBluetoothAdapter == null) {
            if (LOG) Log.w(TAG, "[connect]BluetoothAdapter not initialized.");
            return false;
        }

        if (targetDevice == null) {
            if (LOG) Log.w(TAG, "[connect]Device is null.");
            return false;
        }

        boolean bIsSuccess = true;

        try {
            if (mBluetoothGattCallback == null)
                mBluetoothGattCallback = new MyBluetoothGattCallback();

            // Reuses the current BluetoothGatt only when it belongs to the same device; otherwise
            // the old one is closed before the new one is opened.
            if (mBluetoothGatt != null && mBluetoothGatt.getDevice().equals(targetDevice)) {
                if (LOG) Log.d(TAG, "[connect]Use an existing mBluetoothGatt for connection to " + mBluetoothGatt.getDevice().getName());
                bIsSuccess = mBluetoothGatt.connect();
            } else {
                closeBLE();     // Close any existing connection

                if (LOG) Log.d(TAG, "[connect]Creating a new connection to " + targetDevice.getName());
                mBluetoothGatt = targetDevice.connectGatt(mContext, bAutoConnect, mBluetoothGattCallback);
            }

            // Only direct connections get the CONNECT_TIMEOUT watchdog; auto-connect may wait
            // indefinitely.
            if (!bAutoConnect && mHandler != null) {
                if (mStopConnectRunnable != null)
                    mHandler.removeCallbacks(mStopConnectRunnable);

                final BluetoothDevice device = targetDevice;
                mStopConnectRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mBLEListener != null)
                            mBLEListener.onConnectionTimeout(device);

                        closeBLE();
                    }
                };
                mHandler.postDelayed(mStopConnectRunnable, CONNECT_TIMEOUT);
            }
        } catch (Exception e) {
            if (LOG) Log.w(TAG, "[connect]Failed to start to the device, error: " + e.toString());
            bIsSuccess = false;
        }

        return bIsSuccess;
    }

    // Runs the connect → discover → read feature → read range → subscribe → request control →
    // start session chain, one step per callback.
    private class MyBluetoothGattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Other states, such as connecting or disconnecting, are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Service discovery must finish before any characteristic can be looked up; its
                // result arrives in onServicesDiscovered.
                boolean isServiceDiscoveryStarted = gatt.discoverServices();
                if (LOG) Log.d(TAG, "[onConnectionStateChange]Connected to " + gatt.getDevice().getName() + ". Starting service discovery:" + isServiceDiscoveryStarted );

                // Connection is built
                if (mHandler != null && mStopConnectRunnable != null) {
                    // The connection is up, so the direct-connect timeout must not fire and close
                    // it.
                    mHandler.removeCallbacks(mStopConnectRunnable);
                    mStopConnectRunnable = null;
                }
                if (mBLEListener != null)
                    mBLEListener.onConnected(gatt.getDevice());

                // Clears state from any earlier connection and marks feature checking as in
                // progress until the feature read returns.
                resetFeatures(true);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (LOG) Log.d(TAG, "[onConnectionStateChange]Disconnected from " + gatt.getDevice().getName());

                if (mBLEListener != null)
                    mBLEListener.onDisconnected(gatt.getDevice());

                // Clears feature and resistance state; the BluetoothGatt itself is kept, so a
                // later connect to the same device can reuse it.
                resetFeatures(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure the chain stops here: no features are read and nothing is subscribed.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (LOG) Log.d(TAG, "[onServicesDiscovered]Name: " + gatt.getDevice().getName());

                readFitnessMachineFeature();
            } else {
                if (LOG)  Log.w(TAG, "[onServicesDiscovered]Unsuccessful, status: " + status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Writing a client configuration descriptor completes one subscription step; the
            // characteristic that owns the descriptor decides which step comes next.
            if (LOG) Log.d(TAG, "[onDescriptorWrite]Status: " + ((status == BluetoothGatt.GATT_SUCCESS)? "Success" : status));

            // Bike data is now subscribed, so the control point is subscribed next; its descriptor
            // write comes back here through the other branch.
            if (descriptor.getCharacteristic().getUuid().equals(mTargetCharacteristicID)) {
                BluetoothGattService mFitService = gatt.getService(mTargetServiceID);
                if (mFitService != null) {
                    BluetoothGattCharacteristic commandChannelChar = mFitService.getCharacteristic(CHARACTERISTIC_ID_COMMAND_CHANNEL);
                    if (commandChannelChar != null) {
                        if (LOG) Log.d(TAG, "[onCharacteristicRead]Found characteristic ID: " + commandChannelChar.getUuid());
                        // Turns on local delivery of changes; the device only sends them after the
                        // descriptor below is written.
                        gatt.setCharacteristicNotification(commandChannelChar, true);

                        final int charProperties = commandChannelChar.getProperties();
                        BluetoothGattDescriptor mDescriptor = commandChannelChar.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                        // Notify is preferred over indicate when both are offered; with neither,
                        // no descriptor is written and the chain stops.
                        if ((charProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            if (LOG) Log.d(TAG, "[onCharacteristicRead]Enabling notification");
                            mDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(mDescriptor);
                        } else if ((charProperties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                            if (LOG) Log.d(TAG, "[onCharacteristicRead]Enabling indication");
                            mDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            gatt.writeDescriptor(mDescriptor);
                        }
                    }
                }
            } else if (descriptor.getCharacteristic().getUuid().equals(CHARACTERISTIC_ID_COMMAND_CHANNEL)) {
                // Control point indications are now enabled, so the device's reply to the
                // request-control write can be received in onCharacteristicChanged.
                requestControl();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (LOG) Log.d(TAG, "[onCharacteristicRead]Status: " + ((status == BluetoothGatt.GATT_SUCCESS)? "Success" : status) + ", UUID: " + characteristic.getUuid().toString());

            // Matching uses a substring of the UUID string; for example
            // "00002acc-0000-1000-8000-00805f9b34fb" contains "2acc".
            if (characteristic.getUuid().toString().contains(CHARACTERISTIC_ID_FITNESS_MACHINE_FEATURE)) {
                // Cleared even on a failed read, so getFeatures reports checking as finished with
                // null arrays.
                bFeatureCheckingInProgress = false;

                byte[] feature = characteristic.getValue();
                // Exactly 8 bytes are required; bytes 0 to 2 hold the machine features and bytes 4
                // to 6 the target-setting features, while bytes 3 and 7 are not read.
                if (status == BluetoothGatt.GATT_SUCCESS && feature != null && feature.length == 8) {  // Fitness machine feature (2acc)
                    boolean bAverageSpeed = (feature[0] & 0x01) == 0x01;
                    boolean bCadence = (feature[0] & 0x02) == 0x02;
                    boolean bTotalDistance = (feature[0] & 0x04) == 0x04;
                    boolean bInclination = (feature[0] & 0x08) == 0x08;
                    boolean bElevationGain = (feature[0] & 0x10) == 0x10;
                    boolean bStrideCount = (feature[0] & 0x20) == 0x20;
                    boolean bExpendedEnergy = (feature[0] & 0x40) == 0x40;
                    boolean bResistanceLevel = (feature[0] & 0x80) == 0x80;
                    boolean bMetabolicEquivalent = (feature[1] & 0x01) == 0x01;
                    boolean bElapsedTime = (feature[1] & 0x02) == 0x02;
                    boolean bRemainingTime = (feature[1] & 0x04) == 0x04;
                    boolean bPowerMeasurement = (feature[1] & 0x08) == 0x08;
                    boolean bForceOnBelt = (feature[1] & 0x10) == 0x10;
                    boolean bUserDataRetention = (feature[1] & 0x20) == 0x20;
                    boolean unknown1 = (feature[1] & 0x40) == 0x40;
                    boolean bVibrationStep = (feature[1] & 0x80) == 0x80;
                    boolean bMultipleStep = (feature[2] & 0x01) == 0x01;
                    // Index i of this array matches bit i of bytes 0 to 2; for example feature[0]
                    // = 0x82 sets index 1 (cadence) and index 7 (resistance level).
                    boolean[] supported = new boolean[]{
                            bAverageSpeed,
                            bCadence,
                            bTotalDistance,
                            bInclination,
                            bElevationGain,
                            bStrideCount,
                            bExpendedEnergy,
                            bResistanceLevel,
                            bMetabolicEquivalent,
                            bElapsedTime,
                            bRemainingTime,
                            bPowerMeasurement,
                            bForceOnBelt,
                            bUserDataRetention,
                            unknown1,
                            bVibrationStep,
                            bMultipleStep
                    };
                    // Stores the flag that decides below whether the range read comes before the
                    // bike data subscription.
                    mSupported = supported;
                    bSupportResistanceLevel = bResistanceLevel;

                    // Same layout for bytes 4 to 6: bit i of that span maps to index i of the
                    // control array.
                    boolean bSpeedTargetSetting = (feature[4] & 0x01) == 0x01;
                    boolean bInclinationTargetSetting = (feature[4] & 0x02) == 0x02;
                    boolean bResistanceTargetSetting = (feature[4] & 0x04) == 0x04;
                    boolean bPowerTargetSetting = (feature[4] & 0x08) == 0x08;
                    boolean bHeartRateTargetSetting = (feature[4] & 0x10) == 0x10;
                    boolean bExpendedEnergySetting = (feature[4] & 0x20) == 0x20;
                    boolean unknown2 = (feature[4] & 0x40) == 0x40;
                    boolean bSpinDownCommand = (feature[4] & 0x80) == 0x80;
                    boolean bAddRemovePrograms = (feature[5] & 0x01) == 0x01;
                    boolean bExtendedOperationCommands = (feature[5] & 0x02) == 0x02;
                    boolean bStartStopCommand = (feature[5] & 0x04) == 0x04;
                    boolean bFitnessUpdate = (feature[5] & 0x08) == 0x08;
                    boolean bLapCommand = (feature[5] & 0x10) == 0x10;
                    boolean bHoldCommand = (feature[5] & 0x20) == 0x20;
                    boolean bGarminVirtualMode = (feature[5] & 0x40) == 0x40;
                    boolean unknown3 = (feature[5] & 0x80) == 0x80;
                    boolean bAdaptiveTraining = (feature[6] & 0x01) == 0x01;
                    // Index order matters to callers of onFeatureRead and getFeatures, because
                    // they read flags by position.
                    boolean[] control = new boolean[]{
                            bSpeedTargetSetting,
                            bInclinationTargetSetting,
                            bResistanceTargetSetting,
                            bPowerTargetSetting,
                            bHeartRateTargetSetting,
                            bExpendedEnergySetting,
                            unknown2,
                            bSpinDownCommand,
                            bAddRemovePrograms,
                            bExtendedOperationCommands,
                            bStartStopCommand,
                            bFitnessUpdate,
                            bLapCommand,
                            bHoldCommand,
                            bGarminVirtualMode,
                            unknown3,
                            bAdaptiveTraining
                    };
                    mControls = control;
                    if (mBLEListener != null)
                        mBLEListener.onFeatureRead(mSupported, mControls);

                    // The range read's callback carries on with the subscription, so it must not
                    // also be started here.
                    if (bSupportResistanceLevel)
                        readResistanceLevel();
                } else if (LOG) {
                    Log.d(TAG, "[onCharacteristicRead]Cannot parse fitness machine feature data! characteristic.getValue().length: " + (feature == null ? "null" : String.valueOf(feature.length)));
                }

                // Also taken when parsing failed, since bSupportResistanceLevel was reset to false
                // on connect; the chain then goes straight to subscribing.
                if (!bSupportResistanceLevel)
                    subscribeTargetCharacteristic(gatt, characteristic);
            } else if (characteristic.getUuid().toString().contains(CHARACTERISTIC_ID_SUPPORTED_RESISTANCE_LEVEL_RANGE)) {
                byte[] resistance = characteristic.getValue();
                // A failed read or a range value that is not 6 bytes leaves the -1 markers, so
                // resistancePercentToLevel keeps returning -1.
                if (status == BluetoothGatt.GATT_SUCCESS && resistance != null && resistance.length == 6) {
                    // Min and max are signed little-endian 16-bit values in tenths; for example
                    // bytes 0x0A,0x00 give 10, which scales to 1.0, and 0xFF,0xFF gives -1, which
                    // scales to -0.1.
                    mMinResistance = (short) ((resistance[1] & 0xFF) << 8 | (resistance[0] & 0xFF));
                    mMinResistance *= 0.1f;
                    mMaxResistance = (short) ((resistance[3] & 0xFF) << 8 | (resistance[2] & 0xFF));
                    mMaxResistance *= 0.1f;
                    // The increment is read as unsigned, so bytes 0x05,0x00 give 5, which scales
                    // to 0.5.
                    mIncrement = (resistance[5] & 0xFF) << 8 | (resistance[4] & 0xFF);
                    mIncrement *= 0.1f;
                    if (LOG) Log.d(TAG, "[onCharacteristicRead]mMinResistance: " + mMinResistance + ", mMaxResistance: " + mMaxResistance + ", mIncrement: " + mIncrement);
                } else if (LOG) {
                    Log.d(TAG, "[onCharacteristicRead]Cannot parse supported resistance level range data! characteristic.getValue().length: " + (resistance == null ? "null" : String.valueOf(resistance.length)));
                }

                // Subscribes whether or not the range parsed, so a bad range never stops the data
                // stream.
                subscribeTargetCharacteristic(gatt, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (LOG) Log.d(TAG, "[onCharacteristicWrite]Status: " + ((status == BluetoothGatt.GATT_SUCCESS)? "Success" : status) + ", UUID: " + characteristic.getUuid().toString());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (LOG) Log.d(TAG, "[onCharacteristicChanged]From " + gatt.getDevice().getName() + ", UUID: " + characteristic.getUuid().toString());

            byte[] data = characteristic.getValue();

            // Bike data is parsed into readings by FTMDataHelper; a null result is dropped without
            // calling the listener.
            if (characteristic.getUuid().toString().contains(CHARACTERISTIC_ID_INDOOR_BIKE_DATA)) {
                double[] values = FTMDataHelper.getReadings(data);
                if (values != null) {
                    if (mBLEListener != null)
                        mBLEListener.onValueChanged(gatt.getDevice(), CHARACTERISTIC_ID_INDOOR_BIKE_DATA, values);
                }
            } else if (characteristic.getUuid().toString().contains(CHARACTERISTIC_ID_CONTROL_POINT)) {
                // A control point reply is response opcode, request opcode, result code; shorter
                // data is only logged.
                if (data.length >= 3) {
                    int responseCodeOpCode = data[0] & 0xFF;
                    int requestOpCode = data[1] & 0xFF;
                    int resultCode = data[2] & 0xFF;
                    if (LOG) Log.d(TAG, "[onCharacteristicChanged]ResponseCodeOpCode: " + responseCodeOpCode + ", RequestOpCode: " + requestOpCode + ", ResultCode: " + resultCode);

                    // For example bytes 0x80,0x00,0x01 are a successful reply to request control,
                    // which leads to the start-training command.
                    if (responseCodeOpCode == 0x80 && resultCode == 0x01) {   // Success
                        if (LOG) Log.d(TAG, "[onCharacteristicChanged]Success");

                        // Successful replies to other requests, such as the start-session command
                        // itself, end the chain.
                        if (requestOpCode == 0x00)  // Request Control
                            startTrainingSession();
                    }
                } else if (LOG) {
                    Log.w(TAG, "[onCharacteristicChanged]Error! data.length: " + data.length);
                }
            }
        }
    }

    // Also run by the connect timeout and before opening a connection to a different device; it
    // does nothing when no connection exists.
    public void closeBLE() {
        if (LOG) Log.d(TAG, "[closeBLE]");

        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();

            // The listener is told here directly, in addition to any STATE_DISCONNECTED that
            // reaches the GATT callback.
            if (mBLEListener != null)
                mBLEListener.onDisconnected(mBluetoothGatt.getDevice());

            // Clearing the field makes the next connect create a new BluetoothGatt instead of
            // reusing this one.
            mBluetoothGatt = null;

            if (mStopConnectRunnable != null) {
                mHandler.removeCallbacks(mStopConnectRunnable);
                mStopConnectRunnable = null;
            }
        }
    }

    // Returns a new list each time, so callers can change it without touching the live scan
    // results.
    public ArrayList<BLEDevice> getScannedDevices() {
        if (mScannedDevices == null)
            return new ArrayList<BLEDevice>();

        return new ArrayList<BLEDevice>(mScannedDevices);
    }

    // Searches every discovered service for charID and writes to the first match; returns false
    // when there is no connection or no matching characteristic.
    public boolean writeCommand(byte[] command, UUID charID) {
        if (mBluetoothGatt != null) {
            for (BluetoothGattService s : mBluetoothGatt.getServices()) {
                BluetoothGattCharacteristic ctrlPt = s.getCharacteristic(charID);
                if (ctrlPt != null)
                    return writeCharacteristic(command, s.getCharacteristic(charID));
            }
        }

        return false;
    }

    // Maps a percentage onto the device's resistance steps, rounding down to a whole number of
    // increments above the minimum; returns -1 while the range is unknown or invalid.
    public float resistancePercentToLevel(float percent) {
        float resistanceLevel = -1f;
        if (mMaxResistance > mMinResistance && mIncrement > 0) {
            // For example min 1.0, max 20.0, increment 0.5 and 50 percent: 19 × 50 / 100 / 0.5 =
            // 19 steps, then 19 × 0.5 + 1.0 = 10.5.
            resistanceLevel = mMinResistance + ((int) ((mMaxResistance - mMinResistance) * percent / 100 / mIncrement) * mIncrement);
        }

        if (LOG) Log.d(TAG, "[resistancePercentToLevel]Percentage: " + percent + ", Resistance Level: " + resistanceLevel);
        return resistanceLevel;
    }

    // The arrays are shared with the helper, not copied, and are swapped for new ones on the next
    // feature read.
    public Features getFeatures() {
        Features result = new Features();
        result.supported = mSupported;
        result.controls = mControls;
        result.isCheckingFeatures = bFeatureCheckingInProgress;

        return result;
    }

    // Private methods

    private void resetFeatures(boolean bCheckingFeatures) {
        // Passing true on connect marks a feature read as pending; passing false on disconnect
        // marks none pending.
        mSupported = null;
        mControls = null;
        bFeatureCheckingInProgress = bCheckingFeatures;
        bSupportResistanceLevel = false;
        mMinResistance = -1;
        mMaxResistance = -1;
        mIncrement = -1;
    }

    // Sent once the control point subscription is in place; the device's reply is handled in
    // onCharacteristicChanged.
    private void requestControl() {
        writeCommand(FTMDataHelper.getRequestControlCommand(), CHARACTERISTIC_ID_COMMAND_CHANNEL);
    }

    // Sent only after the device reports that the request-control command succeeded.
    private void startTrainingSession() {
        writeCommand(FTMDataHelper.getStartTrainingSessionCommand(), CHARACTERISTIC_ID_COMMAND_CHANNEL);
    }

    // Started from onServicesDiscovered; if the service or characteristic is missing, nothing is
    // read and the chain stops.
    private void readFitnessMachineFeature() {
        if (mBluetoothGatt != null) {
            BluetoothGattService service = mBluetoothGatt.getService(mTargetServiceID);
            if (service != null) {
                // Rebuilds the full UUID from the 16-bit id in the same way as
                // CHARACTERISTIC_ID_COMMAND_CHANNEL.
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", Integer.parseInt(CHARACTERISTIC_ID_FITNESS_MACHINE_FEATURE, 16))));
                if (characteristic != null)
                    mBluetoothGatt.readCharacteristic(characteristic);
            }
        }
    }

    // Reads the resistance range when the device has one; otherwise subscribes to bike data at
    // once so the chain still goes on.
    private void readResistanceLevel() {
        if (mBluetoothGatt != null) {
            BluetoothGattService service = mBluetoothGatt.getService(mTargetServiceID);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", Integer.parseInt(CHARACTERISTIC_ID_SUPPORTED_RESISTANCE_LEVEL_RANGE, 16))));
                // Returns only when a read was actually queued, because the read's callback does
                // the subscribing in that case.
                if (characteristic != null && mBluetoothGatt.readCharacteristic(characteristic))
                    return;
            }
            // Covers a missing service, a missing characteristic, or a refused read.
            subscribeTargetCharacteristic(mBluetoothGatt, null);
        }
    }

    // Enables notify or indicate on the bike data characteristic; the completed descriptor write
    // continues the chain in onDescriptorWrite.
    private void subscribeTargetCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (mTargetServiceID != null && mTargetCharacteristicID != null) {
            BluetoothGattService mCSService = gatt.getService(mTargetServiceID);
            if (mCSService != null) {
                BluetoothGattCharacteristic gmc = mCSService.getCharacteristic(mTargetCharacteristicID);
                if (gmc != null) {
                    if (LOG) Log.d(TAG, "[subscribeTargetCharacteristic]Found characteristic ID: " + gmc.getUuid());
                    // Local delivery of changes is turned on here, but the device only sends them
                    // after the descriptor write below.
                    gatt.setCharacteristicNotification(gmc, true);

                    final int charProperties = gmc.getProperties();
                    // The client characteristic configuration descriptor (0x2902) is the standard
                    // switch that tells the device to push value changes.
                    BluetoothGattDescriptor mDescriptor = gmc.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                    if ((charProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        if (LOG) Log.d(TAG, "[subscribeTargetCharacteristic]Enabling notification");
                        mDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(mDescriptor);
                    } else if ((charProperties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                        if (LOG) Log.d(TAG, "[subscribeTargetCharacteristic]Enabling indication");
                        mDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        gatt.writeDescriptor(mDescriptor);
                    }
                }
            }
        }
    }

    // Returns whether the platform accepted the write; the device's result arrives later in
    // onCharacteristicWrite.
    private boolean writeCharacteristic(byte[] data, BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null && characteristic != null) {
            characteristic.setValue(data);
            return mBluetoothGatt.writeCharacteristic(characteristic);
        }

        return false;
    }
}
