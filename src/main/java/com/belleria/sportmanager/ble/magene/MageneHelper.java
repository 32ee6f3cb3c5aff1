/*
 * Scans for, connects to and talks with a supported power sensor or trainer over BLE, and reports
 * results through a BLEListener. Scanning filters by the FEC service UUID and then by device name,
 * and collects each address once. After connecting, the GATT callbacks run a fixed chain: discover
 * services, subscribe to UART TX, write "Erg_Mode" to UART RX, subscribe to FEC when the reply
 * arrives, then read the software revision. FEC notifications are parsed by ANTHelper and
 * forwarded as readings. One BluetoothGatt, a main-looper Handler for timeouts and a few flags
 * carry state between the public calls and the callbacks.
 */
package com.belleria.sportmanager.ble.magene;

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

import com.belleria.sportmanager.ble.ANTHelper;
import com.belleria.sportmanager.ble.BLEDevice;

import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class for Magene power sensor.
 */
public class MageneHelper {

    private static final String TAG = "Tool_MageneHelper";

    /**
     * Passing this as the timeout schedules no stop, so the scan runs until stopScan is called.
     */
    private static final int SCAN_FOREVER = -1;

    private static final boolean LOG = false;

    /**
     * This applies only to connections made with autoConnect false; 30000 ms is 30 seconds.
     */
    private static final int CONNECT_TIMEOUT = 30000; // ms

    /**
     * The client characteristic configuration descriptor, used to enable notifications.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * The FEC service UUID. Used to filter scanned devices.
     */
    private static final String SERVICE_ID_FEC = "6e40fec1-b5a3-f393-e0a9-e50e24dcca9e";

    /**
     * The FEC data characteristic.
     */
    private static final String CHARACTERISTIC_ID_FEC = "6e40fec2-b5a3-f393-e0a9-e50e24dcca9e";

