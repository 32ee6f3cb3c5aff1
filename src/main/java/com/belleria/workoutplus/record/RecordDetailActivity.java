/*
 * Shows one recorded workout: a header with start period, moving time, distance and a type icon,
 * above a tabbed pager. The record arrives as the "MyData" intent extra and fills the header. A
 * background thread then reloads the full record by trackID and posts message 1, and the pager is
 * built from that copy on the handler's thread. The activity also binds LocalService. While the
 * record has no successful sync entry, an upload listener re-reads the sync log and posts message
 * 4 to hide the sync action and refresh the summary tab.
 */
package com.belleria.workoutplus.record;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.data.PartyData;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.SyncLog;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.go.GoActivity;
import com.belleria.workoutplus.view.CustomViewPager;
import com.belleria.workoutplus.view.MyAppActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class RecordDetailActivity extends MyAppActivity {
	/* views */

	private Menu menu;

	/* instance variables */
	public RecordData data_;
	/**
	 * Sync time from the sync log, or -1 while no successful entry exists. It controls the sync
	 * action's visibility and whether the upload listener is registered.
	 */
	public long syncTime = -1;
	/**
	 * Created with the activity on the main thread, so messages from the loader thread and the
	 * upload callback are handled there. Message 1 builds the pager once the full record is
	 * loaded; message 4 follows a confirmed sync.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				findContentView(data_);
				break;
			case 4:
				if (syncTime != -1) {
					// Uses the menu stored by onCreateOptionsMenu.
					menu.findItem(R.id.action_sync_record).setVisible(false);
				}
				// The summary page may not be created at this moment; getFragment then returns
				// null and the refresh is skipped.
				Fragment summary = viewPagerAdapter.getFragment(0);
				if (summary != null) {
					((RecordSummaryFragment) summary).refreshSyncTime();
				}
				break;

			}
		}
	};

	private LocalService mService;
	/**
	 * Set true on connect and false on disconnect or in uninit; checked before unregistering
	 * inside the upload callback.
	 */
	private boolean mbBindService = false; // 是否已綁定service

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = ((LocalService.LocalBinder) service).getService();
			mbBindService = true;

			Log.d(TAG, "LocalService onServiceConnected");
			// A listener is registered only while the record is unsynced; a record already synced
			// when the binding completes gets none.
			if (syncTime == -1) {
				mService.setUploadListener(new LocalService.UploadListener() {
					@Override
					public void uploadFinished(boolean success) {
						// The sync log is re-read after every finished upload, whatever the
						// success flag. Only when a sync time is found for this record does it
						// stop listening and notify the handler.
						getSyncTime();
						if (syncTime != -1) {
							if (mbBindService) {
								mService.unRegisterUploadListener();
							}

							Message message2 = new Message();
							message2.what = 4;
							mHandler.sendMessage(message2);
						}
					}
				});
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mbBindService = false;
		}
	};

	/* methods */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_recorddetail);

		// --- start setting toolBar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The toolbar title is left empty because titles are shown in tvToolbarTitle, which both
		// setTitle overrides write to.
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// --- end setting toolBar

		// ---- titleTextView Marquee
		TextView tvToolbarTitle = (TextView) findViewById(R.id.tvToolbarTitle);
		// Marquee scrolling runs only on a selected or focused single-line TextView; a repeat
		// limit of -1 repeats it without end.
		tvToolbarTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		tvToolbarTitle.setFocusable(true);
		tvToolbarTitle.setFocusableInTouchMode(true);
		tvToolbarTitle.requestFocus();
		tvToolbarTitle.setSingleLine(true);
		tvToolbarTitle.setSelected(true);
		tvToolbarTitle.setMarqueeRepeatLimit(-1);
		// ---- end titleTextView Marquee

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
	public void setTitle(int titleId) {
		TextView tvToolbarTitle = (TextView) findViewById(R.id.tvToolbarTitle);
		tvToolbarTitle.setText(titleId);
	}

	@Override
	public void setTitle(CharSequence title) {
		TextView tvToolbarTitle = (TextView) findViewById(R.id.tvToolbarTitle);
		tvToolbarTitle.setText(title);
	}

	private void init() {
		// Must be set before readRecord and before the options menu is built, since both read
		// data_.
		data_ = (RecordData) getIntent().getExtras().get("MyData");
		getSyncTime();
		// The binding lasts for the activity's lifetime; uninit, called from onDestroy, unbinds
		// it.
		bindService(new Intent(this, LocalService.class), mConnection,
				Context.BIND_AUTO_CREATE);

		readRecord(data_);

	}

	/**
	 * Reads the sync time of this record from the sync log, if it was synced successfully.
	 */
	private void getSyncTime() {
		List<SyncLog> syncLogList = DataBaseUtils.querySyncLog(this,
				String.valueOf(data_.trackID), 0, "X");

		if (syncLogList != null && !syncLogList.isEmpty()) {
			// Only the first returned entry is checked. A non-zero status leaves syncTime
			// unchanged, so this method never resets it to -1.
			if (syncLogList.get(0).status == 0) {
				syncTime = syncLogList.get(0).syncTime;
			}
		}

	}

	private void readRecord(final RecordData record) {
		View layoutInfo = findViewById(R.id.layoutInfo);
		ImageView ivImg=(ImageView)layoutInfo.findViewById(R.id.iv_img);
		TextView durationTV = (TextView) layoutInfo.findViewById(R.id.durationTV);
		TextView distanceTV = (TextView) layoutInfo.findViewById(R.id.distanceTV);
		TextView tvTitle = (TextView) layoutInfo.findViewById(R.id.tv_title);

		Calendar c = Calendar.getInstance();
		// The header is filled from the record passed in from the intent, not from the database
		// copy loaded below.
		c.setTime(record.startTime);
		tvTitle.setText(getPeriodString(c));
		durationTV.setText(Utils.getDuration(record.movingTime));
		distanceTV.setText(Utils.getFormatDistance_Value(record.distance) + " " + Utils.getFormatDistance_Unit(record.distance));

		// Icon precedence: a training item wins over a route, and a record with neither gets the
		// free-ride icon.
		if(record.trainingItemID!=-1){
			ivImg.setImageResource(R.drawable.icn_menu_workout);
		}else if(record.routeID!=null){
			ivImg.setImageResource(R.drawable.img_path);
		}else{
			ivImg.setImageResource(R.drawable.img_freeride);
		}
		
		
		// The database read runs off the main thread. It replaces data_ with the record loaded by
		// trackID, and the pager is built from that record.
		new Thread() {
			@Override
			public void run() {

				DatabaseHelper mDBHelper = new DatabaseHelper(RecordDetailActivity.this);
				data_ = mDBHelper.readRecordDataForTrackID(record.trackID);

				System.out.println("recordData.totalTime = " + data_.totalTime);
				System.out.println("recordData.movingTime = " + data_.movingTime);
				System.out.println("recordData.mLapDataList.size() = " + data_.mLapDataList.size());
				System.out.println("recordData.mLocationList.size() = " + data_.mLocationList.size());

				Message message = new Message();
				message.what = 1;
				// Hands control back to mHandler, where case 1 builds the pager from the new
				// data_.
				mHandler.sendMessage(message);

			}
		}.start();

	}

	private String getPeriodString(Calendar record) {
		int hour = record.get(Calendar.HOUR_OF_DAY);
		String period;
		// Hours are grouped as 0–5, 6–11, 12–17, and 18–23 as night. A 14:30 start gives hour 14
		// and the afternoon string.
		if (hour >= 0 && hour <= 5) {
			period = getString(R.string.period_ride_earlymorning);
		} else if (hour >= 6 && hour <= 11) {
			period = getString(R.string.period_ride_morning);
		} else if (hour >= 12 && hour <= 17) {
			period = getString(R.string.period_ride_afternoon);
		} else {
			period = getString(R.string.period_ride_night);
		}
		return period;
	}

	private void findContentView(RecordData record) {

		viewPager = (CustomViewPager) findViewById(R.id.viewpager);
		// The adapter puts the record into each page's arguments and bases its page count on
		// data_.routeID.
		viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(),
				record);
		viewPager.setAdapter(viewPagerAdapter);

		tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
		// getPageIcons has four entries and the pager has three or four tabs, so each tab index
		// has an icon. Tabs show only icons because getPageTitle returns null for every position.
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			tabLayout.getTabAt(i).setIcon(viewPagerAdapter.getPageIcons()[i]);
		}
	}

	private void findContentView() {

	}

	private void setViewListener() {

	}

	/**
	 * Unregisters the listener when the service was reached, and always unbinds the binding made
	 * in init.
	 */
	private void uninit() {
		if (mService != null) {
			mService.unRegisterUploadListener();
		}
		unbindService(mConnection);
		mbBindService = false;
		Log.d(TAG, "LocalService unbindService");

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	CustomViewPager viewPager;
	RecordDetailActivity.ViewPagerAdapter viewPagerAdapter;
	TabLayout tabLayout;

	@SuppressWarnings("deprecation")
	public class ViewPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Summary, charts and laps are always shown; a fourth route page is added when the
		 * activity's data_ has a routeID.
		 */
		private int NUM_ITEMS = 3;
		/**
		 * Pages currently created, keyed by position. getItem fills it and destroyItem clears it,
		 * so handler case 4 finds the summary only while it exists.
		 */
		HashMap<Integer, Fragment> mPageReferenceMap = new HashMap<Integer, Fragment>();

		/**
		 * One bundle shared by every page, holding the record under "MyData_detail", the key
		 * RecordChartTimeFragment reads.
		 */
		Bundle bundle = new Bundle();

		public ViewPagerAdapter(FragmentManager fm, RecordData record) {
			super(fm);
			bundle.putSerializable("MyData_detail", record);
			if (data_.routeID != null) {
				NUM_ITEMS = 4;
			}
		}

		// Returns total number of pages
		@Override
		public int getCount() {
			return NUM_ITEMS;
		}

		// Returns the fragment to display for that page
		@Override
		public Fragment getItem(int position) {

			Fragment fragment = null;

			if (position == 0) {
				fragment = RecordSummaryFragment.newInstance(bundle);
			} else if (position == 1) {
				fragment = RecordChartTimeFragment.newInstance(bundle);
			} else if (position == 2) {
				fragment = RecordRoundFragment.newInstance(bundle);
			} else if (position == 3) {
				fragment = RecordRouteFragment.newInstance(bundle);
			}

			mPageReferenceMap.put(position, fragment);

			return fragment;
		}

		public int[] getPageIcons() {
			return new int[] { R.drawable.selector_page_overview,
					R.drawable.selector_page_graph,
					R.drawable.selector_page_turns,
					R.drawable.selector_page_path };
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			mPageReferenceMap.remove(position);
		}

		public Fragment getFragment(int key) {
			return mPageReferenceMap.get(key);
		}

		// Returns the page title for the top indicator
		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0)
				return null;
			else if (position == 1)
				return null;
			else if (position == 2)
				return null;
			else
				return null;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_record, menu);
		// --- add custom context menu

			this.menu = menu;
			// The challenge action starts hidden. A route record shows it only when
			// routeCompletionRate is at least 100 and the route is still stored locally; a
			// training record shows it when its item still exists.
			menu.findItem(R.id.action_challenge).setVisible(false);
			if(data_.routeID!=null){
				if (data_.routeCompletionRate >= (float) 100.0) {
					MyRoute myRoute = DataBaseUtils.readMyRoute(this, data_.routeID);
					if (myRoute != null) {
						menu.findItem(R.id.action_challenge).setVisible(true);
					}
				}
			}else if(data_.trainingItemID!=-1){
				
				if (DataBaseUtils.cheakDataidExist(this, data_.trainingItemID)) {
					menu.findItem(R.id.action_challenge).setVisible(true);
				}
			}

			// 發送紀錄
			menu.findItem(R.id.action_sync_record).setVisible(false);
			// The manual sync action appears only for a logged-in party with auto upload on and no
			// sync time for this record. Handler case 4 hides it again once a sync is confirmed.
			PartyData mParty = DataBaseUtils.queryParty_name(this, "Belleria");
			if (mParty != null && mParty.isLoginStatus()) {
				if (mParty.isAutoUpload()) {
					if (syncTime != -1) {
						menu.findItem(R.id.action_sync_record).setVisible(false);
					} else {
						menu.findItem(R.id.action_sync_record).setVisible(true);

					}
				}
			}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem Item) {
		if (Item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (Item.getItemId() == R.id.action_challenge) {

			Intent intent = new Intent(this, GoActivity.class);
			Bundle bundle = new Bundle();
			// The replay bundle carries either the plan id and accessories or the route id and
			// type, with the same training-before-route precedence as the header icon. It also
			// carries the trackID and ChallengeMode ON, and this activity then finishes.
			if(data_.trainingItemID!=-1){
				Plan myPlan = (Plan) DataBaseUtils.queryDataFromId(this,data_.trainingItemID).get(0);
				
				if (myPlan!=null) {
					bundle.putLong("Plan_Id",myPlan.getId());
					bundle.putString("Accessories",myPlan.getAccessoriesType());
				}
			}else if(data_.routeID!=null){
				
				MyRoute myRoute=null;
				myRoute = DataBaseUtils.readMyRoute(this, data_.routeID);
				if (myRoute != null) {
					bundle.putString("_id", myRoute.getId());
					bundle.putString("_type",myRoute.getType());
				
				}
			}
			bundle.putLong("TrackID", data_.trackID);
			bundle.putString("ChallengeMode", GoActivity.ChallengeMode.ON.name());
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			
		} else if (Item.getItemId() == R.id.action_sync_record) {

			// Ask the service to upload this record again
			long trackID = data_.trackID;
            Bundle bundles = new Bundle();
            bundles.putLong("trackID", trackID);
            bundles.putString("sourceType", "X");
            Intent intent = new Intent(RecordDetailActivity.this, LocalService.class);
            intent.putExtras(bundles);
            // The service is started with the RE_UPLOAD_LOG action and this record's trackID. This
            // screen learns the outcome only through the upload listener, which exists only if the
            // record was unsynced when the binding completed.
            intent.setAction("RE_UPLOAD_LOG");

            startService(intent);
		}
		return super.onOptionsItemSelected(Item);
	}

}
