/*
 * Scans for Bluetooth LE devices that advertise the cycling power service and have "Wahoo" in
 * their name, connects to one over GATT, and reports events to the single BLEListener given at
 * construction. Once connected, the GATT callbacks run a chain of steps: service discovery, then
 * notifications on the power measurement characteristic, then indications on the command channel,
 * then a read of the firmware revision string. Power measurements are parsed into a long array for
 * the listener. Command channel indications update the tracked trainer mode and may send a pending
 * slope. At most one BluetoothGatt is held at a time; connect replaces it, closeBLE releases it,
 * and a main-looper Handler times both scans and direct connections.
 */
package com.belleria.sportmanager.ble.wahoo;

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
import com.belleria.sportmanager.ble.CommandHelper;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The scanning flag is static, so all instances share it: while one instance is scanning,
 * startScan on any other instance only logs and returns until stopScan runs on the scanning
 * instance.
 */
public class WahooHelper {
    private static final String TAG = "Tool_WahooHelper";
    /**
     * Short 16-bit assigned numbers written as hex strings. The UUID fields below expand them to
     * full 128-bit UUIDs, and onCharacteristicChanged matches the measurement ID as a substring of
     * the characteristic's UUID text.
     */
    private static final String SERVICE_ID_CYCLING_POWER = "1818";
    private static final String CHARACTERISTIC_ID_CP_MEASUREMENT = "2a63";
    private static final String SERVICE_ID_DEVICE_INFORMATION = "180a";
    private static final String CHARACTERISTIC_ID_FIRMWARE_REVISION = "2a26";
    /**
     * A full 128-bit UUID, so it is used as is rather than expanded from a short ID. It is public
     * so that callers can pass it to writeCommand and setSimMode.
     */
    public static final UUID CHARACTERISTIC_ID_COMMAND_CHANNEL = UUID.fromString("a026e005-0a7d-4ab3-97fa-f1500f9feb8b");
    /**
     * Sentinel duration for which startScan posts no stop task, so the scan runs until stopScan is
     * called.
     */
    private static final int SCAN_FOREVER = -1;
    /**
     * 30 * 1000 = 30000 ms, the time a direct (non-auto) connect may take before it is reported as
     * timed out and closed.
     */
    private static final int CONNECT_TIMEOUT = 30 * 1000;
    public static final int DEVICE_TYPE_WAHOO = 200212;
    /**
     * Client Characteristic Configuration descriptor (0x2902); writing it is how notifications or
     * indications are switched on at the remote device.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    private static boolean sIsScanning = false;
    /**
     * Sentinel meaning "no slope pending"; the command channel handler compares mSlopeToWrite
     * against it before sending a slope.
     */
    private static float SLOPE_DEFAULT = -99999.0f;

    private ArrayList<BLEDevice> mScannedDevices = null;
    private Context mContext = null;
    private Handler mHandler = null;
    private Runnable mStopScanRunnable = null;
    private Runnable mStopConnectRunnable = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private MyLeScanCallback mLeScanCallback = null;
    private BluetoothGatt mBluetoothGatt = null;
    private MyBluetoothGattCallback mBluetoothGattCallback = null;
    /**
     * Expands a short ID into the Bluetooth base UUID. For example, "1818" parses to 0x1818,
     * "%08x" pads it to "00001818", and the result is 00001818-0000-1000-8000-00805f9b34fb.
     */
    private UUID mTargetServiceID = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", Integer.parseInt(SERVICE_ID_CYCLING_POWER, 16)));
    private UUID mTargetCharacteristicID = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", Integer.parseInt(CHARACTERISTIC_ID_CP_MEASUREMENT, 16)));
    private UUID mFirmwareRevisionServiceID = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", Integer.parseInt(SERVICE_ID_DEVICE_INFORMATION, 16)));
    private UUID mFirmwareRevisionCharacteristicID = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", Integer.parseInt(CHARACTERISTIC_ID_FIRMWARE_REVISION, 16)));
    private BLEListener mBLEListener = null;
    /**
     * The last mode confirmed by the trainer through a command channel indication. It starts as
     * ERG, so the first setSimMode call writes the caller's command instead of the slope.
     */
    private MODE mMode = MODE.ERG;
    /**
     * Slope kept by setSimMode until an indication confirms simulation mode. Other confirmations
     * reset it to SLOPE_DEFAULT, so an old slope is not applied after a later mode change.
     */
    private float mSlopeToWrite = SLOPE_DEFAULT;
    private static final boolean LOG = true;

