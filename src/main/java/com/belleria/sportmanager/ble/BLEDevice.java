package com.belleria.sportmanager.ble;

import android.bluetooth.BluetoothDevice;

/**
 * A scanned BLE device and the device type (DeviceConstant.DEVICE_TYPE_...) its helper gave it.
 */
public class BLEDevice {
    public BluetoothDevice device;
    public int type;

    public BLEDevice(BluetoothDevice device, int type) {
        this.device = device;
        this.type = type;
    }

    /**
     * A device as stored in the preferences: name and address may be null and type -1 when nothing
     * was saved.
     */
    public static class saved {
        public String name;
        public String address;
        public int type;

        public saved(String name, String address, int type) {
            this.name = name;
            this.address = address;
            this.type = type;
        }
    }
}