    /**
     * The command channel characteristic for the Magene power sensor.
     */
    public static final UUID CHARACTERISTIC_ID_COMMAND_CHANNEL_MAGENE = UUID
            .fromString("6e40fec3-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * The UUID of the UART service and its RX/TX characteristics.
     */
    private static final String UART_SERVICE_ID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";

    private static final String UART_RX_CHARACTERISTIC_ID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";

    private static final String UART_TX_CHARACTERISTIC_ID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";

    private static final String SERVICE_ID_DEVICE_INFORMATION = "180a";

    private static final String CHARACTERISTIC_ID_SOFTWARE_REVISION = "2a28";

    /**
     * Magene
     */
    public static final int DEVICE_TYPE_MAGENE = 190618;

    /**
     * Magene Noza ONE
     */
    public static final int DEVICE_TYPE_NOZA_ONE = 210824;

    /**
     * The field is static, so every MageneHelper instance shares it: while one instance scans,
     * startScan on any other instance returns without scanning.
     */
    private static boolean sIsScanning = false;

    /**
     * It is set once from the constructor's optional flag and is only passed on to onConnected.
     */
    private boolean bIsNozaOne = false;

    /**
     * Holds the devices found in the current scan, with no address twice. It is null until the
     * first startScan and is cleared at the start of each later scan.
     */
    private ArrayList<BLEDevice> mScannedDevices = null;

    /**
     * Set after a smoothing command is written, so that the next onCharacteristicWrite asks the
     * device for the resulting setting.
     */
    private boolean bReadDataSmooth = false;

    // 1: enabled, -1: disabled, 0: unknown
    private int mDataSmoothStatus = 0;

    /**
     * True once the FEC descriptor write has completed, which stops later UART replies from
     * subscribing again. It is reset on each new connection.
     */
    private boolean bFECSubscribed = false;

    private Context mContext = null;

    private Handler mHandler = null;

    private Runnable mStopScanRunnable = null;

    /**
     * Pending connection-timeout task. It is cancelled when the connection comes up or when the
     * GATT is closed.
     */
    private Runnable mStopConnectRunnable = null;

    private BluetoothAdapter mBluetoothAdapter = null;

    private MyLeScanCallback mLeScanCallback = null;

    /**
     * The single GATT connection this helper owns: connect reuses or replaces it, and closeBLE
     * closes and clears it.
     */
    private BluetoothGatt mBluetoothGatt = null;

    private MyBluetoothGattCallback mBluetoothGattCallback = null;

    private UUID mTargetServiceID = UUID.fromString(SERVICE_ID_FEC);

    private UUID mTargetCharacteristicID = UUID.fromString(CHARACTERISTIC_ID_FEC);

    /**
     * Expands the 16-bit id into the Bluetooth base UUID: Integer.valueOf("180a", 16) is 0x180A,
     * which formats as 0000180a-0000-1000-8000-00805f9b34fb.
     */
    private UUID mSoftwareRevisionServiceID = UUID.fromString(String.format(
            "%08x-0000-1000-8000-00805f9b34fb", Integer.valueOf(SERVICE_ID_DEVICE_INFORMATION, 16)));

    /**
     * Uses the same expansion, giving 00002a28-0000-1000-8000-00805f9b34fb.
     */
    private UUID mSoftwareRevisionCharacteristicID = UUID
            .fromString(String.format("%08x-0000-1000-8000-00805f9b34fb",
                    Integer.valueOf(CHARACTERISTIC_ID_SOFTWARE_REVISION, 16)));

    private UUID mUartServiceID = UUID.fromString(UART_SERVICE_ID);

    /**
     * Notifications arrive on TX, while commands are written to RX (mUartCharacteristicRxID).
     */
    private UUID mUartCharacteristicID = UUID.fromString(UART_TX_CHARACTERISTIC_ID);

    private UUID mUartCharacteristicRxID = UUID.fromString(UART_RX_CHARACTERISTIC_ID);

    private BLEListener mBLEListener = null;

    /**
     * onConnectionTimeout runs on the main looper through mHandler. The other callbacks run on
     * whatever thread the Bluetooth stack uses to deliver its scan and GATT callbacks.
     */
    public static interface BLEListener {
        void onConnected(BluetoothDevice device, boolean bIsNozaOne);

        void onDisconnected(BluetoothDevice device);

        void onDeviceDiscovered(BluetoothDevice device, int rssi);

        void onValueChanged(BluetoothDevice device, String characteristicUUID, double[] value);

        void onConnectionTimeout(BluetoothDevice device);

        void onDataSmoothRead(boolean enabled);

        void onFirmwareVersionRead(String value);
    }

    /**
     * Accepts only devices whose name contains one of the listed model strings and has digits
     * after a non-digit character. Each address is reported once per scan.
     */
    private class MyLeScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Continue only if the name of the device matches a supported model
            final String name = device.getName();
            // The contains checks are case-sensitive, so only these exact spellings pass. A device
            // with no advertised name gives null and is skipped.
            if (name == null || (!name.contains("NOZA") && !name.contains("Noza")
                    && !name.contains("noza") && !name.contains("POWER+V3")
                    && !name.contains("Ntrainer"))) {
                return;
            }

            // Verify the device name
            boolean bCorrectName = false;
            try {
                // find() needs at least one character, then a non-digit, then one or more digits.
                // Example: "NOZA 12345" yields group "12345", while "NOZA" alone finds no match
                // and is dropped.
                Pattern pattern = Pattern.compile(".+[^0-9]([0-9]+)");
                Matcher matcher = pattern.matcher(name);
                if (matcher.find()) {
                    // If the name ends with digits
                    if (matcher.group(1) != null && !matcher.group(1).isEmpty()) {
                        bCorrectName = true;
                    }
                }
            } catch (Exception e) {
                bCorrectName = false;
            }

            boolean bRegistered = false;
            // Each accepted device is stored with DEVICE_TYPE_MAGENE, whatever its name.
            if (bCorrectName) {
                // Verify the device registered or not
                for (BLEDevice registedDevice : mScannedDevices) {
                    if (registedDevice.device.getAddress().equals(device.getAddress())) {
                        bRegistered = true;
                        break;
                    }
                }

                if (!bRegistered) {
                    mScannedDevices.add(new BLEDevice(device, DEVICE_TYPE_MAGENE));
                    if (mBLEListener != null) {
                        mBLEListener.onDeviceDiscovered(device, rssi);
                    }
                }

            }
        }
    }

    private class MyBluetoothGattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // On connect, starting service discovery begins the setup chain, which continues in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discover services, the following operations will be invoked on onServicesDiscovered.
                gatt.discoverServices();

                // Cancelling the pending timeout here keeps it from closing a GATT that did
                // connect.
                if (mHandler != null && mStopConnectRunnable != null) {
                    mHandler.removeCallbacks(mStopConnectRunnable);
                    mStopConnectRunnable = null;
                }
                // After the listener is told, the FEC flag and smoothing status are reset so the
                // whole setup chain runs again on this connection.
                if (mBLEListener != null) {
                    mBLEListener.onConnected(gatt.getDevice(), bIsNozaOne);
                }

                // Reset FEC subscribed flag
                bFECSubscribed = false;

                // Reset data smooth status
                mDataSmoothStatus = 0;

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only the listener is told here. mBluetoothGatt is kept, so a later connect to
                // the same device calls connect() on it again.
                if (mBLEListener != null) {
                    mBLEListener.onDisconnected(gatt.getDevice());
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Turns on UART TX notifications locally, then writes the client configuration
            // descriptor; the result arrives in onDescriptorWrite. If the UART service or
            // characteristic is absent, the chain stops here and FEC is never subscribed.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService service = gatt.getService(mUartServiceID);
                if (service != null) {
                    BluetoothGattCharacteristic characteristic = service
                            .getCharacteristic(mUartCharacteristicID);
                    if (characteristic != null) {
                        gatt.setCharacteristicNotification(characteristic, true);

                        // To configure the characteristic to send the notifications, the client needs
                        // to:
                        // 1. Get the client characteristic configuration descriptor
                        // 2. Enable the notification flag
                        // 3. Write it back to the descriptor
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID
                                .fromString(CLIENT_CHARACTERISTIC_CONFIG));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                }

            } else {
                Log.w(TAG, "[onServicesDiscovered]Unsuccessful, status: " + status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                int status) {
            // Descriptor writes drive the chain. The UART write leads to asking for the smoothing
            // setting, while the later FEC write marks the subscription and reads the firmware
            // version.
            if (descriptor.getCharacteristic().getUuid().equals(mTargetCharacteristicID)) {
                bFECSubscribed = true;

                readFirmwareVersion();
            } else if (descriptor.getCharacteristic().getUuid().equals(mUartCharacteristicID)) {
                readDataSmoothSetting();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            // Only the software revision read is handled; its bytes become the version string in
            // the platform's default charset.
            if (characteristic.getUuid().equals(mSoftwareRevisionCharacteristicID)) {
                if (mBLEListener != null) {
                    mBLEListener.onFirmwareVersionRead(new String(characteristic.getValue()));
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            // This fires for every characteristic write, but only enableDataSmooth or
            // disableDataSmooth sets the flag. Clearing it before readDataSmoothSetting stops that
            // follow-up "Erg_Mode" write's own callback from starting another read.
            if (bReadDataSmooth) {
                bReadDataSmooth = false;
                readDataSmoothSetting();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();

            // UUID.toString gives lowercase text, which matches the lowercase constant. A null
            // result from ANTHelper.getReadings is not reported.
            if (characteristic.getUuid().toString().contains(CHARACTERISTIC_ID_FEC)) {
                // When the metric was changed, notify the listener.
                double[] results = ANTHelper.getReadings(value);
                if (results != null) {
                    if (mBLEListener != null) {
                        mBLEListener.onValueChanged(gatt.getDevice(), CHARACTERISTIC_ID_FEC,
                                results);
                    }
                }
            } else if (characteristic.getUuid().equals(mUartCharacteristicID)) {
                // UART replies are compared exactly. Any text other than "Enabled" or "Disabled"
                // leaves mDataSmoothStatus unchanged and notifies no one.
                String dataSmoothSetting = new String(value);

                if (dataSmoothSetting.equals("Enabled")) {
                    mDataSmoothStatus = 1;
                    if (mBLEListener != null) {
                        mBLEListener.onDataSmoothRead(true);
                    }
                } else if (dataSmoothSetting.equals("Disabled")) {
                    mDataSmoothStatus = -1;
                    if (mBLEListener != null) {
                        mBLEListener.onDataSmoothRead(false);
                    }
                }

                // The first UART reply after connecting continues the chain by subscribing to FEC
                // notifications. Later replies, for example after a smoothing change, skip this
                // step because bFECSubscribed is true by then.
                if (!bFECSubscribed) {
                    BluetoothGattService service = gatt.getService(mTargetServiceID);
                    if (service != null) {
                        BluetoothGattCharacteristic cp = service.getCharacteristic(mTargetCharacteristicID);
                        if (cp != null) {
                            gatt.setCharacteristicNotification(cp, true);

                            BluetoothGattDescriptor descriptor = cp.getDescriptor(UUID
                                    .fromString(CLIENT_CHARACTERISTIC_CONFIG));
                            descriptor
                                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }
        }
    }

    /**
     * Constructor.
     *
     * @param context the context
     */
    public MageneHelper(Context context, BLEListener listener, boolean... isNozaOne) {
        // The optional varargs flag defaults to false when it is left out. The Handler is bound to
        // the main looper, so scan-stop and connection-timeout tasks run on the main thread.
        mContext = context;
        mHandler = new Handler(mContext.getMainLooper());

        BluetoothManager bluetoothManager = (BluetoothManager) mContext
                .getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        mBLEListener = listener;

        bIsNozaOne = (isNozaOne.length > 0) ? isNozaOne[0] : false;
    }

    /**
     * Scans with no time limit, so stopScan must be called to end the scan.
     */
    public void startScan() {
        startScan(SCAN_FOREVER);
    }

    /**
     * Returns without doing anything when there is no adapter or when any instance is already
     * scanning, so an earlier timeout is not reset. Example: startScan(10000) posts stopScan to
     * run 10 seconds later.
     */
    public void startScan(int timeout) {
        // Stops scanning after a pre-defined scan period or ignore current call if was already scanning
        if (mBluetoothAdapter == null || sIsScanning) {
            return;
        } else {

            sIsScanning = true;

            if (mLeScanCallback == null) {
                mLeScanCallback = new MyLeScanCallback();
            }

            if (mScannedDevices == null) {
                mScannedDevices = new ArrayList<BLEDevice>();
            } else {
                mScannedDevices.clear();
            }

            // Use this uuid to filter specified BLE devices
            UUID[] uuid = new UUID[]{mTargetServiceID};

            mBluetoothAdapter.startLeScan(uuid, mLeScanCallback);
            if (mStopScanRunnable == null) {
                mStopScanRunnable = new Runnable() {
                    @Override
                    public void run() {
                        stopScan();
                    }
                };
            }
            if (mHandler != null && timeout != SCAN_FOREVER) {
                mHandler.postDelayed(mStopScanRunnable, timeout);
            }

        }
    }

    /**
     * Does nothing unless a scan callback has been created. Otherwise it cancels any scheduled
     * stop and ends the scan, which lets any instance start a new one.
     */
    public void stopScan() {
        // Always remove the scan runnable that might be launched in the scan process
        if (mBluetoothAdapter != null && mLeScanCallback != null) {

            if (mHandler != null && mStopScanRunnable != null) {
                mHandler.removeCallbacks(mStopScanRunnable);
            }

            mBluetoothAdapter.stopLeScan(mLeScanCallback);

            sIsScanning = false;

        }
    }

    /**
     * Uses autoConnect true, so no connection timeout is scheduled.
     */
    public boolean connect(String address) {
        return connect(address, true);
    }

    /**
     * Returns true once a connection attempt has started, not once it is connected; the outcome
     * arrives in onConnectionStateChange. Any exception is logged and gives false.
     */
    public boolean connect(String address, boolean autoConnect) {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "[connect]BluetoothAdapter not initialized.");
            return false;
        }

        if (address == null) {
            Log.w(TAG, "[connect]Address is null.");
            return false;
        }

        boolean result = true;
        try {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                Log.w(TAG, "[connect]Device not found.");
                return false;
            }
            if (mBluetoothGattCallback == null) {
                mBluetoothGattCallback = new MyBluetoothGattCallback();
            }
            // For the same address, the existing GATT is reused and its connect() result is
            // returned. For a different address, closeBLE runs first, which also reports
            // onDisconnected for the old device, and then a new GATT is opened.
            if (mBluetoothGatt != null) {
                if (address.equals(mBluetoothGatt.getDevice().getAddress())) {
                    result = mBluetoothGatt.connect();
                } else {
                    closeBLE();
                    mBluetoothGatt = device.connectGatt(mContext, autoConnect, mBluetoothGattCallback);
                    result = true;
                }
            } else {
                mBluetoothGatt = device.connectGatt(mContext, autoConnect, mBluetoothGattCallback);
                result = true;
            }
            // With autoConnect false, a new 30-second timeout replaces any earlier one. If no
            // connection arrives in time, the listener gets onConnectionTimeout and the GATT is
            // closed.
            if (!autoConnect && mHandler != null) {
                if (mStopConnectRunnable != null) {
                    mHandler.removeCallbacks(mStopConnectRunnable);
                }

                mStopConnectRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mBLEListener != null) {
                            mBLEListener.onConnectionTimeout(device);
                        }
                        closeBLE();
                    }
                };
                mHandler.postDelayed(mStopConnectRunnable, CONNECT_TIMEOUT);
            }
        } catch (Exception e) {
            Log.w(TAG, "[connect]Failed to start to the device, error: " + e.toString());
            result = false;
        }

        return result;
    }

    public boolean connect(BluetoothDevice device) {
        return connect(device, true);
    }

    /**
     * Works like the address overload, except the existing GATT is reused when its device equals
     * the one given.
     */
    public boolean connect(BluetoothDevice device, boolean autoConnect) {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "[connect]BluetoothAdapter not initialized.");
            return false;
        }

        if (device == null) {
            Log.w(TAG, "[connect]Device is null.");
            return false;
        }

        boolean result = true;
        try {
            if (mBluetoothGattCallback == null) {
                mBluetoothGattCallback = new MyBluetoothGattCallback();
            }
            if (mBluetoothGatt != null) {
                if (mBluetoothGatt.getDevice().equals(device)) {
                    result = mBluetoothGatt.connect();
                } else {
                    closeBLE();
                    mBluetoothGatt = device.connectGatt(mContext, autoConnect, mBluetoothGattCallback);
                    result = true;
                }
            } else {
                mBluetoothGatt = device.connectGatt(mContext, autoConnect, mBluetoothGattCallback);
                result = true;
            }
            if (!autoConnect && mHandler != null) {
                if (mStopConnectRunnable != null) {
                    mHandler.removeCallbacks(mStopConnectRunnable);
                }

                mStopConnectRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mBLEListener != null) {
                            mBLEListener.onConnectionTimeout(device);
                        }
                        closeBLE();
                    }
                };
                mHandler.postDelayed(mStopConnectRunnable, CONNECT_TIMEOUT);
            }
        } catch (Exception e) {
            Log.w(TAG, "[connect]Failed to start to the device, error: " + e.toString());
            result = false;
        }

        return result;
    }

    /**
     * Disconnects and closes the GATT, reports onDisconnected for its device and cancels any
     * pending connection timeout; with no GATT open it does nothing. The device is read before
     * mBluetoothGatt is set to null, so that order must stay.
     */
    public void closeBLE() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            if (mBLEListener != null) {
                mBLEListener.onDisconnected(mBluetoothGatt.getDevice());
            }
            mBluetoothGatt = null;
            if (mStopConnectRunnable != null) {
                mHandler.removeCallbacks(mStopConnectRunnable);
                mStopConnectRunnable = null;
            }
        }
    }

    /**
     * Returns a copy, so callers cannot change the scan list; before any scan it returns an empty
     * list.
     */
    public ArrayList<BLEDevice> getScannedDevices() {
        return (mScannedDevices == null) ? new ArrayList<BLEDevice>()
                : new ArrayList<BLEDevice>(mScannedDevices);
    }

    /**
     * Takes the first discovered service that holds the characteristic, so it finds nothing before
     * service discovery. It returns false when there is no GATT or no match, and otherwise the
     * result of writeCharacteristic.
     */
    public boolean writeCommand(byte[] data, UUID characteristicUUID) {
        if (mBluetoothGatt != null) {
            for (BluetoothGattService service : mBluetoothGatt.getServices()) {
                if (service.getCharacteristic(characteristicUUID) != null) {
                    return writeCharacteristic(data, service.getCharacteristic(characteristicUUID));
                }
            }
        }

        return false;
    }

    /**
     * Returns the device of the current GATT, whether or not it is connected; null before any
     * connect and after closeBLE.
     */
    public BluetoothDevice getTrainer() {
        return (mBluetoothGatt == null) ? null : mBluetoothGatt.getDevice();
    }

    /**
     * True only means the command write was accepted. The setting is read back after the write
     * completes (see onCharacteristicWrite), and the status stays 0 until the reply arrives.
     */
    public boolean enableDataSmooth() {
        boolean sent = writeCommand("Smooth_Enabled".getBytes(), mUartCharacteristicRxID);
        if (sent) {
            bReadDataSmooth = true;
            // Reset the status to none, the status should change when the result of reading is as expected.
            mDataSmoothStatus = 0;
        }
        return sent;
    }

    public boolean disableDataSmooth() {
        boolean sent = writeCommand("Smooth_Disabled".getBytes(), mUartCharacteristicRxID);
        if (sent) {
            bReadDataSmooth = true;
            // Reset the status to none, the status should change when the result of reading is as expected.
            mDataSmoothStatus = 0;
        }
        return sent;
    }

    /**
     * 1 means enabled and -1 disabled; 0 means unknown, or still waiting for a reply after a
     * change or a new connection.
     */
    public int getDataSmoothStatus() {
        return mDataSmoothStatus;
    }

    /**
     * This is the last step of the setup chain; the value is delivered through
     * onCharacteristicRead.
     */
    private void readFirmwareVersion() {
        if (mBluetoothGatt != null) {
            BluetoothGattService service = mBluetoothGatt.getService(mSoftwareRevisionServiceID);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service
                        .getCharacteristic(mSoftwareRevisionCharacteristicID);
                if (characteristic != null) {
                    mBluetoothGatt.readCharacteristic(characteristic);
                }
            }
        }
    }

    /**
     * The reply is read from UART TX in onCharacteristicChanged, which accepts "Enabled" or
     * "Disabled".
     */
    private void readDataSmoothSetting() {
        writeCommand("Erg_Mode".getBytes(), mUartCharacteristicRxID);
    }

    /**
     * Sets the value on the local characteristic and then asks the GATT to write it. It returns
     * false when there is no GATT or no characteristic.
     */
    private boolean writeCharacteristic(byte[] value, BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null && characteristic != null) {
            characteristic.setValue(value);
            return mBluetoothGatt.writeCharacteristic(characteristic);
        } else {
            return false;
        }
    }

}
