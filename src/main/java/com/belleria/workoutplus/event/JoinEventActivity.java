/*
 * Opens a QR scanner for joining an event once camera permission is held, then routes the result.
 * init either asks for the permission with request code 50 or scans at once.
 * onRequestPermissionsResult scans if the permission is granted and finishes if it is denied.
 * onActivityResult handles three shapes of result: a "code" extra, which is only logged; a
 * "qrcodeString" extra, which opens EventDetailActivity; and otherwise a scanner result, which
 * opens the detail screen only if it parses as JSON with all required keys.
 */
package com.belleria.workoutplus.event;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.qrcode.MyCaptureActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinEventActivity extends AppCompatActivity implements
        View.OnClickListener {

    public static final String TAG = JoinEventActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_joinevent);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        findContentView();
        setViewListener();
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uninit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void findContentView() {
    }

    private void setViewListener() {
    }

    @Override
    public void setTitle(int titleId) {
        TextView textView = (TextView) findViewById(R.id.tvToolbarTitle);
        textView.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView textView = (TextView) findViewById(R.id.tvToolbarTitle);
        textView.setText(title);
    }

    /**
     * Runs from onCreate, so the scanner starts without any button press when the permission is
     * already held.
     */
    private void init() {
        if (ContextCompat.checkSelfPermission(JoinEventActivity.this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat
                    .requestPermissions(
                            JoinEventActivity.this,
                            new String[] { Manifest.permission.CAMERA },
                            50);
        } else {
            // Permission has already been granted
            onClickScan(null);
        }
    }

    private void uninit() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // 50 matches the request code passed to requestPermissions in init; other codes are
            // ignored.
            case 50: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // camera permission granted, start scanning
                    onClickScan(null);

                } else {

                    // camera permission denied, scanning is not possible
                    finish();
                }
                return;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Restricts scanning to QR codes on camera 0 and uses MyCaptureActivity as the scan screen.
     * Rotation is allowed, and both the beep and the saved barcode image are turned off. The view
     * argument is unused, so callers pass null.
     */
    public void onClickScan(View view) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setCameraId(0);
        integrator.setCaptureActivity(MyCaptureActivity.class);
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(false);
        integrator.initiateScan();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This branch only logs the value and does not finish, so the activity stays open.
        if (data != null
                && data.hasExtra("code")) {
            int serverCode = data.getIntExtra(
                    "code", 0);
            Log.d(TAG, "serverCode=" + serverCode);
        } else if (data != null && data.hasExtra("qrcodeString")) {
            String qrcodeString = data.getStringExtra("qrcodeString");
            Log.d(TAG, "qrcodeString=" + qrcodeString);
            
            // A null string skips opening the detail screen, but the activity still finishes.
            if (qrcodeString != null) {
                Context context = MainApplication.mContext;
                Intent intent = new Intent(context,
                        EventDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("qrcodeString", qrcodeString);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            finish();
        } else {

            // parseActivityResult returns null when the request code is not the scanner's. That
            // result then goes to the superclass instead.
            IntentResult result = IntentIntegrator.parseActivityResult(
                    requestCode, resultCode, data);
            if (result != null) {
                // Null contents means the scan was cancelled. The activity still finishes below
                // without opening anything.
                if (result.getContents() == null) {
                    Log.d(TAG, "You cancelled the scanning");
                } else {
                    String qrcodeString = result.getContents();
                    Log.d(TAG, qrcodeString);
                    
                    JSONObject eventObj;
                    boolean bContainKey = false;
                    // Text that is not valid JSON throws here. bContainKey stays false, so nothing
                    // opens.
                    try {
                        eventObj = new JSONObject(qrcodeString);

                        // All ten keys must be present, but their values are not checked. A scan
                        // missing only "type", for example, is ignored.
                        if (eventObj.has("version") && eventObj.has("id")
                                && eventObj.has("title") && eventObj.has("ownerName")
                                && eventObj.has("ownerId") && eventObj.has("startTime") &&
                                eventObj.has("endTime") && eventObj.has("code")
                                && eventObj.has("content") && eventObj.has("type")) {
                            bContainKey = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                    if(bContainKey) {

                        // The application context is used only to build the Intent; startActivity
                        // is called on this activity.
                        Context context = MainApplication.mContext;
                        Intent intent = new Intent(context,
                                EventDetailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("qrcodeString", qrcodeString);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
            // Runs whether or not a detail screen was opened, so a cancelled or rejected scan also
            // closes this screen.
            finish();
        }
    }
}
