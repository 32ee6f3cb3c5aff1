/*
 * Shows a recorded workout's per-sample series as a list of time charts. The fragment takes a
 * RecordData from its arguments under "MyData_detail" and replaces -1 samples with 0. When the
 * unit setting is not "Kilometers", it converts distance, speed, altitude and temperature. It
 * wraps each series in a map with a title and its values. Heart-rate and power maps also get zone
 * data when the record has zone targets, and they are listed only when the matching sensor is
 * present; CharTimeNLevelAdapter then draws the list using the screen width.
 */
package com.belleria.workoutplus.record;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.CharTimeNLevelAdapter;
import com.belleria.workoutplus.adapter.Summary2Adapter;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.view.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class RecordChartTimeFragment extends Fragment {

	public static final String TAG = RecordChartTimeFragment.class
			.getSimpleName();
	/**
	 * Record read from the arguments in findContentView; its sample lists are edited in place
	 * there.
	 */
	private RecordData myData;

	/**
	 * The bundle must hold a RecordData under "MyData_detail", because findContentView reads and
	 * uses it directly.
	 */
	public static RecordChartTimeFragment newInstance(Bundle bundle) {
		RecordChartTimeFragment fragment = new RecordChartTimeFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Resolved through the application-wide context, so it needs no fragment instance or attached
	 * activity.
	 */
	public static String tabTitle() {
		return MainApplication.mContext.getString(R.string.tab_RecordChartTime);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.content_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Called here rather than in onCreateView because findContentView finds the list through
		// getView(), which returns the inflated view only after onCreateView has returned.
		findContentView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this fragment instance across configuration changes instead of recreating it.
		setRetainInstance(true);
		init();
	}

	private ListView chartTimeList;

	private void findContentView() {
		Bundle bundle = this.getArguments();
		myData = (RecordData) bundle.get("MyData_detail");
		// 里程 ,速度 ,心率 ,步頻 ,功率 ,海拔 ,溫度

		List<Float> mDistanceList = myData.mDistanceList;
		List<Float> mSpeedList = myData.mSpeedList;
		List<Integer> mHeartRateList = myData.mHeartRateList;
		List<Integer> mCadenceList = myData.mCadenceList;
		List<Integer> mPowerList = myData.mPowerList;
		List<Float> mAltitudeList = myData.mAltitudeList;
		List<Float> mTemperatureList = myData.mTemperatureList;
		// Every list is indexed by the distance list's positions, so each of the other six must be
		// at least as long as mDistanceList. Each -1 entry is overwritten with 0 on the
		// RecordData's own lists; they are changed in place, not copied.
		if (mDistanceList != null && mDistanceList.size() > 0) {
			for (int i = 0; i < mDistanceList.size(); i++) {
				if (mDistanceList.get(i).compareTo(Float.valueOf("-1")) == 0) {
					mDistanceList.set(i, Float.valueOf("0"));
				}
				if (mSpeedList.get(i).compareTo(Float.valueOf("-1")) == 0) {
					mSpeedList.set(i, Float.valueOf("0"));
				}
				if (mHeartRateList.get(i).compareTo(Integer.valueOf("-1")) == 0) {
					mHeartRateList.set(i, new Integer("0"));
				}
				if (mCadenceList.get(i).compareTo(Integer.valueOf("-1")) == 0) {
					mCadenceList.set(i, new Integer("0"));
				}
				if (mPowerList.get(i).compareTo(Integer.valueOf("-1")) == 0) {
					mPowerList.set(i, new Integer("0"));
				}
				if (mAltitudeList.get(i).compareTo(Float.valueOf("-1")) == 0) {
					mAltitudeList.set(i, Float.valueOf("0"));
				}
				if (mTemperatureList.get(i).compareTo(Float.valueOf("-1")) == 0) {
					mTemperatureList.set(i, Float.valueOf("0"));
				}
			}
		}

		List<LinkedHashMap> valueList = new ArrayList<LinkedHashMap>();
		LinkedHashMap map1 = new LinkedHashMap();
		map1.put("title", getResources().getString(R.string.record_distance));
		// In the "Kilometers" setting the original list object is passed as it is; otherwise a new
		// list of converted values is built.
		if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals(
				"Kilometers")) {
			map1.put("value", mDistanceList);
		} else {
			List<Float> mDistanceList_M = new ArrayList<Float>();
			for (Float mDistanceList_K : mDistanceList) {
				// Scaled by CONVERT_VALUE_KM_MI and rounded to one decimal: a scaled 12.34 becomes
				// 123.4, rounds to 123 and divides back to 12.3.
				mDistanceList_M.add((float) (Math.round((mDistanceList_K
						* Utils.CONVERT_VALUE_KM_MI) * 10.0) / 10.0));
			}
			map1.put("value", mDistanceList_M);
		}
		LinkedHashMap map2 = new LinkedHashMap();
		map2.put("title", getResources().getString(R.string.record_speed));
		if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals(
				"Kilometers")) {
			map2.put("value", mSpeedList);
		} else {
			List<Float> mSpeedList_M = new ArrayList<Float>();
			for (Float mSpeedList_K : mSpeedList) {
				// Same scaling and one-decimal rounding as the distance values.
				mSpeedList_M.add((float) (Math.round((mSpeedList_K
						* Utils.CONVERT_VALUE_KM_MI) * 10.0) / 10.0));
			}
			map2.put("value", mSpeedList_M);
		}
		LinkedHashMap map3 = new LinkedHashMap();
		map3.put("title", getResources().getString(R.string.record_heart_rate));
		map3.put("value", mHeartRateList);
		LinkedHashMap map4 = new LinkedHashMap();
		map4.put("title",
				getResources().getString(R.string.record_tread_frequency));
		map4.put("value", mCadenceList);
		LinkedHashMap map5 = new LinkedHashMap();
		map5.put("title", getResources().getString(R.string.record_power));
		map5.put("value", mPowerList);
		LinkedHashMap map6 = new LinkedHashMap();
		map6.put("title", getResources().getString(R.string.record_altitude));
		if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals(
				"Kilometers")) {
			map6.put("value", mAltitudeList);
		} else {
			List<Float> mAltitudeList_M = new ArrayList<Float>();
			for (Float mAltitudeList_K : mAltitudeList) {
				// Altitude is scaled by CONVERT_VALUE_M_FT and rounded to a whole number, with no
				// decimal kept.
				mAltitudeList_M.add((float) (Math.round(mAltitudeList_K
						* Utils.CONVERT_VALUE_M_FT)));
			}
			map6.put("value", mAltitudeList_M);
		}
		LinkedHashMap map7 = new LinkedHashMap();
		map7.put("title", getResources()
				.getString(R.string.record_temperature));
		if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals(
				"Kilometers")) {
			map7.put("value", mTemperatureList);
		} else {
			List<Float> mTemperatureList_M = new ArrayList<Float>();
			for (Float mTemperatureList_K : mTemperatureList) {
				// Each sample goes through Utils.convertCelciusToFahrenheit; no rounding is
				// applied here.
				mTemperatureList_M.add((float) (Utils.convertCelciusToFahrenheit(mTemperatureList_K)));
			}
			map7.put("value", mTemperatureList_M);
		}

		// Zone data is attached before the sensor checks below, so it appears only if map3 is
		// listed later. "level" holds the zone percentages as a list, "level_text" labels the
		// target value, and "colors" selects the adapter's heart-rate palette.
		if (myData.hasZonesTargetMaxHeartRate()) {
			Integer[] integers = Utils
					.toConvertInteger(myData.mZonesHRPercentArray);
			ArrayList<Integer> convertHRVar = new ArrayList<Integer>(
					Arrays.asList(integers));
			map3.put("level_title",
					getResources().getString(R.string.heartRateSection));
			map3.put("level", convertHRVar);
			map3.put("level_text",
					getResources().getString(R.string.zonesTarget_MaxHeartRate)
							+ " : " + myData.zonesTarget_MaxHeartRate);
			map3.put("colors", CharTimeNLevelAdapter.HeartRate_COLORS);
		}
		// Uses the same keys as the heart-rate zones, filled from the power percentages and the
		// FTP target.
		if (myData.hasZonesTargetFTP()) {
			Integer[] integers = Utils
					.toConvertInteger(myData.mZonesPowerPercentArray);
			ArrayList<Integer> convertHRVar = new ArrayList<Integer>(
					Arrays.asList(integers));
			map5.put("level_title",
					getResources().getString(R.string.powerSection));
			map5.put("level", convertHRVar);
			map5.put("level_text", getResources()
					.getString(R.string.zonesTarget_FTP)
					+ " : " + myData.zonesTarget_FTP);
			map5.put("colors", CharTimeNLevelAdapter.Power_COLORS);
		}
		// Order of charts: distance, speed, then heart rate, cadence and power only when their
		// sensor is present, then altitude and temperature. With no sensors the list holds four
		// charts.
		valueList.add(map1);
		valueList.add(map2);
		if (myData.hasHeartRateSeneor()) {
			valueList.add(map3);
		}
		if (myData.hasCadenceSensor()) {
			valueList.add(map4);
		}
		if (myData.hasPowerSensor()) {
			valueList.add(map5);
		}
		valueList.add(map6);
		valueList.add(map7);

		getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(outMetrics);
		// Full display width in pixels, passed to the adapter to size each chart.
		int graphicWidth = outMetrics.widthPixels;

		chartTimeList = (ListView) getView().findViewById(R.id.list);
		CharTimeNLevelAdapter adapter = new CharTimeNLevelAdapter(
				getActivity(), valueList, graphicWidth, myData);
		chartTimeList.setAdapter(adapter);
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
	
	}

	private void uninit() {
	
	}

	/**
	 * Returns six rows in fixed order, each a map with "title" and "text1". A figure that is
	 * missing, marked by -1 or by the matching has-check, shows the no_data_na string instead.
	 * Numbers are formatted with the default locale: power_NP 215.36 gives "215.4w", power_IF
	 * 0.847 gives "0.85", and TSS gets no unit suffix.
	 */
	public static List<HashMap> getPowerData(Context context, RecordData _data) {

		List<HashMap> dataList = new ArrayList<HashMap>();

		HashMap map = new HashMap();
		map.put("title", context.getResources().getString(R.string.maxPower));
		map.put("text1", (_data.maxPower != -1) ? _data.maxPower + "w"
				: context.getResources().getString(R.string.no_data_na));
		dataList.add(map);

		HashMap map2 = new HashMap();
		map2.put("title", context.getResources().getString(R.string.maxAvgPowerOver20Min));
		map2.put("text1", (_data.hasMaxPower20Min()) ? _data.maxPower20Min
				+ "w" : context.getResources().getString(R.string.no_data_na));
		dataList.add(map2);

		HashMap map3 = new HashMap();
		map3.put("title", context.getResources().getString(R.string.normalizedPower));
		map3.put("text1", (_data.hasPowerNP()) ? String.format("%.1f",
				_data.power_NP) + "w" : context.getResources().getString(
				R.string.no_data_na));
		dataList.add(map3);

		HashMap map4 = new HashMap();
		map4.put("title", context.getResources().getString(R.string.powerInJoule));
		map4.put("text1", (_data.getKilojoules() != -1) ? String.format("%.1f",
				_data.getKilojoules()) + "kj" : context.getResources().getString(R.string.no_data_na));
		dataList.add(map4);

		HashMap map5 = new HashMap();
		map5.put("title", context.getResources().getString(R.string.trainingStressScore));
		map5.put("text1", (_data.hasPowerTSS()) ? String.format("%.1f",
				_data.power_TSS) : context.getResources().getString(
				R.string.no_data_na));
		dataList.add(map5);

		HashMap map6 = new HashMap();
		map6.put("title", context.getResources().getString(R.string.intensityFactor));
		map6.put("text1", (_data.hasPowerIF()) ? String.format("%.2f",
				_data.power_IF) : context.getResources().getString(
				R.string.no_data_na));
		dataList.add(map6);

		return dataList;
	}

	/**
	 * Wraps getPowerData's rows in an ExpandableHeightListView backed by Summary2Adapter.
	 */
	private View getPowerOtherInfo(RecordData _data) {

		List<HashMap> powerData = getPowerData(getActivity(), _data);

		if (powerData.isEmpty()) {
			return null;
		}

		ExpandableHeightListView listView = new ExpandableHeightListView(
				getActivity());

		Summary2Adapter summary2Adapter = new Summary2Adapter(getActivity(),
				powerData);
		listView.setAdapter(summary2Adapter);

		return listView;
	}
}
