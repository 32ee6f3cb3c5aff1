package com.belleria.workoutplus.qrcode;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The scanner screen JoinEventActivity starts through IntentIntegrator. It exists so the
 * manifest can give it its own orientation (the scan is not orientation locked).
 */
public class MyCaptureActivity extends CaptureActivity {
}
