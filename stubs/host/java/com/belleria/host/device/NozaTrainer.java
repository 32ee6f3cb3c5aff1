// Stand-in for a Noza-type trainer (NOZA-N1 / POWER+V3 / Ntrainer <sn>) as NozaHelper drives it: cycling power
// service (0x1818) with the power measurement (0x2A63) notified every tick in the fixed layout NozaHelper reads, and
// the command channels in it (a026e005-0a7d… for firmware BT204.2.1.01 and later, a026e005-b5a3… before): 0x42 ERG
// watts, 0x46 slope (32768 + 330 * slope, or + 165 * slope below 0; resistance arrives as slope / 4). The software
// revision (0x2A28) is four characters and the firmware version. EA A8 on the Noza command channel (a026e002-0a7d…, or
// 6e400002-b5a3… before BT204.2.1.01) restarts it in its bootloader: the trainer leaves and "Dfu <sn>" comes in range,
// a device that answers GATT but serves no DFU service, only device information (nothing here speaks the DFU transfer).
package com.belleria.host.device;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class NozaTrainer extends BleStandIn {
    static final String COMMAND = "a026e005-0a7d-4ab3-97fa-f1500f9feb8b", OLD_COMMAND = "a026e005-b5a3-f393-e0a9-e50e24dcca9e",
            NOZA_COMMAND = "a026e002-0a7d-4ab3-97fa-f1500f9feb8b", OLD_NOZA_COMMAND = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    /** The bootloader, once the app has sent the trainer into DFU mode. */
    public BleStandIn bootloader;

    public NozaTrainer() {
        this("NOZA-N1 01234", "BT204.2.1.05");
    }

    public NozaTrainer(String name, String firmware) {
        super(name, "1818");
        BluetoothGattService s = service("1818");
        add(s, "2a63", NOTIFY, null);
        add(s, COMMAND, WRITE, null);
        add(s, OLD_COMMAND, WRITE, null);
        add(s, NOZA_COMMAND, WRITE, null);
        add(service("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), OLD_NOZA_COMMAND, WRITE, null);
        add(service("180a"), "2a28", READ, ("REV " + firmware).getBytes());
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] v) {
        if ((characteristic.equals(uuid(NOZA_COMMAND)) || characteristic.equals(uuid(OLD_NOZA_COMMAND)))
                && v.length == 2 && v[0] == (byte) 0xEA && v[1] == (byte) 0xA8) {
            outOfRange();
            bootloader = new BleStandIn("Dfu " + device.getName().replaceAll(".*[^0-9]", "")) {
                {
                    add(service("180a"), "2a28", READ, "REV bootloader".getBytes());
                }

                @Override
                protected void onWrite(UUID characteristic, byte[] value) {
                }

                @Override
                protected void onTick() {
                }
            }.inRange();
            return;
        }
        if (!characteristic.equals(uuid(COMMAND)) && !characteristic.equals(uuid(OLD_COMMAND)) || v.length < 3) return;
        int value = u16(v, 1);
        if (v[0] == 0x42) { ergWatts = value; mode = Mode.ERG; }
        else if (v[0] == 0x46) { slope = (value - 32768) / (value >= 32768 ? 330f : 165f); mode = Mode.SLOPE; }
    }

    @Override
    protected void onTick() {
        notify("2a63", cyclingPower());
    }
}
