/*
 * Static helpers shared across the app, covering Monday-first weekday arithmetic, date formatting
 * and parsing, unit-aware distance text, file and network I/O, encoded-polyline and Base64 bitmap
 * encoding, and small value-to-resource lookups. The only shared state is the "UnitSwitch"
 * preference, which getUnitSwitchType reads and setUnitSwitchType writes. The distance formatters
 * look it up through MainApplication.mContext on every call, so that context must be set before
 * any of them run. The remaining helpers are stateless and, apart from logging, only touch the
 * files, database or URL passed in.
 */
package com.belleria.workoutplus.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.android.libraries.maps.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.sportmanager.training.Item;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.data.PartyData;
import com.belleria.workoutplus.view.qrcode.QRCodeEncoder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    public static final String TAG = "Utils";

    /**
     * Multipliers from metric to imperial, for example inches per centimetre and feet per metre;
     * the distance formatters below use CONVERT_VALUE_M_FT.
     */
    public static double CONVERT_VALUE_CM_INCH = 0.3937;
    public static double CONVERT_VALUE_KG_LB = 2.20462;
    public static double CONVERT_VALUE_KMH_MIH = 0.62137;
    public static double CONVERT_VALUE_KM_MI = 0.62137;
    public static double CONVERT_VALUE_M_FT = 3.28083;

    /**
     * Calendar numbers SUNDAY as 1 through SATURDAY as 7, so subtracting one and mapping Sunday's
     * 0 to 7 gives Monday=1 through Sunday=7.
     */
    public static int getToDay() {
        Calendar c = Calendar.getInstance();
        int today = c.get(Calendar.DAY_OF_WEEK) - 1;
        if (today == 0) today = 7;

        return today;
    }

    /**
     * Same Monday=1 through Sunday=7 mapping as getToDay, applied to the given epoch milliseconds
     * in the default time zone.
     */
    public static int getDay(long millisecond) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millisecond);
        int today = c.get(Calendar.DAY_OF_WEEK) - 1;
        if (today == 0) today = 7;

        return today;
    }

    /**
     * Steps back (dayOfWeek - 1) days, so Wednesday (3) moves back two days and Sunday (7) moves
     * back six, placing Sunday at the end of its week; the time is then zeroed to local midnight.
     */
    public static Calendar getMondayOfThisWeek() {
        Calendar now = Calendar.getInstance();
        int dayOfWeek = now.get(Calendar.DAY_OF_WEEK) - 1;
        if (dayOfWeek == 0) dayOfWeek = 7;
        now.add(Calendar.DATE, -dayOfWeek + 1);
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        return now;
    }

    /**
     * Moves forward (7 - dayOfWeek) days to reach Sunday; unlike getMondayOfThisWeek, the current
     * time of day is kept.
     */
    public static Calendar getSundayOfThisWeek() {
        Calendar now = Calendar.getInstance();
        int dayOfWeek = now.get(Calendar.DAY_OF_WEEK) - 1;
        if (dayOfWeek == 0) dayOfWeek = 7;
        now.add(Calendar.DATE, -dayOfWeek + 7);

        return now;
    }

    /**
     * Whole days are counted by truncating division, so begin at 23:00 and end at 01:00 the next
     * day gives 0. The DAY_OF_YEAR check then bumps it to 1, because the two fall on different
     * calendar days.
     */
    public static int daysOfTwo(Calendar begin, Calendar end) {
        long d = (end.getTimeInMillis() - begin.getTimeInMillis()) / (1000 * 60 * 60 * 24);
        if (d == 0 && end.get(Calendar.DAY_OF_YEAR) != begin.get(Calendar.DAY_OF_YEAR)) {
            d += 1;
        }
        return (int) d;
    }

    /**
     * Formats in the default locale and time zone; a new SimpleDateFormat per call avoids sharing
     * that non-thread-safe class.
     */
    public static String getDateTime(String format, long time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        Date date = new Date();
        date.setTime(time);
        return dateFormat.format(date);

    }

    /**
     * Returns -1 when the text does not match the pattern, so callers must treat -1 as a failure
     * rather than a timestamp.
     */
    public static long stringDateToTime(String format, String time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        try {
            Date date = dateFormat.parse(time);
            return date.getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /**
     * Returns null instead of -1 on a parse failure.
     */
    public static Date stringToDate(String format, String time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        try {
            return dateFormat.parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 3725 seconds splits into 1 h, 2 min, 5 s and gives "01:02:05"; 125 seconds has no hours, so
     * the short form "02:05" is used.
     */
    public static String getDuration(long nSec) {
        long hr = nSec / 3600;
        long min = (nSec % 3600) / 60;
        long sec = nSec % 60;
        if (hr > 0) {
            return String.format("%02d:%02d:%02d", hr, min, sec);
        } else {
            return String.format("%02d:%02d", min, sec);
        }
    }

    /**
     * Both checks read the default locale at call time, so the result follows a locale change
     * without restarting.
     */
    public static boolean isZhRCN() {

        if (getLanguageCode().equalsIgnoreCase("zh") && getCountryCode().equalsIgnoreCase("cn")) {
            return true;
        }
        return false;
    }

    public static boolean isKO() {

        if (getLanguageCode().equalsIgnoreCase("ko")) {
            return true;
        }
        return false;
    }

    private static String getCountryCode() {
        Locale l = Locale.getDefault();
        String countryCode = l.getCountry();
        Log.d(TAG, "country:" + countryCode);
        return l.getCountry();
    }

    private static String getLanguageCode() {
        Locale l = Locale.getDefault();
        String languageCode = l.getLanguage();
        Log.d(TAG, "language:" + languageCode);
        return l.getLanguage();
    }

    public static String getMapSwitchType(Context context) {
        return "Google";
    }

    /**
     * commit writes synchronously, so the value is on disk when this returns.
     */
    public static void setMapSwitchType(Context context, String Type) {
        context.getSharedPreferences("MapSwitch", Context.MODE_PRIVATE).edit().putString("MapType", Type).commit();
    }

    /**
     * Metric input of 1500 m gives "1.50km" and 500 m gives "500m". Imperial input is first turned
     * into feet and switches to miles at 5280 ft, so 2000 m becomes 6561.7 ft, which is 1.24 mi
     * and gives "1.24mi".
     */
    public static String getDistance(double distance) {
        String strDistance = "";

        if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Kilometers")) {
            if (distance >= 1000.0) {
                distance /= 1000.0;
                strDistance = String.format("%.2fkm", distance);
            } else {
                strDistance = String.format("%.0fm", distance);
            }
        } else {
            distance *= Utils.CONVERT_VALUE_M_FT;
            if (distance >= 5280.0) {
                distance /= 5280.0;
                strDistance = String.format("%.2fmi", distance);
            } else {
                strDistance = String.format("%.0fft", distance);
            }
        }
        return strDistance;
    }

    /**
     * Always stays in the small unit, metres or feet, with no rounding to kilometres or miles.
     */
    public static String getDistance_m(double distance) {

        if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Kilometers")) {
            return String.format("%.0fm", distance);
        } else {
            distance *= Utils.CONVERT_VALUE_M_FT;
            return String.format("%.0fft", distance);
        }
    }

    /**
     * Returns only the number. It uses the same thresholds as getFormatDistance_Unit, so a value
     * and a unit obtained for the same distance always match.
     */
    public static String getFormatDistance_Value(float distance) {
        String strDistance = "";

        if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Kilometers")) {
            if (distance < 1000) {
                strDistance = Utils.getFormatDistanceM(distance);
            } else {
                strDistance = Utils.getFormatDistanceKM(distance);
            }
        } else {
            // the formatters convert to imperial themselves, so only the threshold uses feet here
            if (distance * Utils.CONVERT_VALUE_M_FT < 5280) {
                strDistance = Utils.getFormatDistanceM(distance);
            } else {
                strDistance = Utils.getFormatDistanceKM(distance);
            }
        }
        return strDistance;
    }


    /**
     * Input is always metres; imperial output is whole feet, for example 100 m gives "328".
     */
    public static String getFormatDistanceM(float distance) {
        String strDistance = "";

        if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Kilometers")) {
            strDistance = String.format("%.0f", distance);
        } else {
            strDistance = String.format("%.0f", distance * Utils.CONVERT_VALUE_M_FT);
        }
        return strDistance;
    }

    /**
     * Precision shrinks as the value grows: 0 and values of 100 or more get no decimals, 10 up to
     * 100 get one, and below 10 get two. For example, 12345 m gives "12.3" km, or 40501.8 ft /
     * 5280 = 7.67, giving "7.67" mi.
     */
    public static String getFormatDistanceKM(float distance) {
        String strDistance = "";

        if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Kilometers")) {
            distance = distance / 1000.0f;
            if ((distance == 0) || (distance >= 100)) {
                strDistance = String.format("%.0f", distance);
            } else if (distance >= 10) {
                strDistance = String.format("%.1f", distance);
            } else {
                strDistance = String.format("%.2f", distance);
            }
        } else {
            double disatanceImperial = distance * Utils.CONVERT_VALUE_M_FT;
            disatanceImperial /= 5280.0f;
            if ((disatanceImperial == 0) || (disatanceImperial >= 100)) {
                strDistance = String.format("%.0f", (double) disatanceImperial);
            } else if (disatanceImperial >= 10) {
                strDistance = String.format("%.1f", (double) disatanceImperial);
            } else {
                strDistance = String.format("%.2f", (double) disatanceImperial);
            }
        }
        return strDistance;
    }

    /**
     * 1000 m is already "km"; in imperial, 1000 m is 3280.8 ft and stays "ft" until 5280 ft, about
     * 1609 m.
     */
    public static String getFormatDistance_Unit(float distance) {
        String strDistance = "";

        if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Kilometers")) {
            if (distance < 1000) {
                strDistance = "m";
            } else {
                strDistance = "km";
            }
        } else {
            distance *= Utils.CONVERT_VALUE_M_FT;
            if (distance < 5280) {
                strDistance = "ft";
            } else {
                strDistance = "mi";
            }
        }
        return strDistance;
    }

    public static String getFormatKilocalorie_Value(double value) {
        return String.format("%.0f", value);
    }

    /**
     * String.matches needs the whole name to match, and none of these names contains regex
     * metacharacters, so each test is an exact comparison. Any other name, or a null PartyData,
     * yields null.
     */
    public static String getPartyDataLocalName(Context context, PartyData pd) {
        if (pd == null) return null;

        String name = pd.getPartyName();
        if (name.matches("Strava")) {
            name = context.getString(R.string.thirdparty_Strava);
        } else if (name.matches("TrainingPeaks")) {
            name = context.getString(R.string.thirdparty_TrainingPeaks);
        } else if (name.matches("Xingzhe")) {
            name = context.getString(R.string.thirdparty_Xingzhe);
        } else if (name.matches("Belleria")) {
            name = context.getString(R.string.thirdparty_Belleria);
        } else if (name.matches("BelleriaCN")) {
            name = context.getString(R.string.thirdparty_BelleriaCN);
        } else {
            name = null;
        }

        return name;
    }

    /**
     * Creates missing parent directories and overwrites any existing file. The text is written
     * with getBytes in the platform default charset; false means an IOException occurred.
     */
    public static boolean saveJsonFile(JSONObject json, String filePath) {
        Log.d(TAG, "saveJsonFile filePath = " + filePath);
        try {
            String sContent = json.toString();
            File newFile = new File(filePath);
            newFile.getParentFile().mkdirs();
            FileOutputStream fouts = new FileOutputStream(newFile);
            try {
                fouts.write(sContent.getBytes());
            } finally {
                fouts.close();
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Same write path as saveJsonFile, but for an already built string.
     */
    public static boolean saveStringToFile(String sContent, String filePath) {
        Log.d(TAG, "saveStringToFile filePath = " + filePath);
        try {
            File newFile = new File(filePath);
            newFile.getParentFile().mkdirs();
            FileOutputStream fouts = new FileOutputStream(newFile);
            try {
                fouts.write(sContent.getBytes());
            } finally {
                fouts.close();
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Copies in 1 KB chunks until read reports end of stream. The finally block closes whichever
     * streams were opened, so a failure partway through still releases them, and the method then
     * returns false.
     */
    public static boolean copyFile(String srcPath, String dstPath) {
        Log.d(TAG, "copyFile");
        Log.d(TAG, " srcPath=" + srcPath);
        Log.d(TAG, " dstPath=" + dstPath);
        InputStream in = null;
        OutputStream out = null;

        try {
            File srcFile = new File(srcPath);
            File dstFile = new File(dstPath);

            dstFile.getParentFile().mkdirs();

            in = new FileInputStream(srcFile);
            out = new FileOutputStream(dstFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();

            out.close();
        } catch (IOException e) {
            Log.e("copy file error", e.toString());
            return false;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                Log.e("copy file error", e.toString());
            }
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                Log.e("copy file error", e.toString());
            }
        }
        return true;
    }

    /**
     * day is an integer in yyyyMMdd form split by %100, %10000/100 and /10000. Each Date starts
     * from the current time, and its fields are then replaced. Week n begins (n-1)*7 days after
     * day and ends 6 days later, so for week 3 the range is day+14 to day+20. Overflowing
     * day-of-month values roll into following months.
     */
    public static String getPeriodTime(String day, int week) {
        Date beginDate = new Date();
        Date endDate = new Date();
        beginDate.setDate(Integer.valueOf(day) % 100);
        beginDate.setMonth(Integer.valueOf(day) % 10000 / 100 - 1);
        beginDate.setYear(Integer.valueOf(day) / 10000 - 1900);
        endDate.setDate(Integer.valueOf(day) % 100);
        endDate.setMonth(Integer.valueOf(day) % 10000 / 100 - 1);
        endDate.setYear(Integer.valueOf(day) / 10000 - 1900);

        beginDate.setDate(Integer.valueOf(day) % 100 + (week - 1) * 7);
        String strBeginday = getDateTime("yyyy/MM/dd", beginDate.getTime());

        endDate.setDate(Integer.valueOf(day) % 100 + 6 + (week - 1) * 7);
        String strEndday = getDateTime("yyyy/MM/dd", endDate.getTime());
        return strBeginday + "-" + strEndday;
    }

    /**
     * Implements the well-known encoded polyline format. Coordinates are scaled by 1e5, which
     * keeps five decimal places, and each point stores only its difference from the previous
     * point, starting from (0, 0). Encoders and decoders must therefore process points in the same
     * order.
     */
    public static String encodePoly(List<LatLng> path) {

        long lastLat = 0;
        long lastLng = 0;

        final StringBuffer result = new StringBuffer();

        for (final LatLng point : path) {
            final long lat = Math.round(point.latitude * 1e5);
            final long lng = Math.round(point.longitude * 1e5);

            final long dLat = lat - lastLat;
            final long dLng = lng - lastLng;

            encodePoly(dLat, result);
            encodePoly(dLng, result);

            lastLat = lat;
            lastLng = lng;
        }
        return result.toString();
    }

    /**
     * Zig-zag step: shifting left frees the low bit as a sign flag, and inverting negatives makes
     * -1 become 1. The value is then emitted in 5-bit groups, low first, with 0x20 marking that
     * more groups follow, each offset by 63. So 0 encodes as "?", 1 as "A" and -1 as "@".
     */
    private static void encodePoly(long v, StringBuffer result) {
        long x = v;
        if (v < 0) {
            x = ~(x << 1);
        } else {
            x = (x << 1);
        }
        while (x >= 0x20) {
            result.append(Character.toChars((int) ((0x20 | (x & 0x1f)) + 63)));
            x >>= 5;
        }
        result.append(Character.toChars((int) (x + 63)));
    }

    /**
     * Same encoding as encodePoly, but each map must hold parseable "lat" and "lng" strings; a
     * missing or malformed entry throws out of this method.
     */
    public static String encodePoly2(List<HashMap<String, String>> path) {

        long lastLat = 0;
        long lastLng = 0;

        final StringBuffer result = new StringBuffer();

        for (HashMap<String, String> lalo : path) {
            // Access latitude
            double lat = Double.parseDouble(lalo.get("lat"));
            // Access longitude
            double lng = Double.parseDouble(lalo.get("lng"));

            final long Lat = Math.round(lat * 1e5);
            final long Lng = Math.round(lng * 1e5);

            final long dLat = Lat - lastLat;
            final long dLng = Lng - lastLng;

            encodePoly(dLat, result);
            encodePoly(dLng, result);

            lastLat = Lat;
            lastLng = Lng;
        }
        return result.toString();
    }

    /**
     * PNG is lossless, so Android ignores the quality of 100. Base64.DEFAULT inserts line breaks,
     * and decodeBase64 accepts that output.
     */
    public static String encodeTobase64(Bitmap image) {
        String imageEncoded = null;

        Bitmap immagex = image;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        immagex.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);

        return imageEncoded;
    }

    /**
     * Flag 0 is Base64.DEFAULT. decodeByteArray returns null when the bytes are not a decodable
     * image.
     */
    public static Bitmap decodeBase64(String input) {

        if (input == null) {
            return null;
        }

        byte[] decodedByte = Base64.decode(input, 0);
        return BitmapFactory.decodeByteArray(decodedByte, 0,
                decodedByte.length);
    }

    /**
     * Takes the first item of the first topic, found at data.topics[0].items[0]. A missing key, an
     * empty array or invalid JSON is caught, and null is returned.
     */
    public static Item convertTrainingItem(String output) {
        Item item = null;

        try {
            JSONObject jsonObj = new JSONObject(output);
            JSONObject data = jsonObj.getJSONObject("data");
            JSONArray topics = data.getJSONArray("topics");
            JSONObject topic = topics.getJSONObject(0);
            JSONArray array = topic.getJSONArray("items");
            JSONObject targetObj = array.getJSONObject(0);

            item = com.belleria.sportmanager.training.Utils.jsonStringToItem(targetObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * readLine drops line terminators, so lines are joined with no separator. On an I/O error,
     * whatever was read so far is returned, possibly an empty string.
     */
    public static String readTextFile(String filePath) {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            File yourFile = new File(filePath);
            FileInputStream stream = new FileInputStream(yourFile);
            bufferedReader = new BufferedReader(new InputStreamReader(stream));
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the lowercased file extension that MimeTypeMap finds in the URL, which is an empty
     * string when there is none.
     */
    public static String getMimeType(String url) {
        String type = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase();
        return type;
    }

    /**
     * Returns 0 if the package lookup fails.
     */
    public static int getVersionCode() {
        int verCode = 0;
        try {
            PackageInfo pInfo = MainApplication.mContext.getPackageManager().getPackageInfo(MainApplication.mContext.getPackageName(), 0);
            verCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verCode;
    }

    /**
     * Blocks on network I/O, so it must run off the main thread. It returns null on an
     * IOException, and also when the response cannot be decoded as an image.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                try {
                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                    return myBitmap;
                } finally {
                    input.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Loog.d(TAG, "getBitmapFromURL IOException:" + e.toString());
            return null;
        }
    }

    /**
     * The id must parse as a long track id. The stored distance in metres is rounded to two
     * kilometre decimals, so 12345 m gives 12.35. Any failure, such as a missing record, returns
     * an empty string.
     */
    public static String getSyncLogContent(Context context, String id) {
        Log.d(TAG, "getSyncLogContent id=" + id);
        String strContentLog = "";
        try {
            DatabaseHelper dh = new DatabaseHelper(context);
            RecordData recordData = dh.readSummaryRecordDataForTrackID(Long.valueOf(id));
            String date = Utils.getDateTime("MM/dd HH:mm", recordData.startTime.getTime());
            float distance = (float) (Math.round(recordData.distance / 1000.0f * 100) / 100.0);
            strContentLog = date + " " + distance + " " + "km ";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strContentLog;
    }

    /**
     * Boxes each int into a new array of the same length; an empty input gives an empty array.
     */
    public static Integer[] toConvertInteger(int[] non_primitives) {
        Integer[] primitives = new Integer[non_primitives.length];
        for (int i = 0; i < non_primitives.length; i++)
            primitives[i] = (Integer) non_primitives[i];
        return primitives;
    }

    /**
     * On first use the default "Kilometers" is stored synchronously, so later reads and every
     * distance formatter see an explicit value.
     */
    public static String getUnitSwitchType(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("UnitSwitch", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("Unit") == false) {
            sharedPreferences.edit().putString("Unit", "Kilometers").commit();
        }
        return sharedPreferences.getString("Unit", "Kilometers");
    }

    public static void setUnitSwitchType(Context context, String Type) {
        context.getSharedPreferences("UnitSwitch", Context.MODE_PRIVATE).edit().putString("Unit", Type).commit();
    }

    /**
     * Scales by the screen's horizontal xdpi against the 160 dpi baseline, so 10 dp on a 320 xdpi
     * screen gives 20 px.
     */
    public static int dpToPx(int dp, Context context) {
        Resources r = context.getResources();
        float px = dp * (r.getDisplayMetrics().xdpi / 160);
        return Math.round(px);
    }

    /**
     * temp is a percentage of Rate, so temp 80 with Rate 150 gives 120. A negative temp returns
     * -1, and a non-negative temp with a negative Rate is returned unchanged.
     */
    public static int convertTargetValue(int temp, double Rate) {
        double value = 0.0f;
        if ((temp >= 0) && (Rate >= 0)) {
            value = Rate * (temp / 100.0);
            temp = Math.round((float) value);
        } else if (temp < 0) {
            temp = -1;
        }
        return temp;
    }

    /**
     * Returns null when the encoder throws a WriterException.
     */
    public static Bitmap createQRCode(String content, int size) {

        String qrcodeinputtxt = content;

        Bitmap bitmap = null;
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrcodeinputtxt, null,
                "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), size);
        try {
            bitmap = qrCodeEncoder.encodeAsBitmap();
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * For example, 100 degrees Celsius gives 212 degrees Fahrenheit.
     */
    public static float convertCelciusToFahrenheit(float celsius) {

        return ((celsius * 9) / 5) + 32;
    }

    public static float convertFahrenheitToCelcius(float fahrenheit) {

        return ((fahrenheit - 32) * 5) / 9;
    }

    /**
     * Levels 1 to 7 each have their own border; every other level, including 0, falls back to
     * card_view_border0.
     */
    public static int getBorderRes(int level) {
        switch (level) {
            case 1:
                return R.drawable.card_view_border1;
            case 2:
                return R.drawable.card_view_border2;
            case 3:
                return R.drawable.card_view_border3;
            case 4:
                return R.drawable.card_view_border4;
            case 5:
                return R.drawable.card_view_border5;
            case 6:
                return R.drawable.card_view_border6;
            case 7:
                return R.drawable.card_view_border7;
            default:
                return R.drawable.card_view_border0;
        }
    }

    /**
     * Levels 1 to 5 give that many star characters; any other level gives "N/A".
     */
    public static String getDifficultySymbolString(int level) {
        String mp = "N/A";

        if (level == 1) {
            mp = "\u2605";
        } else if (level == 2) {
            mp = "\u2605\u2605";
        } else if (level == 3) {
            mp = "\u2605\u2605\u2605";
        } else if (level == 4) {
            mp = "\u2605\u2605\u2605\u2605";
        } else if (level == 5) {
            mp = "\u2605\u2605\u2605\u2605\u2605";
        }
        return mp;
    }

    /**
     * Indexes 0 to 4, 6 and 7 each select a marker; 5 and any other index keep the
     * icon_map_bike_06 default.
     */
    public static int getMarkerRes(int index) {
        int res = R.drawable.icon_map_bike_06;
        switch (index) {
            case 0:
                res = R.drawable.icon_map_bike_07;
                break;
            case 1:
                res = R.drawable.icon_map_bike_02;
                break;
            case 2:
                res = R.drawable.icon_map_bike_03;
                break;
            case 3:
                res = R.drawable.icon_map_bike_04;
                break;
            case 4:
                res = R.drawable.icon_map_bike_05;
                break;
            case 6:
                res = R.drawable.icon_map_bike_01;
                break;
            case 7:
                res = R.drawable.icon_map_bike_08;
                break;

        }
        return res;
    }
}
