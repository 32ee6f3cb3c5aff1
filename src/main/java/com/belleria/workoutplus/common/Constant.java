/*
 * Holds the app-wide constants, with no behaviour of its own. It defines default profile numbers,
 * SharedPreferences file names with their keys, date and number format patterns, notification
 * channel and ids, server base addresses, and large id base values. Most fields are final. The
 * server addresses are plain static fields, so any code can reassign them while the app runs.
 */
package com.belleria.workoutplus.common;

public class Constant {

    /**
     * Default numbers that share their names with the Profile_FTP and Profile_HR keys below. Their
     * units are not stated here.
     */
    public static final int Default_FTP = 200;
    public static final int Default_HR = 190;

    /**
     * Map type choices stored as plain strings, so compare them with equals.
     */
    public static final String MapType_Google = "Google";
    public static final String MapType_OSM = "OSM";

    /**
     * Request code that comes back in the permission result callback. It must differ from any
     * other request code the same screen uses.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 0x01;

    /**
     * A -1 marker. It can only be told apart where a real value can never be -1.
     */
    public static final int NONE_VALUE = -1;




    /**
     * Bare folder names with no path separators.
     */
    public final static String FOLDER_Route = "route";
    public final static String FOLDER_Plan = "plan";
    public final static String FOLDER_Share = "shared";

    public final static String TRAINING_API_V1 = "https://training.vendor.example/workout/api/v1/plans";

    /**
     * Date patterns in SimpleDateFormat style. Quoted 'T' is a literal letter, and Z writes a
     * numeric zone offset such as +0800. FORMAT_DATETIME11 is the same pattern without Z, so it
     * neither writes nor reads an offset.
     */
    public final static String FORMAT_DATETIME = "yyyy-MM-dd'T'HH:mm:ssZ";
    public final static String FORMAT_DATETIME1 = "yyyy-MM-dd HH:mm:ss";
    public final static String FORMAT_DATETIME2 = "yyyyMMddHHmmss";
    public final static String FORMAT_DATETIME3 = "yyyy/MM/dd";
    public final static String FORMAT_DATETIME4 = "yyyy/MM/dd HH:mm";
    public final static String FORMAT_DATETIME5 = "yyyyMMdd";
    /**
     * EEE gives the short weekday name, which depends on the locale.
     */
    public final static String FORMAT_DATETIME6 = "EEE";
    public final static String FORMAT_DATETIME7 = "MM/dd";
    public final static String FORMAT_DATETIME8 = "yyyy-MM-dd HH:mm";
    public final static String FORMAT_DATETIME9 = "yyyyMMddHHmm";
    /**
     * Uses underscores in place of spaces and colons between every field.
     */
    public final static String FORMAT_DATETIME10 = "yyyy_MM_dd_HH_mm_ss";
    public final static String FORMAT_DATETIME11 = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * dd pads the day to two digits and d does not, so day 5 prints as 05 and 5.
     */
    public final static String FORMAT_DATETIME12 = "dd";
    public final static String FORMAT_DATETIME13 = "d";
    public final static String FORMAT_DATETIME14 = "MM/dd HH:mm";
    public final static String FORMAT_DATETIME15 = "HH:mm";

    // Notification
    public final static String Notification_Channel_ID = "com.belleria.workoutplus.channel";

    /**
     * Each id is distinct, so posting again under the same id replaces only that kind of
     * notification.
     */
    public final static int NotificationID_Upload_Strava = 1;
    public final static int NotificationID_Upload_Belleria = 2;
    public final static int NotificationID_Upload_Trainingpeak = 3;
    public final static int NotificationID_Belleria_News = 4;

    public static final String Unit_Kilometers = "Kilometers";
    public static final String Unit_Miles = "Miles";

    // SharedPreferences
    public static final String SharedPreferences_Profile = "Profile";
    /**
     * Keys stored in the Profile preferences file.
     */
    public static final String Profile_FTP = "FTP";
    public static final String Profile_HR = "HR";

