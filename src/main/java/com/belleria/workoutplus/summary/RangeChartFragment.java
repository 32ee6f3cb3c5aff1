/*
 * Builds three per-day series (moving time, distance and kilocalories) over the date range of the
 * hosting RangeDetailActivity, and shows them as rows of a RangeChartAdapter list. onCreateView
 * inflates the layout, onViewCreated finds the list, and onActivityCreated sets the click listener
 * and calls init. init reads rangeItem from the activity, so the fragment only works inside
 * RangeDetailActivity after that activity has set rangeItem. Each series is a LinkedHashMap with a
 * "title" and a "value" list, and all three share one list of MM/dd axis labels.
 */
package com.belleria.workoutplus.summary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.RangeChartAdapter;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.RangeItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class RangeChartFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener{
    public static final String TAG = RangeChartFragment.class.getSimpleName();
    /**
     * One map per chart row, in the fixed order time, distance, calorie.
     */
    private List<LinkedHashMap> mapList;
    private ListView mlistView = null;
    private RangeChartAdapter mAdapter;

    static public RangeChartFragment newInstance() {
        RangeChartFragment fragment = new RangeChartFragment();
        return fragment;
    }

    static public String tabTitle() {
        return MainApplication.mContext.getString(R.string.tab_RangeChart);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content_list, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findContentView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps the fragment instance across configuration changes, but init still rebuilds
        // mapList each time onActivityCreated runs.
        setRetainInstance(true);

        setViewListener();
        init();
    }

    private void findContentView() {
        mlistView = (ListView) getView().findViewById(R.id.list);
    }

    private void setViewListener() {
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
        mapList=new ArrayList<>();
        // This cast makes RangeDetailActivity the required host, and the range and its records are
        // read from its public rangeItem.
        RangeItem rangeItem=((RangeDetailActivity) getActivity()).rangeItem;
        List<RecordData> mDataListForDate= rangeItem.mDataListForDate;

        // The difference is taken in local wall-clock time by adding each date's zone offset, so a
        // daylight-saving change inside the range does not shift the day count by an hour.
        long diffInMillisec = rangeItem.endDate.getTime()+TimeZone.getDefault().getOffset(rangeItem.endDate.getTime())
                -rangeItem.startDate.getTime()-TimeZone.getDefault().getOffset(rangeItem.startDate.getTime());
        // toDays truncates. For example, a start of the 1st at 00:00 and an end of the 7th at
        // 23:59:59 gives just under 7 days, so datenum is 6 and there are 7 slots (datenum + 1).
        long datenum= TimeUnit.MILLISECONDS.toDays(diffInMillisec);
        SimpleDateFormat sdf =new SimpleDateFormat("MM/dd");
        // Arrays.asList over fresh arrays gives fixed-size lists whose elements start as null; set
        // works on them, and the loop below fills every slot.
        List<String> axisValues=Arrays.asList(new String[(int)datenum+1]);
        List<Float> timevalue=Arrays.asList(new Float[(int)datenum+1]);
        List<Float> disvalue=Arrays.asList(new Float[(int)datenum+1]);
        List<Float> calvalue=Arrays.asList(new Float[(int)datenum+1]);
        Calendar c=Calendar.getInstance();
        c.setTime(rangeItem.startDate);

        // Labels start at startDate and advance one calendar day per slot, while the three sums
        // start at zero.
        for (int i=0; i<=datenum; i++) {
            axisValues.set(i,sdf.format(c.getTime()));
            c.add(Calendar.DATE, 1);
            timevalue.set(i,0.0f);
            disvalue.set(i,0.0f);
            calvalue.set(i,0.0f);
        }


        int dayofdate;
        long datedifval;
        for (RecordData recordData:mDataListForDate) {
            // Each record's slot uses the same offset-adjusted difference. For example, a range
            // starting on the 1st at 00:00 and a record at 18:00 on the 3rd give 2 days 18 hours,
            // so the record goes into index 2.
            datedifval=recordData.startTime.getTime()+TimeZone.getDefault().getOffset(recordData.startTime.getTime())
                    -rangeItem.startDate.getTime()-TimeZone.getDefault().getOffset(rangeItem.startDate.getTime());
            dayofdate= (int) TimeUnit.MILLISECONDS.toDays(datedifval);
            // Values accumulate, so several records on the same day add into one slot; movingTime
            // is divided by 60 before it is added.
            timevalue.set(dayofdate,timevalue.get(dayofdate)+((float)(recordData.movingTime/60.0)));
            double unit=recordData.distance;
            // When the unit setting reads "Miles", the distance is scaled by
            // Utils.CONVERT_VALUE_M_FT before it is summed; any other setting sums the raw
            // distance.
            if(Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Miles")){
                unit=recordData.distance*Utils.CONVERT_VALUE_M_FT;
            }
            disvalue.set(dayofdate,disvalue.get(dayofdate)+((float)unit));
            calvalue.set(dayofdate,calvalue.get(dayofdate)+((float)recordData.totalKilocalorie));
        }

        //time setting
        LinkedHashMap<String, Object> map=new LinkedHashMap<String, Object>();
        map.put("title", getString(R.string.record_time));
        map.put("value", timevalue);

        //distance setting
        LinkedHashMap<String, Object> map1=new LinkedHashMap<String, Object>();
        map1.put("title", getString(R.string.record_distance));
        map1.put("value", disvalue);

        //calorie setting
        LinkedHashMap<String, Object> map2=new LinkedHashMap<String, Object>();
        map2.put("title", getString(R.string.kilocalorie_Title));
        map2.put("value", calvalue);

        mapList.add(map);
        mapList.add(map1);
        mapList.add(map2);

        // The same axisValues list is passed once for all three rows.
        mAdapter=new RangeChartAdapter(getActivity(), mapList,axisValues);
        mlistView.setAdapter(mAdapter);
        refreshData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        menu.clear();
    }

    //for AdapterView.OnItemClickListener
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemClick " + position);
    }

    private void uninit() {
    }

    @Override
    public void onClick(View v) {

    }

    public void refreshData() {

    }

}
