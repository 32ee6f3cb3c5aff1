/*
 * Runs a BLE GATT server for a group ride: the device running it is the leader (number 0) and
 * accepts up to two client riders, each registered by its address in mClients. Clients write text
 * commands to the read-write characteristic, and onCharacteristicWriteRequest routes them to
 * register, version, member-list or relay handlers. Every reply and broadcast goes out as a
 * notification on the notify characteristic to a chosen list of devices. The app drives the ride
 * with init, setServerCode, setLeaderName, GoRide and sendMessage, and receives joins, quits and
 * messages through the GroupRideGateway callback.
 */
package com.belleria.workoutplus.device.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.belleria.sportmanager.ble.gatt.FileServer;
import com.belleria.workoutplus.device.GroupRideGateway;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class EtenServer extends FileServer {
    private static final String TAG = "Tool_EtenServer";

    public static final String SERVICE_ID_ETEN_SHORT = "e7e9";
    public static final String CHARACTERISTIC_ID_READ_WRITE_SHORT = "6eed"; // Charateristic ID
    public static final String CHARACTERISTIC_ID_NOTIFY_SHORT = "907f"; // Charateristic ID
    /**
     * Places the 16-bit short id into the Bluetooth base UUID, so "e7e9" becomes
     * "0000e7e9-0000-1000-8000-00805f9b34fb"; the same pattern builds the two characteristic ids
     * below.
     */
    public static final String SERVICE_ID_ETEN = String.format("%08x-0000-1000-8000-00805f9b34fb", Integer.valueOf(SERVICE_ID_ETEN_SHORT, 16));
    public static final String CHARACTERISTIC_ID_READ_WRITE = String.format("%08x-0000-1000-8000-00805f9b34fb", Integer.valueOf(CHARACTERISTIC_ID_READ_WRITE_SHORT, 16));
    public static final String CHARACTERISTIC_ID_NOTIFY = String.format("%08x-0000-1000-8000-00805f9b34fb", Integer.valueOf(CHARACTERISTIC_ID_NOTIFY_SHORT, 16));

    /**
     * Counts clients only; the leader is not stored in mClients, so a full ride has three riders
     * numbered 0, 1 and 2.
     */
    private static final int MAX_CLIENTS = 2;
    private static final int PROTOCOL_VERSION = 20042;

    public static final String COMMAND_HEADER_REGISTER = "R_"; //register device
    public static final int SERVER_FULL = -1;
    /**
     * Sent as "R_-1" to a device that tries to register when MAX_CLIENTS are already registered.
     */
    private static final String RESPONSE_SERVER_FULL = COMMAND_HEADER_REGISTER + Integer.toString(SERVER_FULL);

    public static final String COMMAND_HEADER_PROTOCOL_VERSION = "V_"; //protocol version
    public static final String COMMAND_HEADER_MEMBER_LIST = "L_"; //list of group member
    public static final String COMMAND_HEADER_RIDE_GO = "G_"; //go for ride
    public static final String COMMAND_HEADER_DISCONNECT = "D_"; //server disconnect
    public static final String COMMAND_HEADER_MEMBER_QUIT = "Q_"; //member quit

    private GroupRideGateway.EventCallback mCallback;
    /**
     * Keyed by device address; filled by registerClient and emptied by init or by disconnect
     * events.
     */
    private HashMap<String, Client> mClients;
    /**
     * Holds SERVER_FULL (-1) until setServerCode accepts a code in 0..999.
     */
    private int mServerCode;
    private String mLeaderName;

    private class Client {
        BluetoothDevice device;
        int number;
        String name;
        /**
         * Set from the client's "V_" command; zero until then.
         */
        int version;

        Client(BluetoothDevice device, int number, String name) {
            this.device = device;
            this.number = number;
            this.name = name;
        }
    }

    public EtenServer() {
        mCallback = null;
        mClients = new HashMap<>();
        mServerCode = SERVER_FULL;
        mLeaderName = null;
    }

    /**
     * Clears any previous clients before starting the GATT service; on success the callback learns
     * that this side is number 0.
     */
    public boolean init(Context context, GroupRideGateway.EventCallback callback) {
        Log.v(TAG, "[init]");
        mCallback = callback;
        mClients.clear();

        boolean rslt = super.init(context, SERVICE_ID_ETEN, CHARACTERISTIC_ID_NOTIFY, CHARACTERISTIC_ID_READ_WRITE);
        if (rslt) {
            if (mCallback != null) {
                mCallback.onGetMyNumber(0); // Leader number is 0
            }
        }

        return rslt;
    }

    /**
     * Accepts 0..999 and advertises a second service built from it: 42 gives "e042", read as hex
     * 0xe042, advertised as "0000e042-0000-1000-8000-00805f9b34fb". Any other value leaves the
     * advertised services unchanged and stores and returns SERVER_FULL.
     */
    public int setServerCode(int code) {
        Log.d(TAG, "[setServerCode]" + code);
        if((code < 0) || (code > 999)) {
            code = SERVER_FULL;
        } else {
            String str = "e" + String.format(Locale.US, "%03d", code);    //define e + 000 to e+999 for server code
            int str2Int = Integer.valueOf(str, 16);
            String service2 = String.format("%08x-0000-1000-8000-00805f9b34fb", str2Int);
            setAdvertiseServices(new String[] { SERVICE_ID_ETEN, service2 });
        }

        mServerCode = code;
        return code;
    }

    public int getServerCode() {
        return mServerCode;
    }

    public void setLeaderName(String name) {
        mLeaderName = name;
    }

    /**
     * Notifies every registered client with "G_" plus up to 15 bytes of data; null or longer data
     * sends the bare "G_" header. Does nothing without clients.
     */
    public void GoRide(byte[] data) {
        if (!mClients.isEmpty()) {
            // set target
            ArrayList<BluetoothDevice> target = new ArrayList<>();
            for (Client client : mClients.values()) {
                target.add(client.device);
            }

            // prepare message
            byte[] msg;
            if ((data == null) || (data.length > 15)) {
                msg = COMMAND_HEADER_RIDE_GO.getBytes();
            } else {
                byte[] header = COMMAND_HEADER_RIDE_GO.getBytes();
                int size = header.length + data.length;
                msg = new byte[size];
                System.arraycopy(header, 0, msg, 0, header.length);
                System.arraycopy(data, 0, msg, header.length, data.length);
            }

            sendNotification(mCharacteristicNotify, msg, target);
        }
    }

    /**
     * Replays a join event for each current client, letting the app rebuild its member list.
     */
    public void getMemberList() {
        if (mCallback != null) {
            for (Client client : mClients.values()) {
                mCallback.onMemberJoined(client.number, client.name);
            }
        }
    }

    /**
     * A null sender means the message comes from the app: it goes to every client and is not
     * echoed back to the callback.
     */
    public void sendMessage(byte[] msg) {
        notifyMessage(msg, null);
    }

    @Override
    public void close() {
        // Sent before super.close so clients get "D_" while the server can still notify them.
        notifyDisconnect();
        super.close();
    }

    /**
     * Synchronized so two registrations cannot pick the same number. A known address gets its old
     * number back; otherwise the name is whatever follows "R_".
     */
    private synchronized String registerClient(BluetoothDevice device, String msg) {
        String response;

        Log.d(TAG, "[registerClient]device: " + device.getAddress());

        Client existing = mClients.get(device.getAddress());
        if (existing != null) {
            response = COMMAND_HEADER_REGISTER + Integer.toString(existing.number); //already registered, keep its number
        } else if (mClients.size() < MAX_CLIENTS) {
            int number = getNumber();
            String name = msg.substring(COMMAND_HEADER_REGISTER.length());
            Client newClient = new Client(device, number, name);

            // Runs before put, so the "L_" broadcast reaches only the members already present; the
            // newcomer gets the whole list from sendFullClientList after its reply.
            notifyNewMemberJoined(newClient);

            // Keyed by address; a repeat "R_" from the same device is answered above with its
            // existing number.
            mClients.put(device.getAddress(), newClient); //register client
            response = COMMAND_HEADER_REGISTER + Integer.toString(number); //response with client number
        } else {
            response = RESPONSE_SERVER_FULL; //response with "server full"
        }

        return response;
    }

    /**
     * Returns the lowest free number from 1 up. With clients 1 and 3, maxNo is 3, the flags are
     * [true, false, true] and 2 is returned; with 1 and 2 nothing is free and 3 is returned; with
     * none, 1.
     */
    private int getNumber() {
        int number;

        if (mClients.size() == 0) {
            number = 1;
        } else {
            int maxNo = 0;
            for (Client client : mClients.values()) {
                if (client.number > maxNo) {
                    maxNo = client.number;
                }
            }

            Log.d(TAG, "[getNumber]max: " + maxNo);

            // check number list
            boolean[] nms = new boolean[maxNo];
            Arrays.fill(nms, false);
            for (Client client : mClients.values()) {
                nms[client.number - 1] = true;
            }

            for (int i = 0; i < maxNo; i++) {
                if (nms[i] == false) {
                    return (i + 1);
                }
            }

            number = maxNo + 1;
        }

        return number;
    }

    private void notifyNewMemberJoined(Client newMember) {
        // Notify application
        if (mCallback != null) {
            mCallback.onMemberJoined(newMember.number, newMember.name);
        }
        //notify to all ride client
        if (!mClients.isEmpty()) {
            ArrayList<BluetoothDevice> target = new ArrayList<>();
            for (Client client : mClients.values()) {
                target.add(client.device);
            }
            // Two-digit number then name, e.g. number 2 named "Bob" gives "L_02Bob".
            String clientNo = String.format(Locale.US, "%02d", newMember.number); // number format: 01
            String notification = COMMAND_HEADER_MEMBER_LIST + clientNo + newMember.name;
            sendNotification(mCharacteristicNotify, notification.getBytes(), target);
            Log.d(TAG, "[notifyNewMemberJoined]notification: " + notification);
        }
    }

    /**
     * Sends one "L_" notification per rider to a single device: the leader as "L_00" plus
     * mLeaderName first, then every client except that device itself.
     */
    private void sendFullClientList(BluetoothDevice device) {
        // set target
        ArrayList<BluetoothDevice> target = new ArrayList<>();
        target.add(device);
        // Leader (0)
        String data = COMMAND_HEADER_MEMBER_LIST + String.format(Locale.US, "%02d", 0) + mLeaderName;
        sendNotification(mCharacteristicNotify, data.getBytes(), target);
        Log.d(TAG, "[sendFullClientList]Leader: " + data);

        // Other member
        for (Client client : mClients.values()) {
            if (!client.device.getAddress().equals(device.getAddress())) { // send all client except client itself
                data = COMMAND_HEADER_MEMBER_LIST + String.format(Locale.US, "%02d", client.number) + client.name;
                sendNotification(mCharacteristicNotify, data.getBytes(), target);
                Log.d(TAG, "[sendFullClientList]Member: " + data);
            }
        }
    }

    /**
     * Called after the client was removed from mClients, so the broadcast reaches only the
     * remaining members; the number is not padded, e.g. "Q_2".
     */
    private void notifyMemberQuit(Client quitClient) {
        // Notify application
        if (mCallback != null) {
            mCallback.onMemberQuit(quitClient.number);
        }

        //notify to all ride client
        if (!mClients.isEmpty()) {
            ArrayList<BluetoothDevice> target = new ArrayList<>();
            for (Client client : mClients.values()) {
                target.add(client.device);
            }
            String notification = COMMAND_HEADER_MEMBER_QUIT + Integer.toString(quitClient.number);
            sendNotification(mCharacteristicNotify, notification.getBytes(), target);
        }
    }

    /**
     * With a sender, the app callback receives the bytes and they are relayed unchanged to all
     * clients but the sender.
     */
    private void notifyMessage(byte[] msg, BluetoothDevice sender) {
        // Notify application
        if (mCallback != null) {
            if (sender != null) {
                mCallback.onMessageReceived(msg);
            }
        }
        //notify new message to other client
        if (!mClients.isEmpty()) {
            ArrayList<BluetoothDevice> target = new ArrayList<>();
            for (Client client : mClients.values()) {
                if ((sender != null) && client.device.getAddress().equals(sender.getAddress())) {
                    continue; // do not send message to message sender
                }

                target.add(client.device);
            }
            sendNotification(mCharacteristicNotify, msg, target);
        }
    }

    private void notifyDisconnect() {
        if (!mClients.isEmpty()) {
            ArrayList<BluetoothDevice> target = new ArrayList<>();
            for (Client client : mClients.values()) {
                target.add(client.device);
            }
            sendNotification(mCharacteristicNotify, COMMAND_HEADER_DISCONNECT.getBytes(), target);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int state, int newState) {
        // Any state other than STATE_CONNECTED counts as a disconnect; an address that never
        // registered is removed without a quit notice.
        boolean rslt = (newState == BluetoothProfile.STATE_CONNECTED) ? true : false;
        if (rslt == false) { // disconnect
            Client found = mClients.remove(device.getAddress());
            if (found != null) {
                notifyMemberQuit(found);
            }
        }

        super.onConnectionStateChange(device, state, newState);
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // Only writes to the read-write characteristic are handled below; writes to other
        // characteristics get no command handling.
        super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
        final String address = device.getAddress();
        final UUID charUuid = characteristic.getUuid();
        String msg = new String(value);

        if (charUuid.toString().equals(CHARACTERISTIC_ID_READ_WRITE)) {
            if (msg.startsWith(COMMAND_HEADER_REGISTER)) { //register new client
                String response = registerClient(device, msg);
                ArrayList<BluetoothDevice> target = new ArrayList<>();
                target.add(device);
                sendNotification(mCharacteristicNotify, response.getBytes(), target); //response with client number
                Log.d(TAG, "[onCharacteristicWriteRequest]Register response: " + response);
                // An accepted or repeat registration is followed by the member list, so the client
                // learns everyone who joined before it.
                if (!response.equals(RESPONSE_SERVER_FULL)) {
                    sendFullClientList(device);
                }
            } else if (msg.startsWith(COMMAND_HEADER_PROTOCOL_VERSION)) { // get protocol version
                try {
                    // Expects "V_" plus a decimal number; a non-numeric suffix or a device not yet
                    // registered throws, the catch logs it, and no reply is sent.
                    int ver = Integer.valueOf(msg.substring(COMMAND_HEADER_PROTOCOL_VERSION.length()));
                    mClients.get(address).version = ver;
                    String response = COMMAND_HEADER_PROTOCOL_VERSION + Integer.toString(PROTOCOL_VERSION); //response with protocol version number
                    ArrayList<BluetoothDevice> target = new ArrayList<>();
                    target.add(device);
                    sendNotification(mCharacteristicNotify, response.getBytes(), target);
                    Log.d(TAG, "[onCharacteristicWriteRequest]Version response: " + response);
                } catch (Exception e) {
                    Log.e(TAG, "[onCharacteristicWriteRequest]Failed to process protocol version: " + e.toString());
                }
            } else if (msg.startsWith(COMMAND_HEADER_MEMBER_LIST)) { // send full client list
                sendFullClientList(device);
            } else { // get message
                // Any write without a known header is treated as a chat message and relayed.
                notifyMessage(value, device); // notifing message to other
            }
        }
    }
}