    public static final String SharedPreferences_Goal = "Goal";
    public static final String Goal_Notification_Completed = "Notification_Completed";

    /**
     * Name of one preferences file that holds the linked-party keys below. Each party has a name
     * string, keys for its tokens and expiry, and keys for its profile fields. Every key carries
     * its party's prefix, so the keys do not clash inside the shared file.
     */
    public static final String SharedPreferences_PartyDetail = "PartyDetail";
    // Strava
    public static final String PartyName_Strava = "Strava";
    // Strava API
    public static final String Strava_Code = "Strava_Code";
    public static final String Strava_Token = "Strava_Token";
    public static final String Strava_RefreshToken = "Strava_RefreshToken";
    public static final String Strava_Expires_at = "Strava_Expires_at";
    public static final String Strava_Expires_in = "Strava_Expires_in";
    public static final String Strava_AthleteId = "Strava_AthleteId";
    // Strava Profile
    public static final String Strava_FirstName = "Strava_FirstName";
    public static final String Strava_LastName = "Strava_LastName";
    public static final String Strava_Id = "Strava_Id";
    public static final String Strava_Email = "Strava_Email";

    // BelleriaCN
    public static final String PartyName_BelleriaCN = "BelleriaCN";
    public static final String BelleriaCN_Account = "BelleriaCN_Account";
    public static final String BelleriaCN_Token = "BelleriaCN_Token";
    // BelleriaCN Profile
    public static final String BelleriaCN_UserId = "BelleriaCN_UserId";
    public static final String BelleriaCN_NickName = "BelleriaCN_NickName";

    // Xingzhe
    public static final String PartyName_Xingzhe = "Xingzhe";
    // Xingzhe API
    public static final String Xingzhe_code = "Xingzhe_code";
    public static final String Xingzhe_access_token = "Xingzhe_access_token";
    public static final String Xingzhe_refresh_token = "Xingzhe_refresh_token";
    public static final String Xingzhe_expires_in = "Xingzhe_expires_in";
    public static final String Xingzhe_token_type = "Xingzhe_token_type";
    public static final String Xingzhe_scope = "Xingzhe_scope";
    // Xingzhe Profile
    public static final String Xingzhe_Id = "Xingzhe_Id";
    public static final String Xingzhe_UserName = "Xingzhe_UserName";

    // Belleria
    public static final String PartyName_Belleria = "Belleria";
    public static final String Belleria_Account = "Belleria_Account";
    public static final String Belleria_Token = "Belleria_Token";
    // Belleria Profile
    public static final String Belleria_UserId = "Belleria_UserId";
    public static final String Belleria_Birth = "Belleria_Birth";
    public static final String Belleria_NickName = "Belleria_NickName";
    public static final String Belleria_Gender = "Belleria_Gender";
    public static final String Belleria_Weight = "Belleria_Weight";
    public static final String Belleria_HeadURL = "Belleria_HeadURL";

    // TrainingPeaks
    public static final String PartyName_TrainingPeaks = "TrainingPeaks";
    // TrainingPeaks API
    public static final String TrainingPeaks_access_token = "TrainingPeaks_access_token";
    public static final String TrainingPeaks_token_type = "TrainingPeaks_token_type";
    public static final String TrainingPeaks_expires_in = "TrainingPeaks_expires_in";
    public static final String TrainingPeaks_refresh_token = "TrainingPeaks_refresh_token";
    public static final String TrainingPeaks_code = "TrainingPeaks_code";
    public static final String TrainingPeaks_scope = "TrainingPeaks_scope";
    // TrainingPeaks Profile
    public static final String TrainingPeaks_Id = "TrainingPeaks_Id";
    public static final String TrainingPeaks_FirstName = "TrainingPeaks_FirstName";
    public static final String TrainingPeaks_LastName = "TrainingPeaks_LastName";
    public static final String TrainingPeaks_Email = "TrainingPeaks_Email";

