/*
 * Shows the third page of the add-workout screen: the activity's mtopicStepsList3 and a label for
 * the chosen workout type, plus a Delete button. The label is set from the activity's mWorkoutType
 * in two places. One is when the page becomes visible after its view exists. The other is in
 * onActivityCreated when the page is already visible as its view is set up. Delete finishes the
 * host activity.
 */
package com.belleria.workoutplus.ride;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.AddStepAdapter;

public class AddWorkout3Fragment extends Fragment {

	public static final String TAG = AddWorkout3Fragment.class.getSimpleName();

	private ListView mlistView;
	private TextView mtvType;

	private Button mbtnDelete;

	private AddStepAdapter mAdapter;

	public static AddWorkout3Fragment newInstance() {
		AddWorkout3Fragment myFragment = new AddWorkout3Fragment();
		return myFragment;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The visibility hint can arrive before onViewCreated has filled mtvType. The null check
		// skips that case, and onActivityCreated sets the label once the view is ready.
		if (isVisibleToUser && mtvType != null) {
			setWorkoutType(((AddWorkoutActivity) getActivity()).mWorkoutType);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.content_addworkout3, container, false);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		findContentView();
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setRetainInstance(true);
		setViewListener();
		init();
		// This covers a page that is already visible when its view is built. The guarded call in
		// setUserVisibleHint would have been skipped then, so without this the label would stay
		// unset.
		if (getUserVisibleHint()) {
			setWorkoutType(((AddWorkoutActivity) getActivity()).mWorkoutType);
		}
	}

	private void findContentView() {
		mlistView = (ListView) getView().findViewById(R.id.list);
		mtvType = (TextView) getView().findViewById(R.id.tvType);
		mbtnDelete = (Button) getView().findViewById(R.id.btnDelete);
	}

	private void setViewListener() {
		mbtnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing the activity closes the whole add-workout screen. This handler does
				// nothing with the step lists before that.
				getActivity().finish();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		uninit();
	}

	//initializing component
	private void init() {

		mAdapter = new AddStepAdapter(getActivity(), ((AddWorkoutActivity) getActivity()).mtopicStepsList3);
		mlistView.setAdapter(mAdapter);
	}

	private void uninit(){

	}

	/**
	 * Any value other than FTP, null included, shows the heart-rate text. Only the label changes,
	 * and the activity's stored type is left as it is.
	 */
	private void setWorkoutType(AddWorkoutActivity.WorkoutType type) {
		if(type == AddWorkoutActivity.WorkoutType.FTP) {
			mtvType.setText(getString(R.string.profile_ftp));
		} else {
			mtvType.setText(getString(R.string.profile_hr));
		}
	}


	public static String tabTitle() {
		return "AddWorkout3";
	}

}
