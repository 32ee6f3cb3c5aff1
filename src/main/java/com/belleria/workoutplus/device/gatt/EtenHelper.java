/*
 * Finds a group-ride server over Bluetooth LE, connects to it as a GATT client, registers the
 * member and passes the server's notifications to a GroupRideGateway.EventCallback. connect(int)
 * turns a code into a four-character ID and scans with a timeout. onLeScan reads each new device's
 * advertised 16-bit service UUIDs and, on a match, stops the scan and opens a GATT connection.
 * After discovery the notify descriptor is written; its completion sends the "R_" registration,
 * and an "R_" reply other than -1 sends the "V_" version check. Writes go through writeCommand,
 * which keeps one in flight and queues the rest until onCharacteristicWrite.
 */
package com.belleria.workoutplus.device.gatt;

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
import com.belleria.workoutplus.device.GroupRideGateway;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class EtenHelper {
    /**
     * Device type given to every BLEDevice this scanner records, so callers can tell these entries
     * apart from other device kinds.
     */
    public static final int DEVICE_TYPE_ETEN = 190612;

    private static final String TAG = "Tool_EtenHelper";
    private static final boolean LOG = true;

    /**
     * Sent as "V_20042" after registration and compared with the server's "V_" reply to choose
     * which side is out of date.
     */
    private static final int PROTOCOL_VERSION = 20042;

    /**
     * Milliseconds; used both as the scan limit while searching for a server code and as the limit
     * for a GATT connect to reach STATE_CONNECTED.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int DEFAULT_SCAN_TIME = 30000;
    /**
     * Sentinel for startScan: with this value no stop is posted, so the scan runs until stopScan
     * or a connect stops it.
     */
    private static final int SCAN_FOREVER = -1;

    /**
     * Static, so it is shared by every instance: while one instance scans, startScan on any other
     * instance logs and returns without scanning.
     */
    private static boolean sIsScanning = false;

    private static final String CLIENT_CHARACTERISTIC_CONFIG =
            "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Created on the first startScan and cleared at each startScan; onLeScan uses it to skip
     * devices already seen in the current scan.
     */
    private ArrayList<BLEDevice> mScannedDevices = null;

    private Context mContext = null;
    /**
     * Bound to the main looper, so the scan-stop and connect-timeout runnables run on the main
     * thread.
     */
    private Handler mHandler = null;

    private Runnable mStopScanRunnable = null;
    private Runnable mStopConnectRunnable = null;

    private BluetoothAdapter mBluetoothAdapter = null;
    private MyLeScanCallback mLeScanCallback = null;

    private BluetoothGatt mBluetoothGatt = null;
    private MyBluetoothGattCallback mBluetoothGattCallback = null;

    private UUID mTargetServiceID =
            UUID.fromString(EtenServer.SERVICE_ID_ETEN);
    private UUID mTargetCharacteristicID =
            UUID.fromString(EtenServer.CHARACTERISTIC_ID_NOTIFY);
    private UUID mTargetCharacteristicRxUUID =
            UUID.fromString(EtenServer.CHARACTERISTIC_ID_READ_WRITE);

    /**
     * Set only in onServicesDiscovered when the file service is present; stays null otherwise, and
     * readFileList then returns false.
     */
    private BluetoothGattCharacteristic mCharacteristicFileReadWrite = null;

    private GroupRideGateway.EventCallback mCallback = null;

    /**
     * -1 until connect(int) accepts a code; the scan timeout reports onScanTimeout only when this
     * is 0 or more.
     */
    private int mTargetServerCodeInt = -1;
    /**
     * "e" plus the code padded to three digits, e.g. 5 becomes "e005"; onLeScan compares it with
     * each four-hex-digit service ID in an advertisement.
     */
    private String mTargetServerCodeString = null;

    /**
     * Must be set before the notify descriptor write completes, because registerClient sends
     * nothing while it is null.
     */
    private String mMemberName = null;

    /**
     * True while a characteristic write started by writeCommand has not yet reached
     * onCharacteristicWrite; cleared there, on a failed start, and on disconnect.
     */
    private boolean mbIsCharacteristicWriting = false;

    /**
     * One deferred write: the payload and the characteristic to search for when it is finally
     * sent.
     */
    private class Command {
        byte[] dataToWrite;
        UUID targetCharacteristicUUID;
    }

    /**
     * FIFO of writes made while another was in flight; onCharacteristicWrite removes the head and
     * passes it back to writeCommand.
     */
    private ArrayList<Command> mCommandQueue = new ArrayList<Command>();

    //Constructor
    public EtenHelper(Context context, GroupRideGateway.EventCallback callback) {
        mContext = context;
        // Without a BluetoothManager the adapter stays null, and startScan and the device connect
        // then do nothing or return false.
        mHandler = new Handler(context.getMainLooper());

        BluetoothManager bluetoothManager = (BluetoothManager)
                mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        mCallback = callback;
    }

    public int getServerCode() {
        return mTargetServerCodeInt;
    }

    public void setMemberName(String name) {
        mMemberName = name;
    }

    public void startScan() {
        startScan(SCAN_FOREVER);
    }

    /**
     * scanTime is in milliseconds or SCAN_FOREVER; the scan is filtered to advertisers of the
     * target service, and the device list is cleared at each real start.
     */
    public void startScan(int scanTime) {
        if (mBluetoothAdapter == null) {
            return;
        }

        if (!sIsScanning) {
            sIsScanning = true;

            if (LOG) Log.d(TAG, "[startScan]");

            if (mLeScanCallback == null) {
                mLeScanCallback = new MyLeScanCallback();
            }

            if (mScannedDevices == null) {
                mScannedDevices = new ArrayList<BLEDevice>();
            }

            mScannedDevices.clear();

            mBluetoothAdapter.startLeScan(new UUID[]{mTargetServiceID},
                    mLeScanCallback);

            // The stop runnable is made once and reused, so removeCallbacks in stopScan can always
            // cancel the pending stop of the current scan.
            if (mStopScanRunnable == null) {
                mStopScanRunnable = new Runnable() {
                    @Override
                    public void run() {
                        stopScan();

                        if (mCallback != null && mTargetServerCodeInt >= 0) {
                            mCallback.onScanTimeout(mTargetServerCodeInt);
                        }
                    }
                };
            }

            if (mHandler != null && scanTime != SCAN_FOREVER) {
                mHandler.postDelayed(mStopScanRunnable, scanTime);
            }
        } else {
            if (LOG) Log.d(TAG, "[startScan]Already scanning..");
        }
    }

    /**
     * Needs a scan callback, so a call before any startScan returns at once; it also cancels a
     * pending timed stop so it cannot fire later.
     */
    public void stopScan() {
        if (mBluetoothAdapter == null || mLeScanCallback == null) {
            return;
        }

        if (LOG) Log.d(TAG, "[stopScan]");

        if (mHandler != null && mStopScanRunnable != null) {
            mHandler.removeCallbacks(mStopScanRunnable);
        }

        mBluetoothAdapter.stopLeScan(mLeScanCallback);

        sIsScanning = false;
    }

    /**
     * Codes outside 0 to 999 are ignored without any callback; a valid code starts a scan that
     * stops after CONNECT_TIMEOUT and then reports onScanTimeout.
     */
    public void connect(int serverCode) {
        if (serverCode < 0 || serverCode > 999) {
            return;
        }

        // startScan ignores calls while a scan runs, so the running scan is stopped first;
        // otherwise the new code would get no timeout of its own.
        if (sIsScanning) {
            stopScan();
        }

        mTargetServerCodeInt = serverCode;
        // Locale.US keeps the digits ASCII so the string can match the lowercase hex text built in
        // onLeScan; 42 gives "e042".
        mTargetServerCodeString = "e" + String.format(Locale.US, "%03d", serverCode);

        startScan(CONNECT_TIMEOUT);
    }

    /**
     * Returns true once connectGatt has been started, not when the link is up; the outcome arrives
     * in MyBluetoothGattCallback or as a timeout.
     */
    public boolean connect(BluetoothDevice device, boolean isAutoConnect) {
        if (mBluetoothAdapter == null) {
            if (LOG) Log.w(TAG, "[connect]BluetoothAdapter not initialized.");
            return false;
        }

        if (device == null) {
            if (LOG) Log.w(TAG, "[connect]Device is null.");
            return false;
        }

        try {
            if (mBluetoothGattCallback == null) {
                mBluetoothGattCallback = new MyBluetoothGattCallback();
            }

            // Drops any earlier connection first, so only one BluetoothGatt is held; if one
            // existed, the callback gets onDisconnected for it.
            closeBLE();

            if (LOG) {
                Log.d(TAG, "[connect]Creating a new connection to "
                        + device.getName());
            }

            mBluetoothGatt = device.connectGatt(mContext, isAutoConnect,
                    mBluetoothGattCallback);

            // Only a direct connect gets a timeout; with auto-connect the system may wait
            // indefinitely, so no runnable is posted.
            if (!isAutoConnect && mHandler != null) {
                if (mStopConnectRunnable != null) {
                    mHandler.removeCallbacks(mStopConnectRunnable);
                }

                // A new runnable is made for each connect, and any earlier one is cancelled first,
                // so only the latest attempt can time out.
                mStopConnectRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onConnectionTimeout(mTargetServerCodeInt);
                        }

                        closeBLE();
                    }
                };

                mHandler.postDelayed(mStopConnectRunnable, CONNECT_TIMEOUT);
            }
        } catch (Exception e) {
            if (LOG) {
                Log.w(TAG, "[connect]Failed to start to the device, error: " +
                        e.toString());
            }
            return false;
        }

        return true;
    }

    /**
     * Stops scanning, then disconnects and releases the GATT client; onDisconnected and cancelling
     * the connect timeout happen only when a client was held.
     */
    public void closeBLE() {
        if (LOG) Log.d(TAG, "[closeBLE]");

        if (sIsScanning) {
            stopScan();
        }

        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();

            if (mCallback != null) {
                mCallback.onDisconnected(mTargetServerCodeInt);
            }

            mBluetoothGatt = null;

            if (mStopConnectRunnable != null) {
                mHandler.removeCallbacks(mStopConnectRunnable);
                mStopConnectRunnable = null;
            }
        }
    }

    /**
     * Returns a new list holding the same BLEDevice objects, so callers can change the list
     * without touching the scan state.
     */
    public ArrayList<BLEDevice> getScannedDevices() {
        ArrayList<BLEDevice> returnList =
                new ArrayList<BLEDevice>(mScannedDevices);
        return returnList;
    }

    /**
     * Synchronized so two callers cannot both see the flag clear and start overlapping writes;
     * returns true only when a GATT write was actually started.
     */
    public synchronized boolean writeCommand(byte[] dataToWrite,
                                             UUID targetCharacteristicUUID) {
        if (LOG) {
            Log.d(TAG, "[writeCommand]Data: " + new String(dataToWrite) +
                    ", size: " + dataToWrite.length + ", to: " +
                    targetCharacteristicUUID.toString());
        }

        // Only one GATT write is kept outstanding. Later calls are queued in order and sent from
        // onCharacteristicWrite. A false return can mean "queued", not only "failed". A write that
        // is not started leaves nothing outstanding.
        if (!mbIsCharacteristicWriting) {
            mbIsCharacteristicWriting = true;
        } else {
            Command aCommand = new Command();
            aCommand.dataToWrite = dataToWrite;
            aCommand.targetCharacteristicUUID = targetCharacteristicUUID;

            mCommandQueue.add(aCommand);

            return false;
        }

        // The first service that has the characteristic is used; if its write fails to start, the
        // search ends there instead of trying other services.
        if (mBluetoothGatt != null) {
            List<BluetoothGattService> serviceList = mBluetoothGatt.getServices();

            for (BluetoothGattService aService : serviceList) {
                if (aService.getCharacteristic(targetCharacteristicUUID) != null) {
                    if (writeCharacteristic(dataToWrite,
                            aService.getCharacteristic(targetCharacteristicUUID)))
                        return true;
                    break;
                }
            }
        }

        // Reached when there is no connection, no service has the characteristic, or the write did
        // not start; the flag is cleared so later writes are not queued forever.
        mbIsCharacteristicWriting = false;
        return false;
    }

    /**
     * Asks the server for its members with "L_"; replies come back as "L_" notifications, handled
     * in onCharacteristicChanged.
     */
    public void getMemberList() {
        writeCommand("L_".getBytes(),
                mTargetCharacteristicRxUUID);
    }

    public void sendMessage(byte[] message) {
        writeCommand(message, mTargetCharacteristicRxUUID);
    }

    /**
     * The value comes back only in onCharacteristicRead, which just logs it; the return value
     * tells only whether the read started.
     */
    public boolean readFileList() {
        if (mBluetoothGatt != null && mCharacteristicFileReadWrite != null) {
            return mBluetoothGatt.readCharacteristic(mCharacteristicFileReadWrite);
        }

        return false;
    }

    /**
     * Sets the value on the characteristic object and starts the write; completion is reported in
     * onCharacteristicWrite.
     */
    private boolean writeCharacteristic(byte[] data, BluetoothGattCharacteristic
            targetCharacteristic) {
        if (mBluetoothGatt != null && targetCharacteristic != null) {
            targetCharacteristic.setValue(data);
            return mBluetoothGatt.writeCharacteristic(targetCharacteristic);
        }

        return false;
    }

    /**
     * Called after the notify descriptor write; the reply is an "R_" notification carrying this
     * client's number.
     */
    private void registerClient() {
        if (LOG) Log.v(TAG, "[registerClient]");

        if (mMemberName == null) {
            if (LOG) Log.w(TAG, "[registerClient]mMemberName is null");
        } else {
            writeCommand(("R_" +
                    mMemberName).getBytes(),
                    mTargetCharacteristicRxUUID);
        }
    }

    /**
     * Sent only after an "R_" reply other than -1; the server's "V_" answer decides whether
     * onProtocolMismatch fires.
     */
    private void checkProtocolVersion() {
        if (LOG) Log.v(TAG, "[checkProtocolVersion]");

        writeCommand(("V_" +
                Integer.toString(PROTOCOL_VERSION)).getBytes(),
                mTargetCharacteristicRxUUID);
    }

    private class MyBluetoothGattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // Service discovery must finish before notifications can be enabled; reaching
            // STATE_CONNECTED also cancels the connect timeout, since the link is up.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                boolean isSucceed = gatt.discoverServices();

                if (LOG) {
                    Log.d(TAG, "[onConnectionStateChange]Connected to " +
                            gatt.getDevice().getName() +
                            ". Starting service discovery:" + isSucceed);
                }

                if (mHandler != null && mStopConnectRunnable != null) {
                    mHandler.removeCallbacks(mStopConnectRunnable);
                    mStopConnectRunnable = null;
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (LOG) {
                    Log.d(TAG, "[onConnectionStateChange]Disconnected from " +
                            gatt.getDevice().getName());
                }

                // A write in flight when the link dropped never completes.
                mbIsCharacteristicWriting = false;

                if (mCallback != null) {
                    mCallback.onDisconnected(mTargetServerCodeInt);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (LOG) {
                    Log.d(TAG, "[onServicesDiscovered]Name: " +
                            gatt.getDevice().getName());
                }

                // Notification is turned on both locally and in the peer's client configuration
                // descriptor; the write completes in onDescriptorWrite, which starts registration,
                // so without this characteristic no registration is sent.
                if (mTargetServiceID != null && mTargetCharacteristicID != null) {
                    BluetoothGattService aService = gatt.getService(mTargetServiceID);

                    if (aService != null) {
                        BluetoothGattCharacteristic aCharacteristic =
                                aService.getCharacteristic(mTargetCharacteristicID);

                        if (aCharacteristic != null) {
                            if (LOG) {
                                Log.d(TAG, "[onServicesDiscovered]Found characteristic ID: " +
                                        aCharacteristic.getUuid());
                            }

                            gatt.setCharacteristicNotification(aCharacteristic, true);

                            BluetoothGattDescriptor aDescriptor =
                                    aCharacteristic.getDescriptor(UUID.fromString(
                                            CLIENT_CHARACTERISTIC_CONFIG));
                            aDescriptor.setValue(
                                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(aDescriptor);
                        }
                    }
                }

                //File service
                BluetoothGattService aService = gatt.getService(
                        UUID.fromString("02e08e00-f2cc-4a26-9c55-1fb8b56f3426"));

                if (aService != null) {
                    mCharacteristicFileReadWrite = aService.getCharacteristic(
                            UUID.fromString("02e08e01-f2cc-4a26-9c55-1fb8b56f3426"));

                    BluetoothGattCharacteristic aCharacteristic =
                            aService.getCharacteristic(
                                    UUID.fromString("02e08e02-f2cc-4a26-9c55-1fb8b56f3426"));

                    if (aCharacteristic != null) {
                        if (LOG) {
                            Log.d(TAG, "[onServicesDiscovered]Found characteristic ID: " +
                                    aCharacteristic.getUuid());
                        }

                        gatt.setCharacteristicNotification(aCharacteristic, true);
                    }
                }
            } else {
                if (LOG) {
                    Log.w(TAG, "[onServicesDiscovered]Unsuccessful, status: " +
                            status);
                }
            }
        }

        /**
         * Registration is sent whatever the status, so a failed descriptor write still leads to an
         * "R_" request.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            if (LOG) {
                String statusToString = status == BluetoothGatt.GATT_SUCCESS ?
                        "Success" : String.valueOf(status);
                Log.d(TAG, "[onDescriptorWrite]Characteristic uuid: " +
                        descriptor.getCharacteristic().getUuid() + ", status: " + statusToString);
            }

            registerClient();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (LOG) {
                String statusToString = status == BluetoothGatt.GATT_SUCCESS ?
                        "Success" : String.valueOf(status);

                Log.d(TAG, "[onCharacteristicRead]Status: " +
                        statusToString + ", UUID: " + characteristic.getUuid().toString() +
                        ", value: " + new String(characteristic.getValue()));
            }
        }

        /**
         * Completion of the one outstanding write; clearing the flag before calling writeCommand
         * lets the queued head start at once instead of being queued again.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            if (LOG) {
                String statusToString = status == BluetoothGatt.GATT_SUCCESS ?
                        "Success" : String.valueOf(status);

                Log.d(TAG, "[onCharacteristicWrite]Status: " +
                        statusToString + ", UUID: " + characteristic.getUuid().toString());
            }

            mbIsCharacteristicWriting = false;

            if (!mCommandQueue.isEmpty()) {
                Command aCommand = mCommandQueue.remove(0);

                writeCommand(aCommand.dataToWrite, aCommand.targetCharacteristicUUID);
            }
        }

        /**
         * Only the notify characteristic is handled, dispatched on its two-character prefix; any
         * other prefix passes the raw bytes to onMessageReceived.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (mCallback == null) {
                return;
            }

            String characteristicUUID =
                    characteristic.getUuid().toString();
            byte[] receivedResult = characteristic.getValue();
            String receivedString = new String(receivedResult);

            if (LOG) {
                Log.d(TAG, "[onCharacteristicChanged]From " +
                        gatt.getDevice().getName() + ", characteristic: " +
                        characteristicUUID + ", value: " + receivedString);
            }

            if (characteristicUUID.equals(EtenServer.CHARACTERISTIC_ID_NOTIFY)) {
                // "R_3" gives 3 and goes on to the version check; "R_-1" is still reported but
                // stops the handshake. A non-numeric tail throws, is caught and only logged.
                if (receivedString.startsWith("R_")) {
                    try {
                        int myNumber = Integer.valueOf(receivedString
                                .substring("R_".length()));

                        if (LOG) {
                            Log.d(TAG, "[onCharacteristicChanged]Registration number: " +
                                    myNumber);
                        }

                        if (mCallback != null) {
                            mCallback.onGetMyNumber(myNumber);
                        }

                        if (myNumber != -1) {
                            checkProtocolVersion();
                        }
                    } catch (Exception e) {
                        if (LOG) {
                            Log.e(TAG, "[onCharacteristicChanged]Registration number error: " +
                                    e.toString());
                        }
                    }
                } else if (receivedString.startsWith("V_")) {
                    try {
                        int serverVersion = Integer.valueOf(receivedString
                                .substring("V_".length()));

                        if (LOG) {
                            Log.d(TAG, "[onCharacteristicChanged]Server protocol version: " +
                                    serverVersion);
                        }

                        // With local 20042, "V_20041" reports OLD_SERVER and "V_20043" reports
                        // OLD_CLIENT; an equal version reports nothing.
                        if (serverVersion < PROTOCOL_VERSION && mCallback != null) {
                            mCallback.onProtocolMismatch(
                                    GroupRideGateway.ProtocolMismatch.OLD_SERVER);
                        } else if (serverVersion > PROTOCOL_VERSION && mCallback != null) {
                            mCallback.onProtocolMismatch(
                                    GroupRideGateway.ProtocolMismatch.OLD_CLIENT);
                        }
                    } catch (Exception e) {
                        if (LOG) {
                            Log.e(TAG, "[onCharacteristicChanged]Server protocol version error: " +
                                    e.toString());
                        }
                    }
                } else if (receivedString.startsWith("G_")) {
                    // The route is the raw bytes after the two-byte prefix: "G_" plus 10 bytes
                    // gives a 10-byte array, while a bare "G_" passes null to onRideGo.
                    byte[] routeData = null;

                    if (receivedResult.length >
                            "G_".getBytes().length) {
                        routeData = new byte[receivedResult.length -
                                "G_".getBytes().length];
                        System.arraycopy(receivedResult,
                                "G_".getBytes().length,
                                routeData, 0, routeData.length);
                    }

                    if (mCallback != null) {
                        mCallback.onRideGo(routeData);
                    }
                } else if (receivedString.startsWith("L_")) {
                    // The member number is exactly the two characters after the prefix and the
                    // name is the rest: "L_07Rider" gives 7 and "Rider"; a shorter or non-numeric
                    // value throws and is only logged.
                    try {
                        int memberNumber = Integer.valueOf(receivedString.substring(2,
                                4));
                        String memberName = receivedString.substring(
                                4);

                        if (LOG) {
                            Log.d(TAG, "[onCharacteristicChanged]Member number: " +
                                    memberNumber + ", name: " + memberName);
                        }

                        if (mCallback != null) {
                            mCallback.onMemberJoined(memberNumber, memberName);
                        }
                    } catch (Exception e) {
                        if (LOG) {
                            Log.e(TAG, "[onCharacteristicChanged]Member list error: " +
                                    e.toString());
                        }
                    }
                } else if (receivedString.startsWith("Q_")) {
                    try {
                        int memberNumber = Integer.valueOf(receivedString
                                .substring("Q_".length()));

                        if (mCallback != null) {
                            mCallback.onMemberQuit(memberNumber);
                        }
                    } catch (Exception e) {
                        if (LOG) {
                            Log.e(TAG, "[onCharacteristicChanged]Member quit error: " +
                                    e.toString());
                        }
                    }
                } else if (receivedString.startsWith("D_")) {
                    closeBLE();
                } else {
                    if (mCallback != null) {
                        mCallback.onMessageReceived(receivedResult);
                    }
                }
            }
        }
    };

    /**
     * Each device is checked only on its first advertisement in a scan; later adverts from the
     * same address are skipped.
     */
    private class MyLeScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            boolean isNewDevice = true;

            for (BLEDevice aBleDevice : mScannedDevices) {
                if (aBleDevice.device.getAddress().equals(device.getAddress())) {
                    isNewDevice = false;
                    break;
                }
            }

            if (isNewDevice) {
                if (LOG) {
                    Log.d(TAG, "[onLeScan]Eten device found. Name: " +
                            device.getName() + ", address: " + device.getAddress());
                }

                // Advertising data is a run of structures, each a length byte, then a type byte,
                // then length-1 data bytes; a zero length or type marks the end of the data.
                mScannedDevices.add(new BLEDevice(device, DEVICE_TYPE_ETEN));

                //Parse service UUID
                for (int i = 0; i < scanRecord.length; i++) {
                    int length = scanRecord[i] & 0xFF;

                    if (length == 0) {
                        break;
                    }

                    // The structure's last byte is at i+length, so it must be inside the array or
                    // parsing stops.
                    if (i + length >= scanRecord.length) {
                        break;
                    }

                    i++;
                    byte dataType = scanRecord[i];

                    if (dataType == 0) {
                        break;
                    }

                    // Types 2 and 3 are the incomplete and complete lists of 16-bit service UUIDs,
                    // each sent little-endian.
                    if (dataType == 2 || dataType == 3) {
                        byte[] rawServiceID = Arrays.copyOfRange(scanRecord, i + 1,
                                i + length);//0x03 16-bit Service Class UUIDs

                        StringBuilder serviceIDString =
                                new StringBuilder(rawServiceID.length * 2);

                        // Inserting each byte at the front reverses the whole list, so bytes E9 E7
                        // 05 E0 become "e005e7e9", each UUID in normal order.
                        for (Byte aChar : rawServiceID) {
                            serviceIDString.insert(0, String.format("%02x", aChar));
                        }

                        String serviceUUUIDString = serviceIDString.toString();

                        if (LOG) {
                            Log.d(TAG, "[onLeScan]rawServiceID: " + serviceUUUIDString);
                        }

                        // The text is cut into four-digit IDs: "e005e7e9" gives "e005" then
                        // "e7e9"; the main ID is skipped and the others are compared with the
                        // target code.
                        for (int j = 0; j + 4 <= serviceUUUIDString.length();) {
                            String eachID = serviceUUUIDString.substring(j, j += 4);
                            eachID = eachID.toLowerCase();

                            if (!eachID.equals("e7e9")) { //Main ID
                                if (LOG) {
                                    Log.d(TAG, "[onLeScan]Extra ID: " + eachID);
                                }

                                if (eachID.equals(mTargetServerCodeString)) {
                                    stopScan();
                                    connect(device, false);
                                    // This break ends only the loop over IDs; parsing of the
                                    // remaining advertising structures continues.
                                    break;
                                }
                            }
                        }
                    }

                    // Moves i to this structure's last byte, so the loop's i++ lands on the next
                    // length byte: length 5 at index 0 continues at index 6.
                    i += length - 1;
                }
            }
        }
    }
}
