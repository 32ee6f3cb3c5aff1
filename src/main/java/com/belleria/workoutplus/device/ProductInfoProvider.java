/*
 * Builds the ProductInfo that describes the saved trainer. It starts from app defaults, reads the
 * saved trainer record, and switches on its type code to set the display name, brand, model,
 * product id and serial number. The serial comes either from a separately stored SN string or from
 * a number pattern in the device name. Any parsing failure is logged and leaves the default
 * serial. getAllProductID returns a fixed list of product ids.
 */
package com.belleria.workoutplus.device;

import android.content.Context;
import android.util.Log;

import com.belleria.sportmanager.ble.BLEDevice;
import com.belleria.sportmanager.ble.ProductInfo;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProductInfoProvider {
    private static final String TAG = "Tool_" + ProductInfoProvider.class.getSimpleName();

    private static final String DEFAULT_STRING = "N/A";

    public static ProductInfo getProductInfo(Context context) {
        final String brand_belleria = "BELLERIA";
        final int productID_xplo = 22352;
        String name = "Workout Plus";
        // Defaults used when the type matches no case: pid 22352, serial 99999 and "N/A" strings.
        int pid = productID_xplo;
        long sn = 99999;
        String device_name = DEFAULT_STRING;
        String deviceBrand = DEFAULT_STRING;
        String model = DEFAULT_STRING;

        BLEDevice.saved data = DeviceSharedPreferences.readTrainer(context);
        device_name = (data.name == null) ? "N/A" : data.name;

        switch (data.type) {
            // Belleria Noza family
            case 181016:
                name = "NOZA N1";
                model = "N1";
                deviceBrand = brand_belleria;
                pid = 20017;

                // Parse SN
                sn = 99999;
                // A null or non-numeric stored SN makes Long.valueOf throw, and sn stays 99999.
                String sn_str = DeviceSharedPreferences.readTrainerSN(context);
                try {
                    sn = Long.valueOf(sn_str);
                } catch (Exception e) {
                    Log.w(TAG, "[getProductInfo]Cannot read SN into long. SN: " + sn_str);
                }
                break;

            case 210824:
                name = "NOZA ONE";
                model = "ONE";
                deviceBrand = brand_belleria;
                pid = 20047;

                // Parse SN
                try {
                    // find() scans for a run of 3 to 5 digits, a dash, then 1 to 3 digits,
                    // ignoring any non-digits before it. For a name "X 1234-5", group 1 is "1234"
                    // and group 2 is "5".
                    Pattern p = Pattern.compile("[^0-9]*([0-9]{3,5})-([0-9]{1,3})");
                    Matcher m = p.matcher(device_name);
                    if (m.find()) {
                        String sn_new = m.group(1);

                        String sn_quarter = m.group(2);
                        // Pads the second group to three digits: "5" becomes "005", so "1234" and
                        // "005" make serial 1234005. "12" becomes "012", and "123" is left as is.
                        while (sn_quarter.length() <= 2) {
                            sn_quarter = "0" + sn_quarter;
                        }
                        sn_new += sn_quarter;
                        sn = Long.valueOf(sn_new);
                    } else {
                        // Thrown so that a name with no match reaches the same warning as a failed
                        // parse.
                        throw new Exception();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "[getProductInfo]Failed to parse SN from trainer name: " + device_name);
                }
                break;

            // MAGENE family
            case 190618:
                name = "NOZA S";
                // Model and brand depend on the name prefix: "NOZA-S" gives model S and brand
                // BELLERIA, any other name gives N/A and MAGENE.
                model = (device_name.startsWith("NOZA-S")) ? "S" : DEFAULT_STRING;
                deviceBrand = (device_name.startsWith("NOZA-S")) ? brand_belleria : "MAGENE";
                pid = 20051;

                // Parse SN
                try {
                    Pattern p = Pattern.compile("[^0-9]*([0-9]{3,5})-([0-9]{1,3})");
                    Matcher m = p.matcher(device_name);
                    if (m.find()) {
                        String sn_new = m.group(1);

                        String sn_quarter = m.group(2);
                        while (sn_quarter.length() <= 2) {
                            sn_quarter = "0" + sn_quarter;
                        }
                        sn_new += sn_quarter;
                        sn = Long.valueOf(sn_new);
                    } else {
                        throw new Exception();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "[getProductInfo]Failed to parse SN from trainer name: " + device_name);
                }
                break;

            // Wahoo family
            case 200212:
                // When a name is saved, it becomes the display name. pid is not set in this case
                // and stays 22352.
                if (data.name != null)
                    name = data.name;
                deviceBrand = "WAHOO";
                model = "KICKR";
                // Parse SN
                try {
                    // Matches against name, not device_name. The greedy ".+" captures the last run
                    // of digits that has a non-digit before it: "KICKR 1234" gives 1234. With no
                    // saved name, name is still "Workout Plus", which has no digits, so the
                    // warning path runs.
                    Pattern p = Pattern.compile(".+[^0-9]([0-9]+)");
                    Matcher m = p.matcher(name);
                    if (m.find()) {
                        String sn_new = m.group(1);
                        sn = Long.valueOf(sn_new);
                    } else {
                        throw new Exception();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "[getProductInfo]Failed to parse SN from trainer name: " + device_name);
                }
                break;

            // Tacx family
            case 200420:
                if (data.name != null)
                    name = data.name;
                deviceBrand = "TACX";
                model = DEFAULT_STRING;
                // Parse SN
                try {
                    Pattern p = Pattern.compile(".+[^0-9]([0-9]+)");
                    Matcher m = p.matcher(name);
                    if (m.find()) {
                        String sn_new = m.group(1);
                        sn = Long.valueOf(sn_new);
                    } else {
                        throw new Exception();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "[getProductInfo]Failed to parse SN from trainer name: " + device_name);
                }
                break;

            case 200602:
                if (data.name != null)
                    name = data.name;
                // The brand is unknown for this type, and pid stays at the default.
                deviceBrand = DEFAULT_STRING;
                model = DEFAULT_STRING;
                // Parse SN
                try {
                    Pattern p = Pattern.compile(".+[^0-9]([0-9]+)");
                    Matcher m = p.matcher(name);
                    if (m.find()) {
                        String sn_new = m.group(1);
                        sn = Long.valueOf(sn_new);
                    } else {
                        throw new Exception();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "[getProductInfo]Failed to parse SN from trainer name: " + device_name);
                }
                break;
            default:
                // Unrecognised types keep the default pid and serial and only take the saved name.
                if (data.name != null)
                    name = data.name;
                deviceBrand = DEFAULT_STRING;
                model = DEFAULT_STRING;
                break;
        }
        Log.d(TAG, "[getProductInfo]name: " + name + ", id: " + pid + ", sn: " + sn + ", deviceName: " + device_name +
                ", brand: " + deviceBrand + ", model: " + model + ", appName: " + "Workout Plus");
        return new ProductInfo(name, pid, sn, device_name, deviceBrand, model, "Workout Plus");
    }

    public static ArrayList<Integer> getAllProductID() {
        // A fixed list of five ids. 20017, 20047, 20051 and 22352 are the values getProductInfo
        // can assign.
        ArrayList<Integer> list = new ArrayList<>();
        list.add(20017);
        list.add(20047);
        list.add(20051);
        list.add(22351);
        list.add(22352);
        return list;
    }
}
