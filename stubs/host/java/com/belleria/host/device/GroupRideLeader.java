// Stand-in for another phone leading a BLE group ride, as the app's EtenHelper (GroupRideGateway.joinRide) finds and
// joins it: it advertises service e7e9 and its server code as a second 16-bit UUID ("e" + three digits), serves the
// notify characteristic 907f and the read/write characteristic 6eed, and answers the member's writes the way a leader
// does: "R_<name>" registers the member ("R_<number>", then "L_00<leader>" and the other members), "V_<version>" is
// answered "V_20042", "L_" with the member list; anything else is a message. go(), say() and quit() are the leader's.
package com.belleria.host.device;

import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class GroupRideLeader extends BleStandIn {
    static final String MESSAGES = "907f", COMMANDS = "6eed";
    private final String mLeader;
    /** Names of the members that registered, in order (member n is members.get(n - 1)), and the messages they sent. */
    public final List<String> members = new ArrayList<>(), messages = new ArrayList<>();

    public GroupRideLeader(String leader, int serverCode) {
        super("Ride " + leader, "e7e9", String.format(Locale.US, "e%03d", serverCode));
        mLeader = leader;
        BluetoothGattService s = service("e7e9");
        add(s, MESSAGES, NOTIFY | READ, null);
        add(s, COMMANDS, READ | WRITE, null);
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (!characteristic.equals(uuid(COMMANDS))) return;
        String msg = new String(value);
        if (msg.startsWith("R_")) {
            members.add(msg.substring(2));
            notify(MESSAGES, ("R_" + members.size()).getBytes());
            list();
        } else if (msg.startsWith("V_")) {
            notify(MESSAGES, "V_20042".getBytes());
        } else if (msg.startsWith("L_")) {
            list();
        } else {
            messages.add(msg);
        }
    }

    private void list() {
        notify(MESSAGES, ("L_00" + mLeader).getBytes());
        for (int i = 1; i < members.size(); i++) notify(MESSAGES, String.format(Locale.US, "L_%02d%s", i, members.get(i - 1)).getBytes());
    }

    /** Starts the ride: "G_" and the payload (e.g. the route) to every member. */
    public void go(byte[] payload) {
        byte[] msg = new byte[2 + payload.length];
        msg[0] = 'G';
        msg[1] = '_';
        System.arraycopy(payload, 0, msg, 2, payload.length);
        notify(MESSAGES, msg);
    }

    public void say(String message) {
        notify(MESSAGES, message.getBytes());
    }

    /** Ends the ride for everyone ("D_"). */
    public void quit() {
        notify(MESSAGES, "D_".getBytes());
    }

    @Override
    protected void onTick() {
    }
}
