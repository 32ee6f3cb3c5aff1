// Stand-in for NoHttp's Logger (com.yanzhenjie.nohttp): request logging through android.util.Log.
package com.yanzhenjie.nohttp;

import android.util.Log;

public class Logger {

    private static boolean sDebug = false;
    private static String sTag = "NoHttp";

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void setTag(String tag) {
        sTag = tag;
    }

    static void d(String msg) {
        if (sDebug) Log.d(sTag, msg);
    }
}
