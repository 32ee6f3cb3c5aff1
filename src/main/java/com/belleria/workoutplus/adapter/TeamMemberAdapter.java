/*
 * Shows team members in a list, binding either EventMemberData or Participant objects to a row
 * layout the caller chooses. For EventMemberData, the GoType decides what the three value lines
 * hold: Route shows remaining distance, speed and the getThrusWeightRatio value, while Plan shows
 * target and power. The first five positions also get a rank badge. Participant rows show name and
 * avatar, with a blue border when the id matches the one given to setMyUserId, so that call must
 * come before binding. The add, remove and clear helpers change the list in place, so callers must
 * call notifyDataSetChanged afterwards.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.belleria.sportmanager.datamanager.team.route.EventMemberData;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Participant;
import com.belleria.workoutplus.go.GoActivity;
import com.belleria.workoutplus.teamride.MemberData;

import java.util.List;

public class TeamMemberAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	private Context mContext;
	private List<Object> mlist;
	/**
	 * These defaults are always replaced by the constructor. mMyUserId stays -1 until setMyUserId
	 * is called.
	 */
	private int mlayoutResource = R.layout.item_teammember;
	private GoActivity.GoType mGoType = GoActivity.GoType.Route;
	private long mMyUserId = -1;

	public TeamMemberAdapter(Context context, List<Object> list, GoActivity.GoType goType, int layoutResource) {
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mlist = list;
		mGoType = goType;
		mlayoutResource = layoutResource;
	}

	public void setMyUserId(long userId){
		mMyUserId = userId;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view asks for no rows.
		if(mlist == null){
			return 0;
		}
		return mlist.size();
	}

	@Override
	public Object getItem(int position) {
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		FrameLayout layout;
		View view_border;
		CardView cardView;
		ImageView ivImg;
		TextView tvTitle;
		TextView tvValue1;
		TextView tvValue2;
		TextView tvValue3;
		ImageView iv_level;
	}
	/**
	 * Returns the adapter's own list, so changes made through it affect the rows.
	 */
	public List<Object> getMlist() {
		return mlist;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(mlayoutResource, parent, false);
			holder = new ViewHolder();
			holder.layout =  (FrameLayout) view.findViewById(R.id.layout);
			holder.view_border =  view.findViewById(R.id.view_border);
			holder.cardView =  (CardView) view.findViewById(R.id.cardView);
			holder.ivImg = (ImageView) view.findViewById(R.id.iv_img);
			holder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
			holder.tvValue1 = (TextView) view.findViewById(R.id.tvValue1);
			holder.tvValue2 = (TextView) view.findViewById(R.id.tvValue2);
			holder.tvValue3 = (TextView) view.findViewById(R.id.tvValue3);
			holder.iv_level = (ImageView) view.findViewById(R.id.iv_level);
			// The compact layout hides the value lines and the badge once, at inflation. The
			// layout is fixed for each adapter, so recycled rows keep this.
			if(mlayoutResource == R.layout.item_teammember2){
				holder.tvValue1.setVisibility(View.GONE);
				holder.tvValue2.setVisibility(View.GONE);
				holder.tvValue3.setVisibility(View.GONE);
				holder.iv_level.setVisibility(View.GONE);
			}
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		Object object = getItem(position);
		if(object != null){
			if(object instanceof EventMemberData){
				EventMemberData data = (EventMemberData) object;
				String nick_Name = data.nickName;
				String headURL = data.headURL;

				holder.tvTitle.setText(nick_Name);


				if (mGoType == GoActivity.GoType.Route) {
					//speed
					String NA = mContext.getString(R.string.no_data_na);
					String speedKM_h = mContext.getString(R.string.speedKMH_Title);
					String mTextSpeedUnit = " km/h";
					// Any unit setting other than "Kilometers" gives the mi/h label.
					if(Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Kilometers")){
						mTextSpeedUnit = " km/h";
					}else{
						mTextSpeedUnit = " mi/h";
					}
					// -1 marks a missing speed. Otherwise, in Miles mode the km/h value is
					// multiplied by CONVERT_VALUE_KM_MI. The result is shown with two decimals
					// under the default locale, so the decimal separator may be a comma.
					if(data.speedKMH == -1f){
						holder.tvValue2.setText(speedKM_h + ": " + NA);
					} else{
						double speedKM_h_value = data.speedKMH;
						if(Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Miles")){
							speedKM_h_value = Utils.CONVERT_VALUE_KM_MI * data.speedKMH;
						}
						holder.tvValue2.setText(speedKM_h + ": "+String.format("%.2f", speedKM_h_value) + mTextSpeedUnit);
					}

					//thrusWeightRatio
					String thrusWeight = mContext.getString(R.string.thrusWeightRatio);
					// -1 marks a missing value. Other values are printed with Java's default float
					// text, without rounding.
					if(data.getThrusWeightRatio() == -1f){
						holder.tvValue3.setText(thrusWeight + ": " + NA);
					} else{
						holder.tvValue3.setText(thrusWeight +": " + data.getThrusWeightRatio() + " ");
					}

					//distance
					String Distance = mContext.getString(R.string.remainDist);
					// Finished members show a finished label instead of their remaining route
					// distance.
					if(data.isComplete()){
						holder.tvValue1.setText(Distance + ": "+mContext.getString(R.string.finished));
					} else{
						String distanceValueUnit = " " + Utils.getFormatDistance_Unit(data.remainDistOnRoute);
						holder.tvValue1.setText(Distance + ": "+Utils.getFormatDistance_Value(data.remainDistOnRoute) + distanceValueUnit);
					}
				}else if (mGoType == GoActivity.GoType.Plan) {
					String NA = mContext.getString(R.string.no_data_na);

					//target
					String target = mContext.getString(R.string.Workout_Target);
					// The target text comes only from the power bounds, with -1 passed for the
					// other two arguments. An empty result shows the no-data text.
					String targetHint = TrainingItemAdapter.getMinHintText2(data.targetPowerMin, data.targetPowerMax, -1, -1);
					if (TextUtils.isEmpty(targetHint)){
						holder.tvValue1.setText(target+ ": " + NA);
					} else{
						holder.tvValue1.setText(target+ ": " + targetHint);
					}

					//power
					String power = mContext.getString(R.string.power_Title);
					String powerUnit = mContext.getString(R.string.power_Unit);
					if(data.power == -1){
						holder.tvValue2.setText(power+ ": " + NA);
					} else{
						holder.tvValue2.setText(power+ ": "  + data.power+ powerUnit);
					}

					// Plan rows use only two value lines. This clears any text a recycled row left
					// in the third.
					holder.tvValue3.setText(null);
				}

				// Cancelling any pending Picasso load for this recycled ImageView stops an earlier
				// row's avatar from replacing the default icon later.
				if(headURL==null || headURL.isEmpty()){
					Picasso.with(mContext).cancelRequest(holder.ivImg);
					holder.ivImg.setImageResource(R.drawable.icn_workout_normal);
				}else{
					Picasso.with(mContext)
							.load(headURL)
							.placeholder(R.drawable.icn_workout_normal)
							.error(mContext.getDrawable(R.drawable.icn_workout_normal))
							.into(holder.ivImg);
				}
				// The badge follows list position, not member data, so reordering the list moves
				// badges. Positions past 4 clear the image so recycled rows don't keep an old
				// badge.
				switch (position){
					case 0:holder.iv_level.setImageResource(R.drawable.mg_gono_1);
						break;
					case 1:holder.iv_level.setImageResource(R.drawable.mg_gono_2);
						break;
					case 2:holder.iv_level.setImageResource(R.drawable.mg_gono_3);
						break;
					case 3:holder.iv_level.setImageResource(R.drawable.mg_gono_4);
						break;
					case 4:holder.iv_level.setImageResource(R.drawable.mg_gono_5);
						break;
					default:holder.iv_level.setImageBitmap(null);
				}
			}else if(object instanceof Participant){
				Participant data = (Participant) object;
				
				// Both border states are set because a recycled row may hold the other one.
				if(data.getUserId() == mMyUserId){
					holder.view_border.setBackgroundResource(R.drawable.item_border_blue);
				}else{
					holder.view_border.setBackgroundResource(R.drawable.item_border_white);
				}
				
				holder.tvTitle.setText(data.getNickName());
				
				String headURL = data.getHeadURL();
				if(headURL==null || headURL.isEmpty()){
					Picasso.with(mContext).cancelRequest(holder.ivImg);
					holder.ivImg.setImageResource(R.drawable.icn_workout_normal);
				}else{
					Picasso.with(mContext)
			 		.load(headURL)
			 		.placeholder(R.drawable.icn_workout_normal)
			 		.error(mContext.getDrawable(R.drawable.icn_workout_normal))
			 		.into(holder.ivImg);
				}
			}			
		}

		return view;
	}
	
	public void addObject(MemberData card) {
		mlist.add(card);
	}
	
	public void addAll(List<MemberData> list) {
		mlist.addAll(list);
	}
	
	/**
	 * Removes by index. An out-of-range position throws IndexOutOfBoundsException.
	 */
	public void removeObject(int position){
		mlist.remove(position);
	}
	
	public void clear(){
		mlist.clear();
	}


}
