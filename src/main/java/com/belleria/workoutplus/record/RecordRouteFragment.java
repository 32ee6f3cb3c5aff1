/*
 * Hosts a Google map that draws the route of one workout record, and shows a progress overlay
 * while that work runs. onCreateView builds a MapView in the layout's map container unless the map
 * setting is "OSM", then wraps it in a GMap and hands it any saved map state. The map reports back
 * through onMapReady, which passes the GoogleMap on and starts the route task when the arguments
 * hold a record. Each fragment lifecycle callback is forwarded to the map, and onDestroy also
 * cancels the route task.
 */
package com.belleria.workoutplus.record;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.MapView;
import com.google.android.libraries.maps.OnMapReadyCallback;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Loog;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.route.GMap;
import com.belleria.workoutplus.route.Map;
import com.belleria.workoutplus.route.MyPregressFragment;

public class RecordRouteFragment extends Fragment implements OnMapReadyCallback
{
	public static final String TAG = RecordRouteFragment.class.getSimpleName();

	private Map map;
	public  RecordData myData;
	/**
	 * Key under which the MapView's own saved state is nested inside the fragment's outState.
	 */
	private final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";

	public static RecordRouteFragment newInstance(Bundle b)
	{
		RecordRouteFragment recordRoundFragment = new RecordRouteFragment();
		recordRoundFragment.setArguments(b);
		return recordRoundFragment;
	}

	public static String tabTitle()
	{
		return MainApplication.mContext.getString(R.string.tab_RecordRoute);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_record_route, container, false);
		if(!Utils.getMapSwitchType(getActivity()).contentEquals("OSM"))
		{
			// The fragment is retained, so a new view can be built while an earlier map object
			// still exists; that map is destroyed before a new one replaces it.
			if(map != null)
				map.onDestroy();
			map = GMap.newInstance();
			MapView mapView = new MapView(getActivity());
			FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.maplayout);
			// -1 for both sizes is MATCH_PARENT, so the map fills the container.
			frameLayout.addView(mapView, -1, -1);
			mapView.getMapAsync(this);
			map.setMapView(mapView);
			Bundle mapViewBundle = null;
			if (savedInstanceState != null)
				mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
			// Restores the map from the nested bundle written by onSaveInstanceState, or starts
			// fresh when there is none.
			map.onCreate(mapViewBundle);
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		findContentView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		setViewListener();
		init();
	}

	private void findContentView()
	{

	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		uninit();
	}

	private void init()
	{

	}
	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		map.setMap(googleMap);
		Bundle bundle = getArguments();
		// The route task starts only after the map is ready, and only if a record was passed under
		// "MyData_detail".
		myData = (RecordData) bundle.get("MyData_detail");
		if(myData != null)
		{
			map.doRecordRouteTask(this);
		}
	}

	private void setViewListener()
	{

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Reuses a nested bundle if one is already present, otherwise creates and registers it
		// before the map writes its state into it.
		Bundle mapViewBundle = outState.getBundle(MAPVIEW_BUNDLE_KEY);
		if (mapViewBundle == null)
		{
			mapViewBundle = new Bundle();
			outState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle);
		}

		map.onSaveInstanceState(mapViewBundle);
	}


	@Override
	public void onResume()
	{
		super.onResume();
		map.onResume();
	}
	@Override
	public void onStart()
	{
		super.onStart();
		map.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		map.onStop();
	}
	@Override
	public void onPause()
	{
		map.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		map.onDestroy();
		// Cancels the route task started in onMapReady, alongside tearing down the map.
		map.cancelRecordRouteTask();
		super.onDestroy();
	}
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		map.onLowMemory();
	}
	private void uninit()
	{

	}

	public void showProgress(boolean bln)
	{
		Loog.d(TAG, "showProgress~" + String.valueOf(bln));

		// The overlay is found by its tag, so repeated calls never add a second copy. It is added
		// only when requested and absent, and removed only when present and not wanted.
		Fragment pregressFragment = getFragmentManager().
				findFragmentByTag(MyPregressFragment.TAG);

		if(pregressFragment == null)
		{
			if(bln)
			{
				getFragmentManager().beginTransaction().add(R.id.layoutContainer, new MyPregressFragment(), MyPregressFragment.TAG).commit();
			}
		}
		else
		{
			if(!bln)
			{
				// Removal may happen after the state is saved; commitAllowingStateLoss permits
				// that, where commit would throw.
				getFragmentManager().beginTransaction().remove(pregressFragment).commitAllowingStateLoss();
			}
		}
	}
}
