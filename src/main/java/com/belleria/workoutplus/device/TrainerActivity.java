/*
 * Shows the saved trainer's details as a list of title/content rows and opens the matching setting
 * screen when a row is tapped. updateUI rebuilds every row from DeviceSharedPreferences and the
 * live BLEGateway state. It runs on each resume, after a broadcast carrying a firmware-version or
 * data-smooth extra, and after the data-smooth dialog closes. Which rows appear depends on the
 * trainer type, so onItemClick tells rows apart by their title text rather than by position.
 * findContentView must run before init, because init attaches the click listener to the list it
 * finds.
 */
package com.belleria.workoutplus.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belleria.sportmanager.ble.BLEDevice;
import com.belleria.sportmanager.ble.BLEGateway;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.InfoAdapter;
import com.belleria.workoutplus.view.MyAppActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class TrainerActivity extends MyAppActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "Tool_TrainerActivity";

    private BroadcastReceiver mReceiver;

    private Resources mResources;
    private ListView mListView;
    /**
     * Row models handed to InfoAdapter: each map holds "title_text" and, when known,
     * "content_text1", in the same order as the rows on screen.
     */
    private ArrayList<HashMap<String, String>> mlist = new ArrayList<>();
    /**
     * Filled in init in a fixed order (device, firmware, wheel size, data smooth, spin down);
     * updateUI picks titles by these indexes 0 to 4.
     */
    private ArrayList<String> mItemTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mydevice);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        findContentView();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Balances the registerReceiver call in init, which runs once per onCreate.
        unregisterReceiver(mReceiver);
    }

    @Override
    public void setTitle(int titleId) {
        // onCreate blanks the toolbar's built-in title, so titles are shown in this separate
        // TextView instead.
        TextView tvTitle = findViewById(R.id.tvToolbarTitle);
        tvTitle.setText(titleId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void findContentView() {
        mListView = findViewById(R.id.MyDeviceList);
    }

    private void init() {
        setTitle(R.string.MyDevice_Title_Trainer);

        mResources = getResources();

        mListView.setOnItemClickListener(this);

        mlist = new ArrayList<>();

        mItemTitles = new ArrayList<>();
        mItemTitles.add(mResources.getString(R.string.MyDevice_Title_Trainer));
        mItemTitles.add(mResources.getString(R.string.MyDevice_Title_Trainer_Firmware));
        mItemTitles.add(mResources.getString(R.string.MyDevice_Title_Trainer_WheelSize));
        mItemTitles.add(mResources.getString(R.string.MyDevice_Title_Trainer_DataSmooth));
        mItemTitles.add(mResources.getString(R.string.MyDevice_Title_Trainer_SpinDown));

        // The extras' values are only logged: either one just triggers a refresh that rereads
        // everything from preferences and the gateway. The firmware extra is checked first, so an
        // intent carrying both refreshes once, and an intent with neither does nothing.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String fwVer = intent.getStringExtra("Firmware.Version");
                if (null != fwVer) {
                    Log.d(TAG, "[onReceive]Firmware version: " + fwVer);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUI();
                        }
                    });
                    return;
                }

                boolean[] dataSmooth = intent.getBooleanArrayExtra("Data.Smooth");
                if (null != dataSmooth) {
                    Log.d(TAG, "[onReceive]Data smooth enabled: " + dataSmooth[0]);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUI();
                        }
                    });
                    return;
                }
            }
        };
        // Only broadcasts with this exact action reach the receiver above.
        registerReceiver(mReceiver, new IntentFilter("com.belleria.workoutplus.broadcast"));
    }

    private void updateUI() {
        Log.v(TAG, "[updateUI]");

        // Clearing first keeps rows from piling up across repeated refreshes.
        mlist.clear();

        HashMap<String, String> map;

        BLEDevice.saved sTrainer = DeviceSharedPreferences.readTrainer(this);

        // Device name
        map = new HashMap<>();
        map.put("title_text", mItemTitles.get(0));
        String deviceName = sTrainer.name;
        if (null != deviceName)
            map.put("content_text1", deviceName);
        mlist.add(map);

        // Firmware version (NOZA-N1 / MAGENE / NOZA-ONE)
        if ((sTrainer.type == 181016)
                || (sTrainer.type == 190618)
                || (sTrainer.type == 210824)) {
            // Only the saved types 181016, 190618 and 210824 get a firmware row; these are codes
            // TrainerFilter returns from its name checks. An unknown version still shows the row,
            // just with no content text.
            map = new HashMap<>();
            map.put("title_text", mItemTitles.get(1));
            String fwVer = DeviceSharedPreferences.readTrainerFirmwareVersion(this);
            if (null != fwVer)
                map.put("content_text1", fwVer);
            mlist.add(map);
        }

        // Wheel size
        int wd = DeviceSharedPreferences.readTrainerWheelSize(this);
        // A stored size of zero or less counts as unset and hides the row entirely.
        if (wd > 0) {
            map = new HashMap<>();
            map.put("title_text", mItemTitles.get(2));
            map.put("content_text1", String.valueOf(wd));
            mlist.add(map);
        }

        // MAGENE / NOZA-ONE only settings
        if ((sTrainer.type == 190618)
                || (sTrainer.type == 210824)) {
            // Data smooth
            map = new HashMap<>();
            map.put("title_text", mItemTitles.get(3));
            String dataSmooth = null;
            // State 1 shows ON, -1 shows OFF and 0 shows the updating text; any other value, or no
            // connected trainer, leaves the row without content text.
            if (BLEGateway.IsTrainerConnected()) {
                int state = BLEGateway.getTrainerDataSmooth();
                switch (state) {
                    case 1:
                        dataSmooth = "ON";
                        break;
                    case -1:
                        dataSmooth = "OFF";
                        break;
                    case 0:
                        dataSmooth = mResources.getString(R.string.MyDevice_Firmware_Updating);
                        break;
                }
            }
            if (null != dataSmooth)
                map.put("content_text1", dataSmooth);
            mlist.add(map);

            // Spin down
            map = new HashMap<>();
            // The spin-down row never has content text; it exists only so tapping it opens
            // SpinDownActivity.
            map.put("title_text", mItemTitles.get(4));
            mlist.add(map);
        }

        // A fresh adapter is set on each refresh, so the list always reflects the rebuilt mlist.
        mListView.setAdapter(new InfoAdapter(this, mlist));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;

        BLEDevice.saved sTrainer = DeviceSharedPreferences.readTrainer(this);
        String deviceName = sTrainer.name;

        // Comparing against the same resource strings used in init keeps this working whichever
        // optional rows are hidden. Firmware and wheel-size screens open only when a trainer name
        // is saved; the device row opens the scan screen either way.
        String titleText = mlist.get(position).get("title_text");
        if (null != titleText) {
            if (titleText.equals(mResources.getString(R.string.MyDevice_Title_Trainer))) {
                intent = new Intent(this, ScanTrainerActivity.class);
                startActivity(intent);
            } else if (titleText.equals(mResources.getString(R.string.MyDevice_Title_Trainer_Firmware))) {
                if (null != deviceName) {
                    intent = new Intent(this, TrainerFirmwareActivity.class);
                    startActivity(intent);
                }
            } else if (titleText.equals(mResources.getString(R.string.MyDevice_Title_Trainer_WheelSize))) {
                if (null != deviceName) {
                    intent = new Intent(this, WheelSizeActivity.class);
                    startActivity(intent);
                }
            } else if (titleText.equals(mResources.getString(R.string.MyDevice_Title_Trainer_DataSmooth))) {
                setDataSmooth();
            } else if (titleText.equals(mResources.getString(R.string.MyDevice_Title_Trainer_SpinDown))) {
                intent = new Intent(this, SpinDownActivity.class);
                startActivity(intent);
            }
        }
    }

    private void setDataSmooth() {
        Log.v(TAG, "[setDataSmooth]");

        // Nothing happens on tap while no trainer is connected.
        if (!BLEGateway.IsTrainerConnected())
            return;

        final int status = BLEGateway.getTrainerDataSmooth();
        // Status 0 is the same state updateUI shows as updating, so no dialog is offered then.
        if (status != 0) { // NOT updating
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.MyDevice_Title_Trainer_DataSmooth);
            // Maps the gateway state to a list index: status 1 preselects index 0 (ON); -1, or any
            // other non-zero value, preselects index 1 (OFF).
            final int defaultSelection = status == 1? 0 : 1; // 1: ON, -1: OFF
            builder.setSingleChoiceItems(new String[]{"ON", "OFF"}, defaultSelection,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A command is sent only when the choice differs from the current
                            // state, e.g. status 1 with OFF picked sends false. Picking the
                            // current value just closes the dialog, and so does any choice when
                            // status is neither 1 nor -1.
                            if ((status == 1) && (which == 1)) { // 1: ON, -1: OFF
                                BLEGateway.setTrainerDataSmooth(false);
                            } else if ((status == -1) && (which == 0)) { // 1: ON, -1: OFF
                                BLEGateway.setTrainerDataSmooth(true);
                            }
                            dialog.dismiss();
                            // Refreshes so the row shows the state the gateway reports after the
                            // change.
                            updateUI();
                        }
                    });
            builder.create().show();
        }
    }
}
