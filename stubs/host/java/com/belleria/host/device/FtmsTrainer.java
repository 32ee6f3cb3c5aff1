// Stand-in for a smart trainer with the Bluetooth Fitness Machine Service (0x1826), as FitnessMachineHelper and
// FTMDataHelper drive it: features (0x2ACC) and resistance range (0x2AD6) to read, indoor bike data (0x2AD2)
// notified every tick, and the control point (0x2AD9) taking request control, start, target power, indoor bike
// simulation (slope), inclination and resistance level, each answered by an indication 0x80, op code, result.
package com.belleria.host.device;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class FtmsTrainer extends BleStandIn {
    /** Whether the app holds control (control point op code 0x00). */
    public boolean control;

    public FtmsTrainer() {
        this("Smart Trainer 0001");
    }

    public FtmsTrainer(String name) {
        super(name, "1826");
        BluetoothGattService s = service("1826");
        // machine features: cadence, total distance, resistance level, heart rate, power;
        // target settings: resistance, power, indoor bike simulation
        add(s, "2acc", READ, new byte[]{(byte) 0x86, 0x44, 0, 0, 0x0C, 0x20, 0, 0});
        add(s, "2ad6", READ, le(6).putShort((short) 0).putShort((short) 1000).putShort((short) 10).array());
        add(s, "2ad2", NOTIFY, null);
        add(s, "2ad9", WRITE | INDICATE, null);
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] v) {
        if (!characteristic.equals(uuid("2ad9")) || v.length == 0) return;
        int op = v[0] & 0xFF, result = 1;
        if (op != 0x00 && !control) result = 5;
        else if (op == 0x00) control = true;
        else if (op == 0x05 && v.length >= 3) { ergWatts = (short) u16(v, 1); mode = Mode.ERG; }
        else if (op == 0x11 && v.length >= 5) { slope = (short) u16(v, 3) / 100f; mode = Mode.SLOPE; }
        else if (op == 0x03 && v.length >= 3) { slope = (short) u16(v, 1) / 10f; mode = Mode.SLOPE; }
        else if (op == 0x04 && v.length >= 3) { resistance = (short) u16(v, 1) / 10f; mode = Mode.RESISTANCE; }
        else if (op != 0x07) result = 2;
        notify("2ad9", new byte[]{(byte) 0x80, (byte) op, (byte) result});
    }

    @Override
    protected void onTick() {
        // flags: speed (More Data clear), cadence, total distance, power
        int d = (int) distance;
        notify("2ad2", le(11).putShort((short) 0x54).putShort((short) Math.round(speed * 360)).putShort((short) Math.round(cadence * 2))
                .put((byte) d).put((byte) (d >> 8)).put((byte) (d >> 16)).putShort((short) Math.round(power)).array());
    }
}
