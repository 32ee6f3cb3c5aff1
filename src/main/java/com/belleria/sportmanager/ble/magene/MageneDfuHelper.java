/*
 * Starts a Nordic DFU firmware update on the trainer that the chosen helper holds a GATT
 * connection to, using the zip at the path given to the constructor. If no device is held, it
 * returns false and starts nothing.
 */
package com.belleria.sportmanager.ble.magene;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.belleria.sportmanager.ble.BLEGateway;
import com.belleria.sportmanager.ble.noza.dfu.DfuService;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

public class MageneDfuHelper {

    private static final String TAG = "Tool_MageneDfuHelper";

    private Context mContext = null;
    private String mZipPath = null;

    public MageneDfuHelper(Context context, String zipPath) {
        mContext = context;
        mZipPath = zipPath;
    }

    public boolean start(boolean isNozaOne) {
        boolean bRet = true;
        final MageneHelper helper = isNozaOne ? BLEGateway.getNozaOneHelper(mContext) : BLEGateway
                .getMageneHelper(mContext);
        BluetoothDevice device = null;
        if ((device = helper.getTrainer()) != null) {
            DfuServiceInitiator initiator = new DfuServiceInitiator(device.getAddress())
                    .setDeviceName(device.getName())
                    .setKeepBond(true)
                    .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
            initiator.setZip(mZipPath); // Zip file path
            Log.d(TAG, "[start]DfuServiceInitiator created");

            // API level 26 is Android 8.0, where a notification needs a channel, so the channel
            // for the DFU service's notifications is created first.
            if (Build.VERSION.SDK_INT >= 26) {
                DfuServiceInitiator.createDfuNotificationChannel(mContext);
            }
            // The update runs inside DfuService, so a true result only means the service was
            // started, not that the update finished.
            initiator.start(mContext, DfuService.class);
        } else {
            Log.d(TAG, "[start]Unable to get trainer");
            bRet = false;
        }

        return bRet;
    }

}
