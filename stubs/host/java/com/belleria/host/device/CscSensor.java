// Stand-in for a speed/cadence sensor as CscHelper reads it: cycling speed and cadence service (0x1816) with the CSC
// measurement (0x2A5B: flags 3, wheel revolutions uint32, wheel time, crank revolutions, crank time in 1/1024 s)
// notified every tick from the rider's cadence.
package com.belleria.host.device;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class CscSensor extends BleStandIn {

    public CscSensor() {
        this("Speed Cadence 0007");
    }

    public CscSensor(String name) {
        super(name, "1816");
        BluetoothGattService s = service("1816");
        add(s, "2a5b", NOTIFY, null);
        add(s, "2a5c", READ, new byte[]{3, 0});
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
    }

    @Override
    protected void onTick() {
        notify("2a5b", le(11).put((byte) 3).putInt((int) wheelRevs).putShort((short) (wheelEventSec * 1024))
                .putShort((short) crankRevs).putShort((short) (crankEventSec * 1024)).array());
    }
}
