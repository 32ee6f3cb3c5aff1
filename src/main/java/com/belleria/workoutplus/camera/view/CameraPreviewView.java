/*
 * Ties the surface lifecycle to a CameraManager. Surface creation and setting a manager each start
 * the preview if the other already exists, and surface destruction stops it. The camera is not
 * released here.
 */
package com.belleria.workoutplus.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belleria.workoutplus.camera.CameraManager;

/**
 * Shows the camera preview of the CameraManager it is given. The preview starts as soon as both
 * the surface and a manager exist, whichever comes last.
 */
public class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback {

    private CameraManager cameraManager;
    private boolean mbSurfaceReady = false;

    public CameraPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        // startPreview returns early while already previewing, so setting a manager again does not
        // restart it.
        if (mbSurfaceReady && cameraManager != null) {
            cameraManager.startPreview(getHolder());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mbSurfaceReady = true;
        if (cameraManager != null) {
            cameraManager.startPreview(holder);
        }
    }

    /**
     * Size and format changes are ignored.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that a manager set while no surface exists waits for the next surfaceCreated.
        mbSurfaceReady = false;
        if (cameraManager != null) {
            cameraManager.stopPreview();
        }
    }
}
