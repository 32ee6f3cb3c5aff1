/*
 * Scans for BLE devices that advertise the Cycling Speed and Cadence service (0x1816), then opens
 * a GATT connection to one of them. After service discovery it turns on notifications for the CSC
 * Measurement characteristic (0x2a5b). Each notification is parsed into four counters, which go to
 * the BLEListener. The expected order of calls is: construct, startScan, getScannedDevices,
 * stopScan, connect, and finally closeBLE. Scan and connect timeouts run on a Handler bound to the
 * main looper. The scanning flag is static, so all instances share it.
 */
package com.belleria.sportmanager.ble;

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

import java.util.ArrayList;
import java.util.UUID;

public class CscHelper {
    public interface BLEListener {
        void onConnected(BluetoothDevice device);
        void onDisconnected(BluetoothDevice device);
        /**
         * The value array holds wheel revolutions, last wheel event time, crank revolutions and
         * last crank event time, in that order. A field absent from the notification is
         * DEFAULT_CSC_MEASUREMENT.
         */
        void onValueChanged(BluetoothDevice device, String characteristicID, long[] value);
    }

    /**
     * -1 marks a field the sensor did not send, because every parsed field is read as an unsigned
     * integer.
     */
    public static final long DEFAULT_CSC_MEASUREMENT = -1;

    private static final boolean LOG = false;
    private static final String TAG = "Tool_CscHelper";
    /**
     * This is the Client Characteristic Configuration descriptor, 0x2902, on the Bluetooth base
     * UUID.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * The timeout is 45 seconds and is armed only for connects with autoConnect false.
     */
    private static final int CONNECT_TIMEOUT = 45000;

    /**
     * Short 16-bit ids are expanded onto the Bluetooth base UUID in the constructor.
     */
    public static final String SERVICE_ID_CYCLING_SPEED_CADENCE = "1816";

    public static final String CHARACTERISTIC_ID_CSC_MEASUREMENT = "2a5b";

    public static final int SCAN_FOREVER = -1;
    public static final int DEVICE_TYPE_CSC = 190102;
    /**
     * Because the flag is static, a startScan on any instance returns early while another instance
     * is scanning.
     */
    private static boolean sIsScanning = false;
    private ArrayList<BluetoothDevice> mScannedDevices = null;
    private Context mContext = null;
    private Handler mHandler = null;
    private Runnable mStopScanRunnable = null;
    private Runnable mStopConnectRunnable = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private MyLeScanCallback mLeScanCallback = null;
    private BluetoothGatt mBluetoothGatt = null;
    private MyBluetoothGattCallback mBluetoothGattCallback = null;
    private UUID mTargetServiceID = null;
    private UUID mTargetCharacteristicID = null;
    private BLEListener mBLEListener = null;

