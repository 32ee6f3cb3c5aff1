/*
 * Shows a live camera preview, sized to the screen's aspect ratio, and hands any decoded QR text
 * to AddTeamRideActivity. When the activity has been created and camera permission is granted,
 * SetCamera builds a CameraManager, a CaptureHandler that reports decoded text, and a
 * PreviewCallback. It then requests the first frame and gives the manager to both the preview and
 * the bounding views. A successful decode stops the preview, shows the text in tvText, and calls
 * the host's onQRDecoded. The camera is released on every pause, and the pipeline is rebuilt on
 * resume.
 */
package com.belleria.workoutplus.teamride;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.camera.CameraManager;
import com.belleria.workoutplus.camera.CaptureHandler;
import com.belleria.workoutplus.camera.PreviewCallback;
import com.belleria.workoutplus.camera.view.BoundingView;
import com.belleria.workoutplus.camera.view.CameraPreviewView;

public class QRScanFragment extends Fragment {
    public static final String TAG = QRScanFragment.class.getSimpleName();

    private CameraPreviewView cameraPreview;
    private BoundingView boundingView;
    private CameraManager cameraManager;
    private Handler captureHandler;
    private PreviewCallback previewCallback;

    /**
     * The cast requires the host to be AddTeamRideActivity; under any other activity a decode
     * throws ClassCastException.
     */
    private CaptureHandler.OnDecodedCallback mOnDecodedCallback =
            new CaptureHandler.OnDecodedCallback() {
                @Override
                public void onDecoded(String text) {
                    // The preview is stopped before the host is called, and nothing in this
                    // fragment restarts it after a decode.
                    cameraManager.stopPreview();
                    TextView tvText = (TextView) getView().findViewById(R.id.tvText);
                    tvText.setText(text);
                    ((AddTeamRideActivity) getActivity()).onQRDecoded(text);
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.content_qrscan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findContentView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //讓Fragment的變數都能保存
        setRetainInstance(true);

        setViewListener();

        // init runs here rather than in onViewCreated's chain because SetCamera needs the host
        // activity for the permission check and the views found in findContentView.
        init();
    }


    private void findContentView() {
        cameraPreview = (CameraPreviewView) getView().findViewById(R.id.cameraPreview);
        boundingView = (BoundingView) getView().findViewById(R.id.boundingView);

        // Scale the camera layout height by the screen's height/width ratio
        int cameraLayoutHeight = getResources().getDimensionPixelSize(R.dimen.qrcode_size);
        FrameLayout cameraLayout = (FrameLayout) getView().findViewById(R.id.cameraLayout);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // Example: a qrcode_size of 300 px on a 1920×1080 screen gives a ratio of about 1.778, so
        // the layout height becomes 533 px.
        float ratio = (float) height / width;
        cameraLayoutHeight = (int) (cameraLayoutHeight * ratio);
        ViewGroup.LayoutParams qrCodeParamsParams = cameraLayout.getLayoutParams();
        qrCodeParamsParams.height = cameraLayoutHeight;
        cameraLayout.setLayoutParams(qrCodeParamsParams);
    }


    private void setViewListener() {
        View view = getView();
        // Setting a listener, even null, marks the root view clickable, so touches on it are
        // consumed and do not pass through to views behind the fragment.
        view.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pipeline is rebuilt only when a manager exists but has no camera, as after release
        // in onPause. If permission was never granted, the manager is still null and nothing
        // happens.
        if (cameraManager != null && cameraManager.getCamera() == null) {
            SetCamera();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (cameraManager != null) {
            cameraManager.release();
        }


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        uninit();
    }

    private void init() {
        SetCamera();
    }

    private void SetCamera() {
        // Without camera permission no fields are set, and no error is reported.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraManager = new CameraManager();
            // The order matters: the handler needs the manager and the decode callback, and the
            // preview callback needs both of them before the first frame is requested.
            captureHandler = new CaptureHandler(cameraManager, getActivity(), mOnDecodedCallback);
            previewCallback = new PreviewCallback((CaptureHandler) captureHandler, cameraManager);
            cameraManager.requestNextFrame(previewCallback);
            cameraPreview.setCameraManager(cameraManager);
            boundingView.setCameraManager(cameraManager);
        }
    }

    private void uninit() {

    }
}
