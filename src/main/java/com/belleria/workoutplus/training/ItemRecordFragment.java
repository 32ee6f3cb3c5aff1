/*
 * Lists saved records for one training item, using a CalendarItemAdapter over mlist. Because
 * onActivityCreated (init) runs before onResume (refreshData), the list and adapter exist before
 * the first load. Each resume reloads the list from DatabaseHelper by the item's id. Tapping a
 * RecordData row opens RecordDetailActivity with that record under "MyData".
 */
package com.belleria.workoutplus.training;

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

import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.CalendarItemAdapter;
import com.belleria.workoutplus.data.TopicItems;
import com.belleria.workoutplus.record.RecordDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class ItemRecordFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = ItemRecordFragment.class.getSimpleName();
	
	public static ItemRecordFragment newInstance(Bundle bundle) {  
		ItemRecordFragment fragmentNew = new ItemRecordFragment(); 
        fragmentNew.setArguments(bundle);
		return fragmentNew;  
	}  
	
	public static String tabTitle() {  
		return MainApplication.mContext.getString(R.string.tab_RangeRecord);
	}  

	
	private ListView mlistView;
	
	// data
    private ArrayList<Object> mlist;
    private CalendarItemAdapter mAdapter;

	private TopicItems mTopicItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.content_list, container, false);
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
	    // Retaining the instance keeps mTopicItems, mlist and mAdapter across configuration
	    // changes.
	    setRetainInstance(true);
	    
	    setViewListener();
	    
	    init();
	}

	@Override
	public void onResume() {
		super.onResume();

		refreshData();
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
		mlistView = (ListView) getView().findViewById(R.id.list);
	}
	
	private void setViewListener() {
		mlistView.setOnItemClickListener(this);
	}

	private void init() {
		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey("TopicItems")) {
			mTopicItems = (TopicItems) bundle.getSerializable("TopicItems");
		}
		// Without a topic item, mlist and mAdapter are never created; refreshData checks the same
		// null and returns early.
		if (mTopicItems == null) {
			return;
		}


		mlist = new ArrayList<Object>();

		View empty = getView().findViewById(R.id.layoutEmpty);
		// The layoutEmpty view shows whenever the adapter has no rows.
		mlistView.setEmptyView(empty);

		mAdapter = new CalendarItemAdapter(getActivity(), mlist);
		mAdapter.setShowMark(true);  //紀錄列表模式
		mlistView.setAdapter(mAdapter);
	}

	private void uninit() {

	}

	public void refreshData() {
		if (mTopicItems == null) {
			return;
		}
		DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
		// Records are looked up by the topic item's getId, not by the topics id that the activity
		// parses.
		List<RecordData> list = databaseHelper.readSummaryRecordDataForTrainID(mTopicItems.getId());
		// The list is cleared and refilled in place, because the adapter holds this same list
		// object.
		mlist.clear();
		mlist.addAll(list);
		mAdapter.notifyDataSetChanged();
	}


	@Override
	public void onClick(View view) {

		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		menu.clear();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object temp;
		// The list has no header views, so the click position indexes the adapter directly.
		temp = mAdapter.getItem(position);

		if(temp instanceof RecordData){
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
	        bundle.putSerializable("MyData", (RecordData) temp);
	        intent.putExtras(bundle);
	        intent.setClass(getActivity(), RecordDetailActivity.class);
	        startActivity(intent);
		}
	}
	

	

}
