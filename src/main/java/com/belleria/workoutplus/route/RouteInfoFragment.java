/*
 * Shows a summary of one route (name, distance, ascent, difficulty, creation time and a
 * source-type icon) in a fragment that has no data of its own. It reads the route from the
 * `mRoute` field of the `RouteDetailFragment` registered under that fragment's `TAG` in the
 * activity's fragment manager. The lookup runs from `onActivityCreated`, after the layout is
 * inflated, so the view getters can find their widgets.
 */
package com.belleria.workoutplus.route;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.MyRoute;

public class RouteInfoFragment extends Fragment {

	public static final String TAG = RouteInfoFragment.class.getSimpleName();
	
	/**
	 * Takes no arguments, because `init` reads all displayed data from the detail fragment rather
	 * than from a bundle.
	 */
	public static RouteInfoFragment newInstance() {

		RouteInfoFragment fragment = new RouteInfoFragment();
		return fragment;
	}

	public static String tabTitle() {
		return MainApplication.mContext.getString(R.string.tab_ItemSummary);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.content_route_info, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		findContentView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A retained instance survives activity recreation, but its view is still rebuilt, so
		// `init` runs again each time the view is recreated.
		setRetainInstance(true);

		setViewListener();
		// `init` needs the inflated view, because every getter calls `getView().findViewById`; by
		// `onActivityCreated`, `onCreateView` and `onViewCreated` have already run.
		init();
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

	public void init() {

		// If no detail fragment is registered under its tag, or its route is null, `init` returns
		// early and the layout keeps its default texts and icon.
		FragmentManager fm = getActivity().getSupportFragmentManager();
		RouteDetailFragment fragment=(RouteDetailFragment) fm.findFragmentByTag(RouteDetailFragment.TAG);
		if(fragment == null){
			return;
		}
		
		MyRoute mroute=fragment.mRoute;
        
		if(mroute == null){
			return;
		}

		getNameTextView().setText(mroute.getName());

		//Distance
		getContext1TextView().setText(Utils.getDistance(mroute.getDistance()));
		
        //ElevationGain
		if(mroute.getAscent()>0){
        
			// Ascent and difficulty appear only for a positive ascent.
			getContext2TextView().setText(Utils.getDistance_m(mroute.getAscent()));
       
			//Difficulty
			getContext3TextView().setText(mroute.getDifficultySymbolString());
        
		}else{
			// An ascent of zero or less sets both the ascent and the difficulty fields to "N/A",
			// so difficulty is never shown without an ascent.
			getContext2TextView().setText("N/A");
			getContext3TextView().setText("N/A");
			 
		}
		
		//DateTime
		getContext4TextView().setText(mroute.getDatetimeCreate());
		
		
        {
            ImageButton btnSourceType = getSourceTypeImageButton();
            // The button is hidden first so that a type matching none of the branches below leaves
            // it gone; types "X", "XCN" and "EVENT" all show the same drawable.
            btnSourceType.setVisibility(View.GONE);

            if (mroute.getType().equals("X")) {

                btnSourceType.setVisibility(View.VISIBLE);
                btnSourceType.setImageResource(R.drawable.img_path_xplogo);

            } else if (mroute.getType().equals("XCN")) {

                btnSourceType.setVisibility(View.VISIBLE);
                btnSourceType.setImageResource(R.drawable.img_path_xplogo);
            } else if (mroute.getType().equals("S")) {

                btnSourceType.setVisibility(View.VISIBLE);
                btnSourceType.setImageResource(R.drawable.img_path_stvlogo);
            } else if (mroute.getType().equals("EXT")) {

                btnSourceType.setVisibility(View.VISIBLE);
                btnSourceType.setImageResource(R.drawable.img_path_phone);
            } else if (mroute.getType().equals("EVENT")) {

                btnSourceType.setVisibility(View.VISIBLE);
                btnSourceType.setImageResource(R.drawable.img_path_xplogo);
            }
        }
		
		
	}

	////////////////////////////////////////////////////////////////// declare UI variables
	private TextView getNameTextView() {
		// None of these getters caches its widget; each looks it up again, so they work only while
		// `getView()` returns the fragment's view, between `onCreateView` and `onDestroyView`.
		return (TextView) getView().findViewById(R.id.tv_name);
	}

	private TextView getContext1TextView() {
		return (TextView) getView().findViewById(R.id.tv_context1);
	}

	private TextView getContext2TextView() {
		return (TextView) getView().findViewById(R.id.tv_context2);
	}

	private TextView getContext3TextView() {
		return (TextView) getView().findViewById(R.id.tv_context3);
	}

	private TextView getContext4TextView() {
		return (TextView) getView().findViewById(R.id.tv_context4);
	}

	private ImageButton getSourceTypeImageButton() {
		return (ImageButton) (getView().findViewById(R.id.btnSourceType));
	}

	private void findContentView() {
	}

	private void setViewListener() {
		
	}
	private void uninit() {

	
	}

}
