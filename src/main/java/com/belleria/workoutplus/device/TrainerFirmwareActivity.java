/*
 * Screen that shows the saved trainer's serial number and firmware version, checks for newer
 * firmware and installs it over Bluetooth. A press of the update button first looks for a matching
 * firmware zip in local storage and offers it in a dialog. Otherwise it either asks the server for
 * version info or, when updateUI has already found a newer version, downloads the zip on a worker
 * thread. Depending on the saved trainer type, the zip goes to a NozaDfuHelper scan or to a
 * MageneDfuHelper, and DFU callbacks move a progress bar through fixed stages. After completion, a
 * broadcast carrying the new version ends the flow, while Handler-posted runnables report DFU and
 * reconnect timeouts; mVersionInfo and bHasNew are shared state written by these paths and read by
 * the button and the completion handler.
 */
package com.belleria.workoutplus.device;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belleria.sportmanager.ble.BLEDevice;
import com.belleria.sportmanager.ble.BLEGateway;
import com.belleria.sportmanager.ble.magene.MageneDfuHelper;
import com.belleria.sportmanager.ble.noza.NozaHelper;
import com.belleria.sportmanager.ble.noza.dfu.DfuListener;
import com.belleria.sportmanager.ble.noza.dfu.DfuProgressCallback;
import com.belleria.sportmanager.ble.noza.dfu.NozaDfuHelper;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.view.MyAppActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONObject;

