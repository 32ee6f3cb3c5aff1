/*
 * Records at most one usage entry per device serial number per local calendar day in the app
 * database, and uploads entries from earlier days to a server as one JSON POST. AddUsage first
 * triggers uploadUsage, then inserts today's entry only if the last stored one for that serial is
 * from another day. uploadUsage builds the payload through GetUsageToUpload on the calling thread,
 * then posts it on a new thread and, when the server reports success, passes the newest uploaded
 * timestamp to clearUsage. The static sUploader field acts as the busy flag for these steps, so
 * only one upload is started at a time.
 */
package com.belleria.workoutplus.device;

import android.content.Context;
import android.util.Log;

import com.belleria.workoutplus.db.DataBaseUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** 器材使用資料上傳 */
public class DeviceUsage {

    private static final String TAG = "Tool_DeviceUsage";

    private static final String SERVER_URL = "https://webapi.vendor.example/connectServer/api/activity";

    /**
     * Used for both the connect and the read timeout of the POST, 10 seconds each.
     */
    private static final int TIMEOUT_MS = 10000;

    /** 記錄器材使用資料，並嘗試上傳
     * @param context Context
     * @param deviceSN device SN string
     */
    public static void AddUsage(Context context, String deviceSN) {
        // try to upload usages
        uploadUsage(context);
        // check device SN
        if (null != deviceSN && !deviceSN.isEmpty()) {
            // The upload was started before this insert, and its payload leaves out today's
            // entries anyway, so the entry written here stays in the database until an upload on a
            // later day.
            long ts = new Date().getTime();
            long lastUsageInMillis = DataBaseUtils.getLastUsageBySN(context, deviceSN);
            // Dedup per day: if the last entry for this serial was at 08:00 and it is now 21:00 on
            // the same local date, nothing is written.
            if (!isSameDay(lastUsageInMillis, ts)) {
                DataBaseUtils.insertUsage(context, deviceSN, ts);
            } else {
                Log.d(TAG, "[AddUsage]Already got usage today, ignoring.");
            }
        } else {
            Log.w(TAG, "[AddUsage]SN is null");
        }
    }

    /**
     * Non-null while an upload is being prepared or its request thread is running; reset to null
     * when there is nothing to send or when that thread ends.
     */
    private static DeviceUsageUploader sUploader = null;

    /** 上傳器材使用資料
     * @param context Context
     */
    public static void uploadUsage(Context context) {
        // A second call while the flag is set returns at once, so usages recorded meanwhile wait
        // for the next call.
        if (null != sUploader) {
            Log.d(TAG, "[uploadUsage]Another uploader is already running, skipping..");
            return;
        }
        sUploader = new DeviceUsageUploader();
        // upload reads the database and builds the JSON on this caller's thread; only the network
        // request runs on a separate thread.
        sUploader.upload(context);
    }

    /** convert long (in ms) to ISO8601 string
     * @param l timestamp in millis
     * @return ISO8601 date string
     */
    public static String LongToISO8601String(long l) {
        // Formats in the device's default time zone with that zone's offset appended, so the
        // server gets local wall-clock time plus offset rather than UTC.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(new Date(l));
    }

    /** 從資料庫取得要上傳的器材使用資料
     * @param context Context
     * @return UsageData object: result of JSON string to post to server, and latest (biggest) usage data timestamp
     */
    private static UsageData GetUsageToUpload(Context context) {
        UsageData ret = new UsageData();
        // Taken once so that every row is compared against the same "today".
        long sUsageTimeNow = new Date().getTime();
        HashMap<String, ArrayList<String>> sDeviceTimeMap = new HashMap<>();
        long latestUsageTimestamp = 0;
        try {
            // Each row is read as the serial at index 0 and a millisecond timestamp at index 1; a
            // cast or query failure is caught below, keeping whatever rows were grouped before it.
            for (Object[] oo : DataBaseUtils.queryAllUsage(context)) {
                String sn = (String)oo[0];
                long ts = (Long)oo[1];  // ms
                // if usage is not today, put into map, put timestamp into JSON array
                if (!isSameDay(sUsageTimeNow, ts)) {
                    // Times are grouped per serial; a serial seen again appends to its existing
                    // list in row order.
                    if (null != sDeviceTimeMap.get(sn)) {
                        ArrayList<String> curList = sDeviceTimeMap.get(sn);
                        curList.add(LongToISO8601String(ts));
                        String curString = curList.get(curList.size() - 1);
                        Log.d(TAG, "[GetUsageToUpload]Appending: sn: " + sn + ", time: " + curString);
                    } else {
                        ArrayList<String> curList = new ArrayList<>();
                        curList.add(LongToISO8601String(ts));
                        sDeviceTimeMap.put(sn, curList);
                        String curString = curList.get(curList.size() - 1);
                        Log.d(TAG, "[GetUsageToUpload]Adding: sn: " + sn + ", time: " + curString);
                    }
                    // Tracks the largest included timestamp, which is handed to clearUsage after a
                    // successful upload.
                    if (ts > latestUsageTimestamp) {
                        latestUsageTimestamp = ts;
                    }
                }
            }
            Log.d(TAG, "[GetUsageToUpload]Device-Time map size: " + sDeviceTimeMap.keySet().size() + ", latestUsageTimestamp: " + LongToISO8601String(latestUsageTimestamp));
        } catch (Exception e) {
            Log.e(TAG, "[GetUsageToUpload]Failed to query DB, exception: " + e.toString());
        }
        // With no past-day rows, stringToPost stays empty, which upload treats as nothing to send.
        if (0 == sDeviceTimeMap.keySet().size()) {
            return ret;
        }
        // make JSON for upload
        // {
        //   "connApp": {
        //     "lang": "zh_TW",
        //     "os": "Android"
        //   },
        //   "device": [
        //     { "sn": "<sn>", "actTime": ["<ISO8601 time>", "<ISO8601 time>"] },
        //     { "sn": "<sn>", "actTime": ["<ISO8601 time>"] }
        //   ]
        // }
        try {
            JSONObject appInfo = new JSONObject()
                    .put("lang", getLocale())
                    .put("os", "Android");
            JSONArray deviceArray = new JSONArray();
            // HashMap iteration order is unspecified, so device order in the array can differ
            // between runs.
            for (String k : sDeviceTimeMap.keySet()) {
                ArrayList<String> timeList = sDeviceTimeMap.get(k);
                JSONArray timeStampArray = new JSONArray();
                for (String t : timeList) {
                    timeStampArray.put(t);
                }
                deviceArray.put(new JSONObject().put("sn", k).put("actTime", timeStampArray));
            }
            JSONObject mainObject = new JSONObject()
                    .put("connApp", appInfo)
                    .put("device", deviceArray);
            // Both fields are set only when JSON building succeeds; on an exception the result
            // keeps an empty string and zero.
            ret.stringToPost = mainObject.toString();
            ret.latestUsageTimestamp = latestUsageTimestamp;
            Log.d(TAG, "[GetUsageToUpload]String to POST: " + ret.stringToPost);
        } catch (Exception e) {
            Log.e(TAG, "[GetUsageToUpload]Unable to make JSON, exception: " + e.toString());
        }
        return ret;
    }

