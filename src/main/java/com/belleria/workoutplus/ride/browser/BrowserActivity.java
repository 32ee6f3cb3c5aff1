/*
 * Hosts a single BrowserFragment under a toolbar that shows an up arrow. onCreate sets up the
 * toolbar, and init then adds the fragment only on a fresh start. The fragment receives the
 * launching intent's extras as its arguments. Titles set through setTitle go to a custom toolbar
 * text view, and the up arrow is treated as a back press.
 */
package com.belleria.workoutplus.ride.browser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.view.MyAppActivity;

public class BrowserActivity extends MyAppActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own title is blanked so that only the custom tvToolbarTitle view shows
        // text, filled through the setTitle overrides below.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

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
        // The title goes to the custom text view, not the action bar. findViewById returns null
        // before setContentView has run, so calling this earlier would throw.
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
     * The fragment is added only when there is no saved state. After a recreation the fragment
     * manager restores the tagged fragment itself, and adding it again would stack a second copy.
     */
    private void init(Bundle savedInstanceState) {

        // Create this activity ?
        if (savedInstanceState == null) {

            // Get parameters
            Bundle params = getIntent().getExtras();

            // Create new fragment
            Fragment browserFragment = new BrowserFragment();
            // The intent's extras are passed on unchanged as the fragment's arguments.
            browserFragment.setArguments(params);

            // Create the list fragment and add it as our sole content.
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The TAG makes the fragment reachable later through findFragmentByTag.
            ft.add(R.id.container, browserFragment, BrowserFragment.TAG);
            ft.commit();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            // The toolbar up arrow acts like the back button. The call still falls through to
            // super.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }



}
