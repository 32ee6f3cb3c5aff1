/*
 * Binds a list of RangeItem records to rows of the item_range_info layout. Each row shows a date
 * range as its title and four labeled totals: times, duration, distance and kilocalories. getView
 * inflates a row only when no recycled view is passed in, caches its child views in a ViewHolder
 * stored as the view's tag, and then fills the text from the item at that position.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.RangeItem;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RangeItemAdapter extends BaseAdapter{
	 
	private LayoutInflater myInflater;
	private Context mContext;
	List<RangeItem> mList;
 
	public RangeItemAdapter( Context context, List<RangeItem> list) {
		this.mContext = context;
		myInflater = LayoutInflater.from(mContext);
		mList = list;
	}
	@Override
	public int getCount() {
		return mList.size();
	}
	
	@Override
	public RangeItem getItem(int position) {
		RangeItem data = (RangeItem)mList.get(position);
		return data;
	}

	/**
	 * Holds the child views found at inflation, so a recycled row is rebound without calling
	 * findViewById again.
	 */
	public static class ViewHolder {    
		ImageView iv_img;    
		TextView tv_title;    
		TextView tv_context1;    
		TextView tv_context2;    
		TextView tv_context3;   
		TextView tv_context4;   
	}  
	@Override
	public long getItemId(int position) {  
		// The row index serves as the id, so ids are not stable once the list is reordered or
		// items are removed.
		return position;
	}	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {  
		ViewHolder holder = null;    
		if (convertView == null) {
			convertView = myInflater.inflate(R.layout.item_range_info, parent, false);
			holder = new ViewHolder();    
			holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);   
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);    
			holder.tv_context1 = (TextView) convertView.findViewById(R.id.tv_context1);
			holder.tv_context2 = (TextView) convertView.findViewById(R.id.tv_context2);
			holder.tv_context3 = (TextView) convertView.findViewById(R.id.tv_context3);
			holder.tv_context4 = (TextView) convertView.findViewById(R.id.tv_context4);			
																								  
		    // Visibility and text colors are set only when a row is first inflated. Nothing below
		    // changes them, so recycled rows keep these settings.
		    holder.iv_img.setVisibility(View.VISIBLE);
			holder.iv_img.setImageBitmap(null);
			holder.tv_title.setTextColor(Color.BLACK);
			holder.tv_context1.setTextColor(Color.BLACK);
			holder.tv_context2.setTextColor(Color.BLACK);
			holder.tv_context3.setTextColor(Color.BLACK);
			holder.tv_context4.setTextColor(Color.BLACK);
			convertView.setTag(holder);    
		} else {    
			holder = (ViewHolder) convertView.getTag();    
		}
		RangeItem data = getItem(position);
		if (data != null) {
			 // Labels come from MainApplication.mContext, not the adapter's context. Each line is
			 // built as "label:value" with no space after the colon.
			 holder.tv_context1.setText(MainApplication.mContext.getString(R.string.times)+":"+data.times);
			 holder.tv_context2.setText(MainApplication.mContext.getString(R.string.record_time)+":"+Utils.getDuration(data.duration));
			 // Value and unit are both formatted by Utils from the same distance, so Utils picks
			 // the unit and the number's scale together.
			 String distanceValueUnit = Utils.getFormatDistance_Value(data.distance) + Utils.getFormatDistance_Unit(data.distance);
			 holder.tv_context3.setText(MainApplication.mContext.getString(R.string.record_distance)+":"+distanceValueUnit);
			 String kilocalorieValueUnit = Utils.getFormatKilocalorie_Value(data.totalKilocalorie) + MainApplication.mContext.getString(R.string.kilocalorie_Unit);
			 holder.tv_context4.setText(MainApplication.mContext.getString(R.string.kilocalorie_Title)+":"+kilocalorieValueUnit);
			
			 // The start and end dates are joined by a tilde, both in year-month-day form under
			 // the default locale.
			 SimpleDateFormat FORMAT_DATE = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
			 holder.tv_title.setText(FORMAT_DATE.format(data.startDate)+ "~"+ FORMAT_DATE.format(data.endDate));
		}
		return convertView;
	}
	
	
}
