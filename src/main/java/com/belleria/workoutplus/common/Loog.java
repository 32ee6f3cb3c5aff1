/*
 * Thin wrappers over android.util.Log. Every call, including errors, is dropped while
 * DEBUG_BASEAGEMNT is false. The one-argument forms log under the shared TAG.
 */
package com.belleria.workoutplus.common;

import android.util.Log;

public class Loog {
    /**
     * Both fields are public, static and not final, so any code can change the default tag or
     * switch all logging off while the app runs.
     */
    public static String TAG = "com.belleria.workoutplus";
    public static boolean DEBUG_BASEAGEMNT = true;

    public static void d(String msg) {
        if (DEBUG_BASEAGEMNT)
            Log.d(TAG, msg);
    }

    public static void v(String msg) {
        if (DEBUG_BASEAGEMNT)
            Log.v(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (DEBUG_BASEAGEMNT)
            Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (DEBUG_BASEAGEMNT)
            Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (DEBUG_BASEAGEMNT)
            Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (DEBUG_BASEAGEMNT)
            Log.v(tag, msg);
    }
}
