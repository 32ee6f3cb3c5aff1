/*
 * Lists sync log entries as numbered one-line rows, each built as "number.type label:content". An
 * icon is shown when an entry's status is non-zero. getView picks the type label from dataType and
 * asks getLogContent for the detail text. getLogContent may read a route from the database, format
 * the sync time, or build text through Utils.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.data.SyncLog;
import com.belleria.workoutplus.db.DataBaseUtils;

import java.util.List;

public class SyncLogAdapter extends BaseAdapter{
	 
	private LayoutInflater mInflater;
	private Context mContext;
	private List<SyncLog> mlist;
	
	
	public SyncLogAdapter(Context context, List<SyncLog> list) {
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mlist = list;
	}
	@Override
	public int getCount() {
		return mlist.size();
	}
	
	@Override
	public SyncLog getItem(int position) {
		SyncLog data = mlist.get(position);		
		return data;
	}

	private class ViewHolder{
		TextView tvTitle;
		ImageButton imgNote;
	}  
	@Override
	public long getItemId(int position) {  
		return position;
	}	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {  
		getItemViewType(position);		
		ViewHolder holder;    
		if (convertView == null) {  
			convertView = mInflater.inflate(R.layout.item_synclog, parent,false);
			holder = new ViewHolder();    
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);     
			holder.imgNote = (ImageButton) convertView.findViewById(R.id.imgNote);
			convertView.setTag(holder);    
		} else {    
			holder = (ViewHolder) convertView.getTag();    
		}
		SyncLog data = getItem(position);
		if (data != null) {
			// Numbers count down from the list size. With 5 entries, position 0 shows "5." and
			// position 4 shows "1.".
			String outString = (getCount() - position) + ".";

			// dataType: 1 workout, 0 activity, 2 route, 3 token renewal
			if(data.dataType==1){
				outString = outString + mContext.getString(R.string.workout);
			}else if(data.dataType==0){
				outString = outString + mContext.getString(R.string.activity);
			}else if(data.dataType==2){
				outString = outString + mContext.getString(R.string.route);
			}else if (data.dataType==3){
				outString = outString + "Renew Token";
			}

			outString = outString + ":";

			//content
			outString = outString + getLogContent(data);

			holder.tvTitle.setText(outString);
			// Status 0 hides the icon with GONE, which removes its space. Any other status shows
			// it, and both cases are set because rows are recycled.
			if(data.status==0){
				holder.imgNote.setVisibility(View.GONE);
			}else{
				holder.imgNote.setVisibility(View.VISIBLE);
			}	
		}		  	
		return convertView;
	}

	/**
	 * Returns an empty string for a dataType outside 0 to 3.
	 */
	private String getLogContent(SyncLog log){
		String outString = "";
		
		if(log.dataType==1){
			outString = outString + log.content;						
		}else if (log.dataType==0){
			outString = outString + log.content;

			// Activity entries whose stored content is empty fall back to text that Utils builds
			// from the log id.
			if(outString.isEmpty()){
				outString = outString + Utils.getSyncLogContent(mContext,log.id);
			}
			
		}else if (log.dataType==2){
			// Route entries read the route from the database on every bind. When no route is
			// found, the content stays empty.
			MyRoute route = DataBaseUtils.readMyRoute(mContext,log.id,log.sourceType);
			if(route!=null){
				outString = outString + route.getName();
			}
		}else if (log.dataType==3){
			// Token renewal rows show the sync time as month/day hour:minute.
			outString = outString + Utils.getDateTime("MM/dd HH:mm",log.syncTime);
		}

		return outString;
	}

}
