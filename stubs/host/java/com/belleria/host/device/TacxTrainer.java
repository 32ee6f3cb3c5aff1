// Stand-in for a Tacx smart trainer: ANT+ FE-C tunnelled over BLE as TacxHelper and ANTHelper use it. Service
// 6e40fec1, FE-C messages notified on 6e40fec2 (pages 0x10 general data and 0x19 trainer data every tick, 0x02/0x01
// during a spin-down calibration), commands written to 6e40fec3 (pages 0x30 basic resistance, 0x31 target power,
// 0x33 track resistance = slope, 0x01 calibration request); firmware revision in device information (0x180A).
package com.belleria.host.device;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class TacxTrainer extends BleStandIn {
    static final String FEC = "6e40fec1-b5a3-f393-e0a9-e50e24dcca9e", DATA = "6e40fec2-b5a3-f393-e0a9-e50e24dcca9e",
            COMMAND = "6e40fec3-b5a3-f393-e0a9-e50e24dcca9e";
    static final double SPIN_DOWN_SPEED = 8.4;
    /** Spin-down calibration: 0 none, 1 speeding up to SPIN_DOWN_SPEED, 2 coasting down. */
    public int calibration;
    private double mCoastFrom;
    private int mEvents;

    public TacxTrainer() {
        this("Tacx Trainer 01234");
    }

    public TacxTrainer(String name) {
        super(name, "1818", FEC);
        BluetoothGattService s = service(FEC);
        add(s, DATA, NOTIFY, null);
        add(s, COMMAND, WRITE, null);
        BluetoothGattService info = service("180a");
        add(info, "2a26", READ, "4.2.1".getBytes());
        add(info, "2a28", READ, "1.0.3".getBytes());
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] v) {
        if (!characteristic.equals(uuid(COMMAND)) || v.length != 13 || v[0] != (byte) 0xA4) return;
        byte cs = 0;
        for (int i = 0; i < 12; i++) cs ^= v[i];
        if (cs != v[12]) return;
        int page = v[4] & 0xFF;
        if (page == 0x30) { resistance = (v[11] & 0xFF) * 0.5f; mode = Mode.RESISTANCE; }
        else if (page == 0x31) { ergWatts = Math.round(u16(v, 10) * 0.25f); mode = Mode.ERG; }
        else if (page == 0x33 && u16(v, 9) != 0xFFFF) { slope = u16(v, 9) * 0.01f - 200; mode = Mode.SLOPE; }
        else if (page == 0x01 && (v[5] & 0x80) != 0) calibration = 1;
    }

    @Override
    protected void onTick() {
        int speedMm = (int) Math.round(speed * 1000), watts = (int) Math.round(power);
        fec(0x10, 25, (int) (seconds * 4), (int) distance, speedMm, speedMm >> 8, 0xFF, 0x30);
        mEvents++;
        fec(0x19, mEvents, (int) cadence, (int) energy, (int) energy >> 8, watts, (watts >> 8) & 0x0F, 0x30);
        if (calibration == 1 && speed >= SPIN_DOWN_SPEED || calibration == 2 && cadence > 0) { calibration = 2; mCoastFrom = seconds; }
        if (calibration == 2 && speed == 0) {
            int ms = (int) ((seconds - mCoastFrom) * 1000);
            calibration = 0;
            fec(0x01, 0x80, 0xFF, 100, 0xFF, 0xFF, ms, ms >> 8);
        } else if (calibration > 0) {
            int target = (int) (SPIN_DOWN_SPEED * 1000);
            fec(0x02, 0x80, 2 << 4 | (calibration == 2 ? 2 : 1) << 6, 100, target, target >> 8, 0xFF, 0xFF);
        }
    }

    /** Notifies one FE-C page (page number + 7 bytes) as an ANT broadcast message on channel 5. */
    void fec(int page, int... bytes) {
        byte[] m = new byte[13];
        m[0] = (byte) 0xA4; m[1] = 9; m[2] = 0x4E; m[3] = 5; m[4] = (byte) page;
        for (int i = 0; i < 7; i++) m[5 + i] = (byte) bytes[i];
        for (int i = 0; i < 12; i++) m[12] ^= m[i];
        notify(DATA, m);
    }
}
