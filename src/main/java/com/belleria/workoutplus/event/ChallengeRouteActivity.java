/*
 * Downloads a challenge route file named by the "file" intent extra through a bound LocalService
 * and shows the outcome as one of four pages. init binds the service; onServiceConnected registers
 * a result listener and starts the download. Page changes are posted to mHandler, which redraws
 * the views from mCurrentPage. While the download runs, back is ignored; afterwards the OK button
 * or back ends the activity with RESULT_OK on success or RESULT_CANCELED on error.
 */
package com.belleria.workoutplus.event;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.route.MyPregressFragment;
import com.belleria.workoutplus.view.MyAppActivity;

public class ChallengeRouteActivity extends MyAppActivity implements View.OnClickListener {
    public static final String TAG = ChallengeRouteActivity.class.getSimpleName();

    private static final int PAGE_IMPORT = 1;
    private static final int PAGE_PROGRESS = 2;
    private static final int PAGE_ERROR = 3;
    private static final int PAGE_SUCCESS = 4;

    /**
     * Control Item
     */
    private TextView mtvText;
    private Button mbtnOK;

    private int mCurrentPage=PAGE_IMPORT;

    private LocalService mService;
    private boolean mbBindService=false;
    /**
     * What 1 redraws the page currently in mCurrentPage; what 2 forces the success page.
     */
    private Handler mHandler= new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==1){
                setLayout(mCurrentPage);
            }else if(msg.what==2){
                mCurrentPage=PAGE_SUCCESS;
                setLayout(mCurrentPage);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE); //移除標題
        this.setContentView(R.layout.activity_challengeroute);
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
        mtvText=(TextView)findViewById(R.id.tvText);
        mbtnOK=(Button)findViewById(R.id.btnOK);
    }

    private void setViewListener() {
        mbtnOK.setOnClickListener(this);
    }

    @Override
    public void setTitle(int titleId) {
        TextView textView=(TextView) findViewById(R.id.tvToolbarTitle);
        textView.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView textView=(TextView) findViewById(R.id.tvToolbarTitle);
        textView.setText(title);
    }

    private String mfileUrl;
    /**
     * Without a "file" extra the activity finishes at once. Otherwise it shows the import page and
     * binds the service; the download waits for onServiceConnected.
     */
    private void init() {
        Bundle bundle=getIntent().getExtras();
        if(bundle!=null&&bundle.containsKey("file")){
            mfileUrl=bundle.getString("file");
            mCurrentPage=PAGE_IMPORT;
            mHandler.sendEmptyMessage(1);
            Intent intent=new Intent(this, LocalService.class);
            mbBindService=bindService(intent,mConnection, BIND_AUTO_CREATE);
        }else{
             finish();
        }
    }

    private void uninit() {
        // True once bindService succeeded in init, whether or not the service is connected now.
        if(mbBindService){
            if(mService!=null){
                // Clears the result listener before unbinding so the service no longer holds this
                // activity's callback.
                mService.unRegisterDonwloadChallengeRouteRecordListener();
            }
            unbindService(mConnection);
            mbBindService=false;
            Log.d(TAG, "LocalService unbindService");
        }
    }

    private ServiceConnection mConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LocalService.LocalBinder binder= (LocalService.LocalBinder)iBinder;
            mService=binder.getService();
            mbBindService=true;
            Log.d(TAG, "LocalService onServiceConnected");

            // The listener is set before the download starts so a quick result is not missed; each
            // result only sets the page and posts a redraw.
            mService.setDonwloadChallengeRouteRecordListener(new LocalService.DonwloadChallengeRouteRecordListener() {
                @Override
                public void onResult(boolean bSuccess) {
                    if(bSuccess==true){
                        mCurrentPage=PAGE_SUCCESS;
                        mHandler.sendEmptyMessage(1);
                    }else{
                        mCurrentPage=PAGE_ERROR;
                        mHandler.sendEmptyMessage(1);
                    }
                }
            });
            mCurrentPage=PAGE_PROGRESS;
            mHandler.sendEmptyMessage(1);
            mService.donwloadChallengeRouteRecord(mfileUrl);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so uninit skips unregistering from a service that is gone.
            mService=null;
        }
    };

    @Override
    public void onBackPressed() {
        // Back is swallowed while the download runs. On the import page no result is set, so the
        // activity returns the default RESULT_CANCELED.
        if(mCurrentPage==PAGE_PROGRESS){
            return;
        }else if(mCurrentPage==PAGE_ERROR){
            setResult(RESULT_CANCELED);
        }else if(mCurrentPage==PAGE_SUCCESS){
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        // The toolbar home button goes through onBackPressed, so it is blocked during the download
        // too.
        if(id==android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the progress fragment only if none is attached and removes it only if one is, so
     * repeated calls are harmless.
     */
    public void showProgress(boolean bShow) {
        Fragment progressFragment=getSupportFragmentManager().findFragmentByTag(MyPregressFragment.TAG);
        if(progressFragment==null){
            if(bShow){
                progressFragment=new MyPregressFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.layoutContainer, progressFragment, MyPregressFragment.TAG).commit();
            }
        }else if(!bShow){
            getSupportFragmentManager().beginTransaction().remove(progressFragment).commitAllowingStateLoss();
        }
    }

    /**
     * The OK button is shown only on the error and success pages, the two pages from which it can
     * leave the activity.
     */
    private void setLayout(int id) {
        if(id==PAGE_IMPORT){
            showProgress(false);
            mtvText.setText(R.string.hint_download_challenge_fit);
            mbtnOK.setVisibility(View.INVISIBLE);
        }else if(id==PAGE_PROGRESS){
            showProgress(true);
            mtvText.setText(R.string.hint_download_challenge_fit_processing);
            mbtnOK.setVisibility(View.INVISIBLE);
        }else if(id==PAGE_ERROR){
            showProgress(false);
            mtvText.setText(R.string.hint_get_fit_error);
            mbtnOK.setVisibility(View.VISIBLE);
        }else if(id==PAGE_SUCCESS){
            showProgress(false);
            mtvText.setText(R.string.hint_get_fit_success);
            mbtnOK.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Leaving through onBackPressed sets the result that matches the page.
        if(view==mbtnOK){
            if(mCurrentPage==PAGE_ERROR){
                onBackPressed();
            }else if(mCurrentPage==PAGE_SUCCESS){
                onBackPressed();
            }
        }
    }
}