    /**
     * Methods called from GATT callbacks run on a Bluetooth binder thread. onConnectionTimeout,
     * and the onDisconnected call that follows it from closeBLE, run on the main looper through
     * mHandler.
     */
    public interface BLEListener {
        void onDeviceDiscovered(BluetoothDevice device, int rssi);
        /**
         * For the power measurement, characteristicID is "2a63" and values holds, in order: flags,
         * power, accumulated torque, cumulative wheel revolutions and last wheel event time.
         * Fields absent from the packet are 0.
         */
        void onValueChanged(BluetoothDevice device, String characteristicID, long[] values);
        void onConnected(BluetoothDevice device);
        void onDisconnected(BluetoothDevice device);
        void onConnectionTimeout(BluetoothDevice device);
        void onFirmwareVersionRead(String version);
    }

    /**
     * The Handler is bound to the main looper, so the scan stop and connect timeout tasks run on
     * the main thread. getAdapter returns null on hardware without Bluetooth; in that case the
     * scan methods do nothing and both connect methods return false.
     */
    public WahooHelper(Context context, BLEListener listener){
        mContext = context;
        mHandler = new Handler(mContext.getMainLooper());
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBLEListener = listener;
    }

    /**
     * Start scan with default duration (SCAN_FOREVER)
     */
    public void startScan(){
        startScan(SCAN_FOREVER);
    }

    /**
     * Start scan with specified duration
     * @param duration - Milliseconds, SCAN_FOREVER = keeps on scanning until stopScan() being called
     */
    public void startScan(int duration){
        if (mBluetoothAdapter != null) {
            // A repeated call while a scan is running neither restarts the scan nor reschedules
            // its stop timer.
            if (!sIsScanning) {
                sIsScanning = true;
                if (LOG)
                    Log.d(TAG, "[startScan]");
                if (mLeScanCallback == null)
                    mLeScanCallback = new MyLeScanCallback();

                if (mScannedDevices == null)
                    mScannedDevices = new ArrayList<>();
                // Clearing the list at each new scan means that devices found in an earlier scan
                // are reported to onDeviceDiscovered again, because onLeScan skips only addresses
                // already in this list.
                mScannedDevices.clear();

                // Start scanning
                mBluetoothAdapter.startLeScan(new UUID[]{mTargetServiceID}, mLeScanCallback);
                // The stop task is created once and reused, because stopScan removes it from the
                // handler by identity.
                if (mStopScanRunnable == null)
                    mStopScanRunnable = new Runnable() {
                        @Override
                        public void run() {
                            stopScan();
                        }
                    };
                if (mHandler != null) {
                    // startScan(10000), for example, posts stopScan to run 10000 ms later;
                    // SCAN_FOREVER posts nothing.
                    if (duration != SCAN_FOREVER)
                        mHandler.postDelayed(mStopScanRunnable, duration);
                }
            }else{
                if (LOG)
                    Log.d(TAG, "[startScan]Already scanning..");
            }
        }
    }

    /**
     * Does nothing until startScan has created the callback. Removing the pending stop task first
     * keeps an old timer from stopping a scan started later.
     */
    public void stopScan(){
        if (mBluetoothAdapter != null && mLeScanCallback != null) {
            if (LOG)
                Log.d(TAG, "[stopScan]");
            if (mHandler != null && mStopScanRunnable != null)
                mHandler.removeCallbacks(mStopScanRunnable);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            sIsScanning = false;
        }
    }

    /**
     * Uses autoConnect true, so no connection timeout is armed.
     */
    public boolean connect(final String address){
        return connect(address, true);
    }

