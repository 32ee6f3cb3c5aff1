/*
 * Hosts the main screen: a toolbar and a bottom navigation bar whose tabs swap fragments in one
 * container, plus start-up work that runs once per fresh launch. onCreate sets up the views and
 * calls init. init requests missing permissions, starts the device and app-state helpers, replays
 * the launch intent's import and start extras, and asks LocalService to fetch news. onDestroy
 * calls uninit, which closes the BLE gateway and stops the monitor. Later intents arriving through
 * onNewIntent go through the same gotoImport and start_activity path. Fragments call setTitle or
 * setToolbar to switch the toolbar between a plain title and a profile header.
 */
package com.belleria.workoutplus;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.squareup.picasso.Picasso;
import com.belleria.sportmanager.ble.BLEGateway;
import com.belleria.workoutplus.device.AppStateMonitor;
import com.belleria.workoutplus.device.DeviceUtility;
import com.belleria.workoutplus.event.EventDetailActivity;
import com.belleria.workoutplus.event.ImportEventActivity;
import com.belleria.workoutplus.ride.ImportActivity;
import com.belleria.workoutplus.ride.WorkoutCategoryFragment;
import com.belleria.workoutplus.setting.NewsActivity;
import com.belleria.workoutplus.setting.ProfileActivity;
import com.belleria.workoutplus.setting.ThirdPartyActivity;
import com.belleria.workoutplus.view.MyAppActivity;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends MyAppActivity {

    public static final String TAG = MainActivity.class.getSimpleName();

    private BottomNavigationViewEx mbottomNavigationView;
    private Toolbar mToolbar;

    /**
     * Set by the first back press and cleared 2000 ms later by a posted runnable; while it is
     * true, the next back press exits.
     */
    private boolean mbBackPressedToExitOnce = false;
    /**
     * True when the activity was rebuilt from saved state, so init does not replay the launch
     * intent's import or start extras a second time.
     */
    private boolean mbRecreated = false;
    /**
     * Reused across back presses so repeated presses update one toast instead of stacking new
     * ones; it is cancelled in onPause.
     */
    private Toast mtoastExit = null;

    /**
     * Maps each bottom tab to its fragment. The training, route simulation and event tabs share
     * WorkoutCategoryFragment and are told apart by the title string, which serves as both its
     * argument and its fragment tag. Returning true marks the tapped item as selected; an unknown
     * id returns false and leaves the selection unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_my:
                    replaceFragment(MyFragment.newInstance(),MyFragment.TAG);
                    return true;
                case R.id.navigation_training:
                    replaceFragment(WorkoutCategoryFragment.newInstance(getString(R.string.workout_training)),getString(R.string.workout_training));
                    return true;
                case R.id.navigation_route_simulation:
                    replaceFragment(WorkoutCategoryFragment.newInstance(getString(R.string.workout_route_simulation)),getString(R.string.workout_route_simulation));
                    return true;
                case R.id.navigation_event:
                    replaceFragment(WorkoutCategoryFragment.newInstance(getString(R.string.title_Event)),getString(R.string.title_Event));
                    return true;
                case R.id.navigation_more:
                    replaceFragment(MoreFragment.newInstance(),MoreFragment.TAG);
                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_main);

        mToolbar = ((Toolbar)findViewById(R.id.toolbar));
        mToolbar.setTitle("");
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMainBG));
        setSupportActionBar(mToolbar);




        mbottomNavigationView = (BottomNavigationViewEx) findViewById(R.id.navigation);
        mbottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // Labels are always shown, with no shifting or animation, so every tab keeps the same
        // width.
        mbottomNavigationView.setTextVisibility(true);
        mbottomNavigationView.enableAnimation(false);
        mbottomNavigationView.enableShiftingMode(false);
        mbottomNavigationView.enableItemShiftingMode(false);

        // Large labels lose their padding and are cut with an end ellipsis, so long tab names fit
        // their equal-width slot.
        for(int i = 0; i<mbottomNavigationView.getItemCount(); i++){
            TextView tv = mbottomNavigationView.getLargeLabelAt(i);
            tv.setPadding(0,0,0,0);
            tv.setEllipsize(TextUtils.TruncateAt.END);
        }
        // The event tab stays in the menu, so its listener case remains, but it is hidden and
        // cannot be tapped.
        mbottomNavigationView.getMenu().findItem(R.id.navigation_event).setVisible(false);

        // Only on a fresh start; after recreation the fragment manager restores the container's
        // fragment itself, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, MyFragment.newInstance(), MyFragment.TAG).commit();
        }

        // Must be set before init, which reads it.
        mbRecreated = savedInstanceState != null;
        init();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        // setIntent makes later getIntent calls return this new intent rather than the one that
        // first created the activity.
        setIntent(intent);
        gotoImport(intent);
        start_activity(intent);
    }

    /**
     * Each extra is checked on its own, so an intent carrying both keys launches both import
     * screens. The extra only flags the request: the file import reads its URI from the intent's
     * data, while the event import receives the whole extras bundle. Nothing is launched while the
     * login check returns true.
     */
    private void gotoImport(Intent intent){
        Log.d(TAG, "gotoImport");
        if(intent == null) return;
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("import_uri")) {
            if(!ThirdPartyActivity.checkShouldGotoBelleriaLogin(getSupportFragmentManager(), this)) {
                Log.d(TAG, " containsKey(\"import_uri\")");
                Uri uri = intent.getData();

                Intent importIntent = new Intent(this, ImportActivity.class);
                importIntent.setData(uri);
                startActivityForResult(importIntent, 456);
            }
        }
        if (bundle != null && bundle.containsKey("import_event")) {
            if(!ThirdPartyActivity.checkShouldGotoBelleriaLogin(getSupportFragmentManager(), this)) {
                Log.d(TAG, " containsKey(\"import_event\")");
                Intent importIntent = new Intent(this, ImportEventActivity.class);
                importIntent.putExtras(bundle);
                // Request code 789 is what onActivityResult matches to read back the scanned code.
                startActivityForResult(importIntent, 789);
            }
        }
    }

    private void start_activity(Intent intent){
        Log.d(TAG, "start_activity");
        if(intent == null) return;
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("start_activity")) {
            try
            {
                String classname = bundle.getString("start_activity");
                Log.d(TAG, " "+classname);
                // The extra also comes from other apps through the exported WelcomeActivity, so only the
                // screen that the news notification names is opened.
                if (!NewsActivity.class.getName().equals(classname)) return;
                Class<?> c = Class.forName(classname);
                Intent intentSATU = new Intent(this, c);
                startActivity(intentSATU);
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful event import that returns a non-null qrcodeString opens the event
        // detail screen with that string; cancelled results and other request codes are ignored
        // here.
        if (requestCode == 789) { // result of ImportEventActivity
            if (resultCode == RESULT_OK) {
                if(data!=null && data.hasExtra("qrcodeString")){
                    String qrcodeString = data.getStringExtra("qrcodeString");
                    Log.d(TAG, "qrcodeString="+qrcodeString);
                    if(qrcodeString != null) {
                        // The intent names its component through the application context but is
                        // started from this activity, so the detail screen opens in this
                        // activity's task.
                        Intent join_intent = new Intent(MainApplication.mContext, EventDetailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("qrcodeString", qrcodeString);
                        join_intent.putExtras(bundle);
                        startActivity(join_intent);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uninit();
    }

    /**
     * Both setTitle overloads write to the custom toolbar title view and hide the profile header,
     * undoing setToolbar; MoreFragment, for one, calls this from onResume.
     */
    @Override
    public void setTitle(int titleId) {
        ((TextView)findViewById(R.id.tvToolbarTitle)).setText(titleId);
        findViewById(R.id.viewProfileToolbar).setVisibility(View.GONE);
    }

    @Override
    public void setTitle(CharSequence title) {
        ((TextView)findViewById(R.id.tvToolbarTitle)).setText(title);
        findViewById(R.id.viewProfileToolbar).setVisibility(View.GONE);
    }

    /**
     * Switches the toolbar to the profile header by clearing the plain title and showing the
     * header view. A null title shows "---" and makes a tap open ThirdPartyActivity with a
     * PartyName extra; otherwise a tap opens ProfileActivity. Each call replaces the previous
     * click listener.
     */
    public void setToolbar(String title, String subTitle, String iconUrl) {
        ((TextView)findViewById(R.id.tvToolbarTitle)).setText(null);
        View viewProfileToolbar = findViewById(R.id.viewProfileToolbar);

        viewProfileToolbar.setVisibility(View.VISIBLE);

        TextView textTitle = (TextView) viewProfileToolbar.findViewById(R.id.title);
        final ImageView imgIcon = (ImageView) viewProfileToolbar.findViewById(R.id.imgIcon);
        if (title == null) {
            title = "---";
            viewProfileToolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent thirdPartIntent = new Intent(MainActivity.this, ThirdPartyActivity.class);
                    thirdPartIntent.putExtra("PartyName","Belleria");
                    startActivity(thirdPartIntent);
                }
            });
        }
        else {
            viewProfileToolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent profileIntent = new Intent(MainActivity.this, ProfileActivity.class);
                    startActivity(profileIntent);
                }
            });
        }
        textTitle.setText(title);

        // Picasso shows the default workout icon while loading and puts it back on error; a null
        // or empty URL skips loading and sets that icon directly.
        if (iconUrl != null && !iconUrl.isEmpty()) {
            Picasso.with(this)
                    .load(iconUrl)
                    .placeholder(R.drawable.icn_workout_normal)
                    .into(imgIcon, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            imgIcon.setImageResource(R.drawable.icn_workout_normal);
                        }
                    });
        }
        else {
            imgIcon.setImageResource(R.drawable.icn_workout_normal);
        }
    }

    private void init(){
        requestAllPermissions();
        DeviceUtility.init(getApplicationContext());
        // MainApplication.mContext is set in the application's onCreate, which runs before any
        // activity, so the cast to Application holds here; uninit stops the same monitor.
        AppStateMonitor.start((Application) MainApplication.mContext);

        // A recreated activity still holds its launch intent, so skipping here keeps the import or
        // news screen from opening again, for example after a rotation.
        if (!mbRecreated) {
            gotoImport(getIntent());
            start_activity(getIntent());
        }
        // Asks LocalService to fetch news; MoreFragment later binds to the same service to read
        // the result.
        Intent gogoIntent = new Intent(this, LocalService.class);
        gogoIntent.setAction("GET_NEWS");
        startService(gogoIntent);
    }

    private void uninit(){
        BLEGateway.close();
        AppStateMonitor.stop((Application) MainApplication.mContext);
    }

    /**
     * Does nothing when a fragment with the same tag is already attached, so tapping the current
     * tab again keeps its state and the caller's new instance is dropped. The replace is not added
     * to the back stack, so back presses go to onBackPressed's exit logic.
     */
    private void replaceFragment(Fragment fragment, String backstackTag) {
        Fragment fragmentNow = getSupportFragmentManager().findFragmentByTag(backstackTag);
        if(fragmentNow == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, backstackTag).commit();
        }
        else{
            Log.d(TAG, "Fragment("+backstackTag+") exist!");
        }
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 0 ms shows the hint and sets the flag. A second press at 1500 ms
        // reaches super and leaves, while a press at 2500 ms finds the flag cleared and shows the
        // hint again.
        if (mbBackPressedToExitOnce) {
            super.onBackPressed();
        } else {
            mbBackPressedToExitOnce = true;
            showExitToast(getString(R.string.hint_close_ap));
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    mbBackPressedToExitOnce = false;
                }
            }, 2000);
        }
    }

    private void showExitToast(String text)
    {
        // A toast whose view is gone is rebuilt; otherwise only its text is updated, so a single
        // toast is ever shown.
        if (mtoastExit == null) {
            mtoastExit = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        }
        else if (mtoastExit.getView() == null) {
            mtoastExit = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        }
        else{
            mtoastExit.setText(text);
        }
        mtoastExit.show();
    }

    private void killExitToast()
    {
        if (mtoastExit != null) {
            mtoastExit.cancel();
        }
    }

    @Override
    protected void onPause() {
        // Cancelled before pausing so the exit hint does not linger over another screen.
        killExitToast();
        super.onPause();
    }

    /**
     * Only permissions not yet granted are asked for, in one request with code 1. For example, if
     * only the two location permissions are granted, storage and camera are requested. Nothing is
     * requested when all four are granted.
     */
    private void requestAllPermissions() {
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA};
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty()) {
            String[] permissionArray = new String[permissionList.size()];
            ActivityCompat.requestPermissions(this, permissionList.toArray(permissionArray), 1);
        }
    }

    /**
     * Fetches an image on a background thread from the URL passed as the first execute argument,
     * then sets it as the toolbar logo on the main thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Drawable> {


        @Override
        protected Drawable doInBackground(String... params) {
            String url = params[0];
            Drawable drawable = loadImageFromNetwork(url);
            return drawable;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            mToolbar.setLogo(result);
        }

        private Drawable loadImageFromNetwork(String imageUrl)
        {
            Drawable drawable = null;
            // An IOException leaves drawable null, so onPostExecute then removes the toolbar logo.
            try {
                drawable = Drawable.createFromStream(
                        new URL(imageUrl).openStream(),  "headLogo.jpg");
            } catch (IOException e) {
                Log.d("test", e.getMessage());
            }

            if (drawable == null) {
                Log.d("test", "null drawable");
            } else {
                Log.d("test", "not null drawable");
            }

            return drawable;
        }
    }
}
