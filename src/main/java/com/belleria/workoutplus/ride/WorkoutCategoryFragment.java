/*
 * Shows one tab of workout categories, chosen by the title argument: route simulation, training or
 * events, each as a vertical RecyclerView of WorkoutCategory rows. onActivityCreated binds
 * LocalService, registers a refresh broadcast receiver and builds the adapter. refreshData
 * rebuilds the rows on every resume, on the refresh broadcast, after an import, and from the
 * download and refresh listeners that are set on the service once it connects. The title also
 * decides which options-menu actions are visible. onDestroyView undoes the service listeners, the
 * binding and the receiver, so init and uninit must stay paired.
 */
package com.belleria.workoutplus.ride;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.WorkoutCategoryAdapter;
import com.belleria.workoutplus.data.MyItem;
import com.belleria.workoutplus.data.WorkoutCategory;
import com.belleria.workoutplus.event.CreateEventActivity;
import com.belleria.workoutplus.event.JoinEventActivity;
import com.belleria.workoutplus.setting.ThirdPartyActivity;
import com.belleria.workoutplus.training.addtrainingv2.AddTrainingV2Activity;
import com.belleria.workoutplus.training.trainingpeaks.TPDownloadFinishedListener;

import java.util.ArrayList;

public class WorkoutCategoryFragment extends Fragment  implements MyItem.OnMyItemClickListener {
    public static final String TAG = WorkoutCategoryFragment.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private WorkoutCategoryAdapter mAdapter;
    private ArrayList<Object> mlist;

    /**
     * Set only in onServiceConnected and cleared in uninit; null means the listeners were never
     * registered on the service.
     */
    private LocalService mService;
    private boolean mbBindService = false;
    /**
     * Holds the return value of bindService, so uninit unbinds only when a bind was actually
     * requested; unbindService on a connection that was never bound throws
     * IllegalArgumentException.
     */
    private boolean mbBindRequested = false;

    /**
     * Read from the arguments in refreshData and in onCreateOptionsMenu, and shown as the activity
     * title in onResume.
     */
    private String title;

    /**
     * The title must equal one of the route simulation, training or event strings for the tab to
     * show rows or menu actions.
     */
    public static WorkoutCategoryFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString("title", title);
        WorkoutCategoryFragment fragment = new WorkoutCategoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the class simple name, not a localized string.
     */
    public static String tabTitle()
    {
        return WorkoutCategoryFragment.TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called on this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.content_workout_category, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findContentView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setRetainInstance(true) keeps this object across configuration changes while the view is
        // rebuilt, so onDestroyView and then this method run again, and init rebinds the service
        // and re-registers the receiver against the new activity.
        setRetainInstance(true);
        setViewListener();
        init();
    }

    private void findContentView() {
        mRecyclerView = (RecyclerView) (getView().findViewById(R.id.recycler_view));
    }

    private void setViewListener()
    {

    }


    @Override
    public void onResume() {
        super.onResume();
        // refreshData runs first because it loads title from the arguments, and setTitle then uses
        // that title.
        refreshData();
        getActivity().setTitle(title);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        uninit();
    }

