/*
 * Shows the second page of the add-workout screen: the activity's mtopicStepsList2 with step
 * details shown, and an Add button that appends a new step. The label reflects the workout type
 * chosen on the first page and is refreshed each time this page becomes visible. After each append
 * the host activity is asked to recompute the duration. Views are looked up in onViewCreated
 * before onActivityCreated wires the button and the adapter.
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

public class AddWorkout2Fragment extends Fragment implements View.OnClickListener{

	public static final String TAG = AddWorkout2Fragment.class.getSimpleName();

	private ListView mlistView;
	private TextView mtvType;

	private Button mbtnAdd;

	private AddStepAdapter mAdapter;

	public static AddWorkout2Fragment newInstance() {
		AddWorkout2Fragment myFragment = new AddWorkout2Fragment();
		return myFragment;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The type may have changed on the first page since this view was built, so the label is
		// re-read from the activity each time the page is shown.
		if (isVisibleToUser) {
			setWorkoutType(((AddWorkoutActivity) getActivity()).mWorkoutType);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.content_addworkout2, container, false);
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
	}

	private void findContentView() {
		mlistView = (ListView) getView().findViewById(R.id.list);
		mbtnAdd = (Button) getView().findViewById(R.id.btnAdd);
		mtvType = (TextView) getView().findViewById(R.id.tvType);
	}

	private void setViewListener() {
		mbtnAdd.setOnClickListener(AddWorkout2Fragment.this);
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

		mAdapter = new AddStepAdapter(getActivity(), ((AddWorkoutActivity) getActivity()).mtopicStepsList2);
		// Turning step info on is what sets this list's rows apart from the plain list on the
		// first page.
		mAdapter.setShowStepInfo(true);
		mlistView.setAdapter(mAdapter);
		// Always-scroll transcript mode moves the list to its end when its data changes, so a step
		// just added with the Add button comes into view.
		mlistView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	}

	private void uninit(){

	}

	@Override
	public void onClick(View v) {

		// A click appends one new step from the activity's factory and makes the list redraw. It
		// then calls setDuration so the activity's total covers the extra step.
		if(v== mbtnAdd){
			((AddWorkoutActivity) getActivity()).mtopicStepsList2.add(com.belleria.workoutplus.ride.AddWorkoutActivity.getNewTopicSteps_withStep());
			mAdapter.notifyDataSetChanged();

			((AddWorkoutActivity) getActivity()).setDuration();
		}

	}

	/**
	 * This only updates the label and, unlike the first page, never writes the type back to the
	 * activity. Any value other than FTP shows the heart-rate text.
	 */
	private void setWorkoutType(AddWorkoutActivity.WorkoutType type) {
		if(type == AddWorkoutActivity.WorkoutType.FTP) {
			mtvType.setText(getString(R.string.profile_ftp));
		} else {
			mtvType.setText(getString(R.string.profile_hr));
		}
	}

	public static String tabTitle() {
		return "AddWorkout2";
	}

}
