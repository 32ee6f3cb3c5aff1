/*
 * Hosts the add-workout screen: it binds to LocalService, shows a TemplateListFragment, and reacts
 * to the service's save-workout callback. A successful save opens ItemDetailActivity with the
 * saved plan and closes this screen; a failed save just closes it. The binding is made in onCreate
 * through init and released in onDestroy through uninit, which also unregisters the listener while
 * the service is still connected.
 */
package com.belleria.workoutplus.training.addtraining;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.training.ItemDetailActivity;
import com.belleria.workoutplus.view.MyAppActivity;

public class AddTrainingActivity extends MyAppActivity {
    public static final String TAG = AddTrainingActivity.class.getSimpleName();

    private LocalService mService;
    private Menu menu;

    /**
     * Set from bindService's return value in init and cleared in uninit.
     */
    private boolean mbBindService = false;

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
            // The save listener can only be installed here, because mService stays null until the
            // binder arrives.
            mService = binder.getService();
            // mbBindService guards uninit, so unbinding happens only while the binding is held.
            // onServiceDisconnected clears only mService.
            mbBindService = true;
            Log.d(TAG, "LocalService onServiceConnected");
            mService.setSaveWorkoutListener(new LocalService.SaveWorkoutListener() {
                                    @Override
                                    public void onSaveWorkoutSuccess(Plan plan) {
                                        // Passes the saved plan, its accessory type and a true
                                        // "SaveDataImage" flag to the detail screen. Finishing
                                        // afterwards removes this screen from the back stack.
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("Plan", plan);
                                        bundle.putString("Accessories", plan.getAccessoriesType());
                                        bundle.putBoolean("SaveDataImage", true);
                                        Intent intent = new Intent(AddTrainingActivity.this, ItemDetailActivity.class);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                        finish();
                                    }

                                    public void onSaveWorkoutFailed() {
                                        finish();
                                    }
                                }
            );
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The built-in toolbar title is blanked because titles go to the custom tvToolbarTitle
        // view through the setTitle overrides below.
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


    private void findContentView() {
    }

    private void setViewListener() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume so the custom title view always shows the add-workout label.
        setTitle(getString(R.string.add_workout));
    }

    @Override
    public void setTitle(int strId) {
        ((TextView) findViewById(R.id.tvToolbarTitle)).setText(strId);
    }

    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.tvToolbarTitle)).setText(title);
    }

    private void init(Bundle savedInstanceState) {
        Intent intent = new Intent(this, LocalService.class);
        // A false result means no binding exists, so uninit will skip unbinding.
        mbBindService = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Added only on first creation; after a recreation the fragment manager restores the
        // existing fragment, and adding it again would create a duplicate.
        if (savedInstanceState == null) {
            TemplateListFragment fragment = TemplateListFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, TemplateListFragment.TAG)
                    .commit();
        }
    }

    private void uninit() {
        if (mbBindService) {
            // The null check covers a service that disconnected after binding, since that clears
            // only mService.
            if (mService != null) {
                mService.unRegisterSaveWorkoutListener();
            }
            unbindService(mConnection);
            mbBindService = false;
            Log.d(TAG, "LocalService unbindService");
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home arrow behaves exactly like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setMenuItem(int currentPageIndex) {

    }
}
