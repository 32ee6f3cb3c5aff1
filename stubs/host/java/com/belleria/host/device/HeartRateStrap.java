// Stand-in for a heart-rate strap as HrmHelper reads it: heart rate service (0x180D) with the heart rate measurement
// (0x2A37, flags 0 + uint8 bpm = BleStandIn.heartRate) notified every tick.
package com.belleria.host.device;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class HeartRateStrap extends BleStandIn {

    public HeartRateStrap() {
        this("HR Strap 0042");
    }

    public HeartRateStrap(String name) {
        super(name, "180d");
        BluetoothGattService s = service("180d");
        add(s, "2a37", NOTIFY, null);
        add(s, "2a38", READ, new byte[]{1});
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
    }

    @Override
    protected void onTick() {
        notify("2a37", new byte[]{0, (byte) Math.min(255, heartRate)});
    }
}
