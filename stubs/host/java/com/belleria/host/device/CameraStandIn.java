// Stand-in for the phone's back camera on Robolectric's ShadowCamera (register it with @Config(shadows = ...)): it
// keeps the camera the app opened, and show(text) hands the preview callback the app asked for one NV21 preview frame
// with a QR code of the text in its middle, made with zxing's QRCodeWriter.
package com.belleria.host.device;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    public static final int WIDTH = 640, HEIGHT = 480;
    /** Pixels a QR module covers in the frame, as a code held some way off the lens shows it. */
    private static final int MODULE = 3;
    private static Camera sOpened;
    private Camera.PreviewCallback mOneShot;

    @Implementation
    protected static Camera open() {
        sOpened = open(0);
        return sOpened;
    }

    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        mOneShot = callback;
    }

    /** The camera the app opened last, or null. */
    public static Camera opened() {
        return sOpened;
    }

    /** Shows the camera a QR code of text: the one preview frame the app asked for holds it; false if it asked for none. */
    public static boolean show(String text) throws Exception {
        CameraStandIn camera = Shadow.extract(sOpened);
        Camera.PreviewCallback callback = camera.mOneShot;
        if (callback == null) return false;
        camera.mOneShot = null;
        Camera.Parameters parameters = sOpened.getParameters();
        parameters.setPreviewSize(WIDTH, HEIGHT);
        sOpened.setParameters(parameters);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        int side = code.getWidth() * MODULE;
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        int left = (WIDTH - side) / 2, top = (HEIGHT - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x / MODULE, y / MODULE)) frame[(top + y) * WIDTH + left + x] = 0;
            }
        }
        callback.onPreviewFrame(frame, sOpened);
        return true;
    }
}
