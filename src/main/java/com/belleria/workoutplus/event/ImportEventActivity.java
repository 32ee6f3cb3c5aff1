/*
 * Handles a request to import an event in one of two ways. A launch URI with the expected scheme
 * and host and a numeric last path segment is forwarded as an "eventid" extra to WelcomeActivity,
 * and this screen closes. Otherwise an "eventid" extra is required. The activity binds
 * LocalService, registers a listener and asks the service for that event. The listener's answer
 * sets mCurrentPage, and mHandler renders that page through setLayout. On back, the current page
 * decides what result goes to the caller.
 */
package com.belleria.workoutplus.event;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.WelcomeActivity;
import com.belleria.workoutplus.common.Loog;
import com.belleria.workoutplus.route.MyPregressFragment;
import com.belleria.workoutplus.view.MyAppActivity;

public class ImportEventActivity extends MyAppActivity implements
        View.OnClickListener {

    public static final String TAG = ImportEventActivity.class.getSimpleName();

    /**
     * Page states held in mCurrentPage. setLayout maps each one to a message, the OK button's
     * visibility and whether the progress fragment is shown.
     */
    private static final int PAGE_IMPORT = 1;
    private static final int PAGE_PROGRESS = 2;
    private static final int PAGE_ERROR = 3;
    private static final int PAGE_SUCCESS = 4;

    private int mCurrentPage = PAGE_IMPORT;// default page

    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or uninit, so
     * every use must check it first.
     */
    private LocalService mService;
    /**
     * Event id read from the "eventid" extra and passed to LocalService.getEvent once the service
     * connects.
     */
    private int mServerCode;
    private boolean mbBindService = false;
    /**
     * Set only when the service returns a non-null string, and returned to the caller under
     * "qrcodeString" when leaving from the success page.
     */
    private String mqrcodeString;

    private TextView mtvText;
    private Button mbtnOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_importevent);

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
        mtvText = (TextView) findViewById(R.id.tvText);
        mbtnOK = (Button) findViewById(R.id.btnOK);
    }

    private void setViewListener() {
        mbtnOK.setOnClickListener(this);
    }

    @Override
    public void setTitle(int titleId) {
        TextView textView = (TextView) findViewById(R.id.tvToolbarTitle);
        textView.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView textView = (TextView) findViewById(R.id.tvToolbarTitle);
        textView.setText(title);
    }

    private void init() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // A URI that does not match, or whose last segment is null, falls through to the extras
        // check below.
        if (uri != null && uri.getScheme().contentEquals("xplovaworkoutplus") && uri.getHost().contentEquals("eventid")) {
            Loog.d("dataString=" + intent.getDataString());
            try {
                // the last path segment holds the event id
                String lastSegment = uri.getLastPathSegment();
                if(lastSegment!=null) {
                    // A non-numeric segment throws NumberFormatException, caught below, and the
                    // activity just finishes. For example, "42" gives eventId 42.
                    int eventId = Integer.parseInt(lastSegment);
                    // This is the same Intent object that launched this activity, so its data URI
                    // and any existing extras go on to WelcomeActivity along with the two new
                    // extras.
                    Intent joinIntent = getIntent();
                    joinIntent.putExtra("import_event", true);
                    joinIntent.putExtra("eventid", eventId);
                    joinIntent.setClass(ImportEventActivity.this, WelcomeActivity.class);
                    startActivity(joinIntent);
                    finish();
                    return;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                finish();
                return;
            }
        }

        Intent localIntent = getIntent();
        Bundle extras = localIntent.getExtras();
        // Without an "eventid" extra there is nothing to import, so the activity closes at once.
        if (extras != null && extras.containsKey("eventid")) {
            mServerCode = extras.getInt("eventid");
            mCurrentPage = PAGE_IMPORT;
            // Shows the import page right away; the request itself only starts once the service
            // connects.
            mHandler.sendEmptyMessage(1);
            Intent intent2 = new Intent(this, LocalService.class);
            // The return value is kept so uninit unbinds only when binding was actually requested
            // successfully.
            mbBindService = bindService(intent2, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            finish();
        }
    }

    /**
     * Unregisters the listener set in onServiceConnected before unbinding. When the service has
     * disconnected, unregistering is skipped, but the binding is still released.
     */
    private void uninit() {
        if (mbBindService) {
            if (mService != null) {
                mService.unRegisterGetEventFromCodeListener();
                mService = null;
            }
            unbindService(mConnection);
            mbBindService = false;
            Log.d(TAG, "LocalService unbindService");
        }
    }

    @Override
    public void onBackPressed() {
        if (mCurrentPage == PAGE_PROGRESS) {
            // back is blocked while the import is running
            return;
        } else if (mCurrentPage == PAGE_ERROR) {
            // Leaving from the error page reports a cancel. Leaving from the import page sets no
            // result.
            setResult(RESULT_CANCELED);
        } else if (mCurrentPage == PAGE_SUCCESS) {
            Intent intent = new Intent();
            intent.putExtra("qrcodeString", mqrcodeString);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks the fragment up by tag, so repeated show calls never add a second copy. Removal uses
     * commitAllowingStateLoss so it can still run after the activity state has been saved.
     */
    public void showProgress(final boolean show) {
        Fragment telemetryFragment = getSupportFragmentManager()
                .findFragmentByTag(MyPregressFragment.TAG);
        if (show) {
            if (telemetryFragment == null) {
                telemetryFragment = new MyPregressFragment();
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.layoutContainer, telemetryFragment,
                                MyPregressFragment.TAG).commit();
            }
        } else {
            if (telemetryFragment != null) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                        .beginTransaction();
                fragmentTransaction.remove(telemetryFragment)
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * Created on the main thread while the activity is built, so setLayout always runs there. what
     * 1 renders mCurrentPage as it stands; what 2 forces the success page.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int whatId = msg.what;
            if (whatId == 1) {
                ImportEventActivity.this.setLayout(mCurrentPage);
            } else if (whatId == 2) {
                mCurrentPage = PAGE_SUCCESS;
                ImportEventActivity.this.setLayout(mCurrentPage);
            }
        }
    };

    /**
     * Only the progress page shows the fragment, and the OK button is visible only on the two end
     * pages.
     */
    private void setLayout(int page) {
        if (page == PAGE_IMPORT) {
            showProgress(false);
            mtvText.setText(R.string.event_importing);
            mbtnOK.setVisibility(View.INVISIBLE);
        } else if (page == PAGE_PROGRESS) {
            showProgress(true);
            mtvText.setText(R.string.event_importing);
            mbtnOK.setVisibility(View.INVISIBLE);
        } else if (page == PAGE_ERROR) {
            showProgress(false);
            mtvText.setText(R.string.hint_get_event_error);
            mbtnOK.setVisibility(View.VISIBLE);
        } else if (page == PAGE_SUCCESS) {
            showProgress(false);
            mtvText.setText(R.string.hint_get_event_success);
            mbtnOK.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // OK on the error or success page goes through onBackPressed, so the result is set in one
        // place.
        if (v == mbtnOK) {
            if (mCurrentPage == PAGE_ERROR) {
                onBackPressed();
            } else if (mCurrentPage == PAGE_SUCCESS) {
                onBackPressed();
            }
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service. Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
            mService = binder.getService();
            // Set again here because the connection can arrive after init stored bindService's
            // return value.
            mbBindService = true;
            Log.d(TAG, "LocalService onServiceConnected");
            mService.setGetEventFromCodeListener(new LocalService.GetEventFromCodeListener() {
                @Override
                public void onGetEvent(String qrcodeString) {
                    Log.d(TAG, " onGetEvent qrcodeString=" + qrcodeString);
                    // Page changes are sent to mHandler rather than applied here, so the layout
                    // updates on the main thread.
                    ImportEventActivity.this.showProgress(false);
                    if (qrcodeString != null) {
                        mqrcodeString = qrcodeString;
                        mCurrentPage = PAGE_SUCCESS;
                        mHandler.sendEmptyMessage(1);
                    } else {
                        mCurrentPage = PAGE_ERROR;
                        mHandler.sendEmptyMessage(1);
                    }
                }
            });
            // Clears any earlier string and shows progress before the request is sent, so back
            // stays blocked until the listener answers.
            mqrcodeString = null;
            mCurrentPage = PAGE_PROGRESS;
            mHandler.sendEmptyMessage(1);
            mService.getEvent(null, mServerCode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The binding stays in place and may reconnect, so only mService is cleared; uninit
            // then skips unregistering but still unbinds.
            mService = null;
        }
    };
}
