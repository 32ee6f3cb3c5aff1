/*
 * Lists smart trainers found by a filtered Bluetooth scan, with the saved trainer, if any, pinned
 * as the first row and carrying a link or unlink icon. A once-per-second runnable pulls the
 * scanned devices, removes the saved one and redraws the adapter. Tapping a scanned row saves it,
 * resets its firmware date and wheel size, and connects through the helper matching its type code,
 * while a busy pane and a 15-second timeout wait for the connection listener. For the
 * fitness-machine type the saved choice is kept only if a later broadcast reports the needed
 * capabilities. Long-pressing the pinned row offers to forget it.
 */
package com.belleria.workoutplus.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belleria.sportmanager.ble.BLEDevice;
import com.belleria.sportmanager.ble.BLEGateway;
import com.belleria.sportmanager.ble.BLEScanner;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.view.MyAppActivity;

import java.util.ArrayList;

public class ScanTrainerActivity extends MyAppActivity {
    private static final String TAG = "Tool_" + ScanTrainerActivity.class.getSimpleName();

    private BLEScanner mBLEScanner;
    /**
     * Latest scan snapshot with the saved trainer already removed; null until the first refresh
     * tick.
     */
    private ArrayList<BLEDevice> mDeviceList = null;
    private Handler mHandler = null;
    private Runnable mRefresh = null;
    private Runnable mConnectTimeout = null;
    private int RefreshInterval = 1000;
    /**
     * Milliseconds the busy pane may stay up before the timeout runnable gives up on a connect.
     */
    private int ConnectTimeout = 15000;
    private ListView mListView = null;
    private ProgressBar mProgressBar = null;
    private MyAdapter mAdapter = null;
    /**
     * Icon of the pinned first row, captured in getView, so the connection listener can switch its
     * image without rebuilding the list; null while no pinned row has been drawn.
     */
    private ImageButton mTrainerConnectionStateIcon;
    /**
     * True when a saved trainer exists; it shifts every scanned row down by one in the adapter.
     */
    private boolean bHasTrainer = false;
    /**
     * Set only for the fitness-machine type, between the connect call and the capability verdict;
     * while it is non-null, onDestroy and the timeout close the fitness-machine link.
     */
    private BLEDevice mPendingFTM = null; // Fitness Machine
    private View mBusyingPane = null;
    /**
     * Created on a fitness-machine connect; while non-null it is registered and is unregistered in
     * onDestroy.
     */
    private BroadcastReceiver mReceiver = null;
    private BLEGateway.ConnectionStateListener mTrainerConnectionStateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scantrainer);

        //Initialize toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        findContentView();
        init();
    }

    @Override
    protected void onDestroy() {
        // Unregistering the listener keeps it from calling finish or touching views of a screen
        // that is being destroyed.
        BLEGateway.unregisterTrainerConnectionStateListener(mTrainerConnectionStateListener);

        if (mBLEScanner != null) mBLEScanner.stopScan();
        if (mHandler != null && mRefresh != null) mHandler.removeCallbacks(mRefresh);
        // The timeout must be removed even after a successful connect, because finish does not
        // cancel posted runnables and the toast would otherwise appear later.
        if (mHandler != null && mConnectTimeout != null) mHandler.removeCallbacks(mConnectTimeout);

        // A fitness machine still waiting for its capability check when the screen goes away is
        // disconnected rather than left half-adopted.
        if (mPendingFTM != null) BLEGateway.getFitnessMachineHelper(this).closeBLE();

        if (null != mReceiver) {
            unregisterReceiver(mReceiver);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void findContentView() {
        mListView = (ListView) findViewById(R.id.scanTrainerList);
        mProgressBar = (ProgressBar) findViewById(R.id.scanTrainerScanning);
        mBusyingPane = findViewById(R.id.scanTrainerBusyingPane);
    }

    private void init() {
        // A saved trainer is recognised by a non-null name; this must be set before the adapter is
        // first drawn, because it decides whether row 0 is the pinned entry.
        bHasTrainer = DeviceSharedPreferences.readTrainer(this).name != null;
        setupTrainerConnectionStateListener();
        mBLEScanner = new BLEScanner(this, null, new TrainerFilter());
        mBLEScanner.startScan();
        if (!mBLEScanner.isBluetoothAdapterAvailable()) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        mHandler = new Handler();
        mRefresh = new Runnable() {
            @Override
            public void run() {
                mDeviceList = mBLEScanner.getScannedCustomDevices();
                filterDeviceList();
                mAdapter.notifyDataSetChanged();
                mHandler.postDelayed(mRefresh, RefreshInterval);
            }
        };
        // The first tick is a second later on this thread, so mAdapter, created below, exists by
        // then.
        mHandler.postDelayed(mRefresh, RefreshInterval);
        mConnectTimeout = new Runnable() {
            @Override
            public void run() {
                // Fires only if no accepted connection removed this callback in time; hiding the
                // busy pane makes the list usable again.
                Toast.makeText(ScanTrainerActivity.this, getResources().getString(R.string.MyDevice_Status_Not_Connected), Toast.LENGTH_SHORT).show();
                mBusyingPane.setVisibility(View.GONE);
                if (mPendingFTM != null) {
                    BLEGateway.getFitnessMachineHelper(ScanTrainerActivity.this).closeBLE();
                    mPendingFTM = null;
                }
            }
        };

        ((TextView) findViewById(R.id.tvToolbarTitle)).setText(R.string.setting_devices);
        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first row is the saved trainer when there is one
                if (!bHasTrainer || position != 0) {
                    BLEDevice btleDevice = mAdapter.getItem(position);
                    BLEDevice.saved savedDevice = DeviceSharedPreferences.readTrainer(ScanTrainerActivity.this);
                    // Switching to a trainer of a different type clears the cached firmware
                    // version info, which belongs to the previous model.
                    if (btleDevice.type != savedDevice.type) {
                        TrainerFirmwareHelper.clearVersionInfo();
                    }
                    // A tapped device whose address differs from the saved one makes the current
                    // trainer disconnect and be forgotten before the new one is tried; the same
                    // address reconnects only when no trainer is connected.
                    if (!btleDevice.device.getAddress().equals(savedDevice.address)) {
                        DeviceUtility.disconnectTrainer(ScanTrainerActivity.this);
                        DeviceSharedPreferences.deleteTrainer(ScanTrainerActivity.this);
                        Log.d(TAG, "[onItemClick]New device clicked, connecting..");
                        mBusyingPane.setVisibility(View.VISIBLE);
                        mHandler.postDelayed(mConnectTimeout, ConnectTimeout);
                    } else if (!BLEGateway.IsTrainerConnected()) {
                        Log.d(TAG, "[onItemClick]Current paired device clicked but not connected, connecting..");
                        mBusyingPane.setVisibility(View.VISIBLE);
                        mHandler.postDelayed(mConnectTimeout, ConnectTimeout);
                    } else {
                        Log.d(TAG, "[onItemClick]Current paired device clicked and is already connected, not doing anything here.");
                        // This branch finishes without showing the busy pane, yet the save and
                        // connect steps below still run for the tapped row.
                        finish();
                    }
                    // Start to connect
                    DeviceSharedPreferences.saveTrainer(ScanTrainerActivity.this, btleDevice);
                    // Every tap resets the stored firmware date to 0 and the wheel size to 2096
                    // for the newly saved trainer.
                    DeviceSharedPreferences.writeTrainerFirmwareDate(ScanTrainerActivity.this, 0L);
                    DeviceSharedPreferences.writeTrainerWheelSize(ScanTrainerActivity.this, 2096);
                    // The type code picks the helper that connects; a type matching none of these
                    // codes is saved but no connect starts, so a shown busy pane stays until the
                    // timeout.
                    if (btleDevice.type == 181016) {
                        BLEGateway.getNozaHelper(ScanTrainerActivity.this).connect(btleDevice.device);
                    } else if (btleDevice.type == 190618) {
                        BLEGateway.getMageneHelper(ScanTrainerActivity.this).connect(btleDevice.device);
                    } else if (btleDevice.type == 200212) {
                        BLEGateway.getWahooHelper(ScanTrainerActivity.this).connect(btleDevice.device);
                    } else if (btleDevice.type == 200420) {
                        BLEGateway.getTacxHelper(ScanTrainerActivity.this).connect(btleDevice.device);
                    } else if (btleDevice.type == 200602) {
                        // Only this type is tracked as pending, because its saved entry is
                        // confirmed or undone by the capability broadcast in the connection
                        // listener.
                        mPendingFTM = btleDevice;
                        BLEGateway.getFitnessMachineHelper(ScanTrainerActivity.this).connect(btleDevice.device);
                    } else if (btleDevice.type == 210824) {
                        BLEGateway.getNozaOneHelper(ScanTrainerActivity.this).connect(btleDevice.device);
                    }
                }
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (bHasTrainer && position == 0) {
                    showDeleteDialog();
                }
                // Returning true consumes every long press, so no regular click follows, even on
                // scanned rows that do nothing here.
                return true;
            }
        });
    }

    private void setupTrainerConnectionStateListener() {
        mTrainerConnectionStateListener = new BLEGateway.ConnectionStateListener() {
            @Override
            public void onConnected() {
                // A visible busy pane means the connect was started from this screen; connections
                // made elsewhere only update the icon.
                if (mBusyingPane.getVisibility() == View.VISIBLE) {
                    // Trainers other than the fitness-machine type are accepted as soon as they
                    // connect.
                    if (mPendingFTM == null) {
                        finish();
                        return;
                    }
                    // Fitness Machine: check the reported capabilities before keeping it
                    mReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // The verdict arrives later as a broadcast carrying two boolean
                            // arrays, one of supported features and one of control features.
                            boolean[] bFTMSupported = intent.getBooleanArrayExtra("Fitness.Machine.Supported"),
                                    bFTMControls = intent.getBooleanArrayExtra("Fitness.Machine.Controls");
                            // Broadcasts missing either array, or with fewer than 17 entries, are
                            // ignored, leaving the timeout to end the wait; 17 covers every index
                            // read below.
                            if (bFTMSupported == null || bFTMControls == null)
                                return;
                            if (bFTMSupported.length < 17 || bFTMControls.length < 17)
                                return;
                            String msg = "*** AverageSpeedSupported: " + bFTMSupported[0] + ", CadenceSupported: " + bFTMSupported[1] +
                                    ", TotalDistanceSupported: " + bFTMSupported[2] + ", InclinationSupported: " + bFTMSupported[3] +
                                    ", ElevationGainSupported: " + bFTMSupported[4] + ", PaceSupported: " + bFTMSupported[5] +
                                    ", StepCountSupported: " + bFTMSupported[6] + ", ResistanceLevelSupported: " + bFTMSupported[7] +
                                    ", StrideCountSupported: " + bFTMSupported[8] + ", ExpendedEnergySupported: " + bFTMSupported[9] +
                                    ", HeartRateMeasurementSupported: " + bFTMSupported[10] +
                                    ", MetabolicEquivalentSupported: " + bFTMSupported[11] + ", ElapsedTimeSupported: " + bFTMSupported[12] +
                                    ", RemainingTimeSupported: " + bFTMSupported[13] +
                                    ", PowerMeasurementSupported: " + bFTMSupported[14] +
                                    ", ForceOnBeltAndPowerOutputSupported: " + bFTMSupported[15] +
                                    ", UserDataRetentionSupported: " + bFTMSupported[16] + "\n" +
                                    "*** SpeedTargetSetting: " + bFTMControls[0] +
                                    ", InclinationTargetSetting: " + bFTMControls[1] +
                                    ", ResistanceTargetSetting: " + bFTMControls[2] + ", PowerTargetSetting: " + bFTMControls[3] +
                                    ", HeartRateTargetSetting: " + bFTMControls[4] + ", TargetedExpendedEnergyConfiguration: " + bFTMControls[5] +
                                    ", TargetedStepNumberConfiguration: " + bFTMControls[6] + ", TargetedStrideNumberConfiguration: " + bFTMControls[7] +
                                    ", TargetedDistanceConfiguration: " + bFTMControls[8] + ", TargetedTrainingTimeConfiguration: " + bFTMControls[9] +
                                    ", TargetedTimeInTwoHeartRateZonesConfiguration: " + bFTMControls[10] +
                                    ", TargetedTimeInThreeHeartRateZonesConfiguration: " + bFTMControls[11] +
                                    ", TargetedTimeInFiveHeartRateZonesConfiguration: " + bFTMControls[12] +
                                    ", IndoorBikeSimulationParameters: " + bFTMControls[13] +
                                    ", WheelCircumferenceConfiguration: " + bFTMControls[14] +
                                    ", SpinDownControl: " + bFTMControls[15] +
                                    ", TargetedCadenceConfiguration: " + bFTMControls[16];
                            Log.d(TAG, "[onReceive@BroadcastReceiver]\n" + msg);
                            // The device is kept only when all four flags hold, the ones logged as
                            // ResistanceLevelSupported, ResistanceTargetSetting,
                            // PowerTargetSetting and IndoorBikeSimulationParameters.
                            if (bFTMSupported[7] && bFTMControls[2] && bFTMControls[3] &&
                                    bFTMControls[13]) {
                                // Saving again confirms the entry; clearing mPendingFTM stops
                                // onDestroy from closing the connection that was just accepted.
                                DeviceSharedPreferences.saveTrainer(ScanTrainerActivity.this, mPendingFTM);
                                DeviceSharedPreferences.writeTrainerFirmwareDate(ScanTrainerActivity.this, 0L);
                                DeviceSharedPreferences.writeTrainerWheelSize(ScanTrainerActivity.this, 2096);
                                mPendingFTM = null;
                                finish();
                            } else {
                                // The timeout is cancelled here because the screen stays open, and
                                // the receiver unregisters itself so a later broadcast cannot run
                                // this check again.
                                mHandler.removeCallbacks(mConnectTimeout);
                                unregisterReceiver(mReceiver);
                                mReceiver = null;
                                BLEGateway.getFitnessMachineHelper(ScanTrainerActivity.this).closeBLE();
                                // The entry saved at tap time is removed, so a rejected machine is
                                // not left as the saved trainer.
                                DeviceSharedPreferences.deleteTrainer(ScanTrainerActivity.this);
                                mPendingFTM = null;
                                mBusyingPane.setVisibility(View.GONE);
                                Toast.makeText(ScanTrainerActivity.this, "Incompatible", Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    // The receiver reacts only to broadcasts with this action string.
                    registerReceiver(mReceiver, new IntentFilter("com.belleria.workoutplus.broadcast"));
                }
                if (mTrainerConnectionStateIcon != null) {
                    // runOnUiThread applies the icon change on the main thread, whichever thread
                    // delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTrainerConnectionStateIcon.setImageResource(R.drawable.icn_link);
                        }
                    });
                }
            }

            @Override
            public void onDisconnected() {
                if (mTrainerConnectionStateIcon != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTrainerConnectionStateIcon.setImageResource(R.drawable.icn_unlink);
                        }
                    });
                }
            }
        };
        BLEGateway.registerTrainerConnectionStateListener(mTrainerConnectionStateListener);
    }

    // The saved trainer is shown as the first row, so drop it from the scanned list
    private void filterDeviceList() {
        // Iteration stops right after the removal, so the for-each loop never advances over a list
        // it has just changed; only the first address match is removed.
        if (mDeviceList != null) {
            String savedAddr = DeviceSharedPreferences.readTrainer(this).address;
            if (savedAddr != null) {
                for (BLEDevice item : mDeviceList) {
                    if (savedAddr.equals(item.device.getAddress())) {
                        boolean removed = mDeviceList.remove(item);
                        Log.d(TAG, "[filterDeviceList]Current device removal: " + removed);
                        break;
                    }
                }
            }
        }
    }

    private void showDeleteDialog() {
        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);
        deleteDialog.setMessage(R.string.delete);
        deleteDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After the trainer is forgotten the adapter drops the pinned row, and the scanned
                // list is reloaded without filtering, so the trainer can reappear as an ordinary
                // row.
                DeviceUtility.disconnectTrainer(ScanTrainerActivity.this);
                DeviceSharedPreferences.deleteTrainer(ScanTrainerActivity.this);
                bHasTrainer = false;
                mDeviceList = mBLEScanner.getScannedCustomDevices();
                mAdapter.notifyDataSetChanged();
            }
        });
        deleteDialog.setNegativeButton(R.string.cancel, null);
        deleteDialog.create().show();
    }

    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Example: with a saved trainer and 3 scanned devices there are 4 rows; before any
            // scan arrives the single pinned row is still shown.
            if (bHasTrainer) {
                if (mDeviceList != null) {
                    return mDeviceList.size() + 1;
                } else {
                    return 1;
                }
            } else {
                if (mDeviceList != null) {
                    return mDeviceList.size();
                } else {
                    return 0;
                }
            }
        }

        @Override
        public BLEDevice getItem(int position) {
            if (mDeviceList != null) {
                if (!bHasTrainer) {
                    return mDeviceList.get(position);
                } else {
                    // With a saved trainer, position 0 falls through to null, and position 2 maps
                    // to mDeviceList.get(1).
                    if (position > 0) {
                        return mDeviceList.get(position - 1);
                    }
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids; clicks rely on position alone.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ScanTrainerActivity.this).inflate(R.layout.item_scandevice, null);
            }
            ImageButton imgBtn = (ImageButton) convertView.findViewById(R.id.ConnectionStateIcon);
            // Set on every call because convertView may be reused from a scanned row or from the
            // pinned row.
            imgBtn.setVisibility(bHasTrainer && (position == 0) ? View.VISIBLE : View.GONE);
            if (bHasTrainer && position == 0) {
                // The pinned row shows the current connection state each time it is drawn, and the
                // listener updates it in between.
                imgBtn.setImageResource(BLEGateway.IsTrainerConnected() ? R.drawable.icn_link : R.drawable.icn_unlink);
                mTrainerConnectionStateIcon = imgBtn;
                ((TextView) convertView.findViewById(R.id.ScanDeviceItemText)).setText(DeviceSharedPreferences.readTrainer(ScanTrainerActivity.this).name);
            } else {
                if (mDeviceList != null) {
                    ((TextView) convertView.findViewById(R.id.ScanDeviceItemText)).setText(getItem(position).device.getName());
                }
            }
            return convertView;
        }
    }
}
