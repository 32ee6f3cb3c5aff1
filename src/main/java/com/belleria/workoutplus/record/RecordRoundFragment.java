/*
 * Shows the laps of one workout record in a list, with a footer row of total time and distance.
 * The record comes from the fragment arguments under "MyData_detail". onViewCreated looks up the
 * list view, and onActivityCreated then calls init. init attaches the footer and adapter, then
 * fills the footer with summed values in the unit chosen in settings.
 */
package com.belleria.workoutplus.record;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.MyRoundListAdapter;
import com.belleria.workoutplus.common.Utils;

import java.util.List;

public class RecordRoundFragment extends Fragment
{
	public static final String TAG = RecordRoundFragment.class.getSimpleName();

	private RecordData myData;
	private ListView mNumberOfTurnsList;

	public static RecordRoundFragment newInstance(Bundle b)
	{
		RecordRoundFragment recordRoundFragment = new RecordRoundFragment();
		recordRoundFragment.setArguments(b);
		return recordRoundFragment;
	}

	public static String tabTitle()
	{
		return MainApplication.mContext.getString(R.string.tab_RecordRound);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_record_round, container, false);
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
		// Must run before init, which adds the footer and the adapter to this list.
		mNumberOfTurnsList = (ListView) getView().findViewById(R.id.number_of_turns_list);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		uninit();
	}

	private void init()
	{
		Bundle bundle = getArguments();
		// The arguments must hold a RecordData under this key, passed in through newInstance;
		// neither the bundle nor the record is checked for null here.
		myData =(RecordData) bundle.get("MyData_detail");
		List<RecordData.LapData> mLapDataList = myData.mLapDataList;
		Log.d("TAG_Round",""+mLapDataList.size());
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.roundlist_item, null);

		TextView mNumberOfTurns = (TextView) view.findViewById(R.id.number_of_turns);
		TextView mTime = (TextView) view.findViewById(R.id.time);
		TextView mDistance = (TextView) view.findViewById(R.id.distance);

		mNumberOfTurns.setText(R.string.record_round_toatil_value);
		// The footer is added before setAdapter, since older ListView versions reject footers
		// added after an adapter is set.
		mNumberOfTurnsList.addFooterView(view);
		MyRoundListAdapter mAdapter=new MyRoundListAdapter(getActivity(),mLapDataList);
		mNumberOfTurnsList.setAdapter(mAdapter);

		// With no laps, both total cells show the "no data" text instead of zero values.
		if(mLapDataList.size() <= 0)
		{
			mTime.setText(R.string.no_data_na);
			mDistance.setText(R.string.no_data_na);
		}
		else
		{
			long totalTime = 0;
			float totalKM = 0;
			for (RecordData.LapData data : mLapDataList)
			{
				totalTime = totalTime + data.duration;
				totalKM = totalKM + data.distance;
			}

			// Lap durations are summed as seconds and split into hours, minutes and seconds. For
			// example, 3725 gives 1, 2 and 5, shown as "01:02:05"; hours are not wrapped at 24.
			int hour = (int)(totalTime/3600);
			int min = (int)(totalTime%3600)/60;
			int sec = (int)(totalTime%3600)%60;

			mTime.setText(""+(String.valueOf(new StringBuilder(String.format("%02d",hour)).append(":").append(String.format("%02d",min)).append(":").append(String.format("%02d",sec)))));

			// Distances are summed in metres and turned into kilometres rounded to two decimals.
			// For example, 12345 becomes 12.345, times 100 is 1234.5, which rounds to 1235 and is
			// shown as 12.35 km.
			float kmDistance = (float) (Math.round((totalKM / 1000) * 100) / 100.0);
			mDistance.setText((String.valueOf(kmDistance) + " km"));

			// In Miles mode, the already rounded kilometre value is converted, rounded again to
			// two decimals and replaces the km text.
			if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Miles"))
			{
				float miDistance = (float) (Math.round(kmDistance * Utils.CONVERT_VALUE_KM_MI * 100.0) / 100.0);
				mDistance.setText((String.valueOf(miDistance) + " mi"));
			}
		}
	}

	private void setViewListener()
	{
	}

	private void uninit()
	{
	}
}
