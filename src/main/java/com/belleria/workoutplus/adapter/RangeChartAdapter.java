/*
 * Builds one bar chart per list row from a list of maps, each holding a "title" string and a
 * "value" list of Float bar heights. getView hands each map to setBarChart, which works out the
 * title's unit suffix, styles the axes and legend, and calls setBarData to load the bars. The
 * shared date list labels the x axis by bar index. The three formatter classes choose label
 * precision by comparing the row's title with string resources read through
 * MainApplication.mContext.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * RangeChartAdapter adapter for a list of range bar charts
 *
 */
public class RangeChartAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<LinkedHashMap> mapList = null;
	/**
	 * Labels for the x axis; entry i labels bar i in every chart.
	 */
	private List<String> DateList = null;
	private Context mContext = null;

	@SuppressWarnings("rawtypes")
	public RangeChartAdapter(Context context, List<LinkedHashMap> list,List<String> dlist) {
		super();
		mapList = list;
		mContext = context;
		DateList = dlist;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return mapList.size();
	}

	@SuppressWarnings("rawtypes")
	public Object getItem(int position) {
		return mapList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

    @SuppressWarnings("rawtypes")
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on each call and convertView is not reused, so every chart starts
		// without data.
		convertView = mInflater.inflate(R.layout.range_chart_item, null);

		TextView titleView = (TextView) convertView.findViewById(R.id.titleTV);
		BarChart chart = (BarChart) convertView.findViewById(R.id.chart);

		LinkedHashMap itemMap = mapList.get(position);

		// A null or empty map still gets a row, but its title and chart are left unset.
		if (itemMap != null && itemMap.size() > 0) {
			setBarChart(chart, titleView,
					(String) itemMap.get("title"),
					(List) itemMap.get("value"));
		}

		return convertView;
	}

	/**
	 * set for bar chart.
	 *
	 * @param chart the bar chart.
	 * @param titleTV the title view.
	 * @param title the data title.
	 * @param link the bar values.
	 */
	@SuppressWarnings("rawtypes")
	private void setBarChart(BarChart chart,TextView titleTV,String title,List link) {

		// Unit suffix by title: record time gets "(min)", and record distance gets "(m)" under the
		// Kilometers setting and "(ft)" otherwise. Any other title gets none.
		String unitString = "";
		if(title.contentEquals(MainApplication.mContext.getString(R.string.record_time))){
			unitString = "(min)";
		}
		if(title.contentEquals(MainApplication.mContext.getString(R.string.record_distance))){
			if (Utils
					.getUnitSwitchType(MainApplication.mContext).contentEquals("Kilometers")){
				unitString = "(m)";
			}else{
				unitString = "(ft)";
			}
		}

		String dataTitle = title;
		// A kilocalorie title takes its own unit string in parentheses instead of unitString.
		if(title.contentEquals(MainApplication.mContext.getString(R.string.kilocalorie_Title))){
			dataTitle += "("+MainApplication.mContext.getString(R.string.kilocalorie_Unit)+")";
		}else{

			dataTitle += unitString;
		}

		titleTV.setText(dataTitle);

		chart.setScaleEnabled(false);
		chart.setDrawBarShadow(false);
		chart.setDrawValueAboveBar(true);


		chart.getDescription().setEnabled(false);

		// scaling can now only be done on x- and y-axis separately
		chart.setPinchZoom(false);

		chart.setDrawGridBackground(false);

		XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawAxisLine(true);
		xAxis.setDrawGridLines(false);

		int xListSize = link.size();

		// Seven or fewer bars get an x granularity of 2 and longer series get 10. With 7 bars,
		// labels can appear at indexes 0, 2, 4 and 6.
		if(xListSize <= 7){
			xAxis.setGranularity(2f);
		}else{
			xAxis.setGranularity(10f);
		}

		xAxis.setTextColor(mContext.getResources().getColor(R.color.colorTextGray));
		xAxis.setValueFormatter(new LevelXAxisValueFormatter());

		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setDrawAxisLine(false);
		leftAxis.setDrawGridLines(true);
		// Both axes start at zero, so bars are measured from the baseline.
		leftAxis.setAxisMinimum(0f);
		leftAxis.setTextColor(mContext.getResources().getColor(R.color.colorTextGray));
		leftAxis.setValueFormatter(new LevelYAxisValueFormatter(title));

		YAxis rightAxis = chart.getAxisRight();
		rightAxis.setDrawAxisLine(false);
		rightAxis.setDrawGridLines(false);
		rightAxis.setAxisMinimum(0f);
		// The right axis and the legend are drawn in a transparent color and the legend form is
		// NONE, so neither is visible.
		rightAxis.setTextColor(mContext.getResources().getColor(R.color.colorTransparent));

		// Data is loaded after the axes are configured and before setFitBars sizes the view to the
		// bars.
		setBarData(chart,title,link);

		chart.setFitBars(true);

		Legend l = chart.getLegend();
		l.setForm(Legend.LegendForm.NONE);
		l.setTextColor(mContext.getResources().getColor(R.color.colorTransparent));

	}

	/**
	 * Fills the chart with one data set built from the given values,
	 * or updates the existing data set.
	 */
    @SuppressWarnings("rawtypes")
	private void setBarData(BarChart chart, String title,List yValue) {

		// Each value becomes a bar at x equal to its index. Elements must be Float, or the cast
		// throws.
		ArrayList<BarEntry> values = new ArrayList<BarEntry>();
		for (int i = 0; i < yValue.size(); i++) {
			float val = (float) (Float) yValue.get(i);
			values.add(new BarEntry(i, val));
		}

		// The first data set is reused when the chart already has data. Charts from getView start
		// empty and take the else branch.
		if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
			BarDataSet set1 = (BarDataSet) chart.getData().getDataSetByIndex(0);
			set1.setValues(values);
			chart.getData().notifyDataChanged();
			chart.notifyDataSetChanged();
		} else {
			BarDataSet set1 = new BarDataSet(values, "DataSet 1");
			set1.setColor(mContext.getResources().getColor(R.color.colorBlue));
			ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
			dataSets.add(set1);

			BarData data = new BarData(dataSets);

			data.setValueTextSize(10f);
			data.setValueTextColor(mContext.getResources().getColor(R.color.colorTextGray));
			data.setValueFormatter(new LevelValueFormatter(title));
			// A bar width of 1 fills each x unit, leaving no gap between neighbouring bars.
			data.setBarWidth(1f);
			chart.setData(data);
		}
	}


	public class LevelXAxisValueFormatter implements IAxisValueFormatter {

		@Override
		public String getFormattedValue(float value, AxisBase axis) {

			// Fractional axis values are truncated to an index, and indexes past the end of the
			// date list get an empty label.
			int index = (int) value;

			if (index >= DateList.size())
				return "";

			String label = DateList.get(index);

			return label;
		}

	}

	public class LevelYAxisValueFormatter implements IAxisValueFormatter {

		String label = "";


		public LevelYAxisValueFormatter(String label) {
			this.label = label;
		}

		@Override
		public String getFormattedValue(float value, AxisBase axis) {

			// Time titles show one decimal, so 12.34 appears as "12.3". Other titles use the plain
			// float text, such as "12.34".
			if(label.contentEquals(MainApplication.mContext.getString(R.string.record_time))){
				return String.format("%.1f",value);
			}

			return String.valueOf(value);
		}

	}

	public class LevelValueFormatter implements IValueFormatter {

		String label = "";

		public LevelValueFormatter(String label) {
			this.label = label;
		}

		public String getFormattedValue(float value, Entry entry,
				int dataSetIndex, ViewPortHandler viewPortHandler) {

			// Precision depends on the title: counts as whole numbers, time with one decimal,
			// distance with none and kilocalories with two. Under the kilocalorie title, 3.456
			// shows as "3.46".
			if(value != 0f){
				if(label.contentEquals(MainApplication.mContext.getString(R.string.times))){
					return String.format("%d", (int)value);
				}else if(label.contentEquals(MainApplication.mContext.getString(R.string.record_time))){
					return String.format("%.1f", value);
				}else if(label.contentEquals(MainApplication.mContext.getString(R.string.record_distance))){
					return String.format("%.0f",value);
				}else if(label.contentEquals(MainApplication.mContext.getString(R.string.kilocalorie_Title))){
					return String.format("%.2f", value);
				}
			}

			// Zero values and unmatched titles fall through to a truncated integer, so 0 shows "0"
			// and 3.7 under an unknown title shows "3".
			return String.format("%d", (int)value);
		}
	}
}
