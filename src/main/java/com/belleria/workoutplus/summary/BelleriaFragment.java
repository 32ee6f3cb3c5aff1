/*
 * Shows a tab holding a list with an empty-state view, and supplies the tab's title from a string
 * resource. The list view is looked up once the fragment's view exists. After the activity is
 * created, the instance is marked as retained, the item-click listener is attached and init hooks
 * up the empty view. Both of those later steps use mlistView, so findContentView must have run
 * first.
 */
package com.belleria.workoutplus.summary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;

public class BelleriaFragment extends Fragment implements AdapterView.OnItemClickListener {

	public final static String TAG=BelleriaFragment.class.getSimpleName();
	private ListView mlistView;
	
	public static BelleriaFragment newInstance() {
		BelleriaFragment fragment = new BelleriaFragment();
		return fragment;
	}
	
	/**
	 * Needs MainApplication.mContext to be set, but not an attached instance of this fragment.
	 */
	public static String tabTitle(){
		return MainApplication.mContext.getString(R.string.tab_Belleria);
	}
	
	public BelleriaFragment() {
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
		// Retaining keeps this instance across configuration changes, but the view is still
		// rebuilt, so this method and init run again for each new view.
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
		View emptyView=getView().findViewById(R.id.layoutEmpty);
		mlistView.setEmptyView(emptyView);
		refreshData();
	}
	
	private void uninit() {
		
	}
	
	private void refreshData() {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}

}
