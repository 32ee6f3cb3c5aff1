/*
 * Runs a single group ride at a time from static state, either as leader through an EtenServer
 * that advertises or as member through an EtenHelper that connects by server code. startRide and
 * joinRide each refuse while either role is already held, so stopRide must clear the current role
 * before another can start. Sending, member listing and starting the ride are forwarded to
 * whichever role is active, and getIdentity reports the role from which static field is set. Ride
 * events come back through the EventCallback handed to the active object.
 */
package com.belleria.workoutplus.device;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.belleria.workoutplus.device.gatt.EtenHelper;
import com.belleria.workoutplus.device.gatt.EtenServer;

public class GroupRideGateway {
    private static final String TAG = "Tool_" + GroupRideGateway.class.getSimpleName();

    /**
     * Returned by getServerCode when neither role is active.
     */
    public static final int SERVER_FULL = -1;

    private static EtenServer sEtenServer;
    private static EtenHelper sEtenHelper;

    public enum Identity {
        Leader, Member, None
    }

    public enum ProtocolMismatch {
        OLD_SERVER, OLD_CLIENT
    }

    public interface EventCallback {
        void onMemberJoined(int member, String title);
        void onMemberQuit(int member);
        void onGetMyNumber(int number);
        void onConnectionTimeout(int serverCode);
        void onScanTimeout(int serverCode);
        void onDisconnected(int serverCode);
        void onMessageReceived(byte[] msg);
        void onRideGo(byte[] msg);
        void onProtocolMismatch(ProtocolMismatch state);
    }

    public static boolean startRideSupported(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Leading needs multiple-advertisement support, since startRide makes the server
        // advertise.
        return manager != null && manager.getAdapter() != null && manager.getAdapter().isMultipleAdvertisementSupported();
    }

    public static boolean startRide(Context context, int serverCode, String title, EventCallback callback) {
        boolean success = false;

        try {
            // The title is limited to 15 bytes in the platform default charset, so multi-byte
            // characters use up the limit sooner. A null title throws here, which the catch turns
            // into false.
            if (sEtenHelper == null && sEtenServer == null && title.getBytes().length <= 15) {
                sEtenServer = new EtenServer();
                success = sEtenServer.init(context, callback);
                if (success) {
                    sEtenServer.setServerCode(serverCode);
                    sEtenServer.setLeaderName(title);
                    sEtenServer.startAdvertising();
                } else {
                    // A failed init is closed and cleared so a later startRide is not blocked by
                    // the null checks above.
                    sEtenServer.close();
                    sEtenServer = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "[startRide]Error: " + e.toString());
            success = false;
            // Clears a half-built server so the gateway does not report Leader after a failure.
            if (sEtenServer != null) {
                sEtenServer.close();
                sEtenServer = null;
            }
        }
        Log.d(TAG, "[startRide]" + success);
        return success;
    }

    public static boolean joinRide(Context context, int serverCode, String title, EventCallback callback) {
        boolean success = false;

        try {
            if (sEtenHelper == null && sEtenServer == null && title.getBytes().length <= 15) {
                sEtenHelper = new EtenHelper(context, callback);
                sEtenHelper.setMemberName(title);
                sEtenHelper.connect(serverCode);
                // True only means connect(serverCode) returned without throwing; whether the
                // member actually joins is not known at this point.
                success = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "[joinRide]Error: " + e.toString());
            if (sEtenHelper != null) {
                sEtenHelper.closeBLE();
                sEtenHelper = null;
            }
        }
        Log.d(TAG, "[joinRide]" + success);
        return success;
    }

    public static void stopRide() {
        Log.v(TAG, "[stopRide]");

        // The helper is checked first; the two start methods never leave both fields set.
        if (sEtenHelper != null) {
            sEtenHelper.closeBLE();
            sEtenHelper = null;
        } else if (sEtenServer != null) {
            sEtenServer.close();
            sEtenServer = null;
        }
    }

    public static void GoRide(byte[] msg) {
        Log.v(TAG, "[GoRide]");

        if (sEtenServer != null) {
            sEtenServer.GoRide(msg);
        }
    }

    public static void getMemberList() {
        Log.v(TAG, "[getMemberList]");

        if (sEtenHelper != null) {
            sEtenHelper.getMemberList();
        } else if (sEtenServer != null) {
            sEtenServer.getMemberList();
        }
    }

    public static void broadcast(byte[] message) {
        Log.d(TAG, "[broadcast]message: " + new String(message));

        // Messages must be 1 to 20 bytes; anything else is dropped without error. This unbraced if
        // guards the whole if/else chain below.
        if (message.length > 0 && message.length <= 20)
            if (sEtenHelper != null) {
                sEtenHelper.sendMessage(message);
            } else if (sEtenServer != null) {
                sEtenServer.sendMessage(message);
            }
    }

    public static Identity getIdentity() {
        Log.v(TAG, "[getIdentity]");

        if (sEtenServer != null)
            return Identity.Leader;
        else if (sEtenHelper != null)
            return Identity.Member;
        else
            return Identity.None;
    }

    /**
     * Instance method, unlike the rest of the class, so it needs a GroupRideGateway object even
     * though it only reads static state.
     */
    public int getServerCode() {
        Log.v(TAG, "[getServerCode]");

        if (sEtenServer != null) {
            return sEtenServer.getServerCode();
        } else if (sEtenHelper != null) {
            return sEtenHelper.getServerCode();
        } else {
            return SERVER_FULL;
        }
    }

    public static EtenServer getEtenServer() {
        return sEtenServer;
    }

    public static EtenHelper getEtenHelper() {
        return sEtenHelper;
    }
}