    /**
     * These four addresses are not final. There are two login and API pairs, one of them with the
     * _cn suffix. The non-suffixed pair uses plain http and the others use https.
     */
    public static String login_url = "http://webapi.vendor.example/moment/login/login.php";
    public static String webapi_url = "http://webapi.vendor.example/moment/api/";

    public static String login_url_cn = "https://cn.tour.vendor.example/moment/login/login.php";
    public static String webapi_url_cn = "https://cn.tour.vendor.example/moment/api/";

    public static String workoutplusapi_url = "https://rest.vendor.example/workoutplus";

    /**
     * Format strings for String.format. %.0f rounds to a whole number and %.2f keeps two decimals,
     * so 12.3456 with FORMAT_DISTANCE_KM gives "12.35km".
     */
    public static final String FORMAT_DISTANCE_M = "%.0fm";
    public static final String FORMAT_DISTANCE_FT = "%.0fft";
    public static final String FORMAT_DISTANCE_KM = "%.2fkm";
    public static final String FORMAT_DISTANCE_MI = "%.2fmi";

    /**
     * Always labelled km/h, whatever the unit setting.
     */
    public static final String FORMAT_SPEED = "%.2fkm/h";

    /**
     * Integer fields. %02d pads to two digits, so 1, 5, 9 gives "01:05:09". The hm and hms forms
     * do not pad, so 1, 5 gives "1h5m".
     */
    public static final String FORMAT_DURATION = "%02d:%02d:%02d";
    public static final String FORMAT_DURATION2 = "%02d:%02d";
    public static final String FORMAT_DURATION_hm = "%dh%dm";
    public static final String FORMAT_DURATION_hms = "%dh%dm%ds";

    // Id base values by data source
    public static final long Event_Db_Serial_Code = 5000000000000000000L;

    /**
     * A lowercase l suffix is the same long literal as L.
     */
    public static final long EXTERNAL_IMPORT_Db_Serial_Code = 3000000000000000000l;

    public static final long TrainingPeaks_Db_Serial_Code = 1000000000000000000l;

    public static final long SelfWorkout_Db_Serial_Code = 2000000000000000000l;

    //FreeRide
    public static final String Mode_Slope = "Slope";
    public static final String Mode_ERG = "ERG";
    public static final String Mode_Resistance = "Resistance";

    public static final String SharedPreferences_UnitSwitch = "UnitSwitch";
    public static final String UnitSwitch_Unit = "Unit";

    public static final String SharedPreferences_MapSwitch = "MapSwitch";
    public static final String MapSwitch_MapType = "MapType";

    //FreeRide
    public static final String SharedPreferences_Dashboard_Setting = "Dashboard_Setting";
    /**
     * Templates for per-number dashboard keys: String.format with 3 gives "3_Chart_list". The
     * _event and Challenge_ forms give separate keys for the same number.
     */
    public static final String Dashboard_Setting_Chart_list = "%d_Chart_list";
    public static final String Dashboard_Setting_Chart_list_event = "%d_Chart_list_event";
    public static final String Dashboard_Setting_Value_list = "%d_Value_list";
    public static final String Dashboard_Setting_Value_list_event = "%d_Value_list_event";

    public static final String Dashboard_Setting_Challenge_Chart_list = "Challenge_%d_Chart_list";
    public static final String Dashboard_Setting_Challenge_Chart_list_event = "Challenge_%d_Chart_list_event";
    public static final String Dashboard_Setting_Challenge_Value_list = "Challenge_%d_Value_list";
    public static final String Dashboard_Setting_Challenge_Value_list_event = "Challenge_%d_Value_list_event";

    /**
     * A fixed key with no number.
     */
    public static final String Dashboard_Setting_FreeRide_Mode = "FreeRide_Mode";

    //start setting
    public static final String SharedPreferences_Start_Setting = "Start_Setting";
    public static final String Start_Setting_Show_LoginTP_dialog = "Show_LoginTP_dialog";
}
