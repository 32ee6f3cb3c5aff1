/*
 * Relays every firmware-update progress event from the Nordic DFU library to the
 * DfuProgressCallback given at construction, passing each argument on unchanged. Each relay is
 * skipped when that callback is null, so a listener built with null is registered but does
 * nothing. Instances are meant to be handed to NozaDfuHelper.registerProgressListener and later to
 * unregisterProgressListener.
 */
package com.belleria.sportmanager.ble.noza.dfu;

import no.nordicsemi.android.dfu.DfuProgressListener;

public class DfuListener implements DfuProgressListener {
    /**
     * May be null and is never reassigned after construction; every event method checks it before
     * forwarding.
     */
    private DfuProgressCallback mListener;
    private static final String TAG = "Tool_DfuListener";
    private static final boolean LOG = false;

    public DfuListener(DfuProgressCallback listener) {
        mListener = listener;
    }

    @Override
    public void onDeviceConnecting(String s) {
        if (mListener != null) mListener.onDeviceConnecting(s);
    }

    @Override
    public void onDeviceConnected(String s) {
        if (mListener != null) mListener.onDeviceConnected(s);
    }

    @Override
    public void onDfuProcessStarting(String s) {
        if (mListener != null) mListener.onDfuProcessStarting(s);
    }

    @Override
    public void onDfuProcessStarted(String s) {
        if (mListener != null) mListener.onDfuProcessStarted(s);
    }

    @Override
    public void onEnablingDfuMode(String s) {
        if (mListener != null) mListener.onEnablingDfuMode(s);
    }

    @Override
    public void onProgressChanged(String s, int i, float v, float v1, int i1, int i2) {
        // The six progress values reach the callback in the same order and without any conversion
        // or rounding.
        if (mListener != null) mListener.onProgressChanged(s, i, v, v1, i1, i2);
    }

    @Override
    public void onFirmwareValidating(String s) {
        if (mListener != null) mListener.onFirmwareValidating(s);
    }

    @Override
    public void onDeviceDisconnecting(String s) {
        if (mListener != null) mListener.onDeviceDisconnecting(s);
    }

    @Override
    public void onDeviceDisconnected(String s) {
        if (mListener != null) mListener.onDeviceDisconnected(s);
    }

    @Override
    public void onDfuCompleted(String s) {
        if (mListener != null) mListener.onDfuCompleted(s);
    }

    @Override
    public void onDfuAborted(String s) {
        if (mListener != null) mListener.onDfuAborted(s);
    }

    @Override
    public void onError(String s, int i, int i1, String s1) {
        // Error codes and the message are passed through as received, so their meaning is the
        // library's.
        if (mListener != null) mListener.onError(s, i, i1, s1);
    }

}
