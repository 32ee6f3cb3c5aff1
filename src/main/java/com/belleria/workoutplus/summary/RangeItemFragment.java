/*
 * Shows summary totals for one week or month range, chosen by an offset from the range that the
 * hosting RangeDetailActivity holds as currentRangeItem. newInstance stores the offset in the
 * arguments. Once the activity is created, init reads the offset, derives the shifted range, loads
 * its totals through SportFragment.readRange, and readRange then fills the text views. Offset zero
 * reuses the activity's item as it is, so its totals are whatever that item already carries.
 */
package com.belleria.workoutplus.summary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.RangeItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RangeItemFragment extends Fragment{

	public final static String TAG=RangeItemFragment.class.getSimpleName();
	private RangeItem rangeItem;
	private int offset;

	public static RangeItemFragment newInstance(int offset){
		RangeItemFragment fragment=new RangeItemFragment();
		Bundle bundle=new Bundle();
		bundle.putInt("offset", offset);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * Returns null until init has run from onActivityCreated.
	 */
	public RangeItem getRangeItem(){
		return this.rangeItem;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.item_range_info, container, false);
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

	private void findContentView() {
		
	}
	
	private void setViewListener() {
		
	}
	
	private void init() {
		// A missing offset falls back to 0, which selects the activity's own range.
		offset=getArguments().getInt("offset",0);
		RangeItem rangeInfo=((RangeDetailActivity)getActivity()).currentRangeItem;
		if(offset==0){
			rangeItem=rangeInfo;
		}else{
			// Both bounds stay null unless the type is Week or Month.
			Date startDate=null;
			Date endDate=null;
			if(rangeInfo.type==RangeItem.RangeType.Week){
				Calendar startCalendar=Calendar.getInstance();
				startCalendar.setTime(rangeInfo.startDate);
				Calendar endCalendar=Calendar.getInstance();
				endCalendar.setTime(rangeInfo.endDate);
				
				// A week shifts both bounds by whole weeks, keeping the span length; offset -2
				// moves start and end back 14 days each.
				startCalendar.add(Calendar.DAY_OF_MONTH, 7*offset);
				endCalendar.add(Calendar.DAY_OF_MONTH, 7*offset);
				
				startDate=startCalendar.getTime();
				endDate=endCalendar.getTime();
			}else if(rangeInfo.type==RangeItem.RangeType.Month){
				Calendar startCalendar=Calendar.getInstance();
				startCalendar.setTime(rangeInfo.startDate);
				// For a month only the start is shifted by offset months; since it begins on day
				// 1, offset 1 moves it to the first of the next month, and the end is recomputed
				// so months of 28 to 31 days come out right.
				startCalendar.add(Calendar.MONTH, offset);
				// startDate must be captured here, before getMonthEndDate moves startCalendar to
				// the month's last day.
				startDate=startCalendar.getTime();
				endDate=SportFragment.getMonthEndDate(startCalendar);
			}
			
			rangeItem=new RangeItem();
			rangeItem.type=rangeInfo.type;
			rangeItem.startDate=startDate;
			rangeItem.endDate=endDate;
			SportFragment.readRange(getActivity(), rangeItem);
		}
		
		readRange();
	}
	
	private void uninit() {
		
	}
	
	
	public static String tabTitle(){
		return "";
	}
	
	private void readRange() {
		View view=getView();
		TextView tv_context1=(TextView)view.findViewById(R.id.tv_context1);
		TextView tv_context2=(TextView)view.findViewById(R.id.tv_context2);
		TextView tv_context3=(TextView)view.findViewById(R.id.tv_context3);
		TextView tv_context4=(TextView)view.findViewById(R.id.tv_context4);
		TextView tv_title=(TextView)view.findViewById(R.id.tv_title);
		
		// The title reads start~end, each as year-month-day in the default locale.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		tv_title.setText(sdf.format(rangeItem.startDate)+"~"+sdf.format(rangeItem.endDate));
		
		tv_context1.setText(String.valueOf(rangeItem.times));
		tv_context2.setText(Utils.getDuration(rangeItem.duration));
		// Value and unit are both derived from the same raw distance and joined without a space.
		tv_context3.setText(Utils.getFormatDistance_Value(rangeItem.distance)+Utils.getFormatDistance_Unit(rangeItem.distance));
		tv_context4.setText(Utils.getFormatKilocalorie_Value(rangeItem.totalKilocalorie)+getString(R.string.kilocalorie_Unit));
		
		// Each figure gets its icon drawn at the left, at the drawable's intrinsic size.
		tv_context1.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_turns), null, null, null);
		tv_context2.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_time), null, null, null);
		tv_context3.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_distance), null, null, null);
		tv_context4.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_power), null, null, null);
	}
}
