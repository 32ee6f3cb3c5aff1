/*
 * Lists the recorded workouts for one route and opens a record's detail screen when it is tapped.
 * The route id comes from the `"_id"` argument. `onViewCreated` finds the list, then
 * `onActivityCreated` attaches the click listener and builds the adapter over `mlist`. Every
 * `onResume` reloads the records from `DatabaseHelper`. Before the list is filled, it copies and
 * sorts them by moving time so that up to three of the fastest completed records are marked in the
 * adapter.
 */
package com.belleria.workoutplus.route;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.CalendarItemAdapter;
import com.belleria.workoutplus.record.RecordDetailActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RouteRecordFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static final String           TAG      = RouteRecordFragment.class.getSimpleName();

    /**
     * Backing list handed to the adapter in `init`; `refreshData` clears and refills this same
     * object, so the adapter keeps seeing it and only needs `notifyDataSetChanged`.
     */
    private ArrayList<Object>      mlist    = null;
    private ListView               mlistView;
    private CalendarItemAdapter mAdapter = null;

    /**
     * Stays null unless the arguments carry a `"_id"` string; a null id makes `init` skip creating
     * the list and adapter.
     */
    private String                  Route_id;

    /**
     * The bundle is stored as the fragment arguments and read in `init` for the `"_id"` key.
     */
    public static RouteRecordFragment newInstance(Bundle args) {
        RouteRecordFragment fragment = new RouteRecordFragment();
        
        fragment.setArguments(args);
        
        return fragment;
    }

    public static String tabTitle() {

        return MainApplication.mContext.getString(R.string.tab_RangeRecord);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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

        mlistView = (ListView) getView().findViewById(R.id.list);

        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.layout);
        layout.setBackgroundResource(R.drawable.drawableSecondaryBlack);

    }

    private void setViewListener() {
        mlistView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume means records saved while another screen was in front show up
        // on return; this depends on `mlist` and `mAdapter` having been created by `init`.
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

    /////////////////////////////////////////////////////
    //
    // init() of UI data initialization
    //
    /////////////////////////////////////////////////////
    private void init() {

       
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("_id")) {
            	Route_id = args.getString("_id");
            }
        }
        
        
        
        if(Route_id == null){
        	return;
        }

        mlist = new ArrayList<Object>();

        View emptyView = (View) getView().findViewById(R.id.layoutEmpty);

        mlistView.setEmptyView(emptyView);

        mAdapter = new CalendarItemAdapter(getActivity(), mlist);
        mAdapter.setShowMark(true);

        mlistView.setAdapter(mAdapter);

    }

    public void refreshData() {

        // A new helper is created on each refresh, and the query is filtered by the current
        // `Route_id`.
        DatabaseHelper mDb = new DatabaseHelper(getActivity());
		List<RecordData> dataset = mDb.readSummaryRecordDataForRouteID(Route_id);
        

        if (!dataset.isEmpty()) {
        	
        	
            // The sort is done on a copy, so the displayed list keeps the query order and the sort
            // only decides which records get marked.
            List<RecordData> dataset_tmp = new ArrayList<RecordData>();
            dataset_tmp.addAll(dataset);
            Collections.sort(dataset_tmp, new MyComparator());
            
            // mark the fastest completed records among the first three
            int nsize=dataset_tmp.size();
            
            // At most the first three sorted records are considered for a mark.
            if(nsize >3){
            	nsize = 3; 
            }

            List<Long> masklist = new ArrayList<Long>();

            
            for (int i = 0; i < nsize; i++) {
            	RecordData data = dataset_tmp.get(i);
                // Incomplete records sort last, so this test matters only when fewer than three
                // are complete. For example, completed times 500 and 300 plus one incomplete
                // record sort to 300, 500, incomplete, and only the first two track ids are
                // marked.
                if (data.routeCompletionRate >= 100) {
                    masklist.add(data.trackID);
                }
            }

            // When the query returns nothing, this block is skipped and the adapter's mark list is
            // not replaced.
            mAdapter.serMarkList(masklist);
        }

        mlist.clear();

        mlist.addAll(dataset);

        mAdapter.notifyDataSetChanged();

    }

    /////////////////////////////////////////////////////
    //
    // uninit() of termination
    //
    /////////////////////////////////////////////////////
    private void uninit() {

        
    }

    
    // ////////////////////////////////////////////////////////////// interface methods
    @Override
    public void onClick(View v) {
    }

    // ////////////////////////////////////////////////////////////// option menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item in the menu passed in, including items added before this fragment's
        // call.
        menu.clear();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 

        // Only `RecordData` items open the detail activity; the record is passed whole as a
        // `Serializable` extra under the key `"MyData"`.
        Object obj = mAdapter.getItem(position);

        if(obj instanceof RecordData){
        	Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("MyData", (RecordData)obj);
            intent.putExtras(bundle);

            intent.setClass(getActivity(), RecordDetailActivity.class);
            startActivity(intent);
        }

        
    }
    
    // orders completed records by moving time, incomplete ones last
    public static class MyComparator implements Comparator<RecordData>{
		@Override
		public int compare(RecordData o1, RecordData o2) {
			// The long difference is reduced to its sign, because returning it as an int could
			// change its sign. For example, a completed time of 300 against an incomplete record's
			// `Long.MAX_VALUE` gives a negative value, so -1 is returned and the completed record
			// comes first; two incomplete records compare as 0.
			long ret = getMovingTime(o1) - getMovingTime(o2);
			if(ret > 0){
				return 1;
			}else if(ret < 0){
				return -1;
			}
			return 0;
		}
		
		/**
		 * Any record below 100 percent completion is treated as infinitely slow, which places it
		 * after every completed record.
		 */
		long getMovingTime(RecordData rec){
			if(rec.routeCompletionRate >= 100){
				return rec.movingTime;
			}
			return Long.MAX_VALUE;
		}
	}
}
