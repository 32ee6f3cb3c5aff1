/*
 * Scan screen for CSC sensors. On create it gets a CscHelper from BLEGateway, starts a scan, and
 * polls the helper's scanned-device list every RefreshInterval ms on the main thread to refresh
 * the list view. Tapping a device saves it with DeviceSharedPreferences, asks the helper to
 * connect and closes the screen. onDestroy stops the scan and removes the pending refresh so
 * polling ends with the activity.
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
import com.belleria.sportmanager.ble.CscHelper;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.view.MyAppActivity;

import java.util.ArrayList;

public class ScanCscActivity extends MyAppActivity {
    private static final String TAG = "Tool_" + ScanCscActivity.class.getSimpleName();

    /**
     * Null until the first refresh tick; the adapter treats null as an empty list.
     */
    private ArrayList<BluetoothDevice> mDeviceList = null;

    private ListView mListView;
    private ProgressBar mProgressBar;

    private CscHelper mCscHelper;

    private Handler mHandler = null;
    private Runnable mRefresh = null;
    /**
     * Polling period in milliseconds for mRefresh.
     */
    private int RefreshInterval = 1000;

    private MyAdapter mAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scancsc);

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
        if (mCscHelper != null)
            mCscHelper.stopScan();
        if (mHandler != null && mRefresh != null) {
            mHandler.removeCallbacks(mRefresh);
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
        mListView = (ListView) findViewById(R.id.scanCscList);
        mProgressBar = (ProgressBar) findViewById(R.id.scanCscScanning);
    }

    private void init() {
        mCscHelper = BLEGateway.getCscHelper(this);
        mCscHelper.startScan();
        // The scan is still requested; only the spinner is hidden when no Bluetooth adapter is
        // available.
        if (!mCscHelper.isBluetoothAdapterAvailable()) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        // The Handler is created on the main thread, so the refresh runs there and can touch
        // views.
        mHandler = new Handler();
        mRefresh = new Runnable() {
            @Override
            public void run() {
                // Each tick swaps in the helper's current list and redraws.
                mDeviceList = mCscHelper.getScannedDevices();
                // mAdapter is set further down in init, but the first run comes RefreshInterval
                // later on the same thread, so it is assigned by then.
                mAdapter.notifyDataSetChanged();
                // Reschedules itself; only removeCallbacks in onDestroy ends the loop.
                mHandler.postDelayed(mRefresh, RefreshInterval);
            }
        };
        mHandler.postDelayed(mRefresh, RefreshInterval);

        ((TextView) findViewById(R.id.tvToolbarTitle)).setText(R.string.MyDevice_Title_CSC);

        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The device is saved before connecting, so the slot is recorded even if the
                // connection fails.
                BluetoothDevice device = mAdapter.getItem(position);
                DeviceSharedPreferences.saveCSC(ScanCscActivity.this, device);
                mCscHelper.connect(device);
                // Returns to the previous screen; when that is MyDeviceActivity, its onResume
                // shows the newly saved name.
                finish();
            }
        });
    }

    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return (mDeviceList != null) ? mDeviceList.size() : 0;
        }

        @Override
        public BluetoothDevice getItem(int position) {
            // Assumes a valid position whenever the list is set, since getCount bounds the
            // positions the list view asks for.
            return (mDeviceList != null) ? mDeviceList.get(position) : null;
        }

        @Override
        public long getItemId(int id) {
            // Every row reports id 0; rows are identified by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row view when one is given and only inflates a new one otherwise.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(ScanCscActivity.this);
                view = inflater.inflate(R.layout.item_scandevice, null);
            }
            if (mDeviceList != null) {
                TextView textView = (TextView) view.findViewById(R.id.ScanDeviceItemText);
                BluetoothDevice device = getItem(position);
                textView.setText(device.getName());
            }
            return view;
        }
    }
}
