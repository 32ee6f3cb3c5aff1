/*
 * Shows the first page of the add-workout screen: a list built from the host activity's
 * mtopicStepsList1, plus FTP and HRM buttons that pick the workout type. The host must be an
 * AddWorkoutActivity, because every call casts getActivity() to it. Views are looked up in
 * onViewCreated, and listeners and the adapter are set up in onActivityCreated, which runs later.
 * The chosen type is stored in the activity's mWorkoutType field, so the other pages can read it
 * from there.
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

public class AddWorkout1Fragment extends Fragment implements View.OnClickListener{

	public static final String TAG = AddWorkout1Fragment.class.getSimpleName();

	private ListView mlistView;

	private Button mbtnFTP, mbtnHRM;
	private TextView mtvType;

	private AddStepAdapter mAdapter;

	public static AddWorkout1Fragment newInstance() {
		AddWorkout1Fragment myFragment = new AddWorkout1Fragment();
		return myFragment;
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.content_addworkout1, container, false);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Looking up the views here fills the fields before onActivityCreated runs, so
		// setViewListener and init do not meet null buttons or a null list.
		findContentView();
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A retained instance keeps this fragment object when the activity is recreated, but its
		// views are still rebuilt, so findContentView runs again for each new view.
		this.setRetainInstance(true);
		setViewListener();
		init();
	}

	private void findContentView() {
		mlistView = (ListView) getView().findViewById(R.id.list);
		mtvType = (TextView) getView().findViewById(R.id.tvType);
		mbtnFTP = (Button) getView().findViewById(R.id.btnFTP);
		mbtnHRM = (Button) getView().findViewById(R.id.btnHRM);
	}

	private void setViewListener() {
		mbtnFTP.setOnClickListener(AddWorkout1Fragment.this);
		mbtnHRM.setOnClickListener(AddWorkout1Fragment.this);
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

		// This reapplies the type already stored on the activity, so a rebuilt view highlights the
		// same button as before. setWorkoutType also writes that same value back.
		setWorkoutType(((AddWorkoutActivity) getActivity()).mWorkoutType);

		mAdapter = new AddStepAdapter(getActivity(), ((AddWorkoutActivity) getActivity()).mtopicStepsList1);
		mlistView.setAdapter(mAdapter);
	}

	private void uninit(){

	}

	/**
	 * The type goes to the activity first, so the other pages see the choice when they next read
	 * mWorkoutType. Any value other than FTP, null included, takes the heart-rate branch. Exactly
	 * one button gets the btn_select_01 background and the other has its background cleared.
	 */
	private void setWorkoutType(AddWorkoutActivity.WorkoutType type) {
		((AddWorkoutActivity) getActivity()).mWorkoutType = type;

		if(type == AddWorkoutActivity.WorkoutType.FTP) {
			mtvType.setText(getString(R.string.profile_ftp));
			mbtnFTP.setBackgroundResource(R.drawable.btn_select_01);
			mbtnHRM.setBackground(null);
		} else {
			mtvType.setText(getString(R.string.profile_hr));
			mbtnFTP.setBackground(null);
			mbtnHRM.setBackgroundResource(R.drawable.btn_select_01);
		}
	}

	@Override
	public void onClick(View v) {

		// Both checks compare the clicked view by reference with the two button fields, so clicks
		// from any other view do nothing.
		if(v==mbtnFTP) {
			setWorkoutType(AddWorkoutActivity.WorkoutType.FTP);
		} else if(v==mbtnHRM) {
			setWorkoutType(AddWorkoutActivity.WorkoutType.HRM);
		}
	}

	public static String tabTitle() {
		return "AddWorkout1";
	}

}
