/*
 * Watches activity resume and pause events to close every BLE connection once the app has stayed
 * in the background with an idle trainer, and to reconnect when an activity comes back. start
 * builds a main-looper Handler and registers the callbacks. A pause schedules the shared check
 * runnable after 5 s, and a resume cancels it. The check re-arms itself until the trainer's idle
 * time passes 30 s, then closes BLE and clears the keep-connected flag; the next resume sees that
 * flag and calls DeviceUtility.autoConnect. stop cancels any pending check and unregisters the
 * callbacks.
 */
package com.belleria.workoutplus.device;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.belleria.sportmanager.ble.BLEGateway;

public class AppStateMonitor {
    private static final String TAG = "Tool_AppStateMonitor";

    private static final int CheckAfterBackgroundDelayMS = 5000;
    private static final int DisconnectAfterTrainerIdle = 30 * 1000;

    private static Application.ActivityLifecycleCallbacks sAppStateCallback;
    private static Handler sHandler;
    /**
     * Written only from the lifecycle callbacks on the main thread; it is true from a pause until
     * the next resume.
     */
    private static boolean sbAppInBackground;

    private static Runnable sCheckTrainerRunnable;
    /**
     * Set false only by closeBLE. start and the next resume set it back to true, and that resume
     * also triggers a reconnect.
     */
    private static boolean sbShouldKeepBleConnected = true;

    static {
        // One shared Runnable instance is needed because Handler.removeCallbacks matches by
        // identity; a fresh instance per post could not be cancelled.
        sCheckTrainerRunnable = new Runnable() {
            @Override
            public void run() {
                checkTrainer();
            }
        };
    }

    public static boolean isAppInBackground() {
        return sbAppInBackground;
    }

    /**
     * Must run before any activity is paused or resumed, since updateCheckRunnable uses sHandler
     * without a null check.
     */
    public static void start(Application application) {
        sHandler = new Handler(application.getMainLooper());
        sbShouldKeepBleConnected = true;
        application.registerActivityLifecycleCallbacks(sAppStateCallback = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(TAG, "[onActivityResumed]" + activity.getComponentName());
                // Moving between activities fires a pause and then a resume, so this cancels the
                // check scheduled by that pause before it can run.
                sbAppInBackground = false;
                updateCheckRunnable(0);
                if (!sbShouldKeepBleConnected) {
                    sbShouldKeepBleConnected = true;
                    DeviceUtility.autoConnect(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d(TAG, "[onActivityPaused]" + activity.getComponentName());
                sbAppInBackground = true;
                updateCheckRunnable(CheckAfterBackgroundDelayMS);
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public static void stop(Application application) {
        Log.v(TAG, "[stop]");
        if (sHandler != null) {
            sHandler.removeCallbacks(sCheckTrainerRunnable);
            sHandler = null;
        }
        if (sAppStateCallback != null && application != null) {
            application.unregisterActivityLifecycleCallbacks(sAppStateCallback);
            sAppStateCallback = null;
        }
    }

    private static synchronized void updateCheckRunnable(int delayMS) {
        if (delayMS > 0) {
            sHandler.postDelayed(sCheckTrainerRunnable, delayMS);
            Log.d(TAG, "[updateCheckRunnable]Runnable posted");
        }
        else {
            Log.d(TAG, "[updateCheckRunnable]Removing callback");
            sHandler.removeCallbacks(sCheckTrainerRunnable);
        }
    }

    /**
     * Example: an idle time of 12000 ms gives a next check in 18010 ms, and 31000 ms gives -1000,
     * so BLE closes. The extra 10 ms makes the re-check land past the 30000 ms limit rather than
     * on it. At exactly 30000 the delay is 10 ms, and the next run closes BLE if the trainer
     * stayed idle.
     */
    private static void checkTrainer() {
        Log.v(TAG, "[checkTrainer]");
        long idleTimeMS = BLEGateway.getTrainerIdleTimeMS();
        long nextCheckDelayMS = DisconnectAfterTrainerIdle - idleTimeMS;
        if (nextCheckDelayMS < 0) {
            closeBLE();
        }
        else {
            sHandler.postDelayed(sCheckTrainerRunnable, nextCheckDelayMS + 10);
        }
    }

    private static void closeBLE() {
        Log.v(TAG, "[closeBLE]");
        sbShouldKeepBleConnected = false;
        BLEGateway.closeAllBLE();
    }
}
