/*
 * Turns a list of lap records into ListView rows that show the lap number, duration, distance and
 * average speed. getView reuses rows through a ViewTag holder stored as the view's tag, then
 * formats each lap field. Distance and speed switch to miles when the unit setting read through
 * Utils is "Miles". Any field equal to -1 is shown as the not-available string instead of a
 * number.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;

import java.util.List;

/**
 *
 * RoundListAdapter adapter for the lap list of a record
 *
 */
public class MyRoundListAdapter extends BaseAdapter {

    Context context = null;
    private LayoutInflater myInflater;
    List<RecordData.LapData> list = null;

    public MyRoundListAdapter(Context context, List<RecordData.LapData> list) {
        super();
        this.myInflater = LayoutInflater.from(context);
        this.list = list;
        this.context = context;
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes when items before it are added or
        // removed.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewTag holder = null;

        // A row is inflated only when no recycled view is offered. Its four TextViews are looked
        // up once and kept in a ViewTag, so later binds skip findViewById.
        if (convertView == null) {
            convertView = myInflater.inflate(R.layout.roundlist_item,
                    null);
            TextView numberOfTurns = (TextView) convertView
                    .findViewById(R.id.number_of_turns);
            TextView time = (TextView) convertView.findViewById(R.id.time);
            TextView distance = (TextView) convertView
                    .findViewById(R.id.distance);
            TextView averageSpeed = (TextView) convertView
                    .findViewById(R.id.average_speed_item);
            holder = new ViewTag(numberOfTurns, time, distance, averageSpeed);
            convertView.setTag(holder);
        } else {
            holder = (ViewTag) convertView.getTag();
        }

        RecordData.LapData lap = list.get(position);

        // Lap numbers start at 1 from the list position.
        holder.numberOfTurns.setText(String.valueOf(position + 1));

        // Time
        int hours = (int) (lap.duration / 3600);
        // The duration is split as seconds: 3725 gives 1 hour, and the remainder of 125 gives 2
        // minutes and 5 seconds, shown as "01:02:05".
        int minutes = (int) ((lap.duration % 3600) / 60);
        int secs = (int) ((lap.duration % 3600) % 60);
        StringBuilder mElapsedTimeBuilder = new StringBuilder("");
        mElapsedTimeBuilder.append(String.format("%02d", hours));
        mElapsedTimeBuilder.append(":");
        mElapsedTimeBuilder.append(String.format("%02d", minutes));
        mElapsedTimeBuilder.append(":");
        mElapsedTimeBuilder.append(String.format("%02d", secs));

        // The -1 check happens here, so the text built above for a -1 duration is discarded.
        holder.time.setText(lap.duration == -1 ? context.getString(R.string.no_data_na) :
                mElapsedTimeBuilder);

        // Distance
        float mDistanceKm = (float) (Math.round((lap.distance / 1000f) * 100) / 100.0);
        String mDistanceStr = String.valueOf(mDistanceKm) + " km";

        if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Miles")){
            // The mile figure is converted from the already rounded kilometre value and then
            // rounded to two decimals again.
            float fieldValue = (float) (Math.round(mDistanceKm * Utils.CONVERT_VALUE_KM_MI * 100.0) / 100.0);
            mDistanceStr = String.valueOf(fieldValue) + " mi";
        }

        holder.distance.setText(lap.distance == -1 ? context.getString(R.string.no_data_na) :
                mDistanceStr);

        // Average speed
        float mAverageSpeedKmH = (float) (Math
                .round(lap.avgSpeed * 3.6 * 100) / 100.0);
        String mAverageSpeedStr = String.valueOf(mAverageSpeedKmH) + " km/h";

        if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Miles")){
            // The same unit rule as for distance, applied to the rounded km/h value.
            float fieldValue = (float) (Math.round(mAverageSpeedKmH * Utils.CONVERT_VALUE_KM_MI * 100.0) / 100.0);
            mAverageSpeedStr = String.valueOf(fieldValue) + " mi/h";
        }

        holder.averageSpeed.setText(lap.avgSpeed == -1 ? context.getString(R.string.no_data_na) :
                mAverageSpeedStr);

        return convertView;
    }

    /**
     * Holds the row's four text views between binds.
     */
    class ViewTag {
        TextView numberOfTurns;
        TextView time;
        TextView distance;
        TextView averageSpeed;

        public ViewTag(TextView numberOfTurns, TextView time,
                       TextView distance, TextView averageSpeed) {
            super();
            this.numberOfTurns = numberOfTurns;
            this.time = time;
            this.distance = distance;
            this.averageSpeed = averageSpeed;
        }

    }

}
