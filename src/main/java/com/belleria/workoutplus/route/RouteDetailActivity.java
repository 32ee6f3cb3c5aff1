/*
 * Hosts a single RouteDetailFragment under a toolbar whose custom title scrolls as a marquee.
 * onCreate builds the toolbar, then adds the fragment on a fresh start only, with the launch
 * intent's extras as arguments. Back presses, including the toolbar up arrow, are offered to the
 * fragment first. Default handling runs only when the fragment does not consume them. The
 * fragment's TAG is also how RouteChartFragment finds its route data.
 */
package com.belleria.workoutplus.route;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.view.MyAppActivity;

public class RouteDetailActivity extends MyAppActivity{


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_routedetail);

        //Finds the toolbar view inside the layout
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        //Sets the Toolbar to act as the ActionBar for this Activity window.
        //Make sure the toolbar exists in the activity and is not null
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        TextView tvToolbarTitle = (TextView) findViewById(R.id.tvToolbarTitle);
        // A marquee scrolls only on a single-line, selected or focused TextView, so these calls
        // work together to keep a long title moving.
        tvToolbarTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tvToolbarTitle.setFocusable(true);
        tvToolbarTitle.setFocusableInTouchMode(true);
        tvToolbarTitle.requestFocus();
        tvToolbarTitle.setSingleLine(true);
        tvToolbarTitle.setSelected(true);
        // A limit of -1 repeats the marquee indefinitely.
        tvToolbarTitle.setMarqueeRepeatLimit(-1);

        findContentView();

        setViewListener();

        init(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uninit();
    }

    //==============================================================================================
    // Activity Menu
    //==============================================================================================

    @Override
    public void setTitle(int titleId) {
        // The title goes to the custom marquee view, not the action bar. It throws if called
        // before setContentView.
        TextView tvTitle = (TextView) findViewById(R.id.tvToolbarTitle);
        tvTitle.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView tvTitle = (TextView) findViewById(R.id.tvToolbarTitle);
        tvTitle.setText(title);
    }

    //==============================================================================================
    // InitParams
    //==============================================================================================


    private void findContentView() {
    }

    private void setViewListener() {
    }




    private void uninit() {
    }


    /**
     * The fragment is added only on a fresh start. After a recreation the fragment manager
     * restores the tagged instance.
     */
    private void init(Bundle savedInstanceState) {

        // Create this activity ?
        if (savedInstanceState == null) {

            // Get parameters
            Bundle params = getIntent().getExtras();

            // Create new fragment
            Fragment routeDetailFragment = new RouteDetailFragment();
            routeDetailFragment.setArguments(params);

            // Create the list fragment and add it as our sole content.
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Both onBackPressed and RouteChartFragment find this fragment by this tag.
            ft.add(R.id.container, routeDetailFragment, RouteDetailFragment.TAG);
            ft.commit();

        }
    }

    @Override
    public void onBackPressed() {

        // A true return from the fragment means it has consumed the press. If it returns false, or
        // the fragment is missing, the default back handling runs.
        RouteDetailFragment routeDetailFragment = (RouteDetailFragment) getSupportFragmentManager().findFragmentByTag(RouteDetailFragment.TAG);
        if (routeDetailFragment != null) {
            if (routeDetailFragment.onBackPressed()) {
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            // The up arrow goes through the same onBackPressed, so the fragment can intercept it
            // as well.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }




}
