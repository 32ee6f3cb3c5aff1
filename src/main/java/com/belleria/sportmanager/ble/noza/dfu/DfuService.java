package com.belleria.sportmanager.ble.noza.dfu;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU service NozaDfuHelper and MageneDfuHelper start. It needs a service entry in the
 * manifest. Tapping the progress notification opens the app's launcher activity.
 */
public class DfuService extends DfuBaseService {
    private static final String TAG = "Tool_DfuService";

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        try {
            return Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (Exception e) {
            Log.e(TAG, "[getNotificationTarget]no launcher activity: " + e);
            return null;
        }
    }
}
