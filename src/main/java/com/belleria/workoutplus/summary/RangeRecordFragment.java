/*
 * Lists the individual records of the range held by the hosting RangeDetailActivity, and opens a
 * record's details on tap. After the view is created, the list view is looked up. After the
 * activity is created, the listener is attached and init builds the backing list and adapter.
 * refreshData then copies the activity's rangeItem.mDataListForDate into that list, which is why
 * the host must be a RangeDetailActivity.
 */
package com.belleria.workoutplus.summary;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.belleria.workoutplus.adapter.CalendarItemAdapter;
import com.belleria.workoutplus.record.RecordDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class RangeRecordFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	public final static String TAG=RangeRecordFragment.class.getSimpleName();
	
	private ListView mlistView;
	private CalendarItemAdapter mAdapter;
	/**
	 * Holds Object entries; onItemClick acts only on those that are RecordData.
	 */
	private ArrayList<Object> mlist;
	
	public static RangeRecordFragment newInstance(){
		return new RangeRecordFragment();
	}
	
	public static String tabTitle(){
		return MainApplication.mContext.getString(R.string.tab_RangeRecord);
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
		mlist=new ArrayList<Object>();
		View emptyView=getView().findViewById(R.id.layoutEmpty);
		mlistView.setEmptyView(emptyView);
		mAdapter=new CalendarItemAdapter(getActivity(), mlist);
		mlistView.setAdapter(mAdapter);
		refreshData();
	}
	
	private void uninit() {
		
	}
	
	/**
	 * Must be called only after init has created mlist and mAdapter, since both are null before
	 * that.
	 */
	public void refreshData() {
		List<RecordData> mDataListForDate = ((RangeDetailActivity)getActivity()).rangeItem.mDataListForDate;
		// Clears and refills the same list object handed to the adapter in init rather than
		// replacing it, then notifies the adapter to redraw.
		mlist.clear();
		mlist.addAll(mDataListForDate);
		mAdapter.notifyDataSetChanged();
		return;
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Removes every item already in the menu passed in, including any contributed by the host
		// activity, so this tab shows no options.
		menu.clear();
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj=mAdapter.getItem(position);
		// A tap on any other entry type does nothing; a record is passed whole as a Serializable
		// extra under the key MyData for RecordDetailActivity.
		if(obj instanceof RecordData){
			Intent intent=new Intent();
		    Bundle bundle= new Bundle();
		    bundle.putSerializable("MyData", (RecordData)obj);
		    intent.putExtras(bundle);
		    intent.setClass(getActivity(), RecordDetailActivity.class);
		    startActivity(intent);
		}
	}
}
