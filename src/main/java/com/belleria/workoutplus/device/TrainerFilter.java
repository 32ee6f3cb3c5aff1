/*
 * Classifies a scanned BLE device for BLEScanner, returning a type code or -1 when the device is
 * not recognised. The device name is checked first against one family of prefixes that must be
 * followed by a serial number. Otherwise the advertising record is walked as length/type/data
 * structures, and only 16-bit service UUID lists are decoded. A cycling power UUID combined with a
 * matching name pattern, or any fitness machine UUID, yields a code; heart rate and speed/cadence
 * UUIDs are only logged. Any exception, including one from a null record, is logged and the method
 * returns -1.
 */
package com.belleria.workoutplus.device;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.belleria.sportmanager.ble.BLEScanner;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrainerFilter implements BLEScanner.DeviceFilter {
    private static final String TAG = "Tool_TrainerFilter";

    @Override
    public int deviceType(BluetoothDevice device, int rssi, byte[] bytes) {
        // Stays -1 unless a match returns early, so every path that finds nothing returns -1.
        int type = -1;

        try {
            String deviceName = device.getName();
            if (null != deviceName) {
                boolean isNoza = deviceName.startsWith("NOZA-N1") ||
                        deviceName.startsWith("POWER+V3") ||
                        deviceName.startsWith("Ntrainer");
                if (isNoza) {
                    String sn = null;
                    boolean found = false;
                    try {
                        // Greedy .+ makes the group the final run of digits after the last
                        // non-digit, e.g. "Ntrainer12345" gives "12345" ending at index 13.
                        Pattern pattern = Pattern.compile(".+[^0-9]([0-9]+)");
                        Matcher matcher = pattern.matcher(deviceName);
                        // The other two prefixes are both eight characters, so the length of
                        // "Ntrainer" serves for either.
                        int prefixLength = deviceName.startsWith("NOZA-N1") ? "NOZA-N1".length() : "Ntrainer".length();
                        // The end check rejects digits that belong to the prefix itself: a bare
                        // seven-character prefix ending in "1" matches with group "1" ending at 7,
                        // which is not past 7, so no serial is found.
                        if (matcher.find() && matcher.end(1) > prefixLength) {
                            sn = matcher.group(1);
                            if (null != sn) {
                                if (!sn.isEmpty()) {
                                    found = true;
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                    if (found) {
                        Log.i(TAG, "[deviceType]Found NOZA-N1, SN: " + sn);
                        type = 181016;
                        return type;
                    } else {
                        // A name without a serial is not rejected outright; parsing continues with
                        // the advertising record below.
                        Log.i(TAG, "[deviceType]No SN found, ignoring. Name: " + deviceName + ", address: " + device.getAddress());
                    }
                }
            }

            // Each structure is a length byte that counts the type byte plus the data, then the
            // type byte, then length-1 data bytes; the loop advances i past the length and type,
            // then past the data at the bottom.
            for (int i = 0; i < bytes.length; ) {
                final int length = bytes[i++];
                // A zero length or zero type ends the significant part of the record, so parsing
                // stops there with the current type.
                if (length == 0) {
                    return type;
                }

                final int eirType = bytes[i++];
                if (eirType == 0) {
                    return type;
                }

                if ((eirType == 0x02) || (eirType == 0x03)) { // Partial or complete list of 16-bit UUIDs
                    // Copies just this structure's data bytes, which are length-1 bytes starting
                    // right after the type byte.
                    final byte[] serviceID = Arrays.copyOfRange(bytes, i, i + length - 1);
                    StringBuilder rawServiceID = new StringBuilder(serviceID.length * 2);
                    for (byte element : serviceID) {
                        // Inserting each byte at the front reverses the little-endian list into
                        // readable hex, e.g. bytes 0d 18 18 18 become "1818180d".
                        rawServiceID.insert(0, String.format("%02x", element));
                    }
                    Log.d(TAG, "[deviceType]rawServiceID: " + rawServiceID.toString());

                    // Splits the hex into 4-character UUIDs, so "1818180d" yields "1818" then
                    // "180d"; each is checked in turn.
                    for (int pos = 0; pos < rawServiceID.length(); pos += 4) {
                        int service = -1;
                        String parsedID = rawServiceID.substring(pos, pos + 4);
                        Log.d(TAG, "[deviceType]parsedServiceID: " + parsedID);
                        switch (parsedID) {
                            case "180d":
                                service = 0;
                                break;
                            case "1816":
                                service = 1;
                                break;
                            case "1818":
                                service = 2;
                                break;
                            case "1826":
                                service = 3;
                                break;
                        }
                        switch (service) {
                            case 0:
                                Log.d(TAG, "[deviceType]Found HRM service on: " + device.getName());
                                break;
                            case 1:
                                Log.d(TAG, "[deviceType]Found cycling speed and cadence service on: " + device.getName());
                                break;
                            case 2:
                                {
                                    Log.d(TAG, "[deviceType]Found cycling power service on: " + device.getName());

                                    // Magene
                                    if ((null != deviceName) &&
                                            (deviceName.startsWith("NOZA-S ") ||
                                                    ((7 <= deviceName.length()) && (deviceName.length() <= 9)))) {
                                        // Applies only to names with the seven-character "NOZA-S "
                                        // prefix, or names 7 to 9 characters long.
                                        String sn = null;
                                        boolean found = false;
                                        try {
                                            if (deviceName.startsWith("NOZA-S ")) {
                                                sn = deviceName.substring(7);
                                            } else {
                                                // Takes a 4-5 digit serial before a hyphen and 2-3
                                                // digits, e.g. "X1234-56" gives "1234".
                                                Pattern pattern = Pattern.compile("[^0-9]*([0-9]{4,5})-[0-9]{2,3}");
                                                Matcher matcher = pattern.matcher(deviceName);
                                                if (matcher.find()) {
                                                    sn = matcher.group(1);
                                                }
                                            }
                                            if (null != sn) {
                                                if (!sn.isEmpty()) {
                                                    found = true;
                                                }
                                            }
                                        } catch (Exception e) {

                                        }
                                        if (found) {
                                            Log.i(TAG, "[deviceType]Found MAGENE, SN: " + sn);
                                            // A name that fails this check falls through to the
                                            // next name checks below instead of returning.
                                            return 190618;
                                        } else {
                                            Log.i(TAG, "[deviceType]No SN found, ignoring. Name: " + deviceName + ", address: " + device.getAddress());
                                        }
                                    }

                                    // NOZA-ONE
                                    if ((null != deviceName) &&
                                            deviceName.toUpperCase().startsWith("NOZA-ONE ")) {
                                        String sn = null;
                                        boolean found = false;
                                        try {
                                            // Upper-casing makes the prefix match
                                            // case-insensitive; substring(9) skips the
                                            // nine-character prefix including its space, and a
                                            // name that is only the prefix leaves an empty serial
                                            // and is ignored.
                                            sn = deviceName.toUpperCase().substring(9);
                                            if (!sn.isEmpty())
                                                found = true;
                                        } catch (Exception e) {

                                        }
                                        if (found) {
                                            Log.i(TAG, "[deviceType]Found NOZA-ONE, SN: " + sn);
                                            return 210824;
                                        } else {
                                            Log.i(TAG, "[deviceType]No SN found, ignoring. Name: " + deviceName + ", address: " + device.getAddress());
                                        }
                                    }

                                    // Tacx
                                    if ((null != deviceName) &&
                                            (deviceName.startsWith("TACX") ||
                                                    deviceName.startsWith("Tacx"))) {
                                        // Both spellings of the prefix are accepted; no serial is
                                        // required.
                                        Log.i(TAG, "[deviceType]Found Tacx");
                                        return 200420;
                                    }

                                    if (null != deviceName &&
                                            deviceName.startsWith("Wahoo KICKR"))
                                        return 200212;
                                }
                                // A power service whose name matches no rule just ends this UUID;
                                // the loop goes on to later UUIDs and later structures.
                                break;
                            case 3:
                                Log.d(TAG, "[deviceType]Found fitness machine: " + device.getName());
                                // A fitness machine service is recognised regardless of the device
                                // name.
                                return 200602;
                        }
                    }
                }
                // i already points past the type byte, so adding length-1 lands on the next
                // structure's length byte.
                i += length - 1;
            }
        } catch (Exception e) {
            // Malformed records, such as a length that runs past the end of the array, end here
            // and the method returns the current type.
            Log.w(TAG, "[deviceType]Failed to read scan record, error: " + e.toString());
        }

        return type;
    }
}
