/*
 * Lists the three device slots (trainer, heart-rate monitor, CSC sensor), each with the name of
 * the device saved for it, and opens the matching setup screen when a row is tapped. onCreate
 * builds the toolbar and the fixed row titles once. The list is rebuilt from
 * DeviceSharedPreferences on every onResume, so a device picked on a scan screen shows up after
 * returning. Rows are matched to screens by comparing the row's title text with the stored titles.
 */
package com.belleria.workoutplus.device;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belleria.sportmanager.ble.BLEDevice;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.InfoAdapter;
import com.belleria.workoutplus.view.MyAppActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class MyDeviceActivity extends MyAppActivity implements AdapterView.OnItemClickListener{
	private static final String TAG = "Tool_" + MyDeviceActivity.class.getSimpleName();

	private Resources mResources;

	private ArrayList<String> mItemTitles;

	private ListView mListView;
	/**
	 * Replaced in init and then cleared and refilled by each updateUI; the adapter reads rows from
	 * it, and onItemClick uses it to look them up.
	 */
	private ArrayList<HashMap<String, String>> mlist = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mydevice);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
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
		// Refreshing here rather than in onCreate picks up devices saved by the screens started
		// from this list.
		updateUI();
	}

	/**
	 * The toolbar's own title is blanked in onCreate, so titles are written to the custom TextView
	 * instead. This needs setContentView to have run first.
	 */
	@Override
	public void setTitle(int titleRes) {
		((TextView) findViewById(R.id.tvToolbarTitle)).setText(titleRes);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	private void findContentView(){
		mListView = (ListView) findViewById(R.id.MyDeviceList);
	}
	
	private void init(){
		setTitle(R.string.setting_devices);
		mResources = getResources();
		mListView.setOnItemClickListener(this);
		mlist = new ArrayList<HashMap<String, String>>();
		
		mItemTitles = new ArrayList<String>();
		// The order here fixes the indexes 0 to 2 used by updateUI and onItemClick.
		mItemTitles.add(mResources.getString(R.string.MyDevice_Title_Trainer));
		mItemTitles.add(mResources.getString(R.string.MyDevice_Title_HRM));
		mItemTitles.add(mResources.getString(R.string.MyDevice_Title_CSC));
	}

	private void updateUI() {
		Log.v(TAG, "[updateUI]");

		mlist.clear();

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("title_text", mItemTitles.get(0));
		// A null name means no device is saved for the slot; the row then has only its title and
		// no content_text1 entry.
		BLEDevice.saved data = DeviceSharedPreferences.readTrainer(this);
		String temp_text = data.name;
		if (temp_text != null)
			map.put("content_text1", temp_text);
		mlist.add(map);
		
		map = new HashMap<String, String>();
		map.put("title_text", mItemTitles.get(1));
		data = DeviceSharedPreferences.readHRM(this);
		temp_text = data.name;
		if (temp_text != null)
			map.put("content_text1", temp_text);
		mlist.add(map);
		
		
		map = new HashMap<String, String>();
		map.put("title_text", mItemTitles.get(2));
		data = DeviceSharedPreferences.readCSC(this);
		temp_text = data.name;
		if (temp_text != null)
			map.put("content_text1", temp_text);
		mlist.add(map);

		// A new adapter is set on each resume instead of notifying the old one.
		mListView.setAdapter(new InfoAdapter(this, mlist));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows are dispatched by title rather than by position, so reordering the rows in updateUI
		// keeps each row opening the right screen.
		String title = mlist.get(position).get("title_text");
		if (title != null) {
			if (title.equals(mItemTitles.get(0)))
				startActivity(new Intent(this, TrainerActivity.class));
			else if (title.equals(mItemTitles.get(1)))
				startActivity(new Intent(this, ScanHrmActivity.class));
			else if (title.equals(mItemTitles.get(2)))
				startActivity(new Intent(this, ScanCscActivity.class));
		}
	}
}
