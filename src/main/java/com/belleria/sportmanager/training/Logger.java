package com.belleria.sportmanager.training;

import android.util.Log;

import com.belleria.sportmanager.datamanager.MyLog;

/**
 * Debug log of the training package, switched by the engine's MyLog.DEBUG.
 */
public class Logger {

    public static void d(String tag, String msg) {
        if (MyLog.DEBUG) {
            Log.d(tag, msg);
        }
    }
}
