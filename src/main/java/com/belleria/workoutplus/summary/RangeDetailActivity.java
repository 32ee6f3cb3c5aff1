/*
 * Shows a summary for a week or month range. A top RollPagerView holds RangeItemFragment pages,
 * one per range offset, and a two-tab ViewPager holds a chart fragment and a record fragment for
 * the selected range. init reads the starting RangeItem from the "RangeItem" extra and calls
 * reset, which builds a fresh range pager and jumps to its last page. When a range page is
 * selected, its RangeItem becomes rangeItem and the tab pager is rebuilt so the tab fragments read
 * the new range. The options menu switches between month and week through the same reset path, and
 * currentRangeItem keeps the type the menu checks.
 */
package com.belleria.workoutplus.summary;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jude.rollviewpager.RollPagerView;
import com.jude.rollviewpager.hintview.ColorPointHintView;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.data.RangeItem;
import com.belleria.workoutplus.view.CustomViewPager;
import com.belleria.workoutplus.view.MyAppActivity;

import java.util.HashMap;

public class RangeDetailActivity extends MyAppActivity {
    public static final String TAG = RangeDetailActivity.class.getSimpleName();
    private TabLayout tabLayout;
    private CustomViewPager viewPager;
    private RollPagerView rangeViewPager;
    private Menu menu;
    /**
     * Public so child fragments can read it; RangeChartFragment takes its range and records from
     * here, and page selection replaces it.
     */
    public RangeItem rangeItem;
    /** 現在圖表日期範圍 **/
    public RangeItem currentRangeItem;
    private RangePagerAdapter rangePagerAdapter;
    /**
     * Message 0 updates which range-type action is visible; it is sent with a one-second delay
     * after the range type is switched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                setOptionsMenu();
            }
        }
    };
    /** Tab顯示內容 **/
    private ViewPagerAdapter viewPagerAdapter;
    /** 滑動監聽 **/
    private ViewPager.OnPageChangeListener mOnRangePageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "onPageSelected=" + position);
            // getFragment returns null for a page that is not currently instantiated; rangeItem
            // then keeps its old value, but the tabs are still rebuilt.
            RangeItemFragment currentFragment = (RangeItemFragment) rangePagerAdapter.getFragment(position);
            if (currentFragment != null)
                rangeItem = currentFragment.getRangeItem();
            // Clearing and replacing the adapter makes the chart and record tabs come back as new
            // instances, so each one reads the new rangeItem in its own setup.
            viewPagerAdapter=null;
            viewPager.setAdapter(null);
            viewPagerAdapter=new ViewPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(viewPagerAdapter);
            // Icons are set again after every adapter swap. The loop counts the TabLayout tabs,
            // while getPageIcons returns two entries.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                tabLayout.getTabAt(i).setIcon(viewPagerAdapter.getPageIcons()[i]);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rangedetail);

        // Set up the action bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // 標題跑馬燈持續不停止
        TextView tvTitle=(TextView) (findViewById(R.id.tvToolbarTitle));
        // A marquee scrolls only on a single-line view that is selected or focused, which is why
        // focus and selection are set here; a repeat limit of -1 repeats without end.
        tvTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tvTitle.setFocusable(true);
        tvTitle.setFocusableInTouchMode(true);
        tvTitle.requestFocus();
        tvTitle.setSingleLine(true);
        tvTitle.setSelected(true);
        tvTitle.setMarqueeRepeatLimit(-1);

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

        viewPager=(CustomViewPager) findViewById(R.id.viewpager);
        tabLayout=(TabLayout) findViewById(R.id.tabs);
        // Tabs are linked before any adapter exists and fill in when onPageSelected sets one.
        tabLayout.setupWithViewPager(viewPager);
        rangeViewPager = (RollPagerView) findViewById(R.id.rangeViewpager);
    }

    private void setViewListener() {
        rangeViewPager.getViewPager().addOnPageChangeListener(mOnRangePageChangeListener);
    }

    @Override
    public void setTitle(int titleId) {
        TextView text = (TextView) findViewById(R.id.tvToolbarTitle);
        text.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView text = (TextView) findViewById(R.id.tvToolbarTitle);
        text.setText(title);
    }

    private void init() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // Only a "RangeItem" extra starts the pagers; reset is the one place where both range
        // fields are set.
        if (bundle.containsKey("RangeItem")) {
            reset((RangeItem) bundle.get("RangeItem"));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_summary, menu);
        // The menu is kept so that setOptionsMenu, including the delayed handler call, can change
        // item visibility later.
        this.menu = menu;
        setOptionsMenu();
        return super.onCreateOptionsMenu(menu);
    }

    private void setOptionsMenu() {
        // The visible action always offers the other range type: a month range shows the week
        // action, and anything else shows the month action.
        if (currentRangeItem.type == RangeItem.RangeType.Month) {
            menu.findItem(R.id.action_month).setVisible(false);
            menu.findItem(R.id.action_week).setVisible(true);
        } else {
            menu.findItem(R.id.action_month).setVisible(true);
            menu.findItem(R.id.action_week).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_month) {
            // The new range covers the current month by SportFragment's dates, and
            // SportFragment.readRange runs on it before reset hands it to the pagers.
            RangeItem newRangeItem = new RangeItem();
            newRangeItem.type = RangeItem.RangeType.Month;
            newRangeItem.startDate = SportFragment.getMonthStartDate();
            newRangeItem.endDate = SportFragment.getMonthEndDate();
            SportFragment.readRange(this, newRangeItem);
            reset(newRangeItem);
            mHandler.sendEmptyMessageDelayed(0, 1000);
        } else if (id == R.id.action_week) {
            RangeItem newRangeItem = new RangeItem();
            newRangeItem.type = RangeItem.RangeType.Week;
            newRangeItem.startDate = SportFragment.getWeekStartDate();
            newRangeItem.endDate = SportFragment.getWeekEndDate();
            SportFragment.readRange(this, newRangeItem);
            reset(newRangeItem);
            mHandler.sendEmptyMessageDelayed(0, 1000);
        }

        return super.onOptionsItemSelected(item);
    }

    private void reset(RangeItem rangeItem) {
        this.currentRangeItem = rangeItem;
        this.rangeItem = rangeItem;
        // Six pages with position 5 as the current range. getItem gives the offset position − 5,
        // so page 0 is offset −5 and page 5 is offset 0.
        rangePagerAdapter = new RangePagerAdapter(getSupportFragmentManager(), 6, 5);
        rangeViewPager.setHintView(new ColorPointHintView(this, Color.parseColor("#dbe7f0"), Color.parseColor("#29363e")));
        rangeViewPager.setHintPadding(0, 10, 0, 0);
        rangeViewPager.setAdapter(rangePagerAdapter);
        // Opens on the last page, offset 0, so earlier ranges lie to the left.
        rangeViewPager.getViewPager().setCurrentItem(5);
    }

    private void uninit() {
    }

    //ViewPager Adapter
    public class RangePagerAdapter extends FragmentStatePagerAdapter {

        private int NUM_ITEMS;
        private int CURRENT_ITEM;
        /**
         * Tracks live page fragments by position: getItem adds an entry and destroyItem removes
         * it, so getFragment returns null for pages not currently held.
         */
        HashMap<Integer, Fragment> mPageReferenceMap = new HashMap<Integer, Fragment>();

        public RangePagerAdapter(FragmentManager fm, int numberTab, int currentItem) {
            super(fm);

            NUM_ITEMS=numberTab;
            CURRENT_ITEM=currentItem;
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            int offset=position-CURRENT_ITEM;
            Log.d("RangePagerAdapter", "offset=" + offset);
            RangeItemFragment range_item=RangeItemFragment.newInstance(offset);
            mPageReferenceMap.put(position, range_item);
            return  range_item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mPageReferenceMap.remove(position);
        }

        public Fragment getFragment(int key) {
            return mPageReferenceMap.get(key);
        }

    }

    public class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private int NUM_ITEMS = 2;

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return RangeChartFragment.newInstance();
            } else if (position == 1) {
                return RangeRecordFragment.newInstance();
            } else {
                return null;
            }
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                // Both branches return null, so the tabs show no text and rely on the icons from
                // getPageIcons.
                return null;
            } else {
                return null;
            }
        }

        public int[] getPageIcons() {
            // The icon order matches getItem: the overview icon for the chart at 0 and the record
            // icon at 1.
            int icons[] = new int[NUM_ITEMS];
            icons[0] = R.drawable.selector_page_overview;
            icons[1] = R.drawable.selector_page_record;
            return icons;
        }
    }
}
