/*
 * Builds the summary tab's two rows, the current week and the current month, and opens
 * RangeDetailActivity for the tapped one. init computes each range's bounds with the static date
 * helpers, fills its totals through readRange and hands the list to the adapter. readRange and
 * getMonthEndDate(Calendar) are static, and RangeItemFragment reuses them for shifted ranges.
 * findContentView must run in onViewCreated before setViewListener and init use mlistView.
 */
package com.belleria.workoutplus.summary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.RangeItemAdapter;
import com.belleria.workoutplus.data.RangeItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SportFragment extends Fragment implements AdapterView.OnItemClickListener {

	public final static String TAG=SportFragment.class.getSimpleName();
	private ListView mlistView;
	private RangeItemAdapter mAdapter;
	private ArrayList<RangeItem> mlist;
	
	public static SportFragment newInstance() {
		SportFragment fragment = new SportFragment();
		return fragment;
	}
	
	public static String tabTitle(){
		return MainApplication.mContext.getString(R.string.tab_Sport);
	}
	
	public SportFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.content_list, container, false);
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

	private void findContentView() {
		mlistView=(ListView)getView().findViewById(R.id.list);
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
		mlist=new ArrayList<RangeItem>();
		// The week row is added first and the month row second, so adapter position 0 is the week
		// and 1 is the month.
		RangeItem weekInfo=new RangeItem();
		weekInfo.type=RangeItem.RangeType.Week;
		weekInfo.startDate=getWeekStartDate();
		weekInfo.endDate=getWeekEndDate();
		readRange(getActivity(), weekInfo);
		mlist.add(weekInfo);
		
		RangeItem monthInfo=new RangeItem();
		monthInfo.type=RangeItem.RangeType.Month;
		monthInfo.startDate=getMonthStartDate();
		monthInfo.endDate=getMonthEndDate();
		readRange(getActivity(), monthInfo);
		mlist.add(monthInfo);
		
		mAdapter=new RangeItemAdapter(getActivity(), mlist);
		mlistView.setAdapter(mAdapter);
	}
	
	private void uninit() {
		
	}
	
	/**
	 * Fills rangeInfo in place with the records the database returns for its bounds, given as
	 * epoch milliseconds, plus their count and summed totals; with no records, every total is 0.
	 */
	public static void readRange(Context context,RangeItem rangeInfo) {
		long startDate=rangeInfo.startDate.getTime();
		long endDate=rangeInfo.endDate.getTime();
		// A new DatabaseHelper is created on every call; the returned list is kept on the item as
		// mDataListForDate, the field RangeRecordFragment lists.
		DatabaseHelper dbhelper=new DatabaseHelper(context);
		rangeInfo.mDataListForDate=dbhelper.readSummaryRecordDataForDate(startDate, endDate);
		rangeInfo.times=rangeInfo.mDataListForDate.size();
		
		long duration=0;
		float distance=0;
		double totalKilocalorie=0;	//千大卡
		// Duration sums each record's movingTime; for example, records of 1200 and 1800 give 3000
		// in the same unit.
		for(RecordData data:rangeInfo.mDataListForDate){
			duration=duration+data.movingTime;
			distance=distance+data.distance;
			totalKilocalorie=totalKilocalorie+data.totalKilocalorie;
		}
		
		rangeInfo.duration=duration;
		rangeInfo.distance=distance;
		rangeInfo.totalKilocalorie=totalKilocalorie;
	}
	
	private void refreshData() {
		// Re-reads each existing item in place with its bounds unchanged, so the list keeps the
		// same objects in the same order.
		for(RangeItem info:mlist){
			readRange(getActivity(), info);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RangeItem rangeItem=mAdapter.getItem(position);
		Intent intent=new Intent(getActivity(),RangeDetailActivity.class);
		// The tapped item is put in the intent under the key RangeItem, so its position decides
		// whether the week or the month range is opened.
		intent.putExtra("RangeItem", rangeItem);
		startActivity(intent);
	}
	
	public static Date getWeekStartDate(){
		Calendar calendar=Calendar.getInstance();
		// 1 and 7 are Calendar.SUNDAY and Calendar.SATURDAY; the week is taken as Sunday to
		// Saturday whatever the default locale's first day of week is.
		calendar.setFirstDayOfWeek(Calendar.SUNDAY);
		// Moves to the Sunday of the current week and then clears the time, so on a Wednesday
		// afternoon the result is the previous Sunday at 00:00:00.000.
		calendar.set(Calendar.DAY_OF_WEEK, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
	
	public static Date getWeekEndDate(){
		Calendar calendar=Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.SUNDAY);
		// Saturday of the same week at 23:59:59.999, the last millisecond before the next week's
		// start.
		calendar.set(Calendar.DAY_OF_WEEK, 7);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}

	public static Date getMonthStartDate(){
		Calendar calendar=Calendar.getInstance();
		// The current month's first day, taken from getActualMinimum, at midnight.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
	
	public static Date getMonthEndDate(){
		Calendar calendar=Calendar.getInstance();
		// getActualMaximum gives the length of the current month, for example 30 for a 30-day
		// month, so the end is that day at 23:59:59.999.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}

	/**
	 * Changes the calendar passed in, moving it to the last day of its own month at 23:59:59.999;
	 * callers needing its earlier value must read it before calling.
	 */
	public static Date getMonthEndDate(Calendar calendar){
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}

}
