/*
 * Scans for Bluetooth LE devices that advertise the Cycling Power service, keeps one GATT
 * connection to a chosen device, and turns its power measurements into BLEListener callbacks.
 * MyLeScanCallback filters scan results by name and stores them in mScannedDevices, which
 * getScannedDevices copies. After a connection, the GATT callback runs a fixed chain: connecting
 * starts service discovery, discovery enables measurement notifications, the finished descriptor
 * write starts a firmware revision read, and that read picks the command characteristics for later
 * writes. performDFU uses the same chain, but when services are found it writes a mode-switch
 * command instead of enabling notifications. A main-looper Handler runs the scan-stop and
 * connection-timeout timers.
 */
package com.belleria.sportmanager.ble.noza;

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
import android.os.SystemClock;
import android.util.Log;

import com.belleria.sportmanager.ble.BLEDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance owns at most one BluetoothGatt at a time. connect and closeBLE replace or release
 * it, and every GATT callback reads the fields below.
 */
public class NozaHelper {
    /**
     * Type tag stored in each BLEDevice this helper adds to the scan list, so callers can tell
     * these entries apart from other device kinds.
     */
    public static final int DEVICE_TYPE_NOZA = 181016;

    private static final String TAG = "Tool_NozaHelper";
    private static final boolean LOG = false;
    /**
     * Passed as the duration to mean that no stop timer is posted; the scan then runs until
     * stopScan is called.
     */
    private static final int SCAN_FOREVER = -1;
    /**
     * In milliseconds. The timer is only armed for connections with autoConnect false. It is
     * cancelled when the connection reaches STATE_CONNECTED or when closeBLE runs.
     */
    private static final int CONNECT_TIMEOUT = 30 * 1000;   //30秒

    /**
     * Short 16-bit forms of standard GATT ids. They are expanded into full UUIDs below, and the
     * measurement id is also matched as a substring of incoming characteristic UUIDs.
     */
    private static final String CHARACTERISTIC_ID_CP_MEASUREMENT = "2a63";
    private static final String CHARACTERISTIC_ID_SOFTWARE_REVISION = "2a28";
    private static final String SERVICE_ID_CYCLING_POWER = "1818";
    private static final String SERVICE_ID_DEVICE_INFORMATION = "180a";

    /**
     * Static, so every NozaHelper instance shares this flag. While one instance scans, startScan
     * on another returns without scanning, and stopScan on any instance that has a scan callback
     * clears the flag.
     */
    private static boolean sIsScanning = false;

    /**
     * Holds the devices found since the last startScan. It stays null until the first scan starts.
     */
    private ArrayList<BLEDevice> mScannedDevices = null;

    private Context mContext = null;
    private BLEListener mBLEListener = null;
    private Handler mHandler = null;
    private Runnable mStopScanRunnable = null;
    private Runnable mStopConnectRunnable = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private MyLeScanCallback mLeScanCallback = null;
    private BluetoothGatt mBluetoothGatt = null;
    private MyBluetoothGattCallback mBluetoothGattCallback = null;