    private class MyLeScanCallback implements BluetoothAdapter.LeScanCallback{
        public MyLeScanCallback(){
        }

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Devices without a name are skipped. Duplicates are filtered with equals, so each
            // device is listed once even though the scan reports it repeatedly.
            if(device.getName()!=null && !mScannedDevices.contains(device))
                mScannedDevices.add(device);
        }
    };

    private class MyBluetoothGattCallback extends BluetoothGattCallback{
        public MyBluetoothGattCallback(){
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if(newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery is started here, and the measurement characteristic is subscribed to
                // later, in onServicesDiscovered.
                gatt.discoverServices();

                // A successful connection cancels the pending connect timeout so that closeBLE
                // does not tear it down later.
                if(mHandler!=null && mStopConnectRunnable!=null){
                    mHandler.removeCallbacks(mStopConnectRunnable);
                    mStopConnectRunnable = null;
                }

                if(mBLEListener!=null)
                    mBLEListener.onConnected(gatt.getDevice());
            }else if(newState == BluetoothProfile.STATE_DISCONNECTED){
                if(mBLEListener!=null)
                    mBLEListener.onDisconnected(gatt.getDevice());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if(status == BluetoothGatt.GATT_SUCCESS){
                // We use status here just for simplicity, if we care, we need to take care of all the possible values
                // This is to check if the target service if offered, be ensured to call the following line after services are discovered
                if(mTargetServiceID!=null && mTargetCharacteristicID!=null){
                    BluetoothGattService service = gatt.getService(mTargetServiceID);
                    if(service!=null){
                        BluetoothGattCharacteristic characteristic = service.getCharacteristic(mTargetCharacteristicID);
                        if(characteristic!=null){
                            // setCharacteristicNotification only routes notifications locally; the
                            // descriptor write below is what asks the sensor to send them.
                            gatt.setCharacteristicNotification(characteristic,true);
                            // Add the following line to be able to get the measurement callback
                            BluetoothGattDescriptor clientCharacteristicConfig = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                            clientCharacteristicConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(clientCharacteristicConfig);
                        }
                    }
                }
                // Every discovered service and characteristic is logged so a maintainer can
                // inspect what the device offers.
                for (BluetoothGattService bluetoothGattService : gatt.getServices()) {
                    Log.d(TAG, " Service ID: " + bluetoothGattService.getUuid().toString());
                    for (BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattService.getCharacteristics()) {
                        Log.d(TAG, "  Characteristic ID: " + bluetoothGattCharacteristic.getUuid().toString());
                    }
                }
            }else{
                // For simplicity, just add a debug message here
                Log.w(TAG, "[onServicesDiscovered]Unsuccessful, status: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String value = "[onCharacteristicChanged]From " + gatt.getDevice().getName();

            long cumulativeWheelRevolutions = DEFAULT_CSC_MEASUREMENT;
            long lastWheelEventTime = DEFAULT_CSC_MEASUREMENT;
            long cumulativeCrankRevolutions = DEFAULT_CSC_MEASUREMENT;
            long lastCrankEventTime = DEFAULT_CSC_MEASUREMENT;

            // The match is a substring test on the short id within the full UUID string.
            if(characteristic.getUuid().toString().contains(CHARACTERISTIC_ID_CSC_MEASUREMENT)) {

                // Bit 0 of the flags means wheel data is present and bit 1 means crank data is
                // present, and offset moves past each field in order. With flags 0x03, the wheel
                // revolutions are at 1 (4 bytes), the wheel time at 5, the crank revolutions at 7
                // and the crank time at 9. With flags 0x02, the crank revolutions are at 1 and the
                // crank time at 3.
                int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                int offset = 1;

                if ((flags & 0x01) != 0) {
                    cumulativeWheelRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32,offset).longValue();
                    value += ". Cumulative Wheel Revolutions: " + cumulativeWheelRevolutions;
                    offset += 4;
                    lastWheelEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,offset).longValue();
                    value += ". Last Wheel Event Time: " + lastWheelEventTime;
                    offset += 2;
                }

                if ((flags & 0x02) != 0) {
                    cumulativeCrankRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,offset).longValue();
                    value += ". Cumulative Crank Revolutions: " + cumulativeCrankRevolutions;
                    offset += 2;
                    lastCrankEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,offset).longValue();
                }

                if(mBLEListener!=null)
                    mBLEListener.onValueChanged(gatt.getDevice(), CHARACTERISTIC_ID_CSC_MEASUREMENT, new long[] {cumulativeWheelRevolutions, lastWheelEventTime, cumulativeCrankRevolutions, lastCrankEventTime});
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }
    }

    /**
     * For example, "1816" is parsed as hex 0x1816 and formatted into
     * 00001816-0000-1000-8000-00805f9b34fb. The adapter may be null on hardware without Bluetooth,
     * which is why isBluetoothAdapterAvailable exists.
     */
    public CscHelper(Context context, BLEListener bleListener){
        mContext = context;
        mHandler = new Handler(mContext.getMainLooper());
        mBluetoothAdapter = ((BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mTargetServiceID = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb",Integer.valueOf(SERVICE_ID_CYCLING_SPEED_CADENCE,16)));
        mTargetCharacteristicID = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb",Integer.valueOf(CHARACTERISTIC_ID_CSC_MEASUREMENT,16)));
        mBLEListener = bleListener;
}

    public static boolean isScanning(){
        return sIsScanning;
    }

    public boolean isBluetoothAdapterAvailable(){
        return mBluetoothAdapter != null;
    }

    public void startScan(){
        startScan(SCAN_FOREVER);
    }

    /**
     * The call returns silently when there is no adapter or a scan is already running. The results
     * of the previous scan are discarded.
     */
    public void startScan(int timeoutMillis){
        if(mBluetoothAdapter==null || sIsScanning){
            return;
        }

        sIsScanning = true;

        if(mLeScanCallback==null)
            mLeScanCallback = new MyLeScanCallback();

        if(mScannedDevices==null)
            mScannedDevices = new ArrayList<>();
        mScannedDevices.clear();

        // Only devices offering the cycling speed and cadence service are reported
        mBluetoothAdapter.startLeScan(new UUID[]{mTargetServiceID},mLeScanCallback);

        // The runnable is created once and reused so that stopScan's removeCallbacks targets the
        // same object that was posted.
        if(mStopScanRunnable==null) {
            mStopScanRunnable = new Runnable() {
                @Override
                public void run() {
                    stopScan();
                }
            };
        }

        // With SCAN_FOREVER no auto-stop is posted, and the caller must call stopScan itself.
        if (mHandler!=null && timeoutMillis != SCAN_FOREVER) {
            mHandler.postDelayed(mStopScanRunnable, timeoutMillis);
        }
    }

    // If we want to start a new round of scanning, we need to call stopScan
    public void stopScan(){
        // Nothing happens if no scan was ever started on this instance.
        if(mBluetoothAdapter==null || mLeScanCallback==null)
            return;

        if(mHandler!=null && mStopScanRunnable!=null)
            mHandler.removeCallbacks(mStopScanRunnable);

        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        sIsScanning = false;
    }

    public boolean connect(String address){
        return connect(address, true);
    }

    /**
     * The method returns as soon as the connection is requested. The real outcome arrives later
     * through BLEListener.onConnected or onDisconnected.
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

        try {
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                Log.w(TAG, "[connect]Device not found.");
                return false;
            }

            if(mBluetoothGattCallback==null)
                mBluetoothGattCallback = new MyBluetoothGattCallback();

            boolean connected;
            // If the GATT object is already for the same address, it is reused with connect()
            // instead of opening a second one.
            if (mBluetoothGatt != null && address.equals(mBluetoothGatt.getDevice().getAddress())) {
                connected = mBluetoothGatt.connect();
            } else {
                // Any GATT object for another device is closed first, and that fires
                // onDisconnected for the old device.
                closeBLE();
                mBluetoothGatt = device.connectGatt(mContext, autoConnect, mBluetoothGattCallback);
                // true here only means connectGatt was issued, not that the link is up.
                connected = true;
            }

            // When autoConnect is false, a 45-second timer closes the GATT unless
            // onConnectionStateChange cancels it on connect. A previous timer is removed so only
            // one is pending.
            if (!autoConnect && (mHandler != null)){
                if (mStopConnectRunnable != null)
                    mHandler.removeCallbacks(mStopConnectRunnable);

                mStopConnectRunnable = new Runnable() {
                    @Override
                    public void run() {
                        closeBLE();
                    }
                };
                mHandler.postDelayed(mStopConnectRunnable, CONNECT_TIMEOUT);
            }
            return connected;

        } catch (Exception e) {
            Log.w(TAG, "[connect]Failed to start to the device, error: " + e.toString());
        }

        return false;
    }

    public boolean connect(BluetoothDevice device){
        return connect(device, true);
    }

    /**
     * The logic is the same as the address overload, but it matches the existing GATT by
     * BluetoothDevice.equals.
     */
    public boolean connect(BluetoothDevice device, boolean autoConnect){
        boolean writeCommand = false;

        if(mBluetoothAdapter==null){
            Log.w(TAG, "[connect]BluetoothAdapter not initialized.");
        }else if(device==null){
            Log.w(TAG, "[connect]Device is null.");
        }else{
            try{
                // The result starts optimistically at true. It is replaced by connect()'s result
                // when the GATT is reused, or by false on an exception.
                writeCommand = true;

                if(mBluetoothGattCallback==null)
                    mBluetoothGattCallback = new MyBluetoothGattCallback();

                if(mBluetoothGatt!=null && mBluetoothGatt.getDevice().equals(device))
                    writeCommand = mBluetoothGatt.connect();
                else {
                    closeBLE();
                    mBluetoothGatt = device.connectGatt(mContext, autoConnect, mBluetoothGattCallback);
                }

                if (!autoConnect && mHandler != null) {
                    if (mStopConnectRunnable != null)
                        mHandler.removeCallbacks(mStopConnectRunnable);

                    mStopConnectRunnable = new Runnable() {
                        @Override
                        public void run() {
                            closeBLE();
                        }
                    };
                    mHandler.postDelayed(mStopConnectRunnable, CONNECT_TIMEOUT);
                }
            }catch(Exception e){
                Log.w(TAG, "[connect]Failed to start to the device, error: " + e.toString());
                writeCommand = false;
            }
        }

        return writeCommand;
    }

    // Be ensure to call this line
    public void closeBLE(){
        if(mBluetoothGatt!=null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            if(mBLEListener!=null)
                mBLEListener.onDisconnected(mBluetoothGatt.getDevice());
            mBluetoothGatt = null;
            if (mStopConnectRunnable != null){
                mHandler.removeCallbacks(mStopConnectRunnable);
                mStopConnectRunnable = null;
            }
        }
    }

    /**
     * The method returns a copy, so callers cannot change the internal list, and it returns an
     * empty list before any scan has run.
     */
    public ArrayList<BluetoothDevice> getScannedDevices(){
        if(mScannedDevices==null)
            return new ArrayList<>();
        return new ArrayList<>(mScannedDevices);
    }
}
