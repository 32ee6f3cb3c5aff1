/*
 * Shows a swipe-to-refresh list of either favourite routes, favourite training plans, or the items
 * of one workout category, chosen by its arguments. When its activity is created it binds
 * LocalService, registers a refresh receiver, builds the adapter and fills it through refreshData.
 * Service download callbacks, the refresh broadcast and a successful event exit all reload through
 * that same method. A swipe starts a server fetch and disables the control until a download
 * callback enables it again. Tapping a row opens a detail screen, a long-press hides a route or
 * plan, and in team-ride mode the adapter's button hands the chosen item back to the host's
 * caller.
 */
package com.belleria.workoutplus.ride;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.WorkoutListAdapter;
import com.belleria.workoutplus.data.Event;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.TopicItems;
import com.belleria.workoutplus.data.Topics;
import com.belleria.workoutplus.data.WorkoutCategory;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.event.CreateEventActivity;
import com.belleria.workoutplus.event.EventDetailActivity;
import com.belleria.workoutplus.route.RouteDetailActivity;
import com.belleria.workoutplus.setting.ThirdPartyActivity;
import com.belleria.workoutplus.training.ItemDetailActivity;
import com.belleria.workoutplus.training.trainingpeaks.TPDownloadFinishedListener;
import com.belleria.workoutplus.view.MyDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link WorkoutListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WorkoutListFragment  extends Fragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Also used by the host activity as the fragment's tag and returned by tabTitle.
     */
    public static final String TAG = WorkoutListFragment.class.getSimpleName();
    /**
     * Any broadcast with this action makes the list reload from the database.
     */
    public static final String BROADCAST_REFRESH_DATA_ACTION = "com.belleria.workoutplus.action.RefreshData";

    private ListView mlistView;
    private SwipeRefreshLayout mswipeRefreshLayout;

    private WorkoutListAdapter mAdapter;
    /**
     * Backing list handed to the adapter; it is created in init.
     */
    private ArrayList<Object> mlist;

    /**
     * Set when the connection completes; the flag below decides whether uninit clears the service
     * listeners.
     */
    private LocalService mService;
    private boolean mbBindService = false;

    /**
     * Long-press offers to hide a route or plan after confirmation. Events return false, so the
     * long click is not consumed and no dialog appears. The item is captured now; on confirmation
     * its row is removed wherever it stands then, or the list is reloaded if it is gone.
     */
    private AdapterView.OnItemLongClickListener mdeleteItem =  new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            Log.d(TAG, "onItemLongClick "+position);
            // The row object is kept by reference so removeItem can find it by identity after the
            // dialog closes.
            final Object item = mAdapter.getItem(position);

            if(item instanceof Event) {
                return false;
            }

            MyDialogFragment.TwoBtnDialogCallback mTwoBtnDialogCallback=new MyDialogFragment.TwoBtnDialogCallback(){
                @Override
                public void clickPositiveButton() {
                    if (item instanceof MyRoute){
                        MyRoute route = (MyRoute)item;
                        // Any result other than -1 counts as success here; only then is the row
                        // dropped and, if the service is connected, its route list refreshed.
                        Long result = DataBaseUtils.hideRoute(getActivity(),
                                route.getId(), route.getType());
                        //_isShow="0" successful
                        if (result!=-1) {
                            removeItem(item);
                            if (mService!=null) {
                                mService.refreshRoute();
                            }
                        }
                    } else if (item instanceof Plan) {
                        Plan plan = (Plan)item;
                        Long result = DataBaseUtils.hideData(getActivity(),
                                plan.getId(), plan.getType());
                        //_isShow="0" successful
                        if (result!=-1) {
                            removeItem(item);
                            if (mService!=null) {
                                mService.refreshPlan();
                            }
                        }
                    }
                }

                @Override
                public void clickNegativeButton(){}
            };
            //delete dialog
            HashMap<String,String> hashTag=new HashMap<>();
            // Strings come from the application context, so building the dialog does not depend on
            // this fragment being attached.
            hashTag.put("title_text", MainApplication.mContext.getString(R.string.prompt));
            hashTag.put("pos_btn_text", MainApplication.mContext.getString(R.string.ok));
            hashTag.put("neg_btn_text", MainApplication.mContext.getString(R.string.cancel));
            hashTag.put("msg_text", MainApplication.mContext.getString(R.string.del) + "?");
            MyDialogFragment editDialog=new MyDialogFragment(mTwoBtnDialogCallback,hashTag);
            editDialog.show(getFragmentManager(),"Delete");

            // Returning true consumes the long click, so no item click follows it.
            return true;
        }
    };

    /**
     * Compares by identity, not equals. If the row is gone, for instance because a reload built
     * new objects while the dialog was open, the whole list is read again instead.
     */
    private void removeItem(Object item) {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i) == item) {
                mAdapter.removeObject(i);
                mAdapter.notifyDataSetChanged();
                return;
            }
        }
        refreshData();
    }

    private ServiceConnection mConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The cast holds only for the in-process binder that LocalService returns.
            LocalService.LocalBinder binder = (LocalService.LocalBinder)iBinder;
            mService=binder.getService();
            mbBindService = true;
            Log.d(TAG,"LocalService onServiceConnected");

            // Each download listener below reloads on success and always ends the refresh spinner
            // and re-enables the swipe that onRefresh disabled.
            mService.setDownloadPlanFinishedListener(new LocalService.DownloadPlanFinishedListener() {
                @Override
                public void onUpdateSuccess() {
                    refreshData();
                    mswipeRefreshLayout.setRefreshing(false);
                    mswipeRefreshLayout.setEnabled(true);
                }

                @Override
                public void onUpdateFailed() {

                    mswipeRefreshLayout.setRefreshing(false);
                    mswipeRefreshLayout.setEnabled(true);
                }
            });

            mService.setTPDownloadFinishedListener(new TPDownloadFinishedListener() {
                @Override
                public void onUpdateSuccess(boolean success) {

                    // The spinner ends whether or not the flag is true; only a true flag reloads
                    // the list.
                    if (success) {
                        //download TP plan successfully
                        refreshData();
                    }
                    mswipeRefreshLayout.setRefreshing(false);
                    mswipeRefreshLayout.setEnabled(true);
                }

                @Override
                public void onUpdateFailed() {
                    mswipeRefreshLayout.setRefreshing(false);
                    mswipeRefreshLayout.setEnabled(true);
                }
            });

            mService.setDownloadStravaRouteListener(new LocalService.DownloadStravaRouteListener() {
                @Override
                public void onUpdateSuccess() {
                    //download or delete route successfully
                    refreshData();

                    mswipeRefreshLayout.setRefreshing(false);
                    mswipeRefreshLayout.setEnabled(true);
                }

                @Override
                public void onUpdateFailed() {
                    mswipeRefreshLayout.setRefreshing(false);
                    mswipeRefreshLayout.setEnabled(true);
                }
            });

            mService.setDownloadBelleriaRouteListener(new LocalService.DownloadBelleriaRouteListener() {
                @Override
                public void onUpdateSuccess() {
                    //download or delete route successfully
                    refreshData();

                    mswipeRefreshLayout.setRefreshing(false);
                    mswipeRefreshLayout.setEnabled(true);
                }

                @Override
                public void onUpdateFailed() {
                    mswipeRefreshLayout.setRefreshing(false);
                    mswipeRefreshLayout.setEnabled(true);
                }
            });

            // Only a successful exit reloads the list; a participate result is ignored here.
            mService.setJoinEventListener(new LocalService.JoinEventListener() {
                @Override
                public void onResult(LocalService.JoinEventType mcurJoinEventType, boolean isSuccess, String strMsg, int resultCode) {
                    switch (mcurJoinEventType) {
                        case participate:
                            break;
                        case exit:
                            if (isSuccess){
                                refreshData();
                            }
                            break;
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // mService is left set; only the flag is cleared, so uninit skips removing the
            // listeners.
            mbBindService = false;
        }
    };

    private WorkoutListAdapter.OnTeamRideListener mTeamRideListener =  new WorkoutListAdapter.OnTeamRideListener() {
        @Override
        public void onTeamRideClick(Object item) {
            gotoTeamRide(getActivity(), item);
        }
    };

    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter in init already limits this receiver to this action; the check repeats
            // it.
            if(intent.getAction().toString().equals(WorkoutListFragment.BROADCAST_REFRESH_DATA_ACTION)){
                Log.d(TAG,"onReceive~"+WorkoutListFragment.BROADCAST_REFRESH_DATA_ACTION);
                refreshData();
            }
        }
    }

    /**
     * A single instance, so uninit unregisters the same object that init registered.
     */
    MyBroadcastReceiver receiver = new MyBroadcastReceiver();

    public WorkoutListFragment() {
        // Required empty public constructor
    }

    /**
     * The host activity later replaces these arguments with its full intent extras.
     */
    public static WorkoutListFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString("title", title);
        WorkoutListFragment fragment = new WorkoutListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static String tabTitle() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_list_swiperefresh, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findContentView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment instance survives configuration changes, but its views are rebuilt, so
        // listeners and init run again each time the activity is created.
        setRetainInstance(true);

        setViewListener();
        init();
    }

    /**
     * Runs in onViewCreated so both views exist before setViewListener and init use them in
     * onActivityCreated.
     */
    private void findContentView() {
        mlistView = (ListView) getView().findViewById(R.id.list);
        mswipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
    }

    private void setViewListener() {
        mlistView.setOnItemClickListener(this);
        mswipeRefreshLayout.setOnRefreshListener(this);
        mlistView.setOnItemLongClickListener(mdeleteItem);
    }

    @Override
    public void onResume() {
        super.onResume();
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
        // Binding completes asynchronously, so mService stays null until onServiceConnected; the
        // dialog's null checks cover that gap.
        Intent intent = new Intent(getActivity(),LocalService.class);
        getActivity().bindService(intent,mConnection,Context.BIND_AUTO_CREATE);
        IntentFilter mFilter = new IntentFilter(BROADCAST_REFRESH_DATA_ACTION);
        getActivity().registerReceiver(receiver, mFilter);

        mlist=new ArrayList<>();

        View emptyView = getView().findViewById(R.id.layoutEmpty);
        // The empty layout is shown whenever the adapter has no rows, including before the first
        // load.
        mlistView.setEmptyView(emptyView);

        mAdapter = new WorkoutListAdapter(getActivity(), mlist);

        //get args
        Bundle args = getArguments();
        // The stored string must be an exact CategoryType constant name; otherwise valueOf throws
        // IllegalArgumentException.
        if (args.containsKey("CategoryType")) {
            WorkoutCategory.CategoryType categoryType =
                    WorkoutCategory.CategoryType.valueOf(args.getString("CategoryType"));
            mAdapter.setType(categoryType);
        }

        // The listener is attached whenever the key is present, even when its value is false.
        if (args.containsKey("ShowTeamRide")) {
            mAdapter.setShowTeamRide(args.getBoolean("ShowTeamRide"));
            mAdapter.setTeamRideListener(mTeamRideListener);
        }
        mlistView.setAdapter(mAdapter);
        // The adapter is still empty here; refreshData on the next line fills it.
        mAdapter.notifyDataSetChanged();

        refreshData();
    }

    /**
     * Without "CategoryType" the "title" argument picks the query. For example, a title equal to
     * the favourite-training string loads plans with _isShow=1 AND _isFavorite=1 into the training
     * row layout. A title that matches neither string leaves the adapter unchanged. With a
     * category, its items replace the rows.
     */
    public void refreshData() {

        Bundle args = getArguments();
        if (!args.containsKey("CategoryType")) {
            String title = args.getString("title", "");

            // matches treats the resource string as a regular expression and requires the whole
            // title to match it.
            if (title.matches(getString(R.string.favorite_route_simulation))) {
                String selections = "_isShow=1 AND _isFavorite=1";

                List<MyRoute> list = DataBaseUtils.readMyRoute((Context) getActivity(), selections, (String[]) null);

                // The layout is set before the refill so the new rows inflate with the route
                // layout.
                mAdapter.setLayoutResource(R.layout.item_workout_route);
                mAdapter.clear();
                mAdapter.addAll(list);
                mAdapter.notifyDataSetChanged();
            } else if (title.matches(getString(R.string.favorite_training))) {
                String selections = "_isShow=1 AND _isFavorite=1";

                List<Plan> list = DataBaseUtils.queryAllData(getActivity(), selections, null);

                mAdapter.setLayoutResource(R.layout.item_workout_training);
                mAdapter.clear();
                mAdapter.addAll(list);
                mAdapter.notifyDataSetChanged();
            }

        } else {
            //by category
            WorkoutCategory.CategoryType categoryType =
                    WorkoutCategory.CategoryType.valueOf(args.getString("CategoryType"));

            WorkoutCategory workoutCategory = new WorkoutCategory(categoryType);
            // The query result is left in workoutCategory.mlist, which the next lines copy into
            // the adapter.
            workoutCategory.getList(getActivity(), -1);

            mAdapter.clear();
            mAdapter.addAll(workoutCategory.mlist);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The listeners are cleared only when the connection completed. The service is unbound and the
     * receiver unregistered in every case, mirroring init.
     */
    private void uninit() {
        if (mbBindService) {
            mService.unRegisterDownloadPlanFinishedListener();
            mService.unRegisterTPDownloadFinishedListener();
            mService.unRegisterDownloadStravaRouteListener();
            mService.unRegisterDownloadBelleriaRouteListener();

            mbBindService = false;
        }
        getActivity().unbindService(mConnection);
        Log.d(TAG,"LocalService unbindService");
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemClick "+position);

        // args stays null unless "ShowTeamRide" is present and true, and then carries only that
        // flag into the detail screen.
        Bundle args = null;
        Bundle argsParent = getArguments();
        if (argsParent.containsKey("ShowTeamRide")) {
            if (argsParent.getBoolean("ShowTeamRide")) {
                args = new Bundle();
                args.putBoolean("ShowTeamRide", true);
            }
        }

        Object data = mAdapter.getItem(position);
        //go to detail view
        gotoDetailActivity(getActivity(), data, args);
    }

    /**
     * Plans and routes are sent with their identifying extras plus any caller args, which are
     * copied last and so win on equal keys. In team-ride mode the screen is started for result
     * 111, and only when the context is a WorkoutListActivity, so its onActivityResult can forward
     * the choice. In any other context nothing is started. Example: a plan tapped with
     * ShowTeamRide true gives a bundle of Plan, Accessories and ShowTeamRide=true, started for
     * result 111. Events always open normally and ignore args.
     */
    public static void gotoDetailActivity(Context context, Object data, Bundle args) {
        if (data instanceof Plan) {
            Plan plan = (Plan)data;

            Bundle bundle = new Bundle();
            bundle.putSerializable("Plan", plan);
            bundle.putString("Accessories", plan.getAccessoriesType());

            if (args!=null) {
                bundle.putAll(args);
            }

            Intent intent = new Intent(context, ItemDetailActivity.class);
            intent.putExtras(bundle);

            // onItemClick adds this key only when the flag is true, so its presence alone marks
            // team-ride mode.
            if (bundle.containsKey("ShowTeamRide")) {
                if (context instanceof WorkoutListActivity) {
                    WorkoutListActivity activity = (WorkoutListActivity)context;
                    activity.startActivityForResult(intent, 111);
                }
            } else {
                context.startActivity(intent);
            }

        } else if (data instanceof MyRoute) {
            MyRoute route = (MyRoute)data;

            Bundle bundle = new Bundle();
            bundle.putString("_id", route.getId());
            bundle.putString("_type", route.getType());

            if (args!=null) {
                bundle.putAll(args);
            }

            Intent intent = new Intent(context, RouteDetailActivity.class);
            intent.putExtras(bundle);

            if (bundle.containsKey("ShowTeamRide")) {
                if (context instanceof WorkoutListActivity) {
                    WorkoutListActivity activity = (WorkoutListActivity)context;
                    activity.startActivityForResult(intent, 111);
                }
            } else {
                context.startActivity(intent);
            }

        } else if (data instanceof Event) {
            Event event = (Event)data;

            Intent intent = new Intent(context, EventDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("Event", event);
            intent.putExtras(bundle);

            context.startActivity(intent);
        }
    }

    /**
     * Opens the detail screen normally, without team-ride handling.
     */
    public static void gotoDetailActivity(Context context, Object data) {
        gotoDetailActivity(context, data, null);
    }

    /**
     * Returns a plan or route to the caller of the host activity as the team-ride choice. It does
     * nothing if an Belleria login is required first.
     */
    private void gotoTeamRide(Context context, Object data) {
        if (ThirdPartyActivity.checkShouldGotoBelleriaLogin(getFragmentManager(), getActivity())) { return ; }

        if (data instanceof Plan) {
            Plan plan = (Plan)data;

            if (plan != null) {
                // Called with the plan before its week and topics are read below.
                DataBaseUtils.queryData(getActivity(), plan);

                TopicItems topicItems = null;
                // Only plans whose week is -1 go on; for any other week topicItems stays null and
                // nothing is returned.
                if (plan.getWeek() == -1) {
                    List<Topics> topicsList = plan.getTopicsList();

                    if (topicsList == null || topicsList.size() == 0) {
                        return ;
                    }

                    List<TopicItems> topicItemsList = topicsList.get(0).getTopicItemsList();

                    if (topicItemsList == null || topicItemsList.size() == 0) {
                        return ;
                    }
                    // Only the first item of the first topic is used; an empty topic list or item
                    // list ends the method without a result.
                    topicItems = topicItemsList.get(0);
                }

                if (topicItems != null) {
                    String topicsId = topicItems.getTopicsId();

                    try {
                        long plan_Id;
                        // The id is the part before the first underscore, for example "42_7" gives
                        // 42. A parse failure is caught, and then no result is set.
                        String[] strArry = topicsId.split("_");
                        plan_Id = Long.valueOf(strArry[0]);
                        Intent intent = new Intent(getActivity(), CreateEventActivity.class);
                        intent.putExtra("Plan_Id", plan_Id);
                        intent.putExtra("Accessories", plan.getAccessoriesType());
                        intent.putExtra("Title", plan.getTitle());
                        intent.putExtra("FilePath", plan.getJsonFilePath());
                        intent.putExtra("Duration_sec", plan.getDuration_sec());

                        // Result code 1 matches the check in WorkoutListActivity.onActivityResult;
                        // closing the host delivers the intent to whoever started it.
                        getActivity().setResult(1, intent);
                        getActivity().onBackPressed();
                    } catch (Exception E) {

                    }
                }
            }

        } else if (data instanceof MyRoute) {
            MyRoute route = (MyRoute)data;

            if (route != null) {
                Intent intent = new Intent(getActivity(), CreateEventActivity.class);
                intent.putExtra("_id", route.getId());
                intent.putExtra("_type", route.getType());
                intent.putExtra("Name", route.getName());
                intent.putExtra("FilePath", route.getFilePath());

                // Routes are returned by id, type, name and file path, with the same result code
                // and closing step as plans.
                getActivity().setResult(1, intent);
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Disabling the control blocks another swipe. The spinner stays until a download callback
        // set in onServiceConnected turns it off and enables the control again.
        mswipeRefreshLayout.setRefreshing(true);
        mswipeRefreshLayout.setEnabled(false);
        ThirdPartyActivity.getServerData(getActivity());
    }
}
