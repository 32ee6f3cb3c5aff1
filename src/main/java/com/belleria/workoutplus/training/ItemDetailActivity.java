/*
 * Shows one training plan as a chart drawn by TrainPaintView with a five-label Y axis, above three
 * tabs (summary, steps, past records) that all get the same Plan and TopicItems through
 * ViewPagerAdapter. onCreate finds the views and then runs init, which takes mPlan from
 * DataBaseUtils.queryData using the Plan in the intent extras. For week -1 plans init also picks
 * the first topic item, and in some cases it saves a snapshot of the chart as the plan's image
 * once layout is done. Which menu entries show depends on the plan type, the login state of the
 * "Belleria" party and the "ShowTeamRide" extra. The menu actions start a ride, return a team-ride
 * result to the caller, toggle favorite, open the editor, resync, or share a copy of the plan
 * file, all reading the mPlan and mTopicItems that init set.
 */
package com.belleria.workoutplus.training;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.PartyData;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.TopicItems;
import com.belleria.workoutplus.data.Topics;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.event.CreateEventActivity;
import com.belleria.workoutplus.go.GoActivity;
import com.belleria.workoutplus.ride.ImportActivity;
import com.belleria.workoutplus.setting.ThirdPartyActivity;
import com.belleria.workoutplus.training.addtrainingv2.AddTrainingV2Activity;
import com.belleria.workoutplus.view.CustomViewPager;
import com.belleria.workoutplus.view.MyAppActivity;
import com.belleria.workoutplus.view.TrainPaintView;

import java.io.File;
import java.util.List;

public class ItemDetailActivity extends MyAppActivity {
	public static final String TAG = ItemDetailActivity.class.getSimpleName();
	
	/**
	 * Chart of mPlan; its getMaxValue sets the Y-axis labels, and its drawing cache is the source
	 * of the image saved in init.
	 */
	TrainPaintView trainPaintView;
	TabLayout tabLayout;
    CustomViewPager viewPager;
    ViewPagerAdapter viewPagerAdapter;
    
    TextView tvTitle;
    
    // data
    private Plan mPlan;
    /**
     * Set only for plans whose week is -1; for other plans it stays null, which keeps the modify
     * entry hidden and makes go and team ride do nothing.
     */
    private TopicItems mTopicItems;

