/*
 * Shows, in a list, the plans and routes that fall within the current local day, and opens a
 * detail screen when a Plan or MyRoute row is tapped. onViewCreated looks up the list view.
 * onActivityCreated then wires the click listener and builds the adapter over mlist. refreshData
 * fills mlist once, from CalendarFragment.getList, using the start and end timestamps of the day.
 */
package com.belleria.workoutplus.ride;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belleria.workoutplus.CalendarFragment;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.CalendarItemAdapter;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.data.Plan;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TodayFragment extends Fragment  implements AdapterView.OnItemClickListener {

    public static final String TAG = TodayFragment.class.getSimpleName();
    private ListView mlistView;
    private CalendarItemAdapter mAdapter;
    private ArrayList<Object> mlist;

    public static TodayFragment newInstance() {
        TodayFragment fragment = new TodayFragment();
        return fragment;
    }

    public static String tabTitle()
    {
        return MainApplication.mContext.getString(R.string.tab_Today);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.content_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findContentView();
    }

    /**
     * Runs after onViewCreated, so mlistView is already set when the listener and adapter are
     * attached. With setRetainInstance(true) the fragment object survives a configuration change
     * but its view is rebuilt, so this path runs again and recreates the list and the adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        setViewListener();
        init();
    }

    private void findContentView() {
        mlistView = (ListView) (getView().findViewById(R.id.list));
    }

    private void setViewListener()
    {
        mlistView.setOnItemClickListener(this);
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
        mlist = new ArrayList<>();
        // When mlist is empty, the list view hides itself and shows the layoutEmpty view instead.
        View emptyView = getView().findViewById(R.id.layoutEmpty);
        mlistView.setEmptyView(emptyView);

        mAdapter = new CalendarItemAdapter(getActivity(), mlist);
        mlistView.setAdapter(mAdapter);

        refreshData();
    }

    private void refreshData() {
        // Calendar.getInstance uses the device's default time zone and locale, so the window is
        // the local calendar day. Example: at 15:20 local time on a day with no clock change,
        // startTS is that day's 00:00:00.000 and endTS is 23:59:59.999, which is 86,399,999 ms
        // later.
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long startTS = cal.getTimeInMillis(); // 今天00:00:00

        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        // The window therefore ends at 23:59:59.999, not at the next midnight.
        cal.set(Calendar.MILLISECOND, 999);
        long endTS = cal.getTimeInMillis(); // 今天23:59:59

        List<Object> plans = CalendarFragment.getList(getActivity(), startTS, endTS);
        // Clears before adding, so a repeated call replaces the rows instead of appending to them.
        mlist.clear();
        mlist.addAll(plans);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> pParent, View pContainView, int pPosition,
                            long pID) {
        // Rows of any other type do nothing when tapped.
        Object it = mAdapter.getItem(pPosition);

        if (it instanceof Plan || it instanceof MyRoute) {
            WorkoutListFragment.gotoDetailActivity(getActivity(), it);
        }
    }

    private void uninit()
    {

    }
}