    private void init() {
        Intent mintLocalService = new Intent(getActivity(), LocalService.class);
        // The connection arrives later and asynchronously through mConnection, so mService stays
        // null until onServiceConnected runs.
        mbBindRequested = getActivity().bindService(mintLocalService, mConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter(BROADCAST_REFRESH_DATA_ACTION);
        // Registered on the activity and removed in uninit, so each reload request sent with this
        // action reaches only a fragment whose view exists.
        getActivity().registerReceiver(receiver, filter);

        // Created before the adapter so the adapter is given this list; refreshData later clears
        // and refills it.
        mlist = new ArrayList<>();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidthPixels = metrics.widthPixels;

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new WorkoutCategoryAdapter(getActivity(), mlist, screenWidthPixels);
        mAdapter.setOnMyItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.notifyDataSetChanged();
    }

    public void refreshData() {
        Log.d(TAG, "refreshData");
        // The empty-string default means a missing argument gives an empty title rather than null,
        // so the matches calls below cannot throw.
        title = getArguments().getString("title", "");
        // String.matches tests the whole title against the resource string as a regular
        // expression, so it acts as equality only while that string has no regex special
        // characters. If the title matches none of the three strings, mlist and the adapter are
        // left as they were.
        if(title.matches(getString(R.string.workout_route_simulation))) {
            mlist.clear();
            WorkoutCategory wc;

            // Categories are added in this fixed order, and any that come back empty are skipped,
            // except Route_Belleria. For example, with Route_New, Route_High_Level and
            // Route_Started empty and Route_Strava non-empty, the rows are Route_Belleria and then
            // Route_Strava.
            wc = new WorkoutCategory(WorkoutCategory.CategoryType.Route_New);
            wc.getList(getActivity(), 7);
            if(!wc.mlist.isEmpty())
                mlist.add(wc);

            wc = new WorkoutCategory(WorkoutCategory.CategoryType.Route_High_Level);
            wc.getList(getActivity(), 7);
            if(!wc.mlist.isEmpty())
                mlist.add(wc);

            wc = new WorkoutCategory(WorkoutCategory.CategoryType.Route_Started);
            wc.getList(getActivity(), 7);
            if(!wc.mlist.isEmpty())
                mlist.add(wc);

            // always shown, even when empty
            wc = new WorkoutCategory(WorkoutCategory.CategoryType.Route_Belleria);
            wc.getList(getActivity(), 7);
            mlist.add(wc);

            wc = new WorkoutCategory(WorkoutCategory.CategoryType.Route_Strava);
            wc.getList(getActivity(), 7);
            if(!wc.mlist.isEmpty())
                mlist.add(wc);

            wc = new WorkoutCategory(WorkoutCategory.CategoryType.Route_Import);
            wc.getList(getActivity(), 7);
            if(!wc.mlist.isEmpty())
                mlist.add(wc);

            mAdapter.notifyDataSetChanged();
        }
        else if(title.matches(getString(R.string.workout_training))) {
            mlist.clear();
            WorkoutCategory wc;

            // Same pattern as the route branch, except that Training_Belleria and Training_Self
            // are always added, so this tab always shows at least two rows.
            wc = new WorkoutCategory(WorkoutCategory.CategoryType.Training_New);
            wc.getList(getActivity(), 7);
            if(!wc.mlist.isEmpty())
                mlist.add(wc);

            wc = new WorkoutCategory(WorkoutCategory.CategoryType.Training_High_Level);
            wc.getList(getActivity(), 7);
            if(!wc.mlist.isEmpty())
                mlist.add(wc);

            wc = new WorkoutCategory(WorkoutCategory.CategoryType.Training_Started);
            wc.getList(getActivity(), 7);
            if(!wc.mlist.isEmpty())
                mlist.add(wc);

            // always shown, even when empty
            wc = new WorkoutCategory(WorkoutCategory.CategoryType.Training_Belleria);
            wc.getList(getActivity(), 7);
            mlist.add(wc);

            wc = new WorkoutCategory(WorkoutCategory.CategoryType.Training_TrainingPeaks);
            wc.getList(getActivity(), 7);
            if(!wc.mlist.isEmpty())
                mlist.add(wc);

            // always shown, even when empty
            wc = new WorkoutCategory(WorkoutCategory.CategoryType.Training_Self);
            wc.getList(getActivity(), 7);
            mlist.add(wc);

            wc = new WorkoutCategory(WorkoutCategory.CategoryType.Training_Import);
            wc.getList(getActivity(), 7);
            if(!wc.mlist.isEmpty())
                mlist.add(wc);

            mAdapter.notifyDataSetChanged();
        } else if (title.matches(getString(R.string.title_Event))) {
            mlist.clear();
            WorkoutCategory wc;

            // Unlike the other two branches, all five event categories are added even when empty,
            // so this tab always has five rows, in this order.
            wc = new WorkoutCategory(WorkoutCategory.CategoryType.Event_ComimgSoon);
            wc.getList(getActivity(), 7);
            mlist.add(wc);

            wc = new WorkoutCategory(WorkoutCategory.CategoryType.Event_Joined);
            wc.getList(getActivity(), 7);
            mlist.add(wc);

            wc = new WorkoutCategory(WorkoutCategory.CategoryType.Event_Unjoined);
            wc.getList(getActivity(), 7);
            mlist.add(wc);

            wc = new WorkoutCategory(WorkoutCategory.CategoryType.Event_MyCreated);
            wc.getList(getActivity(), 7);
            mlist.add(wc);

            wc = new WorkoutCategory(WorkoutCategory.CategoryType.Event_Ended);
            wc.getList(getActivity(), 7);
            mlist.add(wc);

            mAdapter.notifyDataSetChanged();
        }
    }
    private void uninit() {

        // Listeners are removed only when the service has connected at least once, because mService
        // is only set in onServiceConnected. The binding is released whenever bindService succeeded.
        if (mService != null) {
            // Each unRegister call pairs with one of the five set calls in onServiceConnected.
            mService.unRegisterDownloadPlanFinishedListener();
            mService.unRegisterTPDownloadFinishedListener();
            mService.unRegisterDownloadStravaRouteListener();
            mService.unRegisterDownloadBelleriaRouteListener();
            mService.unRegisterRefreshListener();
            mService = null;
        }
        if (mbBindRequested) {
            getActivity().unbindService(mConnection);
            mbBindRequested = false;
            Log.d(TAG, "LocalService unbindService");
        }
        // Cleared here as well, because onServiceDisconnected is not called when the client
        // unbinds itself.
        mbBindService = false;
        // Pairs with registerReceiver in init; unregistering a receiver that is not registered
        // throws IllegalArgumentException, so uninit must run exactly once per init.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_ride, menu);
        // Reads the title itself instead of relying on the field, so the menu does not depend on
        // whether refreshData has already run.
        title = getArguments().getString("title", "");
        // Route simulation hides all three actions, training shows only add workout, and events
        // show create and join; with no match, each item keeps the visibility set in the menu
        // resource.
        if(title.matches(getString(R.string.workout_route_simulation))) {
            menu.findItem(R.id.action_addWorkout).setVisible(false);
            menu.findItem(R.id.action_createEvent).setVisible(false);
            menu.findItem(R.id.action_joinEvent).setVisible(false);
        } else if(title.matches(getString(R.string.workout_training))) {
            menu.findItem(R.id.action_addWorkout).setVisible(true);
            menu.findItem(R.id.action_createEvent).setVisible(false);
            menu.findItem(R.id.action_joinEvent).setVisible(false);
        } else if (title.matches(getString(R.string.title_Event))) {
            menu.findItem(R.id.action_addWorkout).setVisible(false);
            menu.findItem(R.id.action_createEvent).setVisible(true);
            menu.findItem(R.id.action_joinEvent).setVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_addWorkout) {
            Intent intentAddTraining = new Intent(getActivity(), AddTrainingV2Activity.class);
            // onActivityResult acts only on codes 123 and 456, so this result triggers no reload
            // there, though onResume runs refreshData when the fragment returns to the foreground.
            startActivityForResult(intentAddTraining, 789);
        } else if (id == R.id.action_createEvent) {
            // The create screen opens only when checkShouldGotoBelleriaLogin returns false; the join
            // screen below follows the same rule.
            if(!ThirdPartyActivity.checkShouldGotoBelleriaLogin(getFragmentManager(), getActivity()))
                startActivity(new Intent(getActivity(), CreateEventActivity.class));
        } else if (id == R.id.action_joinEvent) {
            if(!ThirdPartyActivity.checkShouldGotoBelleriaLogin(getFragmentManager(), getActivity()))
            startActivity(new Intent(getActivity(), JoinEventActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 123 comes from the file chooser in onMyItemClicked. The picked URI is forwarded to
        // ImportActivity under code 456, and a null data intent skips the import.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();

                Intent importIntent = new Intent(getActivity(), ImportActivity.class);
                importIntent.setData(uri);
                startActivityForResult(importIntent, 456);
            }
        }

        // Result codes 1 to 4 each reload the rows; any other code, including RESULT_OK (-1) and
        // RESULT_CANCELED (0), leaves them unchanged.
        if(requestCode == 456)
        {
            if(resultCode == 1)
            {
                refreshData();
            }
            else if(resultCode == 2) {

                refreshData();
            } else if(resultCode == 3){

                refreshData();
            } else if(resultCode == 4) {

                refreshData();
            }
        }
    }

    @Override
    public void onMyItemClicked(MyItem item) {
        if(item == null)
            return;

        // Import_Route opens the system chooser for a file of any MIME type with request code 123,
        // which onActivityResult turns into an import.
        if(item.mType == MyItem.ItemType.Import_Route) {
            Intent intentChooser = new Intent()
                    .setType("*/*")
                    .setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intentChooser, "Select a file"), 123);
        } else if(item.mType == MyItem.ItemType.Self_Training) {
            Intent intentAddTraining = new Intent(getActivity(), AddTrainingV2Activity.class);
            startActivityForResult(intentAddTraining, 789);
        } else {
            // Every other type opens ThirdPartyActivity; the three login types add a PartyName
            // extra, and any other type opens it with no extra.
            Intent intent = new Intent(getActivity(), ThirdPartyActivity.class);
            if (item.mType == MyItem.ItemType.Login_TrainingPeaks) {
                intent.putExtra("PartyName", "TrainingPeaks");
            } else if (item.mType == MyItem.ItemType.Login_Belleria) {
                intent.putExtra("PartyName", "Belleria");
            } else if (item.mType == MyItem.ItemType.Login_Strava) {
                intent.putExtra("PartyName", "Strava");
            }
            startActivity(intent);
        }
    }

