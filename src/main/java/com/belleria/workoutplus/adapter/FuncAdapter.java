/*
 * Shows a list of function labels, and each row pairs the label text with an icon. The icon is
 * picked by comparing the label against seven localized string resources. A recycled view reuses
 * the holder from its tag. The label text is rewritten on every bind, and the icon is set only
 * when the label matches one of those strings.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.view.AutoSizeTextView;

import java.util.List;

public class FuncAdapter extends BaseAdapter
{
    private Context mContext;

    private LayoutInflater mInflater;

    /**
     * Labels are matched by exact text, so they need to come from the same string resources that
     * getView compares against to get an icon.
     */
    private List<String> mlist;

    public FuncAdapter(Context c, List<String> list) {
        mContext = c;
        mInflater = LayoutInflater.from(c);
        this.mlist = list;
    }

    @Override
    public int getCount() {
        // Unlike some list adapters, this does not guard against a null list.
        return this.mlist.size();
    }

    @Override
    public String getItem(int i) {
        return this.mlist.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View rView = null;

        ViewHolder mHolder = null;
        if (view == null) {

            rView = mInflater.inflate(R.layout.view_func, viewGroup, false);

            mHolder = new ViewHolder();
            mHolder.tvText = (AutoSizeTextView) rView.findViewById(R.id.tvText);
            mHolder.imageButton = (ImageButton)rView.findViewById(R.id.imageButton);

            rView.setTag(mHolder);

        } else {
            rView = view;
            mHolder = (ViewHolder) view.getTag();
        }

        String entity = getItem(position);
        mHolder.tvText.setText(entity);
        // The comparison uses each resource in the current locale. For example, a label built from
        // R.string.challenge gets btn_userwork_06. A label that matches none of the seven strings
        // leaves the image the view already had, and a null label fails at contentEquals.
        if(entity.contentEquals(mContext.getString(R.string.favorite_training))){
            mHolder.imageButton.setImageResource(R.drawable.btn_userwork_01);
        }else if(entity.contentEquals(mContext.getString(R.string.favorite_route_simulation))){
            mHolder.imageButton.setImageResource(R.drawable.btn_userwork_02);
        }else if(entity.contentEquals(mContext.getString(R.string.title_FreeRide))){
            mHolder.imageButton.setImageResource(R.drawable.btn_userwork_03);
        }else if(entity.contentEquals(mContext.getString(R.string.challenge))){
            mHolder.imageButton.setImageResource(R.drawable.btn_userwork_06);
        }else if(entity.contentEquals(mContext.getString(R.string.team_ride))){
            mHolder.imageButton.setImageResource(R.drawable.btn_userwork_04);
        }else if(entity.contentEquals(mContext.getString(R.string.AddTeamRide))){
            mHolder.imageButton.setImageResource(R.drawable.btn_userwork_05);
        }else if(entity.contentEquals(mContext.getString(R.string.import_workout))){
            mHolder.imageButton.setImageResource(R.drawable.btn_userwork_07);
        }

        return rView;
    }

    private class ViewHolder {
        ImageButton imageButton;
        AutoSizeTextView tvText;
    }
}
