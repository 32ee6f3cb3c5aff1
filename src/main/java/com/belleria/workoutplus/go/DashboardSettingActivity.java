/*
 * Hosts DashboardSettingFragment as the content of this screen, passing the launching intent's
 * extras on as its arguments. The system back key and the toolbar's up arrow both go through
 * onBackPressed. That method lets the fragment store the chosen dashboard field and then falls
 * through to the default back handling. Titles are written into the layout's own toolbar TextView,
 * while the Toolbar's built-in title is cleared.
 */
package com.belleria.workoutplus.go;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.view.MyAppActivity;

public class DashboardSettingActivity extends MyAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboardsetting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Empties the built-in title so that only tvToolbarTitle shows text; the setTitle
        // overrides below write there.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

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
        ((TextView) findViewById(R.id.tvToolbarTitle)).setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.tvToolbarTitle)).setText(title);
    }

    /* Init. */
    private void init() {
        // Extras may be null. The fragment then keeps its defaults: Value type, page 0, personal
        // ride mode and challenge off.
        Bundle bundle = getIntent().getExtras();
        Fragment fragment = new com.belleria.workoutplus.go.DashboardSettingFragment();
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction()
                .add(R.id.container, fragment, com.belleria.workoutplus.go.DashboardSettingFragment.TAG)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // Looks the fragment up by the tag used in init. Its onBackPressed saves the selection and
        // returns false, so super.onBackPressed still runs.
        DashboardSettingFragment fragment = (DashboardSettingFragment) getFragmentManager().findFragmentByTag(com.belleria.workoutplus.go.DashboardSettingFragment.TAG);
        if (fragment != null) {
            if (fragment.onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    /* 呼叫上方Navigator的back時所執行函數 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case android.R.id.home:
                // Routes the up arrow through the same save-then-back path as the hardware key.
                onBackPressed();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /* Uninit. */
    private void uninit() {

    }

    /* Find content views. */
    private void findContentView() {

    }

    /* Set view listeners. */
    private void setViewListener() {

    }
}