    /**
     * Any broadcast of this action reloads the rows while the receiver is registered, that is,
     * between init and uninit.
     */
    public static final String BROADCAST_REFRESH_DATA_ACTION = "com.belleria.workoutplus.action.RefreshData";
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered without a handler, so onReceive runs on the main thread and cannot
            // overlap the other callers of refreshData on mlist.
            if (intent.getAction().toString().equals(BROADCAST_REFRESH_DATA_ACTION)) {
                Log.d(TAG, "onReceive~"+BROADCAST_REFRESH_DATA_ACTION);
                refreshData();
            }
        }
    }

    /**
     * Kept as a single instance so uninit unregisters the same object that init registered.
     */
    MyBroadcastReceiver receiver = new MyBroadcastReceiver();

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the binder to be a LocalService.LocalBinder; any other binder type
            // throws ClassCastException here.
            LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
            mService = binder.getService();
            mbBindService = true;
            Log.d(TAG, "LocalService onServiceConnected");

            // Each successful download or refresh notification reloads the rows; failures are
            // ignored and the current rows stay.
            mService.setDownloadPlanFinishedListener(new LocalService.DownloadPlanFinishedListener() {
                @Override
                public void onUpdateSuccess() {
                    refreshData();
                }

                @Override
                public void onUpdateFailed() {

                }
            });
            mService.setTPDownloadFinishedListener(new TPDownloadFinishedListener() {
                @Override
                public void onUpdateSuccess(boolean isRefresh) {
                    // A TrainingPeaks download reloads the rows only when isRefresh is true.
                    if (isRefresh) {
                        refreshData();
                    }
                }

                @Override
                public void onUpdateFailed() {

                }
            });
            mService.setDownloadStravaRouteListener(new LocalService.DownloadStravaRouteListener() {
                @Override
                public void onUpdateSuccess() {
                    refreshData();
                }

                @Override
                public void onUpdateFailed() {

                }
            });
            mService.setDownloadBelleriaRouteListener(new LocalService.DownloadBelleriaRouteListener() {
                @Override
                public void onUpdateSuccess() {
                    refreshData();
                }

                @Override
                public void onUpdateFailed() {

                }
            });
            mService.setRefreshListener(new LocalService.RefreshListener() {

                @Override
                public void onRefreshRoute() {
                    refreshData();
                }

                @Override
                public void onRefreshPlan() {
                    refreshData();
                }

                // Record refreshes are ignored here.
                @Override
                public void onRefreshRecord() {

                }
            });
        }

        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag marks the service as no longer connected.
            mbBindService = false;
        }
    };
}
