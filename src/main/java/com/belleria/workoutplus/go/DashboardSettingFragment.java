/*
 * Lets the user pick which data field fills one slot of a dashboard page. The arguments name the
 * page, Value or Chart kind, slot position, current type, ride mode and challenge mode. init
 * builds the list of selectable fields for that kind and mode, and taps only change the pending
 * choice. onBackPressed writes the choice into the "Dashboard_Setting" preferences, where each
 * page stores its slots as a comma-separated list of type ints under a key built from kind, page
 * and both modes. The static getters create a default list the first time a key is read, and the
 * setter reuses them, so reads and writes share one key scheme.
 */
package com.belleria.workoutplus.go;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.DashboardSettingAdapter;
import com.belleria.workoutplus.data.Dashboard;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class DashboardSettingFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = DashboardSettingFragment.class.getSimpleName();

    /**
     * Defaults apply when arguments are missing or lack DashboardType or page: a Value list for
     * page 0, personal ride mode, challenge off.
     */
    private DashboardType mType = DashboardType.Value;
    private int mPage = 0;
    private GoActivity.RideMode mRideMode = GoActivity.RideMode.Personal;
    private GoActivity.ChallengeMode mChallengeMode = GoActivity.ChallengeMode.OFF;
    /**
     * mposition is the slot's index in the page's comma-separated list. mdashboard_type is the
     * type currently stored there, and mselected_type is the user's pending choice, saved only on
     * back.
     */
    private int mposition;
    private int mdashboard_type;
    private int mselected_type;

    public DashboardSettingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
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

        setRetainInstance(true);
        setViewListener();
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.setting);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        uninit();
    }

    /* Init. */
    private void init() {

        Bundle args = getArguments();
        // Arguments are applied only when both DashboardType and page are present; otherwise every
        // field keeps its default. Any type other than Value, including a null value, selects
        // Chart.
        if (args != null && args.containsKey("DashboardType") && args.containsKey("page")) {
            DashboardType type = (DashboardType) args.getSerializable("DashboardType");
            if (type == DashboardType.Value) {
                mType = DashboardType.Value;
            } else {
                mType = DashboardType.Chart;
            }
            mPage = args.getInt("page", 0);
            // A missing dashboard_type falls back to TYPE_timerTimeMS. The pending selection
            // starts equal to it, so backing out without a tap writes nothing.
            mdashboard_type = args.getInt("dashboard_type", Dashboard.TYPE_timerTimeMS);
            mposition = args.getInt("position", 0);
            mselected_type = mdashboard_type;
            if (args.containsKey("RideMode")) {
                // valueOf needs an exact enum constant name and throws IllegalArgumentException
                // for any other string.
                mRideMode = GoActivity.RideMode.valueOf(args.getString("RideMode"));
            }
            if (args.containsKey("ChallengeMode")) {
                mChallengeMode = GoActivity.ChallengeMode.valueOf(args.getString("ChallengeMode"));
            }
        }

        List<Dashboard> dashboardList = new ArrayList<>();
        // Value lists have 16 entries with challenge on, adding the Challenge_ counterparts. With
        // challenge off they have 13 entries, and TYPE_Goal takes the third place instead of the
        // challenge distance.
        if(mType == DashboardType.Value){


            if(mChallengeMode == GoActivity.ChallengeMode.ON){

                dashboardList.add(new Dashboard(Dashboard.TYPE_timerTimeMS, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_totalDistM, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_Challenge_totalDistM, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_remainDistM, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_cadence, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_speedKMH, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_Challenge_speedKMH, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_kilocalorie, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_heartRate, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_Challenge_heartRate, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_power, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_Challenge_power, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_3sPower, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_30sPower, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_3MinsPower, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_20MinsPower, ""));

            }else{

                dashboardList.add(new Dashboard(Dashboard.TYPE_timerTimeMS, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_totalDistM, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_Goal, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_remainDistM, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_cadence, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_speedKMH, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_kilocalorie, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_heartRate, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_power, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_3sPower, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_30sPower, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_3MinsPower, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_20MinsPower, ""));
            }

        } else if(mType == DashboardType.Chart){
            // Chart lists offer 3 fields with challenge on and 8 with it off; neither page nor
            // ride mode changes the list.
            if(mChallengeMode == GoActivity.ChallengeMode.ON){
                dashboardList.add(new Dashboard(Dashboard.TYPE_speedKMH, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_heartRate, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_power, ""));
            }else{
                dashboardList.add(new Dashboard(Dashboard.TYPE_cadence, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_speedKMH, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_heartRate, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_power, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_3sPower, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_30sPower, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_3MinsPower, ""));
                dashboardList.add(new Dashboard(Dashboard.TYPE_20MinsPower, ""));
            }
        }

        // getView is non-null here because onActivityCreated runs after onCreateView has returned
        // the view.
        ListView listView = (ListView) getView().findViewById(R.id.list);
        final DashboardSettingAdapter adapter = new DashboardSettingAdapter(getActivity(), dashboardList);
        adapter.setSelectedType(mdashboard_type);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap only changes the highlighted type and mselected_type; nothing is persisted
                // until onBackPressed.
                Dashboard dashboard = (Dashboard) adapter.getItem(position);
                mselected_type = dashboard.type;
                adapter.setSelectedType(dashboard.type);
                adapter.notifyDataSetChanged();

            }

        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    public boolean onBackPressed() {
        // Saves on every back press; setDashboardSetting itself skips the write when the type is
        // unchanged. Returning false tells the activity to continue with its normal back handling.
        setDashboardSetting(getActivity(), mPage, mType, mposition, mselected_type, mRideMode, mChallengeMode);
        return false;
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            default:
                break;
        }
    }

    /**
     * Reads the current type first, which also seeds the default list if the key is new, and
     * writes only when the type differs. The stored list is split, one index replaced and rejoined
     * with commas: with "3,7", position 1 and newType 9, the result is "3,9". position must lie
     * inside the stored list or the assignment throws ArrayIndexOutOfBoundsException. Returns true
     * only when a write happened; a null stored list returns false.
     */
    public static boolean setDashboardSetting(Context context, int page, DashboardType dashboardType, int position, int newType, GoActivity.RideMode mRideMode, GoActivity.ChallengeMode mChallengeMode) {
        int oldType = getDashboardSetting(context, page, dashboardType, position, mRideMode, mChallengeMode);

        if (oldType != newType) {
            String setting = getDashboardSetting(context, page, dashboardType, mRideMode, mChallengeMode);
            int newValueType = newType;
            if (setting != null) {
                String[] values = setting.split(",");
                String new_value_list = "";
                values[position] = "" + newValueType;
                for (String value : values) {
                    new_value_list += value + ",";
                }
                // Drops the trailing comma that the loop appends after the last value.
                new_value_list = new_value_list.substring(0, new_value_list.length() - 1);

                SharedPreferences sharedPreferences = context.getSharedPreferences("Dashboard_Setting", Context.MODE_PRIVATE);
                // This key must match the one getDashboardSetting builds, or the saved list would
                // not be read back.
                String key = null;
                if (dashboardType == DashboardType.Value) {
                    if (mRideMode == GoActivity.RideMode.Personal){
                        if(mChallengeMode == GoActivity.ChallengeMode.ON){
                            key = String.format("Challenge_%d_Value_list", page);
                        }else{
                            key = String.format("%d_Value_list", page);
                        }
                    } else {
                        if(mChallengeMode == GoActivity.ChallengeMode.ON){
                            key = String.format("Challenge_%d_Value_list_event", page);
                        }else{
                            key = String.format("%d_Value_list_event", page);
                        }
                    }
                } else if (dashboardType == DashboardType.Chart) {
                    if (mRideMode == GoActivity.RideMode.Personal){
                        if(mChallengeMode == GoActivity.ChallengeMode.ON){
                            key = String.format("Challenge_%d_Chart_list", page);
                        }else{
                            key = String.format("%d_Chart_list", page);
                        }
                    } else {
                        if(mChallengeMode == GoActivity.ChallengeMode.ON){
                            key = String.format("Challenge_%d_Chart_list_event", page);
                        }else{
                            key = String.format("%d_Chart_list_event", page);
                        }
                    }
                }

                // commit writes synchronously before returning, so a read right after sees the new
                // list.
                sharedPreferences.edit().putString(key, new_value_list).commit();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Builds the preference key from four parts: a Challenge_ prefix when challenge mode is ON,
     * the page number, Value or Chart, and an _event suffix for any ride mode other than Personal.
     * For example, page 1, Value, Personal and challenge off give "1_Value_list". A missing key is
     * first filled with getDefaultSetting, so later reads return the same list.
     */
    public static String getDashboardSetting(Context context, int page, DashboardType type, GoActivity.RideMode mRideMode, GoActivity.ChallengeMode mChallengeMode) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Dashboard_Setting", Context.MODE_PRIVATE);
        String key = null;

        if (type == DashboardType.Value) {

            if (mRideMode == GoActivity.RideMode.Personal){
                if(mChallengeMode == GoActivity.ChallengeMode.ON){
                    key = String.format("Challenge_%d_Value_list", page);
                }else{
                    key = String.format("%d_Value_list", page);
                }
            } else {
                if(mChallengeMode == GoActivity.ChallengeMode.ON){
                    key = String.format("Challenge_%d_Value_list_event", page);
                }else{
                    key = String.format("%d_Value_list_event", page);
                }
            }
        } else if (type == DashboardType.Chart) {

            if (mRideMode == GoActivity.RideMode.Personal){
                if(mChallengeMode == GoActivity.ChallengeMode.ON){
                    key = String.format("Challenge_%d_Chart_list", page);
                }else{
                    key = String.format("%d_Chart_list", page);
                }
            } else {
                if(mChallengeMode == GoActivity.ChallengeMode.ON){
                    key = String.format("Challenge_%d_Chart_list_event", page);
                }else{
                    key = String.format("%d_Chart_list_event", page);
                }
            }
        }

        // Pages without a default get null from getDefaultSetting, so the returned value can be
        // null; both callers in this class check for null.
        if (sharedPreferences.contains(key) == false) {
            sharedPreferences.edit().putString(key, getDefaultSetting(page, type, mRideMode, mChallengeMode)).commit();
        }
        String value = sharedPreferences.getString(key, null);
        Log.d(TAG, key + " / " + value);
        return value;
    }

    /**
     * Returns the type stored at position. It returns 0 when there is no list, the index is out of
     * range or the entry is not an integer, because any exception is caught.
     */
    public static int getDashboardSetting(Context context, int page, DashboardType type, int position, GoActivity.RideMode mRideMode, GoActivity.ChallengeMode mChallengeMode) {
        String setting = getDashboardSetting(context, page, type, mRideMode, mChallengeMode);
        if (setting != null) {
            String[] types = setting.split(",");
            try {
                return Integer.parseInt(types[position]);
            } catch (Exception ex) {
                return 0;
            }
        } else {
            return 0;
        }

    }

    /**
     * Value pages 0 and 1 have defaults of 2 and 4 types, chosen by challenge mode. Chart has a
     * default only for page 1, whatever the modes. Ride mode is never consulted, and any other
     * page yields null.
     */
    private static String getDefaultSetting(int page, DashboardType dashboardType, GoActivity.RideMode mRideMode, GoActivity.ChallengeMode mChallengeMode) {
        String result = null;
        if (dashboardType == DashboardType.Value) {
            switch (page) {
                case 0:
                    if(mChallengeMode == GoActivity.ChallengeMode.ON){
                        result = String.format("%d,%d", Dashboard.TYPE_totalDistM, Dashboard.TYPE_Challenge_totalDistM);
                    }else{
                        result = String.format("%d,%d", Dashboard.TYPE_timerTimeMS, Dashboard.TYPE_totalDistM);
                    }
                    break;
                case 1:
                    if(mChallengeMode == GoActivity.ChallengeMode.ON){
                        result = String.format("%d,%d,%d,%d", Dashboard.TYPE_speedKMH, Dashboard.TYPE_Challenge_speedKMH, Dashboard.TYPE_totalDistM, Dashboard.TYPE_Challenge_totalDistM);
                    }else{
                        result = String.format("%d,%d,%d,%d", Dashboard.TYPE_timerTimeMS, Dashboard.TYPE_totalDistM, Dashboard.TYPE_cadence, Dashboard.TYPE_speedKMH);
                    }
                    break;
            }
        } else if (dashboardType == DashboardType.Chart) {
            switch (page) {
                case 1:
                    result = String.format("%d,%d", Dashboard.TYPE_heartRate, Dashboard.TYPE_power);
                    break;
            }
        }
        return result;
    }
}
