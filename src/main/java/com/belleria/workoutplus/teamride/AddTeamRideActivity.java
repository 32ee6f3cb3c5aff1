/*
 * Binds LocalService and, once camera permission is granted, hosts a QRScanFragment whose decoded
 * text arrives in onQRDecoded as JSON that may name a plan id and a route id. If either named item
 * is already in the local database, a success dialog is shown at once. Otherwise the activity asks
 * the service to download each named item, shows a progress fragment, and counts the download
 * callbacks down to a single success or failure dialog. The success dialog's OK button starts
 * GoActivity in team mode with the bundle built from the code. mService may only be used after
 * onServiceConnected has set mbBindService.
 */
package com.belleria.workoutplus.teamride;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Loog;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.go.GoActivity;
import com.belleria.workoutplus.route.MyPregressFragment;
import com.belleria.workoutplus.view.MyDialogFragment;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTeamRideActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = AddTeamRideActivity.class.getSimpleName();

    /**
     * True from onServiceConnected until onServiceDisconnected or uninit; it gates every use of
     * mService, which stays null until the binding connects.
     */
    private boolean mbBindService = false;
    /**
     * Rebuilt on every decode and passed whole to GoActivity, carrying Plan_Id and/or _id and
     * _type depending on which keys the code had.
     */
    private Bundle mbundle;
    /**
     * Taken from the code's serverId key (optInt gives 0 when it is absent) and formatted into
     * both the success and failure messages.
     */
    private int mServerCode;
    private LocalService mService;
    /**
     * Set to 1 or 2 before any download starts and decremented once per finished download in
     * onTeamRideDownloadFinished.
     */
    private int mPendingDownloads;
    /**
     * Becomes true if any finished download leaves its item missing from the database; it is reset
     * for each new set of downloads.
     */
    private boolean mDownloadFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addteamride);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        findContentView();

        setViewListener();

        // Runs after setContentView because the scanner fragment is added into qrScanContainer
        // from this layout.
        init();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the download listener and unbinds, so service callbacks no longer reach this
        // finished activity.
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

    /**
     * The toolbar's own title is blanked in onCreate, so both setTitle overloads write into the
     * custom tvToolbarTitle view.
     */
    @Override
    public void setTitle(int titleId) {
        ((TextView) findViewById(R.id.tvToolbarTitle)).setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.tvToolbarTitle)).setText(title);
    }


    @Override
    public void onClick(View v) {

    }


    /**
     * bindService connects asynchronously, so mService is still null here and becomes usable only
     * in onServiceConnected. Without camera permission the scanner is not added here;
     * onRequestPermissionsResult adds it once the request code 50 grant arrives.
     */
    private void init() {
        bindService(new Intent(this, LocalService.class), mConnection, Context.BIND_AUTO_CREATE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 50);
        } else if (getSupportFragmentManager().findFragmentByTag(QRScanFragment.TAG) == null) {
            Fragment fragment = (QRScanFragment) new QRScanFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.qrScanContainer, fragment, QRScanFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 50:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Fragment fragment = (QRScanFragment) new QRScanFragment();
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.qrScanContainer, fragment, QRScanFragment.TAG)
                            .commit();
                } else {
                    finish();
                }
                return;
        }
    }

    /**
     * Acts only while a fragment tagged StartDialog exists: it dismisses that dialog and launches
     * GoActivity in team mode, as the dialog's OK button does.
     */
    private void rideGo() {
        MyDialogFragment dialogFragment = (MyDialogFragment) getSupportFragmentManager().findFragmentByTag("StartDialog");
        if (dialogFragment != null) {
            dialogFragment.dismiss();
            Intent intent = new Intent(this, GoActivity.class);
            intent.putExtras(mbundle);
            intent.putExtra("RideMode", GoActivity.RideMode.Team.name());
            startActivity(intent);
            finish();
        }
    }

    /**
     * Hides the progress fragment and shows a dialog that cannot be cancelled, tagged StartDialog.
     * Only its positive button does anything.
     */
    private void joinTeamRideSucceed() {
        showProgress(false);
        MyDialogFragment.TwoBtnDialogCallback callback = new MyDialogFragment.TwoBtnDialogCallback() {
            @Override
            public void clickPositiveButton() {
                Intent intent = new Intent(AddTeamRideActivity.this, GoActivity.class);
                intent.putExtras(mbundle);
                intent.putExtra("RideMode", GoActivity.RideMode.Team.name());
                startActivity(intent);
                finish();
            }

            @Override
            public void clickNegativeButton() {
            }
        };

        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("pos_btn_text", getString(R.string.ok));
        hashMap.put("msg_text", getString(R.string.teamride_add_success,mServerCode));

        MyDialogFragment dialogFragment = new MyDialogFragment(callback, hashMap);
        dialogFragment.setCancelable(false);
        // commitAllowingStateLoss lets the dialog be added even when a download callback arrives
        // after the activity's state has been saved.
        getSupportFragmentManager().beginTransaction().add(dialogFragment, "StartDialog").commitAllowingStateLoss();
    }


    /**
     * Hides the progress fragment and shows a failure dialog with the server code; its OK button
     * finishes the activity, so a failed join ends the screen.
     */
    private void joinTeamRideFailed() {
        showProgress(false);
        MyDialogFragment.TwoBtnDialogCallback callback = new MyDialogFragment.TwoBtnDialogCallback() {
            @Override
            public void clickPositiveButton() {
                finish();
            }

            @Override
            public void clickNegativeButton() {
            }
        };

        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("pos_btn_text", getString(R.string.ok));
        hashMap.put("msg_text", getString(R.string.teamride_add_fail,mServerCode));

        MyDialogFragment dialogFragment = new MyDialogFragment(callback, hashMap);
        dialogFragment.setCancelable(false);
        getSupportFragmentManager().beginTransaction().add(dialogFragment, "FailDialog").commitAllowingStateLoss();
    }

    /**
     * Decides by the MyPregressFragment tag. A show request adds the fragment only when none is
     * found, and a hide request removes only one that is found.
     */
    public void showProgress(final boolean show) {
        Loog.d(TAG, "showProgress~" + String.valueOf(show));
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MyPregressFragment.TAG);
        if (fragment == null) {
            if (show) {
                fragment = new MyPregressFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.layoutContainer, fragment, MyPregressFragment.TAG)
                        .commit();
            }
        } else {
            if (!show) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Called by QRScanFragment with the decoded text. Example: {"serverId":7,"planId":12} with
     * plan 12 stored locally sets bGoToGo and shows success with 7; if plan 12 is not stored, one
     * download starts and mPendingDownloads is 1.
     */
    public void onQRDecoded(String content) {
        Log.d(TAG, "onQRDecoded:" + content);
        mbundle = new Bundle();
        // -1 marks the plan id as absent, and null does the same for routeId; the validity test
        // and the download count both rely on these markers.
        long planId = -1;
        String routeId = null;
        boolean bAllValid = false;
        boolean bGoToGo = false;
        try {
            JSONObject jObject = new JSONObject(content);
            jObject.optInt("version");
            jObject.optString("organizer");
            mServerCode = jObject.optInt("serverId");

            if (jObject.has("planId")) {
                planId = jObject.optLong("planId");
                // The id goes into the bundle even when the plan is not stored yet, so GoActivity
                // still gets it after a successful download.
                mbundle.putLong("Plan_Id", planId);
                if (DataBaseUtils.isDataExist(AddTeamRideActivity.this, planId, "X")) {
                    bGoToGo = true;
                } else {
                    Log.d(TAG, "Plan 不存在~" + planId);
                }
            }
            if (jObject.has("routeId")) {
                routeId = jObject.optString("routeId");
                mbundle.putString("_id", routeId);
                mbundle.putString("_type", "X");
                if (DataBaseUtils.isRouteExist(AddTeamRideActivity.this, routeId, "X")) {
                    // Either stored item sets bGoToGo. A code whose plan is stored but whose route
                    // is not goes straight to success with no download.
                    bGoToGo = true;
                } else {
                    Log.d(TAG, "Route 不存在~" + routeId);
                }
            }
            // This line is reached only when the text parsed as JSON. Every key is optional, but
            // a code that names neither a plan nor a route is not valid.
            bAllValid = planId != -1 || routeId != null;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Text that is not JSON, a code with neither id, or a service not yet bound all lead to
        // the failure dialog.
        if (bAllValid && mbBindService) {
            if (bGoToGo) {
                startTeamRide();
            } else {
                // The listener is registered before either download starts. Each callback rechecks
                // the database, and the last one to finish hides the progress and shows one dialog.
                // The route callback decides only by whether the route is now stored, not by bSuccess.
                mPendingDownloads = (planId != -1 ? 1 : 0) + (routeId != null ? 1 : 0);
                mDownloadFailed = false;
                // Each decode replaces the listener, so only the latest set of downloads drives
                // the dialogs.
                mService.setDownloadTeamRideFinishedListener(
                        new LocalService.DownloadTeamRideFinishedListener() {
                            @Override
                            public void onPlanFinished(boolean bSuccess, long planId) {
                                Log.d(TAG, "onPlanFinished~" + planId + "(" + Boolean.toString(bSuccess) + ")");
                                // A plan counts as failed when the service reports failure or when
                                // the plan is still missing from the database afterwards.
                                if (!(bSuccess && DataBaseUtils.isDataExist(AddTeamRideActivity.this, planId, "X"))) {
                                    mDownloadFailed = true;
                                }
                                onTeamRideDownloadFinished();
                            }

                            @Override
                            public void onRouteFinished(boolean bSuccess, String routeId) {
                                Log.d(TAG, "onRouteFinished~" + routeId + "(" + Boolean.toString(bSuccess) + ")");
                                if (!DataBaseUtils.isRouteExist(AddTeamRideActivity.this, routeId, "X")) {
                                    mDownloadFailed = true;
                                }
                                onTeamRideDownloadFinished();
                            }
                        }
                );
                // When both ids are present, both downloads run and one dialog follows the last.
                // Validity above guarantees that at least one id is present.
                if (planId != -1) {
                    mService.downloadTeamRidePlan(planId);
                    // The progress fragment is requested after each download is started;
                    // showProgress ignores a show request when it already finds one.
                    showProgress(true);
                }
                if (routeId != null) {
                    mService.downloadTeamRideRoute(routeId);
                    showProgress(true);
                }
            }
        } else {
            joinTeamRideFailed();
        }
    }

    private void startTeamRide() {
        Log.d(TAG, "startTeamRide");
        joinTeamRideSucceed();
    }

    /**
     * Example: with two downloads, the first callback takes the count from 2 to 1 and returns; the
     * second takes it to 0, hides progress, and picks one dialog by mDownloadFailed.
     */
    private void onTeamRideDownloadFinished() {
        if (--mPendingDownloads > 0) {
            return;
        }
        showProgress(false);
        if (mDownloadFailed) {
            joinTeamRideFailed();
        } else {
            startTeamRide();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow is handled as a back press, so up and back both leave this screen
        // the same way.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void findContentView() {

    }

    private void setViewListener() {

    }

    private void uninit() {
        if (mbBindService) {
            // Skipped when the service never connected, since mService would then be null;
            // unbindService below still runs in both cases.
            mService.unRegisterDownloadTeamRideFinishedListener();
        }
        unbindService(mConnection);
        mbBindService = false;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to LocalService.LocalBinder to reach the service instance
            // directly, which works only because the service runs in this process.
            mService = ((LocalService.LocalBinder) service).getService();
            mbBindService = true;
            Log.d(TAG, "LocalService onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag sends later decodes to the failure path; mService keeps its last
            // reference.
            mbBindService = false;
        }
    };

}