    /**
     * Expands a short id into the Bluetooth base UUID. For example, 0x1818 formatted with %08x
     * gives 00001818, so the service UUID becomes 00001818-0000-1000-8000-00805f9b34fb. The same
     * expansion builds the other standard ids.
     */
    private UUID mTargetServiceID = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", Integer.parseInt(SERVICE_ID_CYCLING_POWER, 16)));
    private UUID mTargetCharacteristicID = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", Integer.parseInt(CHARACTERISTIC_ID_CP_MEASUREMENT, 16)));
    /**
     * Vendor command characteristics. The older pair is the default, and onCharacteristicRead
     * switches to the newer pair when the firmware revision compares at or above the threshold
     * string.
     */
    private static final UUID CHARACTERISTIC_ID_COMMAND_CHANNEL_NOZA = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CHARACTERISTIC_ID_COMMAND_CHANNEL_ZWIFT = UUID.fromString("a026e005-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CHARACTERISTIC_ID_NEW_COMMAND_CHANNEL_NOZA = UUID.fromString("a026e002-0a7d-4ab3-97fa-f1500f9feb8b");
    private static final UUID CHARACTERISTIC_ID_NEW_COMMAND_CHANNEL_ZWIFT = UUID.fromString("a026e005-0a7d-4ab3-97fa-f1500f9feb8b");
    /**
     * The characteristic the DFU command is written to. It changes only after a firmware read, so
     * a DFU run uses whatever the most recent read on this instance chose, or the older id if no
     * read has happened.
     */
    private UUID mTargetCharacteristicRxUUID=CHARACTERISTIC_ID_COMMAND_CHANNEL_NOZA;
    /**
     * Public and mutable. It starts as the older id and is replaced by the same firmware check, so
     * callers that write with it follow the firmware revision.
     */
    public UUID characteristic_write_UUID_Zwift =CHARACTERISTIC_ID_COMMAND_CHANNEL_ZWIFT;

    /**
     * Device Information service (0x180a) and its Software Revision String characteristic
     * (0x2a28), read once notifications have been enabled.
     */
    private UUID mSoftwareRevisionServiceID = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", Integer.parseInt(SERVICE_ID_DEVICE_INFORMATION, 16)));    //Device Information
    private UUID mSoftwareRevisionCharacteristicID = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", Integer.parseInt(CHARACTERISTIC_ID_SOFTWARE_REVISION, 16)));

    /**
     * Client Characteristic Configuration descriptor; writing the enable value to it makes the
     * device push measurement updates.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Set by performDFU and cleared by quitDFU or by the first successful service discovery that
     * acts on it, so it affects at most one discovery.
     */
    private boolean bEnableDfuMode = false;

    /**
     * Callbacks for scan results, connection events, the firmware revision and measurement values.
     * onDisconnected also fires from closeBLE, and onConnectionTimeout fires from the Handler
     * timer.
     */
    public static interface BLEListener {
        void onDeviceDiscovered(BluetoothDevice device, int rssi);

        void onFirmwareVersionRead(String firmwareVersion);

        /**
         * For the power measurement, characteristicUUID is the short id "2a63". lValue holds
         * flags, power, accumulated torque, cumulative wheel revolutions and last wheel event
         * time, in that order.
         */
        void onValueChanged(BluetoothDevice device, String characteristicUUID, long[] lValue);

        void onConnected(BluetoothDevice device);

        void onConnectionTimeout(BluetoothDevice device);

        void onDisconnected(BluetoothDevice device);
    }

    public NozaHelper(Context context, BLEListener listener) {
        if (LOG) {
            Log.d(TAG, "[NozaHelper]");
        }

        mContext = context;
        // The Handler is bound to the main looper, so the delayed scan stop and the connection
        // timeout run on the main thread. getAdapter can return null on hardware without
        // Bluetooth; the scan and connect methods then log and do nothing.
        mHandler = new Handler(mContext.getMainLooper());
        mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mBLEListener = listener;
    }

    /*
     * 開始掃瞄BLE裝置，僅會回報支援Cycling Power Service的裝置
     * 掃瞄成功的事件會由BLEListener.onDeviceDiscovered()回報
     */
    public void startScan() {
        // Uses SCAN_FOREVER, so no stop timer is posted and only stopScan ends this scan.
        startScan(SCAN_FOREVER);
    }

    /*
     * 開始掃瞄BLE裝置，僅會回報支援Cycling Power Service的裝置
     * 掃瞄成功的事件會由BLEListener.onDeviceDiscovered()回報
     */
    public void startScan(int scanDuration) {
        // The platform scan is limited to devices advertising the Cycling Power service, and
        // MyLeScanCallback then filters by name. A call made while any instance is scanning is
        // ignored, including its duration, so a later call cannot give an earlier endless scan a
        // timer.
        if (LOG) {
            Log.d(TAG, "[startScan]In");
        }

        if (mBluetoothAdapter == null) {
            if (LOG) {
                Log.d(TAG, "[startScan]BluetoothAdapter not initialized");
            }
        } else if (sIsScanning) {
            if (LOG) {
                Log.d(TAG, "[startScan]Scan is in progress, return");
            }
        } else {
            if (LOG) {
                Log.d(TAG, "[startScan]Scan duration: " + scanDuration);
            }
            sIsScanning = true;

            if (mLeScanCallback == null) {
                mLeScanCallback = new MyLeScanCallback();
            }

            if (mScannedDevices == null) {
                mScannedDevices = new ArrayList<BLEDevice>();
            }
            // Cleared on each scan so duplicates are detected per scan; a device found in an
            // earlier scan is reported again.
            mScannedDevices.clear();

            mBluetoothAdapter.startLeScan(new UUID[]{mTargetServiceID}, mLeScanCallback);

            // Created once and reused, which lets stopScan remove any pending post of it by
            // identity.
            if (mStopScanRunnable == null) {
                mStopScanRunnable = new Runnable() {
                    @Override
                    public void run() {
                        stopScan();
                    }
                };
            }

            // With a duration of 10000, stopScan runs 10 seconds later on the main thread; calling
            // stopScan earlier removes that pending run.
            if (mHandler != null && scanDuration != SCAN_FOREVER) {
                mHandler.postDelayed(mStopScanRunnable, scanDuration);
            }
        }
    }

    public void stopScan() {
        if (LOG) {
            Log.d(TAG, "[stopScan]In");
        }

        // mLeScanCallback is only created once a scan has started, so this returns early on a
        // helper that has never scanned.
        if (mBluetoothAdapter == null || mLeScanCallback == null) {
            if (LOG) {
                Log.d(TAG, "[stopScan]Scanner not initialized, return");
            }
        } else {
            if (mHandler != null && mStopScanRunnable != null) {
                // Removing the pending timer keeps it from stopping a later scan that starts
                // before the timer would have fired.
                mHandler.removeCallbacks(mStopScanRunnable);
            }

            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            sIsScanning = false;
        }
    }

    public boolean connect(String address) {
        if (LOG) {
            Log.d(TAG, "[connect]In");
        }

        // Defaults to autoConnect true, so this overload arms no 30-second timeout.
        return connect(address, true);
    }

    public boolean connect(String address, boolean autoConnect) {
        if (LOG) {
            Log.d(TAG, "[connect]In, autoConnect: " + autoConnect);
        }


        // Returns false when there is no adapter or address, when no device object comes back, or
        // when an exception is thrown, for example by getRemoteDevice rejecting a malformed
        // address. Otherwise true only means a connection attempt was started or resumed. The
        // outcome arrives through onConnected, onConnectionTimeout or onDisconnected.
        boolean result = false;

        if (mBluetoothAdapter == null) {
            Log.w(TAG, "[connect]BluetoothAdapter not initialized.");
        } else if (address == null) {
            Log.w(TAG, "[connect]Address is null.");
        } else {
            // Only the reuse branch and a caught exception replace this. In the other branch it
            // stays true after connectGatt.
            result = true;
            try {
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                if (device == null) {
                    Log.w(TAG, "[connect]Device not found.");
                    return false;
                }

                //建立與裝置的連線
                if (mBluetoothGattCallback == null) {
                    mBluetoothGattCallback = new MyBluetoothGattCallback();
                }

                // If the address matches the current GATT, its connect() is called to reconnect
                // instead of opening a second client. A different address first releases the old
                // GATT through closeBLE, which reports onDisconnected for the old device.
                if (mBluetoothGatt != null && address.equals(mBluetoothGatt.getDevice().getAddress())) {
                    if (LOG) {
                        Log.d(TAG, "[connect]Connect to an existed device, call connect() directly");
                    }

                    result = mBluetoothGatt.connect();
                } else {
                    if (LOG) {
                        Log.d(TAG, "[connect]Close and open new gatt");
                    }

                    closeBLE();
                    mBluetoothGatt = device.connectGatt(mContext, autoConnect, mBluetoothGattCallback);
                }

                //Handle 30 seconds timeout
                if (!autoConnect && mHandler != null) {
                    if (mStopConnectRunnable != null) {
                        mHandler.removeCallbacks(mStopConnectRunnable);
                    }

                    final BluetoothDevice gattDevice = device;
                    mStopConnectRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (mBLEListener != null) {
                                mBLEListener.onConnectionTimeout(gattDevice);
                            }
                            closeBLE();
                        }
                    };

                    mHandler.postDelayed(mStopConnectRunnable, CONNECT_TIMEOUT);

                    if (LOG) {
                        Log.w(TAG, "[connect]Post stop connect timer");
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "[connect]Failed to start to the device, error: " + e.toString());
                result = false;
            }
        }

        return result;
    }

