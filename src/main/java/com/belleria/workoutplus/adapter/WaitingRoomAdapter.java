/*
 * Fills a RecyclerView of waiting-room participants from a list of plain objects, binding only
 * those that are EventMemberData. Each row shows a rank taken from its position, the nickname, the
 * current speed in the user's chosen distance unit and an avatar loaded with Picasso. Its text and
 * rank icon are tinted white when the member is online and blue otherwise. The order of the list
 * therefore defines the ranking shown.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.belleria.sportmanager.datamanager.team.route.EventMemberData;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.go.GoActivity;

import java.util.List;

public class WaitingRoomAdapter extends RecyclerView.Adapter<WaitingRoomAdapter.ItemHolder> {

    public static final String TAG = WaitingRoomAdapter.class.getSimpleName();
    private List<Object> mlist;
    private Context mContext;
    private long mMyUserId = -1;
    private GoActivity.GoType mGoType = GoActivity.GoType.Route;

    public WaitingRoomAdapter(Context context, GoActivity.GoType goType, List<Object> list) {

        mContext = context;
        mlist = list;
        mGoType = goType;
    }

    public void setMyUserId(long myUserId) {

        mMyUserId = myUserId;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        ItemHolder viewholder;

        // Every row uses the same layout, so viewType is not consulted.
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_waitingroom, viewGroup, false);
        viewholder = new ItemHolder(v);

        return viewholder;
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {

        Object object = getItem(position);

        // Null items and objects of other types return without binding, leaving the holder as it
        // was.
        if (object == null) {

            return;
        } else {

            if (object instanceof EventMemberData) {

                EventMemberData data = (EventMemberData) object;

                // 排名
                int rank = (position + 1);
                // Rank is position plus one, so the first item shows 1.
                holder.tvRanks.setText(String.valueOf(rank));

                boolean isOnline = data.isOnline();

                // Both branches set all four colours, so a recycled row never keeps the other
                // state's tint.
                if(isOnline){
                    holder.tvTitle.setTextColor(Color.WHITE);
                    holder.tvValue1.setTextColor(Color.WHITE);
                    holder.tvRanks.setTextColor(Color.WHITE);
                    holder.ivRanks.setColorFilter(Color.argb(255,255,255,255));
                }else{
                    holder.tvTitle.setTextColor(Color.rgb(25,112,167));
                    holder.tvValue1.setTextColor(Color.rgb(25,112,167));
                    holder.tvRanks.setTextColor(Color.rgb(25,112,167));
                    holder.ivRanks.setColorFilter(Color.rgb(25,112,167));
                }

                String title = data.nickName;
                String img = data.headURL;
                String value1 = "";
                String no_data = mContext.getString(R.string.no_data_na);

                String title3 = mContext.getString(R.string.speedKMH_Title);

                // 速度單位
                String unit = "";
                // The label is " km/h" only when the setting is exactly "Kilometers" and " mi/h"
                // for any other value.
                String distanceUnit = Utils.getUnitSwitchType(MainApplication.mContext);
                if (distanceUnit.contentEquals("Kilometers")) { // 公里

                    unit = " km/h";
                } else { // 英哩

                    unit = " mi/h";
                }

                // 速度
                if (data.speedKMH == -1f) {

                    // A speed of -1 marks missing data and shows the no_data_na string after the
                    // speed label in place of a number.
                    value1 = title3 + ": " + no_data;
                } else {

                    // Stored in km/h and multiplied by Utils.CONVERT_VALUE_KM_MI only when the
                    // setting reads "Miles"; the result prints with two decimals in the default
                    // locale, e.g. 25.0 with kilometres gives the label, ": 25.00" and " km/h".
                    double speed = data.speedKMH;
                    if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Miles")) {

                        speed = Utils.CONVERT_VALUE_KM_MI * speed;
                    }

                    value1 = title3 + ": " + String.format("%.2f", speed) + unit;
                }
                holder.tvTitle.setText(title);
                holder.tvValue1.setText(value1);

                // 頭像
                if (img != null && !img.isEmpty()) {

                    // The placeholder shows while loading and the same icon replaces a failed
                    // load.
                    Picasso.with(mContext)
                            .load(img)
                            .placeholder(R.drawable.icn_workout_normal)
                            .error(mContext.getDrawable(R.drawable.icn_workout_normal))
                            .into(holder.ivImg);
                } else {

                    // Cancelling any pending request first stops an earlier load for this recycled
                    // ImageView from replacing the default icon later.
                    Picasso.with(mContext).cancelRequest(holder.ivImg);
                    holder.ivImg.setImageResource(R.drawable.icn_workout_normal);
                }
            }
        }
    }

    @Override
    public int getItemCount() {

        // The list given to the constructor must be non-null here.
        return mlist.size();
    }

    public Object getItem(int position) {

        return mlist.get(position);
    }

    class ItemHolder extends RecyclerView.ViewHolder {

        public FrameLayout layout;
        public View view_border;
        public CardView cardView;
        public ImageView ivImg, iv_level, ivRanks;
        public TextView tvTitle, tvValue1, tvRanks;

        /**
         * Child views are looked up once when the holder is created and reused on every bind.
         */
        public ItemHolder(View view) {

            super(view);

            layout = (FrameLayout) view.findViewById(R.id.layout);
            view_border = (View) view.findViewById(R.id.view_border);
            cardView = (CardView) view.findViewById(R.id.cardView);
            ivImg = (ImageView) view.findViewById(R.id.iv_img);
            tvTitle = (TextView) view.findViewById(R.id.tv_title);
            tvValue1 = (TextView) view.findViewById(R.id.tvValue1);
            iv_level = (ImageView) view.findViewById(R.id.iv_level);
            tvRanks = (TextView) view.findViewById(R.id.tvRanks);
            ivRanks = (ImageView) view.findViewById(R.id.ivRanks);


        }
    }
}
