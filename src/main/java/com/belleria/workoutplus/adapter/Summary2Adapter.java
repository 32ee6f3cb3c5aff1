/*
 * Shows HashMap entries as two-line rows from item_summary2, reading a String under "title" and
 * another under "text1". Rows are recycled through a viewHolder kept in the view's tag, so the two
 * TextViews are looked up only when a row is first inflated.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belleria.workoutplus.R;

import java.util.HashMap;
import java.util.List;

public class Summary2Adapter extends BaseAdapter{

	private Context mContext;
	private LayoutInflater inflater;
	private List<HashMap> summaryData;
	

	public Summary2Adapter(Context mContext,List<HashMap> summaryData) {
		this.mContext = mContext;
		this.inflater = LayoutInflater.from(mContext);
		this.summaryData = summaryData;
	}


	@Override
	public int getCount() {
		return summaryData.size();
	}

	@Override
	public Object getItem(int position) {
		return summaryData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder vh = null;
		if(convertView == null){
			// With a null parent, the layout_* attributes on the layout's root are not applied to
			// the inflated row.
			convertView = inflater.inflate(R.layout.item_summary2,null);
			TextView summary_title = (TextView) convertView.findViewById(R.id.summary_title);
			TextView summary_text1 = (TextView) convertView.findViewById(R.id.summary_text1);

			vh = new viewHolder(summary_title,summary_text1);
			convertView.setTag(vh);
		}else{
			vh = (viewHolder) convertView.getTag();
		}
		
		HashMap map = summaryData.get(position);
		if(map != null){
			// Both values are cast to String, so a value of any other type throws
			// ClassCastException. A missing key yields null.
			String mTitle = (String) map.get("title");
			String mText1 = (String) map.get("text1");
			vh.title.setText(mTitle);
			vh.text1.setText(mText1);
			
		}
		return convertView;
	}


    /**
     * Inner class that pairs a row's two TextViews so getView can rebind a recycled row.
     */
    class viewHolder{
		TextView title;
		TextView text1;
		
		public viewHolder(TextView title,TextView text1){
			this.title = title;
			this.text1 = text1;
			
		}
	}

}
