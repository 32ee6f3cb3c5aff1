package com.belleria.workoutplus.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera in portrait, shows its preview on a surface and hands single preview
 * frames to a PreviewCallback. The scan area is a centred square covering 3/4 of the shorter
 * side, both on screen (getBoundingRectUi) and in the preview frame (getBoundingRectFrame).
 */
public class CameraManager {
    public static final String TAG = CameraManager.class.getSimpleName();

    private Camera mCamera;
    private boolean mbPreviewing = false;

    public CameraManager() {
        try {
            mCamera = Camera.open();
            if (mCamera != null) {
                mCamera.setDisplayOrientation(90);
                Camera.Parameters parameters = mCamera.getParameters();
                List<String> focusModes = parameters.getSupportedFocusModes();
                if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    mCamera.setParameters(parameters);
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "open camera failed: " + e.getMessage());
            if (mCamera != null) {
                mCamera.release();
            }
            mCamera = null;
        }
    }

    /**
     * Null once released or when the camera could not be opened.
     */
    public Camera getCamera() {
        return mCamera;
    }

    public void startPreview(SurfaceHolder holder) {
        if (mCamera == null || mbPreviewing) return;
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            mbPreviewing = true;
        } catch (IOException e) {
            Log.e(TAG, "startPreview failed: " + e.getMessage());
        }
    }

    public void stopPreview() {
        if (mCamera != null && mbPreviewing) {
            mCamera.stopPreview();
            mbPreviewing = false;
        }
    }

    public void release() {
        if (mCamera != null) {
            stopPreview();
            mCamera.setOneShotPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * The callback receives the next preview frame only; it asks again for further frames.
     */
    public void requestNextFrame(PreviewCallback callback) {
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(callback);
        }
    }

    public Rect getBoundingRectUi(int width, int height) {
        return getCenteredSquare(width, height);
    }

    public Rect getBoundingRectFrame(int frameWidth, int frameHeight) {
        return getCenteredSquare(frameWidth, frameHeight);
    }

    private static Rect getCenteredSquare(int width, int height) {
        int side = Math.min(width, height) * 3 / 4;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }
}
