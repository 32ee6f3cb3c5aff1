/*
 * Links the camera to CaptureHandler: each one-shot frame goes for decoding together with this
 * callback. The handler hands the callback back to the camera when no code is found.
 */
package com.belleria.workoutplus.camera;

import android.hardware.Camera;

/**
 * Passes each requested preview frame (NV21) to the CaptureHandler for decoding.
 */
public class PreviewCallback implements Camera.PreviewCallback {

    private CaptureHandler mCaptureHandler;
    private CameraManager mCameraManager;

    public PreviewCallback(CaptureHandler captureHandler, CameraManager cameraManager) {
        mCaptureHandler = captureHandler;
        mCameraManager = cameraManager;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A frame without data is skipped by asking for the next one at once.
        if (data == null || camera == null) {
            mCameraManager.requestNextFrame(this);
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        mCaptureHandler.decode(data, size.width, size.height, this);
    }
}