    public boolean connect(BluetoothDevice device) {
        if (LOG) {
            Log.d(TAG, "[connect]In");
        }

        // Defaults to autoConnect true, so no timeout is armed.
        return connect(device, true);
    }

    public boolean connect(BluetoothDevice device, boolean autoConnect) {
        if (LOG) {
            Log.d(TAG, "[connect]In, autoConnect: " + autoConnect);
        }


        // Same flow as the address overload, but it takes the device directly, so there is no
        // lookup step. Reuse of the current GATT is decided by BluetoothDevice.equals.
        boolean result = false;

        if (mBluetoothAdapter == null) {
            Log.w(TAG, "[connect]BluetoothAdapter not initialized.");
        } else if (device == null) {
            Log.w(TAG, "[connect]Device is null.");
        } else {
            result = true;
            try {
                //建立與裝置的連線
                if (mBluetoothGattCallback == null) {
                    mBluetoothGattCallback = new MyBluetoothGattCallback();
                }

                if (mBluetoothGatt != null && mBluetoothGatt.getDevice().equals(device)) {
                    if (LOG) {
                        Log.d(TAG, "[connect]Connect to an existed device, call connect() directly");
                    }

                    result = mBluetoothGatt.connect();
                } else {
                    if (LOG) {
                        Log.d(TAG, "[connect]Close and open new gatt");
                    }

                    closeBLE();
                    mBluetoothGatt = device.connectGatt(mContext, autoConnect, mBluetoothGattCallback);
                }

                //Handle 30 seconds timeout
                if (!autoConnect && mHandler != null) {
                    if (mStopConnectRunnable != null) {
                        mHandler.removeCallbacks(mStopConnectRunnable);
                    }

                    final BluetoothDevice gattDevice = device;
                    mStopConnectRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (mBLEListener != null) {
                                mBLEListener.onConnectionTimeout(gattDevice);
                            }
                            closeBLE();
                        }
                    };

                    mHandler.postDelayed(mStopConnectRunnable, CONNECT_TIMEOUT);

                    if (LOG) {
                        Log.w(TAG, "[connect]Post stop connect timer");
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "[connect]Failed to start to the device, error: " + e.toString());
                result = false;
            }
        }

