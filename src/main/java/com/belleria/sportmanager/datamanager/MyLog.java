package com.belleria.sportmanager.datamanager;

import android.util.Log;

/**
 * The engine's logger: com.example.news.MyLog with its single DEBUG switch, plus a tagged v.
 */
public class MyLog extends com.example.news.MyLog {

    public static void v(String tag, String msg) {
        if (DEBUG) {
            Log.v(tag, msg);
        }
    }
}
