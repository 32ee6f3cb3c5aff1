/*
 * Feeds a calendar list that mixes three kinds of items in one List<Object>: plans, events and
 * recorded sessions. getItemViewType maps each item to an ordinal of CalendarFragment.ItemType,
 * and any item that is neither a Plan nor an Event counts as a record; getViewTypeCount reports
 * three, so the list reuses views only between items of the same kind. Plan and event rows use
 * holders and binding methods from CategoryAdapter, while record rows are bound here. The mark
 * flag and the mark list are read at bind time, so changing them affects rows only when they are
 * next bound.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.CalendarFragment;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Event;
import com.belleria.workoutplus.data.Plan;

import java.util.List;

public class CalendarItemAdapter extends BaseAdapter  {
    /**
     * Every value that getItemViewType returns must lie between 0 and this count minus one, as the
     * list view requires.
     */
    private static final int TYPE_COUNT = 3;

    private LayoutInflater myInflater;

    private Context mContext;
    /**
     * The list is stored as given, not copied, and it may hold Plan, Event and RecordData objects
     * in any order.
     */
    List<Object> mList;

    /**
     * Off by default, so no completion or ranking marks are drawn until setShowMark(true) is
     * called.
     */
    private boolean mbShowMark = false;
    public void setShowMark(boolean bShow) {
        mbShowMark = bShow;
    }

    /**
     * Holds track ids in rank order; a route record whose trackID matches entry 0, 1 or 2 gets the
     * first, second or third mark image.
     */
    private List<Long> markList;
    public void serMarkList(List<Long> list) {markList = list;}

    public CalendarItemAdapter(Context context, List<Object> list) {
        mContext = context;
        myInflater = LayoutInflater.from(context);
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // instanceof is false for null, so a null entry is typed as a record as well.
        Object object = getItem(position);

        if (object instanceof Plan) {
            return CalendarFragment.ItemType.Plan.ordinal();
        }
        else if (object instanceof Event) {
            return CalendarFragment.ItemType.Event.ordinal();
        }
        else {
            return CalendarFragment.ItemType.Record.ordinal();
        }
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Because views are reused only within one view type, a non-null convertView in this
        // branch was built here and its tag is a PlanHolder.
        if (getItemViewType(position) == CalendarFragment.ItemType.Plan.ordinal()) {
            CategoryAdapter.PlanHolder viewHolder;

            if (convertView == null) {
                convertView = myInflater.inflate(R.layout.item_workout_training, parent, false);

                viewHolder = new CategoryAdapter.PlanHolder(convertView);

                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (CategoryAdapter.PlanHolder) convertView.getTag();
            }

            Plan plan = (Plan) getItem(position);
            // CategoryAdapter fills the cached plan views, so plan rows look the same wherever
            // that adapter is used.
            CategoryAdapter.setPlanUI(mContext, plan, viewHolder);
        }
        else if (getItemViewType(position) == CalendarFragment.ItemType.Event.ordinal()) {
            CategoryAdapter.EventHolder viewHolder;

            if (convertView == null) {
                convertView = myInflater.inflate(R.layout.item_event, parent, false);

                viewHolder = new CategoryAdapter.EventHolder(convertView);

                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (CategoryAdapter.EventHolder) convertView.getTag();
            }

            Event event = (Event) getItem(position);
            CategoryAdapter.setEventUI(mContext, event, viewHolder);
        }
        else if (getItemViewType(position) == CalendarFragment.ItemType.Record.ordinal()) {
            RecordViewHolder holder = null;

            if (convertView == null) {
                convertView = myInflater.inflate(R.layout.listview_item_record, parent, false);

                holder = new RecordViewHolder();
                holder.iv_img = convertView.findViewById(R.id.iv_img);
                holder.iv_mark = convertView.findViewById(R.id.iv_mark);
                holder.durationTV = convertView.findViewById(R.id.durationTV);
                holder.distanceTV = convertView.findViewById(R.id.distanceTV);
                holder.tv_title = convertView.findViewById(R.id.tv_title);

                convertView.setTag(holder);
            }
            else {
                holder = (RecordViewHolder) convertView.getTag();
            }

            RecordData record = (RecordData) getItem(position);
            // A null entry reaches this branch through getItemViewType and is not bound.
            if (record != null) {
                // The value and the unit both come from Utils and are joined with a single space.
                String distance = Utils.getFormatDistance_Value(record.distance) + " " + Utils.getFormatDistance_Unit(record.distance);

                // startTime.getTime() gives epoch milliseconds for the start of the record.
                String date = Utils.getDateTime("MM/dd HH:mm", record.startTime.getTime());
                holder.tv_title.setText(date);
                StringBuilder sb=new StringBuilder(date);
                double avgspeed = Math.round(record.avgSpeed*3.6*100)/100.0;
                holder.distanceTV.setText(distance);
                holder.durationTV.setText(Utils.getDuration(record.movingTime));


                // The icon is chosen in a fixed order: a training record (trainingItemID other
                // than -1) first, then a route record, then a free ride, so a training record that
                // also has a route still gets the workout icon.
                if (record.trainingItemID != -1) {
                    holder.iv_img.setImageResource(R.drawable.icn_menu_workout);
                    // The mark is hidden first so a reused row does not keep an earlier record's
                    // mark; it reappears only when marks are enabled and the completion rate is
                    // above 0.
                    holder.iv_mark.setVisibility(View.INVISIBLE);
                    if (mbShowMark && record.trainingCompletionRate > 0) {
                        holder.iv_mark.setVisibility(View.VISIBLE);
                        // The thresholds map the rate to three images, for example 95 to
                        // img_record_1, 75 to img_record_2 and 30 to img_record_3.
                        if (record.trainingCompletionRate >= 90) {
                            holder.iv_mark.setImageResource(R.drawable.img_record_1);
                        }
                        else if (record.trainingCompletionRate >= 60) {
                            holder.iv_mark.setImageResource(R.drawable.img_record_2);
                        }
                        else {
                            holder.iv_mark.setImageResource(R.drawable.img_record_3);
                        }
                    }
                }
                else if (record.routeID != null) {
                    holder.iv_img.setImageResource(R.drawable.img_path);
                    holder.iv_mark.setVisibility(View.INVISIBLE);
                    // A route record is marked only when marks are enabled and its trackID appears
                    // in a non-empty mark list.
                    if (mbShowMark && markList != null && markList.isEmpty() == false) {
                        for (int i = 0; i < markList.size(); i++) {

                            long id = markList.get(i);

                            if (record.trackID == id) {
                                holder.iv_mark.setVisibility(View.VISIBLE);
                                // Example: with markList [12, 7, 30] and trackID 7, the match is
                                // at i = 1, so mg_gono_2 is shown.
                                if (i == 0) {
                                    holder.iv_mark.setImageResource(R.drawable.mg_gono_1);
                                }
                                if (i == 1) {
                                    holder.iv_mark.setImageResource(R.drawable.mg_gono_2);
                                }
                                if (i == 2) {
                                    holder.iv_mark.setImageResource(R.drawable.mg_gono_3);
                                }
                                // The scan stops at the first match, so if an id appears twice in
                                // the list the earlier position decides the image.
                                break;
                            }
                        }

                    }
                }
                else {
                    holder.iv_img.setImageResource(R.drawable.img_freeride);
                    // a recycled row may still show a mark from a previous record
                    holder.iv_mark.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Returns either the newly inflated row or the reused row, now bound to this position's
        // item.
        return convertView;
    }

    /**
     * Caches the record row's child views so that findViewById runs once per inflated row.
     */
    public static class RecordViewHolder {
        ImageView iv_img;
        ImageView iv_mark;
        TextView durationTV;
        TextView distanceTV;
        TextView tv_title;
    }
}