	/**
	 * Kept from onCreateOptionsMenu so checkModifyMenu and the favorite toggle can change items
	 * later; it is null until the menu is created.
	 */
	private Menu menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_itemdetail);

	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    // The toolbar's own title is blanked; visible titles go to the tvToolbarTitle view through
	    // the setTitle overrides.
	    toolbar.setTitle("");
	    setSupportActionBar(toolbar);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayShowHomeEnabled(true);
	    
	    // Views must be found before init, because init writes to trainPaintView, tvTitle and
	    // viewPager.
	    findContentView();
	    setViewListener();
	    
	    init();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		uninit();
	}

	private void findContentView() {
	    viewPager = (CustomViewPager) findViewById(R.id.viewpager);
	    tabLayout = (TabLayout) findViewById(R.id.tabs);
	    // Tab labels come from ViewPagerAdapter.getPageTitle once init sets the adapter.
	    tabLayout.setupWithViewPager(viewPager);

		trainPaintView = (TrainPaintView) findViewById(R.id.trainPaintView);
		// tvTitle is the Y-axis title written by setYAxisTitle, a different view from the
		// tvToolbarTitle that the setTitle overrides use.
		tvTitle = (TextView) findViewById(R.id.tvTitle);
	}
	
	

	@Override
	public void setTitle(int titleId) {
		// Looked up on each call instead of using the toolbar, whose built-in title was emptied in
		// onCreate.
		TextView tvTitle = (TextView) findViewById(R.id.tvToolbarTitle);
		tvTitle.setText(titleId);;
	}
	
	@Override
	public void setTitle(CharSequence title) {
		TextView tvTitle = (TextView) findViewById(R.id.tvToolbarTitle);
		tvTitle.setText(title);
	}
	
	private void init() {
		Bundle bundle = getIntent().getExtras();

        // Stays null unless the plan's week is -1, in which case it becomes the first item of the
        // first topic.
        TopicItems topicItems = null;
		if (bundle != null && bundle.containsKey("Plan")) {
			Plan plan = (Plan) bundle.getSerializable("Plan");
			// mPlan is the database result, while the week and topic checks below read the
			// intent's copy plan.
			mPlan = DataBaseUtils.queryData(this, plan);

            if (plan.getWeek() == -1) {
                List<Topics> topicsList = plan.getTopicsList();
                // Returning here also skips the chart, the axis labels and the adapter, so the
                // pager has no pages and mTopicItems stays null.
                if (topicsList == null || topicsList.isEmpty()) {
                    return;
                }

                List<TopicItems> topicItemsList = topicsList.get(0).getTopicItemsList();
                if (topicItemsList == null || topicItemsList.isEmpty()) {
                    return;
                }

                topicItems = topicItemsList.get(0);
            }
            mTopicItems = topicItems;
            trainPaintView.setData(mPlan);
            // A snapshot is taken when the caller passes a "SaveDataImage" extra, or when a "Self"
            // plan has no image yet.
            if (bundle.containsKey("SaveDataImage") || (mPlan.getType().contentEquals("Self") && TextUtils.isEmpty(mPlan.getImage()))) {
				// The capture waits for layout, because the view has no height before it is laid
				// out.
				trainPaintView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The listener is removed first because global layout fires again on later
						// layouts, and the snapshot should be taken only once.
						trainPaintView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						Log.d(TAG, "trainPaintView onGlobalLayout");

						// The bitmap is square, with a side of half the view's height; for example
						// a height of 600 gives a 300 by 300 image.
						int reqWidth = trainPaintView.getHeight() / 2;
						int reqHeight = trainPaintView.getHeight() / 2;

						// The drawing cache is enabled only for the capture and turned off right
						// after the scaled copy is made.
						trainPaintView.setDrawingCacheEnabled(true);
						Bitmap bitmap = Bitmap.createScaledBitmap(trainPaintView.getDrawingCache(), reqWidth, reqHeight, true);
						trainPaintView.setDrawingCacheEnabled(false);
						if (bitmap != null) {
							// The image is stored as base64 text under the plan id, and the
							// RefreshData broadcast lets listening screens reload.
							String strImage = Utils.encodeTobase64(bitmap);
							DataBaseUtils.updateDataImage(ItemDetailActivity.this, mPlan.getId(), strImage);

							Intent intent;
							intent = new Intent("com.belleria.workoutplus.action.RefreshData");
							sendBroadcast(intent);
						}
					}
				});
			}

            setYAxis(trainPaintView.getMaxValue());
            setYAxisTitle();
        }

	    // Runs even when there is no "Plan" extra, in which case both mPlan and mTopicItems are
	    // passed as null.
	    viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), mPlan, mTopicItems);
	    viewPager.setAdapter(viewPagerAdapter);
	}
	
	/**
	 * Writes 0, then three truncated quarter steps, then the truncated max. For example, max 250
	 * gives a gap of 62 and labels 0, 62, 124, 186, 250.
	 */
	private void setYAxis(float max) {
		TextView tvYAxis0 = (TextView) findViewById(R.id.tvYAxis0);
		TextView tvYAxis1 = (TextView) findViewById(R.id.tvYAxis1);
		TextView tvYAxis2 = (TextView) findViewById(R.id.tvYAxis2);
		TextView tvYAxis3 = (TextView) findViewById(R.id.tvYAxis3);
		TextView tvYAxis4 = (TextView) findViewById(R.id.tvYAxis4);
		
		tvYAxis0.setText(String.format("%d", 0));
		int gap = (int) ( (float) max / 4);
		tvYAxis1.setText(String.format("%d", gap * 1));
		tvYAxis2.setText(String.format("%d", gap * 2));
		tvYAxis3.setText(String.format("%d", gap * 3));
		tvYAxis4.setText(String.format("%d", (int) max));
	}

	/**
	 * "power" shows the FTP title and "hrm" the HR title; any other accessory type leaves the
	 * title as the layout set it.
	 */
	private void setYAxisTitle() {
		String type = mPlan.getAccessoriesType();
        if (type.contentEquals("power")) {
        	tvTitle.setText(R.string.profile_ftp);
        }
        else if (type.contentEquals("hrm")) {
        	tvTitle.setText(R.string.profile_hr);
        }
	}

    @Override
    protected void onResume() {
	    super.onResume();

	    // On the first resume the menu may not exist yet; checkModifyMenu then returns, and
	    // onCreateOptionsMenu runs it again once the menu exists.
	    checkModifyMenu();
    }

    /**
     * Only shows the modify entry, for "Self" plans that have a topic item, and never hides it
     * again; it returns early while the menu is null.
     */
    private void checkModifyMenu() {
		if (menu == null) {
			return;
		}

		if (!mPlan.getType().contentEquals("Self")) {
			return;
		}

		if (mTopicItems == null) {
			return;
		}

		menu.findItem(R.id.action_training_modify).setVisible(true);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_func, menu);
        this.menu = menu;

        // All three start hidden; nothing below shows team member or team ride again, and modify
        // is decided by checkModifyMenu.
        menu.findItem(R.id.action_teammember).setVisible(false);
        menu.findItem(R.id.action_teamride).setVisible(false);
		menu.findItem(R.id.action_training_modify).setVisible(false);

        String type = mPlan.getType();
        if (!type.contentEquals("X")) {
            menu.findItem(R.id.action_teamride).setVisible(false);
        }

		checkModifyMenu();

        // btn_navi_03 marks a favorite and btn_navi_05 a non-favorite, the same mapping the toggle
        // in onOptionsItemSelected uses.
        if (mPlan.isFavorite()) {
        	menu.findItem(R.id.action_addfavorite).setIcon(R.drawable.btn_navi_03);
        }
        else {
        	menu.findItem(R.id.action_addfavorite).setIcon(R.drawable.btn_navi_05);
        }

        // Sync is offered only for "Self" plans, and only when the "Belleria" party record exists
        // and reports a login.
        menu.findItem(R.id.action_sync_workout).setVisible(false);
        if (type.contentEquals("Self")) {
            PartyData partyData = DataBaseUtils.queryParty_name(this, "Belleria");
            if (partyData != null && partyData.isLoginStatus()) {
                menu.findItem(R.id.action_sync_workout).setVisible(true);
            }
        }

        menu.findItem(R.id.action_share).setVisible(true);

		Bundle bundle = getIntent().getExtras();
		// When the "ShowTeamRide" extra is true, go, favorite, sync and share are all hidden,
		// whatever was decided above.
		if (bundle.containsKey("ShowTeamRide") && bundle.getBoolean("ShowTeamRide") == true) {
			menu.findItem(R.id.action_go).setVisible(false);
			menu.findItem(R.id.action_addfavorite).setVisible(false);
			menu.findItem(R.id.action_sync_workout).setVisible(false);
			menu.findItem(R.id.action_share).setVisible(false);
		}
	
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

        else if (item.getItemId() == R.id.action_go || item.getItemId() == R.id.action_teamride) {
			if (item.getItemId() == R.id.action_teamride) {
				// When checkShouldGotoBelleriaLogin returns true, the method stops here without
				// building any intent.
				if (ThirdPartyActivity.checkShouldGotoBelleriaLogin(getSupportFragmentManager(), this)) {
					return super.onOptionsItemSelected(item);
				}
			}

			if (mTopicItems != null) {
				// The plan id is the text before the first underscore, so "42_3" gives 42. If it
				// does not parse, the empty catch below swallows the error and the tap does
				// nothing.
				String id = mTopicItems.getTopicsId();
				try {
					String[] fragment = id.split("_");
					long idLong = Long.valueOf(fragment[0]);
	
					Intent intent = null;
					if (item.getItemId() == R.id.action_go) {
						intent = new Intent(this, GoActivity.class);
					} else if (item.getItemId() == R.id.action_teamride) {
						intent = new Intent(this, CreateEventActivity.class);
					}
	
					// The "Accessories" extra is copied only when this activity received one.
					intent.putExtra("Plan_Id", idLong);
	
					Bundle bundle = getIntent().getExtras();
					if (bundle != null && bundle.containsKey("Accessories")) {
						intent.putExtra("Accessories", bundle.getString("Accessories"));
					}
	
	
	                if (item.getItemId() == R.id.action_teamride) {
	                	intent.putExtra("Title", mPlan.getTitle());
	        			intent.putExtra("FilePath", mPlan.getJsonFilePath());
	                	intent.putExtra("Duration_sec", mPlan.getDuration_sec());

	                	// For team ride nothing is started: the intent goes back to the caller as
	                	// result code 1 with the title, file path and duration, and this screen
	                	// closes.
	                	setResult(1, intent);
	                	onBackPressed();
	                }
	                else {
		                startActivity(intent);
	                }
				} catch (Exception e) {
				}
			}
		}

		else if (item.getItemId() == R.id.action_addfavorite) {
			// The in-memory flag flips first, and the database is then written with the new value.
			if (mPlan.isFavorite()) {
				mPlan.setFavorite(0);
	        }
	        else {
	        	mPlan.setFavorite(1);
	        }
			int rc = DataBaseUtils.updateDataFavorite(this, mPlan.getId(), mPlan.isFavorite());
			// The icon and the RefreshData broadcast are updated only when updateDataFavorite
			// returns nonzero.
			if (rc != 0) {
		        if (mPlan.isFavorite()) {
		        	menu.findItem(R.id.action_addfavorite).setIcon(R.drawable.btn_navi_03);
		        }
		        else {
		        	menu.findItem(R.id.action_addfavorite).setIcon(R.drawable.btn_navi_05);
		        }

				Intent intent = new Intent("com.belleria.workoutplus.action.RefreshData");
				sendBroadcast(intent);
			}
		}

		else if (item.getItemId() == R.id.action_training_modify) {
			Intent intent = new Intent(this, AddTrainingV2Activity.class);
			intent.putExtra("Plan_Id", mPlan.getId());
			startActivity(intent);

			// finish() removes this screen, so leaving the editor does not return to it.
			finish();
		}

        else if (item.getItemId() == R.id.action_sync_workout) {
            // The resync itself happens in LocalService, which gets the RE_SYNC_WORKOUT action and
            // the plan id.
            Intent intent = new Intent(this, LocalService.class);
            intent.setAction("RE_SYNC_WORKOUT");
            intent.putExtra("Plan_Id", mPlan.getId());
            startService(intent);
        }

        else if (item.getItemId() == R.id.action_share) {
			Log.d(TAG, "action_share");

			String filePath = mPlan.getJsonFilePath();
			File file = new File(filePath);
			String fileName = file.getName();
			// ext holds the file name without its extension, so "plan_7.json" becomes "plan_7" and
			// then "plan_7.xpw". A name with no dot makes lastIndexOf return -1, and substring
			// then throws.
			String ext = fileName.substring(0, fileName.lastIndexOf("."));
			fileName = ext + ".xpw";

			// The copy sits in the shared cache, which onActivityResult clears once the chosen app
			// returns with request code 10.
			File shareFile = new File(ImportActivity.getSharedCachePath(this), fileName);
			if (Utils.copyFile(filePath, shareFile.getPath())) {
				Intent intent;
				intent = new Intent(Intent.ACTION_SEND);
				Uri uri = null;
				// From API 24 a file URI cannot be passed to another app, so a FileProvider
				// content URI with a read grant is used; older versions pass the file URI
				// directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					Log.d(TAG, " Build.VERSION.SDK_INT >= Build.VERSION_CODES.N");
					uri = FileProvider.getUriForFile(this, "com.belleria.workoutplus.provider", shareFile);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				else {
					uri = Uri.fromFile(shareFile);
				}
				Log.d(TAG, " uri=" + uri.toString());

				intent.setDataAndType(uri, "application/*");
				intent.putExtra(Intent.EXTRA_STREAM, uri);

				// A chooser with an empty title lets the user pick the receiving app.
				Intent shareIntent = Intent.createChooser(intent, "");
				// Request code 10 is what onActivityResult checks before clearing the shared
				// cache. The chosen app gets this request and runs in this task, so it returns
				// when it is done.
				startActivityForResult(shareIntent, 10);
			}
		}

        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent bundle) {
		super.onActivityResult(requestCode, resultCode, bundle);

		Log.d(TAG, "resultCode=" + resultCode);
		// The cache is cleared for any result code, as long as the request came from share.
		if (requestCode == 10) {
			ImportActivity.cleanSharedCache(this);
		}
	}

	private void setViewListener() {
		
	}

	private void uninit() {

	}

	
	// viewpager adapter
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    	/**
    	 * Always three pages: summary, steps and records, built from the plan and topic item given
    	 * to the constructor.
    	 */
    	private int NUM_ITEMS = 3;
        private Plan plan;
        private TopicItems topicItems;
     
        public ViewPagerAdapter(FragmentManager fragmentManager, Plan plan, TopicItems topicItems) {
            super(fragmentManager);
            this.plan = plan;
            this.topicItems = topicItems;
        }
     
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }
     
        @Override
        public Fragment getItem(int position) {
            // Page 0 gets both the plan and the topic item, while pages 1 and 2 get only the topic
            // item; the trailing null is never reached, since getCount is 3.
            if (position == 0) { // fragment A
            	Bundle bundle = new Bundle();
            	bundle.putSerializable("Plan", plan);
            	bundle.putSerializable("TopicItems", topicItems);
            	return ItemSummaryFragment.newInstance(bundle);
            }
            else if (position == 1) { // fragment B
            	Bundle bundle = new Bundle();
            	bundle.putSerializable("TopicItems", topicItems);
            	return ItemDetailFragment.newInstance(bundle);
            }
            else if (position == 2) { // fragment C
            	Bundle bundle = new Bundle();
            	bundle.putSerializable("TopicItems", topicItems);
            	return ItemRecordFragment.newInstance(bundle);
            }
			return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
			// Each tab label comes from the matching fragment's static tabTitle.
			if (position == 0) {
				return ItemSummaryFragment.tabTitle();
			}
			else if (position == 1) {
				return ItemDetailFragment.tabTitle();
			}
			else if (position == 2) {
				return ItemRecordFragment.tabTitle();
			}
			return null;
        }

    }


}
