/*
 * Hosts the workout list fragment under a toolbar whose custom title view scrolls as a marquee. On
 * first creation it takes "title" from the launching intent's extras and adds the fragment with
 * all of those extras as its arguments. When a detail screen it started for result comes back with
 * a team-ride choice, it passes that result up to its own caller and closes.
 */
package com.belleria.workoutplus.ride;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.view.MyAppActivity;

public class WorkoutListActivity extends MyAppActivity {

    /**
     * Filled only on first creation, from the "title" extra, and shown again on each resume.
     */
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);

        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // Clearing the toolbar's own title leaves tvToolbarTitle as the only visible title.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        TextView tvToolbarTitle = (TextView)findViewById(R.id.tvToolbarTitle);
        // A marquee scrolls only while the view is single-line and selected or focused, so these
        // steps go together; a repeat limit of -1 makes it scroll without end.
        tvToolbarTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tvToolbarTitle.setFocusable(true);
        tvToolbarTitle.setFocusableInTouchMode(true);
        tvToolbarTitle.requestFocus();
        tvToolbarTitle.setSingleLine(true);
        tvToolbarTitle.setSelected(true);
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

    @Override
    protected void onResume() {
        super.onResume();

        // Both setTitle overrides below write to the custom toolbar text view rather than the
        // activity title.
        setTitle(title);
    }

    @Override
    public void setTitle(int strId) {
        TextView tvToolbarTitle = (TextView)findViewById(R.id.tvToolbarTitle);
        tvToolbarTitle.setText(strId);
    }

    @Override
    public void setTitle(CharSequence strTitle) {
        TextView tvToolbarTitle = (TextView)findViewById(R.id.tvToolbarTitle);
        tvToolbarTitle.setText(strTitle);
    }

    private void findContentView() {
    }

    private void setViewListener() {
    }

    private void init(Bundle savedInstanceState) {
        // After recreation the fragment manager restores the fragment, so adding it again here
        // would stack a second copy.
        if (savedInstanceState == null) {
            final Bundle args = getIntent().getExtras();
            title = args.getString("title");

            Fragment fragment = WorkoutListFragment.newInstance(title);
            // This replaces the bundle that newInstance built, so the fragment sees every extra,
            // including the optional "CategoryType" and "ShowTeamRide" keys it reads later.
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, WorkoutListFragment.TAG).commit();
        }
    }

    private void uninit() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 111 is the request code gotoDetailActivity uses for team-ride launches, and 1 is the
        // result code gotoTeamRide sets, so a detail screen that returns a choice has it forwarded
        // to this screen's caller.
        if (requestCode==111 && resultCode==1 && data!=null)  {
            setResult(1, data);
            onBackPressed();
        }
    }

}
