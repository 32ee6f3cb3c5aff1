/*
 * Runs a BLE peripheral. init opens a GATT server with this object as its callback and publishes
 * one primary service, startAdvertising makes it discoverable and connectable, and close stops
 * advertising and tears the server down. Client reads and writes are answered from the values held
 * on the characteristics and descriptors themselves, so a read of the notify characteristic
 * returns whatever sendNotification last set. Calls go in the order init, then optionally
 * setAdvertiseServices, then startAdvertising, and close last; startAdvertising does nothing if
 * init returned early before setting up the advertiser.
 */
package com.belleria.sportmanager.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * A GATT server with one service holding a notify characteristic and a read/write
 * characteristic, advertised over BLE. Subclasses react to the server callbacks and answer
 * clients with sendNotification; the write and read requests are answered here.
 */
public abstract class FileServer extends BluetoothGattServerCallback {
    private static final String TAG = "Tool_FileServer";
    /**
     * The standard Client Characteristic Configuration descriptor, which a client writes to turn
     * notifications on or off.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Null before init and after close; the request handlers use it directly, so they rely on an
     * open server.
     */
    private BluetoothGattServer mGattServer = null;
    private BluetoothLeAdvertiser mAdvertiser = null;
    /**
     * Null until init reaches its advertiser setup, and startAdvertising refuses to run while it
     * is null.
     */
    private String[] mAdvertiseServices = null;
    /**
     * Kept so subclasses can pass it to sendNotification; the read/write characteristic is
     * reachable only through the service.
     */
    protected BluetoothGattCharacteristic mCharacteristicNotify = null;

    /**
     * One instance is shared by startAdvertising and stopAdvertising, because the advertiser
     * identifies which advertisement to stop by this callback.
     */
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.d(TAG, "[onStartSuccess]");
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.e(TAG, "[onStartFailure]" + errorCode);
        }
    };

    /**
     * Opens the server and adds the service. Until setAdvertiseServices is called, only
     * serviceUuid is advertised. Returns false when Bluetooth is off or the server cannot open.
     */
    public boolean init(Context context, String serviceUuid, String notifyUuid, String readWriteUuid) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = (manager == null) ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Log.e(TAG, "[init]Bluetooth is not available");
            return false;
        }
        // Passing this makes every server event arrive at the overrides below.
        mGattServer = manager.openGattServer(context, this);
        if (mGattServer == null) {
            Log.e(TAG, "[init]Unable to open GATT server");
            return false;
        }

        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mCharacteristicNotify = new BluetoothGattCharacteristic(UUID.fromString(notifyUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // Without this descriptor a client has no place to write its notification subscription.
        mCharacteristicNotify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic readWrite = new BluetoothGattCharacteristic(UUID.fromString(readWriteUuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(mCharacteristicNotify);
        service.addCharacteristic(readWrite);
        // The advertiser and the default advertised UUIDs are set even when adding the service
        // fails; the return value is what reports the failure.
        boolean added = mGattServer.addService(service);

        // Stays null on hardware that cannot advertise, which startAdvertising then reports.
        mAdvertiser = adapter.getBluetoothLeAdvertiser();
        mAdvertiseServices = new String[]{serviceUuid};
        Log.d(TAG, "[init]service added: " + added);
        return added;
    }

    /**
     * The service UUIDs put into the advertisement, e.g. the service and a code service.
     * Takes effect at the next startAdvertising.
     */
    public void setAdvertiseServices(String[] serviceUuids) {
        mAdvertiseServices = serviceUuids;
    }

    public void startAdvertising() {
        if (mAdvertiser == null || mAdvertiseServices == null) {
            Log.e(TAG, "[startAdvertising]Advertising is not supported or init failed");
            return;
        }
        // Timeout 0 keeps advertising until stopAdvertising is called. The device name is left
        // out, so the advertisement holds only the service UUIDs from mAdvertiseServices.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(true)
                .setTimeout(0)
                .build();
        AdvertiseData.Builder data = new AdvertiseData.Builder().setIncludeDeviceName(false);
        for (String uuid : mAdvertiseServices) {
            data.addServiceUuid(ParcelUuid.fromString(uuid));
        }
        Log.d(TAG, "[startAdvertising]" + Arrays.toString(mAdvertiseServices));
        mAdvertiser.startAdvertising(settings, data.build(), mAdvertiseCallback);
    }

    private void stopAdvertising() {
        if (mAdvertiser != null) {
            mAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    public void close() {
        // Advertising stops before the server closes. Nulling the server afterwards makes later
        // sendNotification calls return without doing anything.
        stopAdvertising();
        if (mGattServer != null) {
            mGattServer.clearServices();
            mGattServer.close();
            mGattServer = null;
        }
    }

    /**
     * Sends data as a notification of the characteristic to each device.
     */
    protected void sendNotification(BluetoothGattCharacteristic characteristic, byte[] data, ArrayList<BluetoothDevice> devices) {
        if (mGattServer == null || characteristic == null) {
            return;
        }
        // The value stays on the characteristic after sending, so it is also what
        // onCharacteristicReadRequest returns for this characteristic.
        characteristic.setValue(data);
        for (BluetoothDevice device : devices) {
            // false requests a plain notification, not an indication, so clients send no
            // confirmation.
            mGattServer.notifyCharacteristicChanged(device, characteristic, false);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        // Only logs; a subclass that needs to know which devices are connected overrides this.
        Log.d(TAG, "[onConnectionStateChange]" + device.getAddress() + " state: " + newState);
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (value == null) {
            value = new byte[0];
        }
        // The reply holds the bytes from offset to the end. For example, a 30-byte value read at
        // offset 22 returns 8 bytes, and an offset at or past the end returns an empty array.
        byte[] part = (offset < value.length) ? Arrays.copyOfRange(value, offset, value.length) : new byte[0];
        mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, part);
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        byte[] current = characteristic.getValue();
        // Writes at an offset are merged into the current value. For example, a current 20-byte
        // value, offset 18 and a 5-byte write give 23 bytes: bytes 0 to 17 are kept and bytes 18
        // to 22 are the new ones. A current value shorter than the offset is padded with zeros up
        // to it. A write at offset 0 replaces the whole value.
        if (offset > 0 && current != null) {
            byte[] merged = Arrays.copyOf(current, offset + value.length);
            System.arraycopy(value, 0, merged, offset, value.length);
            characteristic.setValue(merged);
        } else {
            characteristic.setValue(value);
        }
        if (responseNeeded) {
            // The reply echoes the written bytes back to the client.
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }
    }

    @Override
    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        // The execute flag is not looked at here. Prepared writes were already applied one by one
        // in onCharacteristicWriteRequest, so this only acknowledges the request.
        mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
    }

    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
        byte[] value = descriptor.getValue();
        // A descriptor that was never written reads as notifications disabled. The whole value is
        // returned whatever the offset.
        mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                value == null ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE : value);
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // The subscription value is stored as the client sent it. sendNotification does not check
        // it; the subclass chooses the devices to notify.
        descriptor.setValue(value);
        if (responseNeeded) {
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }
    }
}
