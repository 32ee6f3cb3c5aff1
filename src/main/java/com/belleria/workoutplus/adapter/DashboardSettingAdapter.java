/*
 * Lists Dashboard items as settings rows with a title and a done or undone icon. The done icon
 * marks each item whose type equals the value given to setSelectedType, and every other item gets
 * the undone icon. Views are recycled through a holder kept in the view tag.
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
import com.belleria.workoutplus.data.Dashboard;

import java.util.List;

public class DashboardSettingAdapter extends BaseAdapter
{
    private Context mContext;

    private LayoutInflater mInflater;

    private List<Dashboard> mlist;

    /**
     * Defaults to 0 until setSelectedType is called, so an item whose type is 0 shows as selected
     * from the start. Rows already on screen change only when they are bound again.
     */
    private int mselectedType;

    public DashboardSettingAdapter(Context c, List<Dashboard> list) {
        mContext = c;
        mInflater = LayoutInflater.from(c);
        this.mlist = list;
    }

    public void setSelectedType(int type){
        mselectedType=type;
    }

    @Override
    public int getCount() {
        // A null list is shown as empty; getItem still needs a non-null list.
        return null != this.mlist ? this.mlist.size() : 0;
    }

    @Override
    public Dashboard getItem(int i) {
        return this.mlist.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        View rView = null;

        ViewHolder mHolder = null;
        if (view == null) {
            rView = mInflater.inflate(R.layout.view_dashboardsetting, null);

            mHolder = new ViewHolder();
            mHolder.tvTitle = (TextView) rView.findViewById(R.id.tvTitle);
            mHolder.imgIcon = (ImageView) rView.findViewById(R.id.imgIcon);
            mHolder.tvText = (TextView) rView.findViewById(R.id.tvText);

            rView.setTag(mHolder);
        } else {
            rView = view;

            mHolder = (ViewHolder) view.getTag();
        }

        Dashboard entity = getItem(position);

        // A null element keeps the recycled row's previous title and icon.
        if(entity != null) {

            mHolder.tvTitle.setText(entity.getSettingTitle());

            // Both branches set the icon, so a recycled row never keeps the previous item's mark.
            if (entity.type==mselectedType) {
                mHolder.imgIcon.setImageResource(R.drawable.icn_done);
            } else {
                mHolder.imgIcon.setImageResource(R.drawable.icn_undone);
            }
        }

        return rView;
    }

    private class ViewHolder {
        ImageView imgIcon;
        TextView tvTitle;
        TextView tvText;
    }
}
