/*
 * Shows summary rows built from HashMap entries. Each row has a String title, up to two
 * StringBuilder text lines, and a "more" icon shown only for entries flagged as having chart data.
 * getItemViewType reads that flag from the "chart_data" key, and getView uses it to toggle the
 * icon. Rows are recycled through a viewHolder stored as the view's tag.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belleria.workoutplus.R;

import java.util.HashMap;
import java.util.List;

public class SummaryAdapter extends BaseAdapter{

	private Context mContext;
	private List<HashMap> summaryData;
	private LayoutInflater inflater;

	/**
	 * These are the two values expected under the "chart_data" key of an entry.
	 */
	public static final int TYPE_NO_CHART_DATA = 0;
	public static final int TYPE_HAS_CHART_DATA = 1;

	public SummaryAdapter(Context mContext,List<HashMap> summaryData) {
		this.mContext = mContext;
		this.summaryData = summaryData;
		this.inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return summaryData.size();
	}

	@Override
	public HashMap getItem(int position) {

		return summaryData.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		HashMap data = getItem(position);
		if (!data.containsKey("chart_data")){
			return TYPE_NO_CHART_DATA;
		}
		// The stored value is unboxed as an int. For example, an entry holding 1 here returns
		// TYPE_HAS_CHART_DATA, while an entry without the key returns TYPE_NO_CHART_DATA.
		return (int) data.get("chart_data");
	}


	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder vh = null;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_summary,null);
			TextView summary_title = (TextView) convertView.findViewById(R.id.summary_title);
			TextView summary_text1 = (TextView) convertView.findViewById(R.id.summary_text1);
			TextView summary_text2 = (TextView) convertView.findViewById(R.id.summary_text2);
			ImageView iv_more = (ImageView) convertView.findViewById(R.id.btnMore);
			vh = new viewHolder(summary_title,summary_text1,summary_text2,iv_more);
			convertView.setTag(vh);
		}else{
			vh = (viewHolder) convertView.getTag();
		}

		HashMap map = summaryData.get(position);
		if(map != null){
			String mTitle = (String) map.get("title");
			// The text values must be StringBuilder or null; a plain String stored under these
			// keys throws ClassCastException.
			StringBuilder mText1 = (StringBuilder)map.get("text1");
			StringBuilder mText2 = (StringBuilder)map.get("text2");
			vh.title.setText(mTitle);
			vh.text1.setText(mText1);
			// INVISIBLE keeps the second line's space, so rows stay the same height. Visibility is
			// set in both branches because a recycled row may carry the other state.
			if (mText2 == null || mText2.length() == 0){
				vh.text2.setVisibility(View.INVISIBLE);
			} else {
				vh.text2.setText(mText2);
				vh.text2.setVisibility(View.VISIBLE);
			}
			// For example, an entry with chart_data 1 shows the icon, while an entry with 0 or no
			// key hides it, still keeping its space.
			if (getItemViewType(position) == TYPE_HAS_CHART_DATA) {
				vh.iv_more.setVisibility(View.VISIBLE);
			} else {
				vh.iv_more.setVisibility(View.INVISIBLE);
			}

		}
		return convertView;
	}


    class viewHolder{
		TextView title;
		TextView text1;
		TextView text2;
		ImageView iv_more;

		public viewHolder(TextView title,TextView text1,TextView text2,ImageView iv_more){
			this.title = title;
			this.text1 = text1;
			this.text2 = text2;
			this.iv_more = iv_more;
		}
	}

}