public class TrainerFirmwareActivity extends MyAppActivity {
    /**
     * Short codes appended in parentheses to failure messages so each failing stage can be told
     * apart, e.g. a failed download shows the download-fail text followed by " (DL)".
     */
    private final static String TAG ="Tool_TrainerFirmwareActivity", ERROR_CODE_CHECK_VERSION_FAIL="CV",
            ERROR_CODE_DOWNLOAD_FAIL="DL", ERROR_CODE_DFU_FAIL="DF", ERROR_CODE_DFU_ABORTED="DA", ERROR_CODE_DFU_TIMEOUT="DT",
            ERROR_CODE_RECONNECT_TIMEOUT="RT";
    private TextView mTrainerSNText, mFirmwareVersionText, mUpdateStatusText;
    private Button mUpdateButton;
    private RelativeLayout mRoot;
    private ProgressBar mProgressBar, mProgressBarCircle;
    /**
     * Overlay shown during checks and updates; back navigation is ignored while it is visible, and
     * the success, failure and timeout handlers hide it again.
     */
    private View mBusyingPane=null;
    private Handler mHandler;
    private Resources mResources;
    /**
     * Both are recreated by setupTimers; the read timer reschedules itself through its field, so
     * removeCallbacks only cancels the instance currently stored there.
     */
    private Runnable mDfuCompleteTimer, mFirmwareReadTimer;
    private String mSN;
    private BroadcastReceiver mReceiver=null;
    /**
     * 180000 ms is three minutes from DFU connection to completion; the read timeout counts
     * one-second ticks, so 120 ticks is about two minutes.
     */
    private final int DfuCompleteTimeoutMS=180000, FirmwareReadTimeout=120; //unit: ms and sec
    private DfuListener mDfuListener;
    private String[] mVersionInfo=null; //format: [Version, ReleaseDate]
    private File mLocalZip=null; //update file depends on device type
    /**
     * Set by updateUI when a newer version is known; it picks between downloading and a server
     * check, and whether the busy pane shows a determinate bar or a spinner.
     */
    private boolean bHasNew=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trainerfirmware);

        // toolbar
        Toolbar t = (Toolbar) findViewById(R.id.toolbar);
        t.setTitle("");
        setSupportActionBar(t);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        findContentView();
        // findContentView must run before init, which sets text and listeners on the views it
        // looks up.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recomputes bHasNew from the cached version info each time the screen returns to the
        // foreground.
        updateUI();
        // DFU progress is only listened to while resumed; onPause removes this same listener
        // instance.
        NozaDfuHelper.registerProgressListener(this, mDfuListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        NozaDfuHelper.unregisterProgressListener(this, mDfuListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The receiver nulls the field after unregistering itself, so this check avoids a second
        // unregister.
        if (mReceiver != null)
            unregisterReceiver(mReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the busy pane is visible, so the user cannot leave during a
        // check or update.
        if (mBusyingPane.getVisibility()!=View.VISIBLE)
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow goes through onBackPressed, so it is blocked the same way while
        // busy.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    private void findContentView() {
        mRoot=(RelativeLayout)findViewById(R.id.TrainerFirmwareRoot);
        mBusyingPane=findViewById(R.id.TrainerFirmwareBusyingPane);
        mTrainerSNText=(TextView)findViewById(R.id.TrainerSNText);
        mFirmwareVersionText=(TextView)findViewById(R.id.TrainerFirmwareVersionText);
        mUpdateStatusText=(TextView)findViewById(R.id.TrainerUpdateStatusText);
        mProgressBar=(ProgressBar)findViewById(R.id.TrainerFirmwareBusyingProgressBar);
        mProgressBarCircle=(ProgressBar)findViewById(R.id.TrainerFirmwareBusyingProgressBarCircle);
        mUpdateButton=(Button)findViewById(R.id.TrainerUpdateButton);
    }

    private void init() {
        mResources=getResources();

        TextView tvToolbarTitle=(TextView)findViewById(R.id.tvToolbarTitle);
        tvToolbarTitle.setText(R.string.MyDevice_Title_Trainer_Firmware);

        //scale title width by font density
        float ratio=mResources.getDisplayMetrics().scaledDensity;
        // Fixed label width of 120 scaled by font density, e.g. a scaledDensity of 2.0 gives 240
        // pixels, so the three value columns line up.
        int textWidth=(int)(120*ratio);
        TextView title=(TextView)findViewById(R.id.TrainerSNTitle);
        title.setWidth(textWidth);
        title=(TextView)findViewById(R.id.TrainerFirmwareVersionTitle);
        title.setWidth(textWidth);
        title=(TextView)findViewById(R.id.TrainerUpdateStatusTitle);
        title.setWidth(textWidth);

        //Trainer SN
        mSN=DeviceSharedPreferences.readTrainerSN(this);
        mTrainerSNText.setText(mSN);
        // Long-press on the serial number flips the stored power-filter flag, pushes it to
        // BLEGateway, and lets updateUI recolor the text: white when enabled, blue when disabled.
        mTrainerSNText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                boolean bPowerFilter=!DeviceSharedPreferences.readPowerFilterEnabled(TrainerFirmwareActivity.this);
                DeviceSharedPreferences.writePowerFilterEnabled(TrainerFirmwareActivity.this, bPowerFilter);
                BLEGateway.setPowerFilterEnabled(bPowerFilter);
                updateUI();
                return true;
            }
        });

        //trainer version info
        mFirmwareVersionText.setText(DeviceSharedPreferences.readTrainerFirmwareVersion(this));

        //update button
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is checked or installed without a connected trainer; only the status
                // text changes.
                if (!BLEGateway.IsTrainerConnected()) {
                    mUpdateStatusText.setText(R.string.MyDevice_Firmware_Trainer_Not_Connected);
                    return;
                }
                // The pane is shown before the local check; checkLocalZip hides it again when it
                // opens the local-update dialog, and returning here leaves the choice to that
                // dialog.
                showBusyingPane(bHasNew);
                checkLocalZip(TrainerFirmwareActivity.this);
                if (mLocalZip!=null)
                    return;
                // No local update was offered, so any version info read from the info file is
                // replaced by the helper's cached info before the online path is chosen.
                mVersionInfo=TrainerFirmwareHelper.getVersionInfo();
                if (bHasNew)
                    downloadAndUpdateFirmware();
                else
                    connectServerAndCheckVersion();
            }
        });

        // Maps DFU stages onto the progress bar: connected is 15, started is 20, and transfer
        // percent is scaled into 25..75, leaving 75..100 for the reconnect wait.
        DfuProgressCallback _cb=new DfuProgressCallback() {
            @Override
            public void onDeviceConnecting(String deviceAddress) {
            }
            @Override
            public void onDeviceConnected(String deviceAddress) {
                // The three-minute completion timeout starts once the device connects, not when
                // the scan starts.
                startDfuTimer();
                setProgressBarProgress(15);
            }
            @Override
            public void onDfuProcessStarting(String deviceAddress) {
            }
            @Override
            public void onDfuProcessStarted(String deviceAddress) {
                setProgressBarProgress(20);
            }
            @Override
            public void onEnablingDfuMode(String deviceAddress) {
            }
            @Override
            public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
                // Halves the transfer percent and offsets it, e.g. 0 gives 25, 50 gives 50 and 100
                // gives 75.
                int n=25+percent/2;
                setProgressBarProgress(n);
            }
            @Override
            public void onFirmwareValidating(String deviceAddress) {
            }
            @Override
            public void onDeviceDisconnecting(String deviceAddress) {
            }
            @Override
            public void onDeviceDisconnected(String deviceAddress) {
            }
            @Override
            public void onDfuCompleted(String deviceAddress) {
                //Version write to preferences
                stopDfuTimer();
                // mVersionInfo must still hold the version being installed, set by checkLocalZip
                // or from the cached or server info before the update began; the release-date
                // string is later parsed with Long.valueOf.
                String version=mVersionInfo[0];
                DeviceSharedPreferences.writeTrainerFirmwareVersion(TrainerFirmwareActivity.this, version);
                //Date write to preferences
                Long releaseDate=Long.valueOf(mVersionInfo[1]);
                DeviceSharedPreferences.writeTrainerFirmwareDate(TrainerFirmwareActivity.this, releaseDate);
                //Reset UI and state
                mUpdateButton.setText(R.string.MyDevice_Firmware_Check);
                bHasNew=false;

                // Trainers of type 181016 are told through NozaHelper to leave DFU mode after a
                // successful install.
                if (DeviceSharedPreferences.readTrainer(TrainerFirmwareActivity.this).type==181016) {
                    NozaHelper helper = BLEGateway.getNozaHelper(TrainerFirmwareActivity.this);
                    helper.quitDFU();
                }

                //check version by reconnection
                if (mReceiver != null)
                    unregisterReceiver(mReceiver);
                // Success is only confirmed when a broadcast with a Firmware.Version extra arrives
                // after the trainer reconnects; any older receiver is dropped first, so only one
                // is registered.
                mReceiver=new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String version=intent.getStringExtra("Firmware.Version");
                        if (version!=null) {
                            // Stops the reconnect ticker, then setupTimers builds fresh runnables,
                            // which resets the read timer's tick counter to zero for the next
                            // update.
                            stopReconnectTimer();
                            setupTimers();
                            mFirmwareVersionText.setText(version);
                            mUpdateStatusText.setText(R.string.MyDevice_Firmware_Update_Success);
                            mBusyingPane.setVisibility(View.GONE);
                            unregisterReceiver(mReceiver);
                            // Cleared so that onDestroy and a later completion do not unregister
                            // it again.
                            mReceiver=null;
                        }
                    }
                };
                registerReceiver(mReceiver, new IntentFilter("com.belleria.workoutplus.broadcast"));
                // Starts the one-second ticker that moves the bar from 75 towards 100 and reports
                // a reconnect timeout if no version broadcast arrives.
                startReconnectTimer();
            }
            @Override
            public void onDfuAborted(String deviceAddress) {
                // Aborts and errors both cancel the completion timeout and hide the pane; an abort
                // shows the DA code, while an error shows the library's message in place of a
                // code.
                stopDfuTimer();
                String str=mResources.getString(R.string.MyDevice_Firmware_Update_Fail) + " (" +ERROR_CODE_DFU_ABORTED+ ")";
                mUpdateStatusText.setText(str);
                mBusyingPane.setVisibility(View.GONE);
            }
            @Override
            public void onError(String deviceAddress, int error, int errorType, String message) {
                stopDfuTimer();
                String str=mResources.getString(R.string.MyDevice_Firmware_Update_Fail) + " (" +message+ ")";
                mUpdateStatusText.setText(str);
                mBusyingPane.setVisibility(View.GONE);
            }
        };
        // Wraps the callback; this instance is the one registered in onResume and removed in
        // onPause.
        mDfuListener=new DfuListener(_cb);

        mHandler=new Handler();
        // Only creates the runnables; nothing is posted until a DFU connects or a completion
        // starts the reconnect wait.
        setupTimers();
    }

    private void updateUI() {
        Log.v(TAG, "[updateUI]");

        // Cached version info may be null before any server check, in which case no new version is
        // offered.
        String[] versionInfo=TrainerFirmwareHelper.getVersionInfo();
        String curVersion=DeviceSharedPreferences.readTrainerFirmwareVersion(this);
        // A new version is offered only when both versions are known and the available one is
        // newer than the installed one, compared number by number.
        bHasNew=versionInfo!=null && curVersion!=null && DeviceUtility.compareVersion(versionInfo[0], curVersion)>0;

        // for type 190618 only NOZA-S models are offered new firmware
        BLEDevice.saved trainer=DeviceSharedPreferences.readTrainer(this);
        if (trainer.type==190618 && !trainer.name.startsWith("NOZA-S"))
            bHasNew=false;

        //update status text
        String str;
        if (bHasNew) {
            str=mResources.getString(R.string.MyDevice_Firmware_New_Available) + "：\n" + versionInfo[0];
            mUpdateButton.setText(mResources.getString(R.string.MyDevice_Firmware_Update_Now));
        }
        else {
            long lastCheckTime=DeviceSharedPreferences.readTrainerFirmwareLastCheck(this);
            // Without a new version, the status shows the last check time, or stays empty when the
            // stored value is 0 or less.
            str=lastCheckTime>0 ? mResources.getString(R.string.MyDevice_Firmware_Last_Check_Time)+"\n"+DeviceUtility.LongToDateString(lastCheckTime) : "";
            mUpdateButton.setText(mResources.getString(R.string.MyDevice_Firmware_Check));
        }
        mUpdateStatusText.setText(str);

        mTrainerSNText.setTextColor(mResources.getColor(DeviceSharedPreferences.readPowerFilterEnabled(this) ? R.color.colorWhite : R.color.colorBlue));
    }

    private void setupTimers() {
        // Fires once, DfuCompleteTimeoutMS after startDfuTimer, unless stopDfuTimer removed it on
        // completion, abort or error.
        mDfuCompleteTimer=new Runnable() {
            @Override
            public void run() {
                String str=mResources.getString(R.string.MyDevice_Firmware_Update_Fail) + " (" +ERROR_CODE_DFU_TIMEOUT+ ")";
                mUpdateStatusText.setText(str);
                mBusyingPane.setVisibility(View.GONE);
            }
        };

        mFirmwareReadTimer=new Runnable() {
            // Tick counter kept inside this runnable instance; it only resets on timeout or when
            // setupTimers replaces the instance.
            int second=0;
            @Override
            public void run() {
                if (++second>=FirmwareReadTimeout) {
                    second=0;
                    String str=mResources.getString(R.string.MyDevice_Firmware_Reconnect_Fail) + " (" +ERROR_CODE_RECONNECT_TIMEOUT+ ")";
                    mUpdateStatusText.setText(str);
                    mBusyingPane.setVisibility(View.GONE);
                }
                else {
                    // Spreads the wait over 75..99, e.g. tick 60 of 120 gives 75 + 1500/120 = 75 +
                    // 12 = 87 with integer division.
                    int n=75+25*second/FirmwareReadTimeout;
                    setProgressBarProgress(n);
                    // Reschedules through the field so that stopReconnectTimer can remove the
                    // pending tick.
                    mHandler.postDelayed(mFirmwareReadTimer, 1000);
                }
            }
        };
    }

    /**
     * Looks for an update zip already in the local firmware folder. A file named info holds one
     * JSON line whose DeviceType must match the saved trainer type (181016 with N1, 190618 with S,
     * 210824 with ONE); its Version, ReleaseDate and MD5 are taken. Then the first non-empty file
     * whose MD5 equals that hash becomes mLocalZip, but only if its version differs from the
     * installed one, and the local-update dialog opens. Otherwise mLocalZip stays null, which
     * tells the caller to go online.
     */
    private void checkLocalZip(Context context) {
        mLocalZip=null;
        File[] files=new File(DeviceConstant.getNozaFirmwareLocalPath(context)).listFiles();
        // listFiles returns null for a missing folder; both that and an empty folder mean no local
        // update.
        if (files==null || files.length<=0)
            return;

        String info_md5=null;
        for (File file : files) {
            if (!file.getName().equals("info"))
                continue;

            try {
                BufferedReader br=new BufferedReader(new FileReader(file));
                String infoStr=br.readLine();
                br.close();
                JSONObject info=new JSONObject(infoStr);
                BLEDevice.saved trainer=DeviceSharedPreferences.readTrainer(this);
                if (trainer.type==181016 && info.getString("DeviceType").equals("N1") ||
                        trainer.type==190618 && info.getString("DeviceType").equals("S") ||
                        trainer.type==210824 && info.getString("DeviceType").equals("ONE")) {
                    mVersionInfo=new String[2];
                    mVersionInfo[0]=info.getString("Version");
                    mVersionInfo[1]=info.getString("ReleaseDate");
                    info_md5=info.getString("MD5").toUpperCase();
                    Log.d(TAG, "[checkLocalZip]Version: "+mVersionInfo[0]+", ReleaseDate: "+mVersionInfo[1]+", MD5: "+info_md5);
                }
            } catch (Exception e) {
                Log.e(TAG, "[checkLocalZip]Read info error: "+e.toString()); //fail to read "info" will do nothing
                // A read or JSON error leaves mLocalZip null, so the caller continues with the
                // online path.
                return;
            }
            // Only the first file named info is read, whether or not its device type matched.
            break;
        }

        // No hash means no matching info file, so no local zip is considered.
        if (info_md5==null)
            return;

        for (File file : files) {
            if (file.length()<=0)
                continue;
            String file_md5=DeviceUtility.getMD5(file.getPath());
            // The info hash was upper-cased, and equals compares it case-sensitively with getMD5's
            // result.
            if (file_md5.equals(info_md5)) {
                // If the installed version is the same, the search ends with mLocalZip null, so
                // the same file is not offered again.
                if (!mVersionInfo[0].equals(DeviceSharedPreferences.readTrainerFirmwareVersion(this))) { // MD5 matches and version differs from installed one
                    mBusyingPane.setVisibility(View.GONE);
                    mLocalZip=file;
                    ShowLocalUpdateDialog();
                }
                break;
            }
        }
    }

    private void connectServerAndCheckVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network call runs off the UI thread; its result is applied through
                // runOnUiThread.
                mVersionInfo=TrainerFirmwareHelper.getVersionInfoFromServer(getApplicationContext());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBusyingPane.setVisibility(View.GONE);
                        if (mVersionInfo==null) {
                            Log.w(TAG, "[connectServerAndCheckVersion]Can't get version info");
                            String str=mResources.getString(R.string.MyDevice_Firmware_Check_Fail) + " (" +ERROR_CODE_CHECK_VERSION_FAIL+ ")";
                            mUpdateStatusText.setText(str);
                        }
                        else {
                            // updateUI recomputes bHasNew from the new info, so a newer version
                            // turns the button into update-now, and the next press downloads.
                            updateUI();
                            Log.d(TAG, "[connectServerAndCheckVersion]Version: " + mVersionInfo[0]+ ", release date: " +DeviceUtility.LongToDateString(Long.valueOf(mVersionInfo[1])));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Asks whether to install the local zip. Confirming starts the same type-dependent DFU as
     * downloadAndUpdateFirmware on a worker thread, using mLocalZip. Cancelling discards the local
     * zip and runs the online path the update button would have taken.
     */
    private void ShowLocalUpdateDialog() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage(R.string.MyDevice_Firmware_Local_Update_Message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // A local install uses the determinate bar, since DFU stages report progress.
                showBusyingPane(true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String zipPath=mLocalZip.getPath();
                        Log.d(TAG, "[onClick@ShowLocalUpdateDialog]zipPath: " +zipPath);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mUpdateStatusText.setText(R.string.MyDevice_Firmware_Updating);
                                setProgressBarProgress(0);
                            }
                        });
                        BLEDevice.saved trainer=DeviceSharedPreferences.readTrainer(TrainerFirmwareActivity.this);
                        switch (trainer.type) {
                            case 181016:
                                NozaHelper helper=BLEGateway.getNozaHelper(TrainerFirmwareActivity.this);
                                // For 181016, the normal BLE link is closed and the trainer is
                                // told to enter DFU mode at its saved address before NozaDfuHelper
                                // scans for it by serial number; progress then arrives through the
                                // DFU listener and NozaDfuHelperListener.
                                helper.closeBLE();
                                helper.performDFU(trainer.address);
                                new NozaDfuHelper(getApplicationContext(), mSN, zipPath, new NozaDfuHelperListener()).startScan(30000);
                                break;
                            case 190618:
                            case 210824:
                                // MageneDfuHelper gets true only for 210824; a false return is
                                // shown as a DF failure, otherwise the DFU callbacks take over.
                                boolean result=new MageneDfuHelper(getApplicationContext(), zipPath).start(trainer.type==210824);
                                if (!result) {
                                    String str=mResources.getString(R.string.MyDevice_Firmware_Update_Fail) + " (" +ERROR_CODE_DFU_FAIL+ ")";
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mUpdateStatusText.setText(str);
                                            mBusyingPane.setVisibility(View.GONE);
                                        }
                                    });
                                }
                                break;
                        }
                    }
                }).start();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mLocalZip=null;
                showBusyingPane(bHasNew);
                mVersionInfo=TrainerFirmwareHelper.getVersionInfo();
                if (bHasNew)
                    downloadAndUpdateFirmware();
                else
                    connectServerAndCheckVersion();
            }
        });
        AlertDialog dialog=builder.create();
        dialog.show();
    }

    /**
     * The determinate bar is used for download and install, the spinner for version checks that
     * have no measurable progress.
     */
    private void showBusyingPane(boolean bDownload) {
        mBusyingPane.setVisibility(View.VISIBLE);

        if (bDownload) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBarCircle.setVisibility(View.GONE);
        }
        else {
            mProgressBar.setVisibility(View.GONE);
            mProgressBarCircle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Downloads the firmware zip into the save folder on a worker thread, then installs it by
     * trainer type, exactly as the local path does. A null path from downloadFirmware is reported
     * as a DL failure and hides the pane.
     */
    private void downloadAndUpdateFirmware() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUpdateStatusText.setText(R.string.MyDevice_Firmware_Updating);
                        setProgressBarProgress(0);
                    }
                });
                String folderPath=DeviceConstant.getNozaFirmwareSavePath(TrainerFirmwareActivity.this);
                String zipPath= TrainerFirmwareHelper.downloadFirmware(folderPath);
                Log.d(TAG, "[onClick@downloadAndUpdateFirmware]zipPath: "+zipPath);
                if (zipPath!=null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 5 marks a finished download; the DFU stages then raise the bar to
                            // 10, 15, 20 and beyond.
                            setProgressBarProgress(5);
                        }
                    });
                    BLEDevice.saved trainer=DeviceSharedPreferences.readTrainer(TrainerFirmwareActivity.this);
                    switch (trainer.type) {
                        case 181016:
                            NozaHelper helper=BLEGateway.getNozaHelper(TrainerFirmwareActivity.this);
                            helper.closeBLE();
                            helper.performDFU(trainer.address);
                            new NozaDfuHelper(getApplicationContext(), mSN, zipPath, new NozaDfuHelperListener()).startScan(30000);
                            break;
                        case 190618:
                        case 210824:
                            boolean result=new MageneDfuHelper(getApplicationContext(), zipPath).start(trainer.type==210824);
                            if (!result) {
                                String str=mResources.getString(R.string.MyDevice_Firmware_Update_Fail) + " (" +ERROR_CODE_DFU_FAIL+ ")";
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mUpdateStatusText.setText(str);
                                        mBusyingPane.setVisibility(View.GONE);
                                    }
                                });
                            }
                            break;
                    }
                }
                else {
                    String str=mResources.getString(R.string.MyDevice_Firmware_Download_Fail) + " (" +ERROR_CODE_DOWNLOAD_FAIL+ ")";
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mUpdateStatusText.setText(str);
                            mBusyingPane.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).start();
    }

    private void setProgressBarProgress(int n) {
        Log.d(TAG, "[setProgressBarProgress]"+n);

        // Guards calls made before findContentView has set the bar.
        if (mProgressBar!=null)
            mProgressBar.setProgress(n);
    }

    private void startDfuTimer() {
        Log.v(TAG, "[startDfuTimer]");

        // The handler and runnable are null until init has run, so earlier calls do nothing.
        if (mHandler!=null && mDfuCompleteTimer!=null)
            mHandler.postDelayed(mDfuCompleteTimer, DfuCompleteTimeoutMS);
    }

    private void stopDfuTimer() {
        Log.v(TAG, "[stopDfuTimer]");

        if (mHandler!=null && mDfuCompleteTimer!=null)
            mHandler.removeCallbacks(mDfuCompleteTimer);
    }

    private void startReconnectTimer() {
        Log.v(TAG, "[startReconnectTimer]");
        if (mHandler!=null && mFirmwareReadTimer!=null)
            mHandler.postDelayed(mFirmwareReadTimer, 1000);
    }

    private void stopReconnectTimer() {
        Log.v(TAG, "[stopReconnectTimer]");

        if (mHandler!=null && mFirmwareReadTimer!=null)
            mHandler.removeCallbacks(mFirmwareReadTimer);
    }

    /**
     * Receives scan results from NozaDfuHelper for 181016 trainers: finding the device sets
     * progress to 10, and the two handled abort codes end the update with a toast and status text;
     * any other code is ignored here.
     */
    private class NozaDfuHelperListener implements NozaDfuHelper.BLEListener {
        @Override
        public void onDfuDeviceFound(BluetoothDevice device) {
            Log.d(TAG, "[onDfuDeviceFound]Name: " +device.getName());

            // The bar is updated on the UI thread through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setProgressBarProgress(10);
                }
            });
        }

        @Override
        public void onAborted(int errorCode) {
            switch (errorCode) {
                case 1810171: // no device found
                    Log.i(TAG, "[onAborted]ERROR_NO_DEVICE_FOUND");
                    Toast.makeText(TrainerFirmwareActivity.this, "ERROR_NO_DEVICE_FOUND", Toast.LENGTH_SHORT).show();
                    mUpdateStatusText.setText("ERROR_NO_DEVICE_FOUND");
                    mBusyingPane.setVisibility(View.GONE);
                    break;
                case 1810172: // multiple devices found
                    Log.i(TAG, "[onAborted]ERROR_MULTIPLE_DEVICES_FOUND");
                    Toast.makeText(TrainerFirmwareActivity.this, "ERROR_MULTIPLE_DEVICES_FOUND", Toast.LENGTH_SHORT).show();
                    mUpdateStatusText.setText("ERROR_MULTIPLE_DEVICES_FOUND");
                    mBusyingPane.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }
}
