/*
 * Shows heart-rate monitors found by a Bluetooth scan and lets the user pick one. init starts the
 * scan through the helper and schedules a runnable that, once per second, copies the helper's
 * scanned devices into the list field and redraws the adapter. Tapping a row saves that device as
 * the heart-rate monitor, asks the helper to connect and closes the screen. onDestroy stops both
 * the scan and the polling.
 */
package com.belleria.workoutplus.device;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belleria.sportmanager.ble.BLEGateway;
import com.belleria.sportmanager.ble.HrmHelper;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.view.MyAppActivity;

import java.util.ArrayList;

public class ScanHrmActivity extends MyAppActivity {
    private static final String TAG = "Tool_" + ScanHrmActivity.class.getSimpleName();

    /**
     * Replaced on each refresh tick; stays null until the first tick, which the adapter treats as
     * an empty list.
     */
    private ArrayList<BluetoothDevice> mDeviceList = null;
    private Handler mHandler = null;
    private Runnable mRefresh = null;
    /**
     * Polling period in milliseconds for the refresh runnable.
     */
    private int RefreshInterval = 1000;
    private ListView mListView = null;
    private ProgressBar mProgressBar = null;
    private MyAdapter mAdapter = null;
    private HrmHelper mHrmHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanhrm);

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
        // Removing the callback ends the self-reposting refresh loop, which would otherwise keep
        // touching the adapter after the screen is gone.
        if (mHrmHelper != null) mHrmHelper.stopScan();
        if (mHandler != null && mRefresh != null) mHandler.removeCallbacks(mRefresh);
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
        mListView = (ListView) findViewById(R.id.scanHrmList);
        mProgressBar = (ProgressBar) findViewById(R.id.scanHrmScanning);
    }

    private void init() {
        mHrmHelper = BLEGateway.getHrmHelper(this);
        // Scanning starts before the availability check; with no Bluetooth adapter the spinner is
        // hidden so the screen does not look like it is still searching.
        mHrmHelper.startScan();
        if (!mHrmHelper.isBluetoothAdapterAvailable()) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        mHandler = new Handler();
        mRefresh = new Runnable() {
            @Override
            public void run() {
                mDeviceList = mHrmHelper.getScannedDevices();
                mAdapter.notifyDataSetChanged();
                // Reposts itself, so the list keeps refreshing every second until onDestroy
                // removes it.
                mHandler.postDelayed(mRefresh, RefreshInterval);
            }
        };
        // The first run is a second away on this thread, so mAdapter, assigned further down in
        // init, already exists when the runnable first touches it.
        mHandler.postDelayed(mRefresh, RefreshInterval);

        ((TextView) findViewById(R.id.tvToolbarTitle)).setText(R.string.MyDevice_Title_HRM);
        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice btDevice = mAdapter.getItem(position);
                // The choice is saved before connecting, and finish runs right after connect, so
                // the connection result is not awaited on this screen.
                DeviceSharedPreferences.saveHRM(ScanHrmActivity.this, btDevice);
                // Start to connect
                mHrmHelper.connect(btDevice);
                finish();
            }
        });
    }

    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (mDeviceList != null) {
                return mDeviceList.size();
            } else {
                return 0;
            }
        }

        @Override
        public BluetoothDevice getItem(int position) {
            if (mDeviceList != null) {
                return mDeviceList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids; the click listener works from the position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ScanHrmActivity.this).inflate(R.layout.item_scandevice, null);
            }
            // Before the first refresh tick there are no rows, so this guard only matters for an
            // empty list.
            if (mDeviceList != null) {
                ((TextView) convertView.findViewById(R.id.ScanDeviceItemText)).setText(getItem(position).getName());
            }
            return convertView;
        }
    }
}