    /** clear usage data from DB after upload was successful
     * @param latestUsageTimestamp latest (biggest) usage data timestamp
     */
    private static void clearUsage(Context context, long latestUsageTimestamp) {
        // Called only after the server reports success, with the newest timestamp from the
        // payload; deleteUsage decides which rows that removes.
        DataBaseUtils.deleteUsage(context, latestUsageTimestamp);
    }

    /** check 2 usages are same day */
    private static boolean isSameDay(long l1, long l2) {
        Calendar c1 = Calendar.getInstance();   // by default, it always returns the current time in the default time zone with the default locale.
        c1.setTimeInMillis(l1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(l2);
        // Compares year and day-of-year in the default time zone: 23:59 and 00:01 on the next
        // local day differ, while any two times on the same local day match.
        boolean sameYear = c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
        boolean sameDay = c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
        return sameYear && sameDay;
    }

    /** get system locale string */
    private static String getLocale() {
        // Locale.toString joins language and country with an underscore, giving values like zh_TW
        // as in the payload sketch above.
        return Locale.getDefault().toString();
    }

    /**
     * Carries the payload and the largest included timestamp from GetUsageToUpload to the request
     * thread; the defaults mean nothing to send.
     */
    private static class UsageData {
        String stringToPost = "";
        long latestUsageTimestamp = 0;
    }

    /**
     * Holds no state of its own; each instance performs one upload and clears sUploader when done.
     */
    private static class DeviceUsageUploader {

        /** constructor */
        public DeviceUsageUploader() {
        }

        /** 上傳器材使用資料
         * @param context Context
         */
        public void upload(final Context context) {
            Log.d(TAG, "[upload@DeviceUsageUploader]");
            // get data to upload
            final UsageData usageData = GetUsageToUpload(context);
            // nothing to post to server?
            if (null == usageData.stringToPost || usageData.stringToPost.isEmpty()) {
                // Resetting here lets the next uploadUsage call start a new upload.
                sUploader = null;
                return;
            }
            // make new HTTP request thread
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    try {
                        Log.d(TAG, "[run@upload@DeviceUsageUploader]Sending request");
                        URL url = new URL(SERVER_URL);
                        conn = (HttpURLConnection)url.openConnection();
                        // setup
                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(TIMEOUT_MS);
                        conn.setConnectTimeout(TIMEOUT_MS);
                        // The body is written after connect; no Content-Type header is set, so the
                        // JSON goes as the raw request body.
                        conn.connect();
                        // write to connection
                        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                        dos.writeBytes(usageData.stringToPost);
                        dos.flush();
                        dos.close();
                        Log.d(TAG, "[run@upload@DeviceUsageUploader]Request sent, receiving response");
                        // read response
                        BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
                        BufferedReader bisr = new BufferedReader(new InputStreamReader(is));
                        StringBuilder sbr = new StringBuilder();
                        String line;
                        // Lines are concatenated without separators, which is enough for parsing a
                        // JSON object.
                        while ((line = bisr.readLine()) != null) {
                            sbr.append(line);
                        }
                        bisr.close();
                        Log.d(TAG, "[run@upload@DeviceUsageUploader]Response: " + sbr.toString());
                        // close connection
                        conn.disconnect();
                        // see if success
                        JSONObject responseJSONObject = new JSONObject(sbr.toString());
                        // A missing "success" key throws and lands in the catch, so the records
                        // stay in the database just as on a reported failure.
                        if (responseJSONObject.getBoolean("success")) {
                            Log.i(TAG, "[run@upload@DeviceUsageUploader]Success!");
                            // success! clear usage from DB
                            clearUsage(context, usageData.latestUsageTimestamp);
                        } else {
                            Log.w(TAG, "[run@upload@DeviceUsageUploader]Failed! Error code: " + responseJSONObject.getInt("errorCode"));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "[run@upload@DeviceUsageUploader]Exception: " + e.toString());
                    } finally {
                        if (null != conn) {
                            conn.disconnect();
                        }
                    }
                    // Reached after success, failure or any caught Exception, so the busy flag is
                    // released once the request finishes.
                    sUploader = null;
                }
            });
            t.start();
        }
    }
}