    /**
     * Returns true when a new connection attempt was started, or when the existing GATT's
     * connect() returned true. Returns false for a null adapter or address, an unknown device, or
     * any exception thrown while starting.
     */
    public boolean connect(final String address, boolean autoConnect){
        boolean result = false;
        if(mBluetoothAdapter == null){
            if (LOG)
                Log.w(TAG, "[connect]BluetoothAdapter not initialized.");
        }else if(address == null){
            if (LOG)
                Log.w(TAG, "[connect]Address is null.");
        }else {
            result = true;
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address; the
                // catch below turns that into a false result.
                final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                if (device == null) {
                    if (LOG)
                        Log.w(TAG, "[connect]Device not found.");
                    return false;
                }
                if (mBluetoothGattCallback == null)
                    mBluetoothGattCallback = new MyBluetoothGattCallback();
                // Same address: the existing client reconnects instead of a second GATT client
                // being opened. Different address: the old client is closed first, which also
                // reports onDisconnected for the old device.
                if(mBluetoothGatt != null && address.equals(mBluetoothGatt.getDevice().getAddress())){
                    if (LOG)
                        Log.d(TAG, "[connect]Use an existing mBluetoothGatt for connection to " + mBluetoothGatt.getDevice().getName());
                    result = mBluetoothGatt.connect();
                }else{
                    closeBLE();
                    if (LOG)
                        Log.d(TAG, "[connect]Creating a new connection to " + device.getName());
                    mBluetoothGatt = device.connectGatt(mContext, autoConnect, mBluetoothGattCallback);
                    result = true;
                }
                // Only direct connections get a timeout. Any earlier timer is removed so that only
                // one is ever pending. If STATE_CONNECTED has not arrived 30000 ms later, the
                // listener gets onConnectionTimeout and the connection is closed.
                if (!autoConnect)
                    if(mHandler != null) {
                        if(mStopConnectRunnable != null)
                            mHandler.removeCallbacks(mStopConnectRunnable);
                        mStopConnectRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if(mBLEListener != null)
                                    mBLEListener.onConnectionTimeout(device);
                                closeBLE();
                            }
                        };
                        mHandler.postDelayed(mStopConnectRunnable, CONNECT_TIMEOUT);
                    }
            } catch (Exception e) {
                if (LOG)
                    Log.w(TAG, "[connect]Failed to start to the device, error: " + e.toString());
                result = false;
            }
        }
        return result;
    }

    public boolean connect(final BluetoothDevice device){
        return connect(device, true);
    }

    /**
     * Same flow as the address overload, except that an existing GATT is reused when its device
     * equals the given one; BluetoothDevice equality compares addresses.
     */
    public boolean connect(final BluetoothDevice device, boolean autoConnect) {
        boolean result = false;
        if(mBluetoothAdapter == null){
            if (LOG)
                Log.w(TAG, "[connect]BluetoothAdapter not initialized.");
        }else if(device == null){
            if (LOG)
                Log.w(TAG, "[connect]Device is null.");
        }else {
            result = true;
            try {
                if (mBluetoothGattCallback == null)
                    mBluetoothGattCallback = new MyBluetoothGattCallback();

                if(mBluetoothGatt != null && mBluetoothGatt.getDevice().equals(device)){
                    if (LOG)
                        Log.d(TAG, "[connect]Use an existing mBluetoothGatt for connection to " + mBluetoothGatt.getDevice().getName());
                    result = mBluetoothGatt.connect();
                }else{
                    closeBLE();
                    if (LOG)
                        Log.d(TAG, "[connect]Creating a new connection to " + device.getName());
                    mBluetoothGatt = device.connectGatt(mContext, autoConnect, mBluetoothGattCallback);
                }
                if (!autoConnect) {
                    if(mHandler != null) {
                        if(mStopConnectRunnable != null)
                            mHandler.removeCallbacks(mStopConnectRunnable);
                        mStopConnectRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if(mBLEListener != null)
                                    mBLEListener.onConnectionTimeout(device);
                                closeBLE();
                            }
                        };
                        mHandler.postDelayed(mStopConnectRunnable, CONNECT_TIMEOUT);
                    }
                }
            } catch (Exception e) {
                if (LOG)
                    Log.w(TAG, "[connect]Failed to start to the device, error: " + e.toString());
                result = false;
            }
        }
        return result;
    }

    /**
     * disconnect() comes before close(), which releases the client. The listener receives the
     * device before the field is set to null. The pending timeout is cancelled so it cannot fire
     * for a connection that is already closed. Does nothing when no GATT is held.
     */
    public void closeBLE(){
        if (LOG)
            Log.d(TAG, "[closeBLE]");
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            if(mBLEListener != null)
                mBLEListener.onDisconnected(mBluetoothGatt.getDevice());
            mBluetoothGatt = null;
            if(mStopConnectRunnable != null) {
                mHandler.removeCallbacks(mStopConnectRunnable);
                mStopConnectRunnable = null;
            }
        }
    }

    /**
     * Returns a copy, so the caller can change the list without affecting deduplication in
     * onLeScan.
     */
    public ArrayList<BLEDevice> getScannedDevices(){
        if (mScannedDevices == null)
            return new ArrayList<>();
        return new ArrayList<>(mScannedDevices);
    }

    private class MyLeScanCallback implements BluetoothAdapter.LeScanCallback{
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] bytes) {
            // getName can return null for a device whose name is not yet known; such devices are
            // ignored like non-matching names.
            String deviceName = device.getName();
            if (deviceName != null && deviceName.contains("Wahoo")) {
                // Skip devices that are already in the list
                boolean isNewDevice = true;
                // Linear search by address, so each device is added and announced once per scan
                // even though advertisements repeat.
                for (BLEDevice addedDevice:mScannedDevices){
                    if(addedDevice.device.getAddress().equals(device.getAddress())) {
                        isNewDevice = false;
                        break;
                    }
                }
                if (isNewDevice) {
                    if (LOG)
                        Log.d(TAG, "[onLeScan]Wahoo device found. Name: " + deviceName + ", address: " + device.getAddress());
                    mScannedDevices.add(new BLEDevice(device, DEVICE_TYPE_WAHOO));
                    if (mBLEListener != null)
                        mBLEListener.onDeviceDiscovered(device, rssi);
                }
            } else {
                return;
            }
        }
    }

    private class MyBluetoothGattCallback extends BluetoothGattCallback{
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // On connect, service discovery starts, which continues in onServicesDiscovered. The
            // connect timeout is then cancelled so it cannot close a live link.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                boolean isServiceDiscoveryStarted = gatt.discoverServices();
                if (LOG)
                    Log.d(TAG, "[onConnectionStateChange]Connected to " + gatt.getDevice().getName() + ". Starting service discovery:" + isServiceDiscoveryStarted);
                if(mHandler != null && mStopConnectRunnable != null) {
                    mHandler.removeCallbacks(mStopConnectRunnable);
                    mStopConnectRunnable = null;
                }
                if(mBLEListener != null)
                    mBLEListener.onConnected(gatt.getDevice());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (LOG)
                    Log.d(TAG, "[onConnectionStateChange]Disconnected from " + gatt.getDevice().getName());
                if(mBLEListener != null)
                    mBLEListener.onDisconnected(gatt.getDevice());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (LOG)
                    Log.d(TAG, "[onServicesDiscovered]Name: " + gatt.getDevice().getName());
                if(mTargetServiceID != null && mTargetCharacteristicID != null) {
                    BluetoothGattService service = gatt.getService(mTargetServiceID);
                    if (service != null) {
                        BluetoothGattCharacteristic characteristic = service.getCharacteristic(mTargetCharacteristicID);
                        if(characteristic != null){
                            if (LOG)
                                Log.d(TAG, "[onServicesDiscovered]Found characteristic ID: " + characteristic.getUuid());
                            gatt.setCharacteristicNotification(characteristic, true);
                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            // The command channel setup waits for onDescriptorWrite, because an
                            // Android GATT client runs only one request at a time.
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            } else {
                if (LOG)
                    Log.w(TAG, "[onServicesDiscovered]Unsuccessful, status: " + status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (LOG)
                Log.d(TAG, "[onDescriptorWrite]Status: " + (status == BluetoothGatt.GATT_SUCCESS ? "Success" : status));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptor.getCharacteristic().getUuid().equals(mTargetCharacteristicID)) {
                    BluetoothGattService service = gatt.getService(mTargetServiceID);
                    if (service != null) {
                        BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_ID_COMMAND_CHANNEL);
                        if (characteristic != null) {
                            if (LOG)
                                Log.d(TAG, "[onCharacteristicRead]Found characteristic ID: " + characteristic.getUuid());
                            gatt.setCharacteristicNotification(characteristic, true);
                            BluetoothGattDescriptor descriptor2 = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                            // Indications are acknowledged by the receiver, unlike the
                            // notifications used for power data.
                            descriptor2.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            gatt.writeDescriptor(descriptor2);
                        }
                    }
                } else {
                    readFirmwareVersion();
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (LOG)
                Log.d(TAG, "[onCharacteristicRead]Status: " + (status == BluetoothGatt.GATT_SUCCESS ? "Success" : status) + ", UUID: " + characteristic.getUuid().toString());
            // The value bytes are decoded with the platform default charset.
            if (characteristic.getUuid().equals(mFirmwareRevisionCharacteristicID)) {
                String firmwareVersion = new String(characteristic.getValue());
                if (mBLEListener != null)
                    mBLEListener.onFirmwareVersionRead(firmwareVersion);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (LOG)
                Log.d(TAG, "[onCharacteristicWrite]Status: " + (status == BluetoothGatt.GATT_SUCCESS?"Success":status) +", UUID: " + characteristic.getUuid().toString());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String logMsg = "[onCharacteristicChanged]From " + gatt.getDevice().getName();
            if (characteristic.getUuid().toString().contains(CHARACTERISTIC_ID_CP_MEASUREMENT)) {
                byte[] values = characteristic.getValue();
                // Tests flag bits 0, 2, 4 and 5 of the first byte. For example, 0x34 (binary
                // 00110100) gives no pedal balance, but torque, wheel data and crank data are
                // present.
                boolean isPedalPowerBalancePresent = ((values[0] & (1 << 0)) == 1);
                boolean isAccumulatedTorquePresent = ((values[0] & (1 << 2)) >> 2) == 1;
                boolean isWheelRevolutionDataPresent = ((values[0] & (1 << 4)) >> 4) == 1;
                boolean isCrankRevolutionDataPresent = ((values[0] & (1 << 5)) >> 5) == 1;
                int idx = 0;
                // getIntValue reads little-endian. The flags are the first two bytes and are
                // passed on whole, including bits that are not tested above.
                Integer value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);
                long flag = value.longValue();
                logMsg += ". Flag: " + flag;

                idx+=2;
                // Power is a signed 16-bit value in watts at offset 2.
                value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, idx);
                long power = value.longValue();
                logMsg += ". Power: " + power;

                // Offsets for 0x34: power at 2; idx goes to 4, then to 6 for torque. Wheel
                // revolutions are at 8 (4 bytes), wheel time at 12, crank revolutions at 14, and
                // crank time at 16.
                if(isPedalPowerBalancePresent) {
                    // Pedal power balance (1 byte) is skipped, not parsed
                    idx++;
                }

                idx+=2;
                long accumulatedTorque = 0;
                if(isAccumulatedTorquePresent) {
                    value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);
                    accumulatedTorque = value.longValue();
                    logMsg += ". Accumulated Torque: " + accumulatedTorque;
                    idx+=2;
                }

                long cumulativeWheelRevolutions = 0;
                long lastWheelEventTime = 0;
                if(isWheelRevolutionDataPresent) {
                    value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, idx);
                    cumulativeWheelRevolutions = value.longValue();
                    logMsg += ". Cumulative Wheel Revolutions: " + cumulativeWheelRevolutions;
                    idx+=4;
                    value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);
                    lastWheelEventTime = value.longValue();
                    logMsg += ". Last Wheel Event Time: " + lastWheelEventTime;
                    idx+=2;
                }

                long cumulativeCrankRevolutions = 0;
                long lastCrankEventTime = 0;
                if(isCrankRevolutionDataPresent){
                    value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);
                    cumulativeCrankRevolutions = value.longValue();
                    logMsg += ". Cumulative Crank Revolutions: " + cumulativeCrankRevolutions;
                    idx+=2;
                    value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);
                    lastCrankEventTime = value.longValue();
                    logMsg += ". Last Crank Event Time: " + lastCrankEventTime;
                }

                if (LOG)
                    Log.d(TAG, logMsg);
                if (mBLEListener != null)
                    mBLEListener.onValueChanged(gatt.getDevice(), CHARACTERISTIC_ID_CP_MEASUREMENT, new long[]{flag, power, accumulatedTorque, cumulativeWheelRevolutions, lastWheelEventTime});

            } else if (characteristic.getUuid().equals(CHARACTERISTIC_ID_COMMAND_CHANNEL)) {
                byte[] values = characteristic.getValue();
                logMsg += ". value size: " + values.length;
                for (int i = 0; i < values.length; i++) {
                    logMsg += ", value[" + i + "]: " + values[i];
                }

                // Only indications whose first byte is 1 and which have at least two bytes change
                // state. Every other indication is only logged.
                if(values.length > 1 && values[0] == 1) {
                    if(values[1] == (byte)0x42) {
                        mMode = MODE.ERG;
                        mSlopeToWrite = SLOPE_DEFAULT;
                    }else if(values[1] == (byte)0x40) {
                        mMode = MODE.Resistance;
                        mSlopeToWrite = SLOPE_DEFAULT;
                    }else if(values[1] == (byte)0x46){
                        // 0x46 clears any pending slope but leaves the mode unchanged.
                        mSlopeToWrite = SLOPE_DEFAULT;
                    }else if(values[1] == (byte)0x43){
                        // 0x43 confirms simulation mode, and a pending slope is then sent. The
                        // slope is not cleared here, so a repeated 0x43 sends the same slope
                        // again.
                        mMode = MODE.Sim;
                        if(mSlopeToWrite != SLOPE_DEFAULT)
                            CommandHelper.setWahooResistanceBySlope(mSlopeToWrite, WahooHelper.this);
                    }
                }
                if (LOG)
                    Log.d(TAG, logMsg);
            }
        }
    }

    /**
     * Writes to the first discovered service that contains the characteristic. Returns false when
     * there is no GATT, when no service has the characteristic (including before discovery
     * finishes), or when the write could not be started.
     */
    public boolean writeCommand(byte[] data, UUID characteristicID){
        if (mBluetoothGatt != null) {
            for (BluetoothGattService service : mBluetoothGatt.getServices()) {
                if (service.getCharacteristic(characteristicID) != null)
                    return writeCharacteristic(data, service.getCharacteristic(characteristicID));
            }
        }
        return false;
    }

    private enum MODE{
        Resistance, ERG, Sim
    }

    /**
     * Sets the slope in simulation mode. If the trainer is not in simulation mode yet,
     * the given command is written and the slope is applied once the mode change is confirmed.
     */
    public boolean setSimMode(byte[] data, UUID characteristicID, float slope){
        boolean result;
        if(mMode == MODE.Sim)
            result = CommandHelper.setWahooResistanceBySlope(slope, this);
        else {
            mSlopeToWrite = slope;
            result = writeCommand(data, characteristicID);
        }
        return result;
    }

    /**
     * Reached only from onDescriptorWrite after the command channel is set up; the value arrives
     * in onCharacteristicRead. Does nothing if the device has no Device Information service or
     * firmware characteristic.
     */
    private void readFirmwareVersion(){
        if (mBluetoothGatt != null) {
            BluetoothGattService service = mBluetoothGatt.getService(mFirmwareRevisionServiceID);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(mFirmwareRevisionCharacteristicID);
                if (characteristic != null) {
                    mBluetoothGatt.readCharacteristic(characteristic);
                }
            }
        }
    }

    /**
     * Uses the characteristic's current write type. writeCharacteristic returns false when another
     * GATT operation is still outstanding.
     */
    private boolean writeCharacteristic(byte[] data, BluetoothGattCharacteristic characteristic){
        if(mBluetoothGatt == null || characteristic == null)
            return false;
        else {
            characteristic.setValue(data);
            return mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }
}