        return result;
    }

    public boolean performDFU(String address) {
        if (LOG) {
            Log.d(TAG, "[performDFU]In");
        }

        // The flag is set before connecting so it is already true when onServicesDiscovered runs.
        // The connect overload used here passes autoConnect true, so no timeout applies to this
        // attempt.
        bEnableDfuMode = true;

        boolean result = connect(address);  //開始進行連接.連接成功後onServicesDiscovered callback會直接直接切換DFU mode
        return result;
    }

    public void quitDFU() {
        if (LOG) {
            Log.d(TAG, "[quitDFU]In");
        }

        // Only clears a pending request; it does not undo a switch command that has already been
        // written.
        bEnableDfuMode = false;
    }

    public void closeBLE() {
        if (LOG) {
            Log.d(TAG, "[closeBLE]In");
        }

        // Disconnects and closes, then reports onDisconnected with the device read from the closed
        // GATT object before the field is nulled. Clearing the timer here keeps an old timeout
        // from firing against a later connection.
        if (mBluetoothGatt != null) {
            if (LOG) {
                Log.d(TAG, "[closeBLE]mBluetoothGatt not null, disconnect");
            }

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

    public ArrayList<BLEDevice> getScannedDevices() {
        // Returns a copy, so callers can keep or change the list while the scan callback keeps
        // adding to the original.
        return new ArrayList<BLEDevice>(mScannedDevices);
    }


    //寫入第一個含有指定characteristic的service
    public boolean writeCommand(final byte[] command, UUID characteristicUUID) {
        if (LOG) {
            Log.d(TAG, "[write]In");
        }

        // Returns false when there is no GATT or no discovered service has the characteristic.
        // Otherwise it returns whether the platform accepted the write request. The services come
        // from discovery, so nothing is found before onServicesDiscovered has succeeded.
        boolean isOK = false;
        if (null != mBluetoothGatt) {
            List<BluetoothGattService> serviceList = mBluetoothGatt.getServices();
            for (BluetoothGattService service : serviceList) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
                if (characteristic != null) {
                    if (LOG) {
                        Log.d(TAG, "write");
                    }
                    isOK = writeCharacteristic(command, service.getCharacteristic(characteristicUUID));
                    break;
                }
            }
        }
        return isOK;
    }

    private void readFirmwareVersion() {
        if (LOG) {
            Log.d(TAG, "[readFirmwareVersion]In");
        }

        // Called from onDescriptorWrite, and the value arrives in onCharacteristicRead. Nothing
        // happens if the device lacks the Device Information service or the revision
        // characteristic.
        if (mBluetoothGatt != null) {
            BluetoothGattService service = mBluetoothGatt.getService(mSoftwareRevisionServiceID);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(mSoftwareRevisionCharacteristicID);
                if (characteristic != null) {
                    mBluetoothGatt.readCharacteristic(characteristic);
                }
            }
        }
    }

    private boolean writeCharacteristic(final byte[] command, BluetoothGattCharacteristic characteristic) {
        if (LOG) {
            Log.d(TAG, "[writeCharacteristic]In");
        }

        boolean isOK = false;
        if (null != mBluetoothGatt && null != characteristic) {
            // The value is set on the characteristic object and the write is queued. True means
            // the request was started, not that the device acknowledged it; the result shows up in
            // onCharacteristicWrite.
            characteristic.setValue(command);

            isOK = mBluetoothGatt.writeCharacteristic(characteristic);
            if (LOG) {
                Log.d(TAG, "write OK");
            }
        }
        return isOK;
    }

    private static long readIntValue(BluetoothGattCharacteristic characteristic, int format, int offset) {
        // getIntValue returns null when the offset plus the field size runs past the end of the
        // value, so short packets give 0 for missing fields instead of throwing.
        Integer value = characteristic.getIntValue(format, offset);
        return value == null ? 0 : value;
    }

    private class MyLeScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // A device with no name, or whose name holds none of the listed substrings, is dropped
            // before the digit check.
            String deviceName = device.getName();
            // 只接受名稱中含有以下字串的裝置
            if (null != deviceName && (deviceName.contains("NOZA")
                    || deviceName.contains("Noza")
                    || deviceName.contains("noza")
                    || deviceName.contains("POWER+V3")
                    || deviceName.contains("Ntrainer"))) {
            } else {
                return;
            }

            // 名稱結尾須帶有數字編號
            boolean noName = false;
            try {
                // The name needs a run of digits after a non-digit character. The greedy .+ picks
                // the last such run, and it must end past any known model prefix. "NOZA-N1" alone
                // gives group "1" ending at 7, which is not past the prefix length 7, so it is
                // dropped. "NOZA-N1 42" gives "42" ending at 10 and is kept. "Noza" has no digits
                // and does not match.
                Pattern pattern = Pattern.compile(".+[^0-9]([0-9]+)");
                Matcher matcher = pattern.matcher(deviceName);
                int prefixLength = deviceName.startsWith("POWER+V3") ? "POWER+V3".length() : deviceName.startsWith("NOZA-N1") ? "NOZA-N1".length() : 0;
                if (matcher.find() && matcher.end(1) > prefixLength) {
                    if (null == matcher.group(1) || matcher.group(1).isEmpty()) {
                        noName = true;
                    }
                } else {
                    noName = true;
                }
            } catch (Exception e) {
                noName = true;
            }

            if (noName) {
                return;
            }
            // 判斷是否重複
            boolean isNewDevice = true;
            // Duplicates are found by address within the current scan's list, so each device is
            // reported once per scan even if its advertisements arrive many times.
            for (BLEDevice bleDevice : mScannedDevices) {
                if (bleDevice.device.getAddress().equals(device.getAddress())) {
                    isNewDevice = false;
                    break;
                }
            }

            if (isNewDevice) {
                mScannedDevices.add(new BLEDevice(device, DEVICE_TYPE_NOZA));
                if (mBLEListener != null) {
                    mBLEListener.onDeviceDiscovered(device, rssi);
                }
            }
        }
    }

    private class MyBluetoothGattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (LOG) {
                Log.d(TAG, "[onConnectionStateChange]New state: " + newState);
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (LOG) {
                    Log.d(TAG, "[onConnectionStateChange]Connected to GATT server, start service discovery.");
                }

                // Discovery is only requested here; its result comes later in
                // onServicesDiscovered. Cancelling the timeout keeps a connected device from being
                // closed 30 seconds in. onConnected is reported before services are ready.
                gatt.discoverServices();

                if (mHandler != null && mStopConnectRunnable != null) {
                    mHandler.removeCallbacks(mStopConnectRunnable);
                    mStopConnectRunnable = null;
                    if (LOG) {
                        Log.w(TAG, "[onConnectionStateChange]Stop connect timer");
                    }
                }

                if (mBLEListener != null) {
                    mBLEListener.onConnected(gatt.getDevice());
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (LOG) {
                    Log.d(TAG, "[onConnectionStateChange]Disconnected from GATT server.");
                }

                // Only reports the event; the GATT stays open, so a later connect to the same
                // device can reuse it.
                if (mBLEListener != null) {
                    mBLEListener.onDisconnected(gatt.getDevice());
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (LOG) {
                Log.d(TAG, "[onServicesDiscovered]In");
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (LOG) {
                    Log.d(TAG, "[onServicesDiscovered]Successful");
                }

                if (bEnableDfuMode) {
                    // Cleared before writing, so a second discovery in this connection takes the
                    // normal notification path.
                    bEnableDfuMode = false;

                    if (LOG) {
                        Log.w(TAG, "[onServicesDiscovered]Enter DFU mode");
                    }

                    // Writes the two-byte command up to three times and sleeps 1000 ms after each
                    // failure, so refused writes can hold this callback for about three seconds.
                    // Notifications are not enabled on this path, so no firmware read follows in
                    // this connection.
                    int writeCount = 0;
                    boolean bWriteResult = false;
                    do {
                        writeCount++;
                        bWriteResult = writeCommand(new byte[]{(byte) 0xea, (byte) 0xa8}, mTargetCharacteristicRxUUID);
                        if (!bWriteResult) {
                            SystemClock.sleep(1000);
                        }
                    } while (!bWriteResult && writeCount < 3);
                } else {
                    if (LOG) {
                        Log.d(TAG, "[onServicesDiscovered]Turn on indication of Cycling Power service");
                    }

                    // Enabling takes two steps. setCharacteristicNotification routes updates
                    // locally to onCharacteristicChanged, and the descriptor write tells the
                    // device to send them. Its completion in onDescriptorWrite starts the firmware
                    // read, so one GATT operation is in flight at a time.
                    if (null != mTargetServiceID && mTargetCharacteristicID != null) {
                        BluetoothGattService service = gatt.getService(mTargetServiceID);
                        if (null != service) {
                            BluetoothGattCharacteristic characteristic = service.getCharacteristic(mTargetCharacteristicID);
                            if (null != characteristic) {
                                gatt.setCharacteristicNotification(characteristic, true);
                                BluetoothGattDescriptor bgd = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG)); //监听通道
                                bgd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(bgd);
                            } else {
                                if (LOG) {
                                    Log.w(TAG, "[onServicesDiscovered]Target characteristic is null");
                                }
                            }
                        } else {
                            if (LOG) {
                                Log.w(TAG, "[onServicesDiscovered]Target service is null");
                            }
                        }
                    }
                }
            } else {
                Log.w(TAG, "[onServicesDiscovered]Unsuccessful, status: " + status);
            }
        }

        /**
         * 開啟通知的描述符寫入完成後，讀取韌體版本
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (LOG) {
                Log.d(TAG, "[onDescriptorWrite]In");
            }

            // The status is not inspected; the read is issued after any descriptor write
            // completes.
            readFirmwareVersion();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (LOG) {
                Log.d(TAG, "[onCharacteristicRead]In");
            }

            if (characteristic.getUuid().equals(mSoftwareRevisionCharacteristicID)) {
                // This drops the first four characters of the revision string. A missing or
                // shorter value is ignored.
                byte[] versionValue = characteristic.getValue();
                if (versionValue == null || versionValue.length < 4) {
                    return;
                }
                String szFirmwareVersion = new String(versionValue).substring(4);
                //韌体版本大於BT204.2.1.01字串大於0
                //韌體版本小於BT204.2.1.01字串小於0
                //韌體版本等於BT204.2.1.01字串等於0
                if(szFirmwareVersion.compareTo("BT204.2.1.01")>=0){
                    mTargetCharacteristicRxUUID=CHARACTERISTIC_ID_NEW_COMMAND_CHANNEL_NOZA;
                    characteristic_write_UUID_Zwift=CHARACTERISTIC_ID_NEW_COMMAND_CHANNEL_ZWIFT;
                }

                if (LOG) {
                    Log.d(TAG, "[onCharacteristicRead]Firmware version: " + szFirmwareVersion);
                }

                if (mBLEListener != null) {
                    mBLEListener.onFirmwareVersionRead(szFirmwareVersion);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Logging only. Write results are not passed to the listener, so callers see only the
            // boolean from writeCommand.
            if (LOG) {
                Log.d(TAG, "[onCharacteristicWrite]In,status=" + status);
                if(status ==0){
                    Log.d(TAG, "[onCharacteristicWrite]getValue=" +new String(characteristic.getValue()) );
                }else if(status ==5){
                    Log.d(TAG, "[onCharacteristicWrite]status =" + status);
                }else{
                    Log.d(TAG, "[onCharacteristicWrite]status =" + status);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String szLog = "[onCharacteristicChanged]From " + gatt.getDevice().getName();

            // Matches by substring of the UUID text, so the full 00002a63-... id matches. Other
            // characteristics only produce the log line.
            if (characteristic.getUuid().toString().contains(CHARACTERISTIC_ID_CP_MEASUREMENT)) { //功率曲線,Cycling Power Service
                // Offsets follow the flags: flags 0-1, power 2-3, then pedal power balance,
                // accumulated torque and wheel revolution data when present. Absent fields are 0.
                long lFlagValue = readIntValue(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                szLog += ". Flag: " + lFlagValue;

                long lPowerValue = readIntValue(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16, 2);
                szLog += ". Power: " + lPowerValue;

                // Worked example: with flags 0x15 (bits 0x01, 0x04 and 0x10), the balance byte at
                // 4 is skipped, torque is read from bytes 5-6 and the offset becomes 7. Wheel
                // revolutions are then read from 7-10 and the event time from 11-12. With flags 0,
                // only flags and power are read, and the other three values stay 0.
                int iOffset = 4;
                if ((lFlagValue & 0x01) != 0) {
                    iOffset += 1;
                }
                long lAccumulatedTorque = 0;
                if ((lFlagValue & 0x04) != 0) {
                    lAccumulatedTorque = readIntValue(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16, iOffset);
                    iOffset += 2;
                }
                szLog += ". Accumulated Torque: " + lAccumulatedTorque;

                long lCumulativeWheelRevolutions = 0;
                long lLastWheelEventTime = 0;
                if ((lFlagValue & 0x10) != 0) {
                    // The offset is not advanced after the wheel fields because no later fields
                    // are read.
                    lCumulativeWheelRevolutions = readIntValue(characteristic, BluetoothGattCharacteristic.FORMAT_UINT32, iOffset);
                    lLastWheelEventTime = readIntValue(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16, iOffset + 4);
                }
                szLog += ". Cumulative Wheel Revolutions: " + lCumulativeWheelRevolutions;

                if (mBLEListener != null) {
                    mBLEListener.onValueChanged(gatt.getDevice(), CHARACTERISTIC_ID_CP_MEASUREMENT, new long[]{lFlagValue, lPowerValue, lAccumulatedTorque, lCumulativeWheelRevolutions, lLastWheelEventTime});
                }
            }

            if (LOG) {
                Log.d(TAG, szLog);
            }
        }
    }
}
