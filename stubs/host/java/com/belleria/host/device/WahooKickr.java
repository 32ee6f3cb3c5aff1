// Stand-in for a Wahoo KICKR as WahooHelper drives it: cycling power service (0x1818) with the power measurement
// (0x2A63) notified every tick and the trainer command channel a026e005 in it (written, answered by an indication
// 0x01, op code): 0x42 ERG watts, 0x40 resistance (16383 = 0 % .. 0 = 100 %), 0x43 simulation mode, 0x46 grade
// ((grade % / 100 + 1) * 32768). Firmware revision (0x2A26) in device information.
package com.belleria.host.device;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class WahooKickr extends BleStandIn {
    static final String COMMAND = "a026e005-0a7d-4ab3-97fa-f1500f9feb8b";

    public WahooKickr() {
        this("Wahoo KICKR 1A2B");
    }

    public WahooKickr(String name) {
        super(name, "1818");
        BluetoothGattService s = service("1818");
        add(s, "2a63", NOTIFY, null);
        add(s, COMMAND, WRITE | INDICATE, null);
        add(service("180a"), "2a26", READ, "4.2.1".getBytes());
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] v) {
        if (!characteristic.equals(uuid(COMMAND)) || v.length == 0) return;
        int op = v[0] & 0xFF;
        boolean ok = true;
        if (op == 0x42 && v.length >= 3) { ergWatts = u16(v, 1); mode = Mode.ERG; }
        else if (op == 0x40 && v.length >= 3) { resistance = (16383 - u16(v, 1)) / 163.83f; mode = Mode.RESISTANCE; }
        else if (op == 0x43) mode = Mode.SLOPE;
        else if (op == 0x46 && v.length >= 3) { slope = (u16(v, 1) - 32768) / 327.68f; mode = Mode.SLOPE; }
        else ok = false;
        notify(COMMAND, new byte[]{(byte) (ok ? 1 : 0), v[0]});
    }

    @Override
    protected void onTick() {
        notify("2a63", cyclingPower());
    }
}
