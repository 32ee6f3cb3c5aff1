// Stand-in for a Magene-type trainer ("NOZA-S <sn>", or "NOZA-ONE <sn>" for the NOZA-ONE) as MageneHelper drives it:
// the FE-C over BLE of TacxTrainer plus a UART service (6e400001; commands written to 6e400002, replies notified on
// 6e400003): "Erg_Mode" asks for the data-smooth setting, answered "Enabled"/"Disabled"; "Smooth_Enabled" and
// "Smooth_Disabled" change it. Software revision (0x2A28) in device information.
package com.belleria.host.device;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class MageneTrainer extends TacxTrainer {
    static final String RX = "6e400002-b5a3-f393-e0a9-e50e24dcca9e", TX = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public boolean smooth = true;

    public MageneTrainer() {
        this("NOZA-S 12345");
    }

    public MageneTrainer(String name) {
        super(name);
        BluetoothGattService uart = service("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
        add(uart, RX, WRITE, null);
        add(uart, TX, NOTIFY, null);
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] v) {
        if (!characteristic.equals(uuid(RX))) { super.onWrite(characteristic, v); return; }
        String command = new String(v);
        if (command.equals("Smooth_Enabled")) smooth = true;
        else if (command.equals("Smooth_Disabled")) smooth = false;
        else if (command.equals("Erg_Mode")) notify(TX, (smooth ? "Enabled" : "Disabled").getBytes());
    }
}
