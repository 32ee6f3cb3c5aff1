/*
 * Shows a list of news items from a bound LocalService and opens a detail fragment for a tapped
 * item. onCreate sets up the toolbar, the recycler view and its adapter, then binds the service.
 * Once connected, the activity registers a listener and loads the service's current news. Every
 * later refresh refills mlist and redraws the list. mlist is public and shared: the adapter is
 * built on it, and NewsDetailFragment reads its item from it by position. onDestroy unregisters
 * the listener and unbinds.
 */
package com.belleria.workoutplus.setting;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.example.news.NewsData;
import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.NewsAdapter;
import com.belleria.workoutplus.data.NewsInfo;
import com.belleria.workoutplus.view.EmptyRecyclerView;
import com.belleria.workoutplus.view.MyAppActivity;

import java.util.ArrayList;
import java.util.List;

public class NewsActivity extends MyAppActivity {
    public static final String TAG = NewsActivity.class.getSimpleName();

    private EmptyRecyclerView mRecyclerView;
    private NewsAdapter mNewsAdapter;

    private LocalService mService;
    private boolean mbBindService = false;

    /**
     * The adapter and the detail fragment both hold this same list instance, so refreshData clears
     * and refills it in place rather than assigning a new list.
     */
    public List<NewsData> mlist=new ArrayList<>();

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
            mService = binder.getService();
            mbBindService = true;
            Log.d(TAG, "LocalService onServiceConnected");

            mService.setNewsInfoListener(new LocalService.NewsInfoListener() {
                @Override
                public void onRefresh(NewsInfo newsInfo) {
                    refreshData(newsInfo);
                }
            });
            // Pushes the service's current news at once, so the list fills without waiting for the
            // next refresh callback; a null result leaves the list empty.
            refreshData(mService.getNewsInfo());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays in place and may reconnect, so only the service reference is
            // cleared. uninit() then skips unregistering but still unbinds.
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        /*init toolbar*/
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The built-in toolbar title is cleared because the overridden setTitle methods below
        // write to the tvToolbarTitle view instead.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        findContentView();
        setViewListener();
        // init must run after findContentView, since it uses mRecyclerView.
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uninit();
    }

    private void setViewListener() {
    }

    private void findContentView() {
        mRecyclerView = (EmptyRecyclerView) findViewById(R.id.recycler_view);
    }

    @Override
    public void setTitle(int titleId) {
        TextView tvToolbarTitle = (TextView) findViewById(R.id.tvToolbarTitle);
        tvToolbarTitle.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView tvToolbarTitle = (TextView) findViewById(R.id.tvToolbarTitle);
        tvToolbarTitle.setText(title);
    }

    private void init() {
        View emptyView = findViewById(R.id.layoutEmpty);
        mRecyclerView.setEmptyView(emptyView);

        mNewsAdapter=new NewsAdapter(this,mlist);
        mNewsAdapter.setNewsListener(new NewsAdapter.NewsListener() {
            @Override
            public void onSelected(int position) {
                mNewsAdapter.getItem(position);
                Bundle args = new Bundle();
                args.putInt("position", position);
                // Only the index is passed; the fragment reads the item from mlist when its
                // activity is created, so it shows whatever sits at that index at that moment.
                NewsDetailFragment fragment = NewsDetailFragment.newInstance(args);
                // add puts the detail on top of the list in R.id.container, and the back stack
                // entry lets Back or the up arrow remove it again.
                getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, NewsDetailFragment.TAG)
                        .addToBackStack(NewsDetailFragment.TAG)
                        .commit();
            }
        });
        LinearLayoutManager layoutManager=new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mNewsAdapter);

        Intent intent=new Intent(this,LocalService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; a false result leaves the
        // flag false, so uninit will not call unbindService.
        mbBindService = bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    private void refreshData(NewsInfo newsInfo) {
        Log.d(TAG, "refreshData");
        if (newsInfo == null) {
            mlist.clear();
        }else {
            Log.d(TAG, " newsInfo.isNew()=" + Boolean.toString(newsInfo.isNew()));
            mlist.clear();
            mlist.addAll(newsInfo.getList());
        }
        // The adapter is notified on the main thread whichever thread called refreshData,
        // including the service listener.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNewsAdapter.notifyDataSetChanged();
            }
        });
    }

    private void uninit() {
        // Unbinding a connection that is not bound throws IllegalArgumentException, so unbinding
        // is guarded by the flag. The listener is removed before unbinding while connected.
        if (mbBindService){
            if (mService != null) {
                mService.unRegisterNewsInfoListener();
                mService = null;
            }
            unbindService(mConnection);
            mbBindService = false;
            Log.d(TAG, "LocalService unbindService");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate goes through onBackPressed, which first pops a
            // shown detail fragment and otherwise finishes the activity.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
