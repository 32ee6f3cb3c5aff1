/*
 * Runs the scan's decode loop. Each frame from PreviewCallback is cropped to the centred scan
 * square and searched for a QR code on the one shared worker thread. The outcome is then posted to
 * this handler on the main looper. A found text goes to the callback and no new frame is
 * requested. A miss asks CameraManager for one more frame with the same PreviewCallback, so frames
 * are decoded one at a time.
 */
package com.belleria.workoutplus.camera;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes preview frames on a worker thread and reports on the main thread: a QR text goes to the
 * OnDecodedCallback, a frame without one asks the camera for the next frame.
 */
public class CaptureHandler extends Handler {
    public static final String TAG = CaptureHandler.class.getSimpleName();

    private static final int MSG_DECODE_SUCCEEDED = 1;
    private static final int MSG_DECODE_FAILED = 2;

    /**
     * Shared by all handlers, so a new scan screen does not leave a thread behind.
     */
    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor();

    public interface OnDecodedCallback {
        void onDecoded(String text);
    }

    private CameraManager mCameraManager;
    private Activity mActivity;
    private OnDecodedCallback mOnDecodedCallback;
    private QRCodeReader mReader = new QRCodeReader();

    public CaptureHandler(CameraManager cameraManager, Activity activity, OnDecodedCallback callback) {
        // Bound to the main looper, so handleMessage and the camera request it makes run on the
        // main thread, whichever thread sends the message.
        super(Looper.getMainLooper());
        mCameraManager = cameraManager;
        mActivity = activity;
        mOnDecodedCallback = callback;
    }

    void decode(final byte[] data, final int width, final int height, final PreviewCallback previewCallback) {
        DECODER.execute(new Runnable() {
            @Override
            public void run() {
                String text = null;
                // Cropped by the frame's own size; e.g. a 1280x720 frame gives a 540-pixel square
                // at left 370, top 90.
                Rect rect = mCameraManager.getBoundingRectFrame(width, height);
                try {
                    // NV21 data begins with the luminance plane, which is what this source reads.
                    // A crop outside the frame throws IllegalArgumentException, caught below.
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                            rect.left, rect.top, rect.width(), rect.height(), false);
                    Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
                    text = result.getText();
                } catch (ReaderException e) {
                    // no QR code in this frame
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "bad frame: " + e.getMessage());
                } finally {
                    // The single reader is reused for every frame on the worker thread, so it is
                    // reset after each attempt, whatever the outcome.
                    mReader.reset();
                }
                if (text != null) {
                    obtainMessage(MSG_DECODE_SUCCEEDED, text).sendToTarget();
                } else {
                    // The callback travels in the message so the main thread can re-arm the camera
                    // with it.
                    obtainMessage(MSG_DECODE_FAILED, previewCallback).sendToTarget();
                }
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {
        // Results that arrive once the activity is gone or finishing are dropped, so no decode
        // callback or frame request follows.
        if (mActivity == null || mActivity.isFinishing()) return;
        if (msg.what == MSG_DECODE_SUCCEEDED) {
            Log.d(TAG, "decoded: " + msg.obj);
            if (mOnDecodedCallback != null) {
                mOnDecodedCallback.onDecoded((String) msg.obj);
            }
        } else if (msg.what == MSG_DECODE_FAILED) {
            mCameraManager.requestNextFrame((PreviewCallback) msg.obj);
        }
    }
}
