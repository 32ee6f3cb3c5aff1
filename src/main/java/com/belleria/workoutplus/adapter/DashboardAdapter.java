/*
 * Supplies list rows for Dashboard items and draws each one either as a line-chart card or as a
 * plain value card, depending on the DashboardType fixed at construction. getView inflates one of
 * two layouts and caches the child views in a matching holder through the view tag. It then fills
 * that holder from the item at the position. The fixed row height, the default text color from
 * setColor and the scope-button listener apply to the whole adapter and are read on every bind, so
 * rows already on screen keep old settings until they are bound again.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.data.Dashboard;
import com.belleria.workoutplus.go.DashboardType;
import com.belleria.workoutplus.view.AutoSizeTextView;
import com.belleria.workoutplus.view.MyChartUtils;
import com.belleria.workoutplus.view.MyLineChart;

import java.util.List;

public class DashboardAdapter extends BaseAdapter
{
    private Context mContext;

    private LayoutInflater mInflater;

    private List<Dashboard> mlist;

    /**
     * Set once per adapter, so every row uses the same layout. This is why a recycled view's tag
     * can always be cast to the holder class that matches this type.
     */
    private DashboardType mType = DashboardType.Value;

    private int width;

    /**
     * Row height in pixels, written into each row's layout params on bind. -1 keeps the height
     * that comes from the inflated layout.
     */
    private int height = -1;

    /**
     * Text color for value rows that are not challenge types. As an ARGB int, -1 is opaque white
     * (0xFFFFFFFF) until setColor replaces it.
     */
    private int defaultColor = -1;

    /**
     * Delegates with height -1, so rows keep their inflated height.
     */
    public DashboardAdapter(Context c, DashboardType type, List<Dashboard> list, int width)
    {
        this(c, type, list, width, -1);
    }

    public DashboardAdapter(Context c, DashboardType type, List<Dashboard> list, int w, int h)
    {
        mContext = c;
        mInflater = LayoutInflater.from(c);
        this.mType = type;
        this.mlist = list;
        this.width = w;
        this.height = h;
    }

    /**
     * Read only while binding, so rows already shown keep their old color until they are bound
     * again.
     */
    public void setColor(int c){
        defaultColor=c;
    }

    @Override
    public int getCount() {
        return this.mlist.size();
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
        ViewChartHolder mChartHolder = null;

        if (view == null)
        {
            if(mType == DashboardType.Chart){
                rView = mInflater.inflate(R.layout.view_dashboard_chart, viewGroup, false);

                mChartHolder = new ViewChartHolder();
                mChartHolder.title = (TextView) rView.findViewById(R.id.title);
                mChartHolder.value = (TextView) rView.findViewById(R.id.value);
                mChartHolder.value2 = (TextView) rView.findViewById(R.id.value2);
                mChartHolder.chart = (MyLineChart) rView.findViewById(R.id.chart);
                mChartHolder.layout = (FrameLayout) rView.findViewById(R.id.layout);
                mChartHolder.imgbtnScope = (ImageButton) rView.findViewById(R.id.imgbtnScope);


                // Runs only when the view is inflated. The chart setup and the duration axis
                // formatter stay with this view across later rebinds, while data and bounds are
                // replaced below on every bind.
                MyChartUtils.initChart(mChartHolder.chart, null, MyChartUtils.getAxisValueFormatter_Duration());

                rView.setTag(mChartHolder);

            }else if(mType == DashboardType.Value){
                rView = mInflater.inflate(R.layout.view_dashboard, viewGroup, false);

                mHolder = new ViewHolder();
                mHolder.tvTitle = (TextView) rView.findViewById(R.id.tvTitle);
                mHolder.tvText = (AutoSizeTextView) rView.findViewById(R.id.tvText);
                mHolder.tvUnit = (TextView) rView.findViewById(R.id.tvUnit);
                mHolder.layout = (FrameLayout) rView.findViewById(R.id.layout);

                rView.setTag(mHolder);
            }
        } else {
            rView = view;
            if(mType == DashboardType.Chart) {
                mChartHolder = (ViewChartHolder) view.getTag();
            }else if(mType == DashboardType.Value){
                mHolder = (ViewHolder) view.getTag();
            }
        }


        Dashboard model=getItem(position);

       int mtype=model.type;
        if(model == null) {
            return rView;
        }else {

            String title = model.getTitle();
            if (mType == DashboardType.Chart) {
                // The unit goes in brackets after the title. For example, title "Power" with unit
                // "W" gives "Power(W)".
                mChartHolder.title.setText(title+"("+model.getUnit()+")");
                mChartHolder.value.setText(model.getFormatValue());




                // The second value line is hidden when there is no second value and is made
                // visible again explicitly, because a recycled view may have been hidden by an
                // earlier item.
                if (model.value2.isEmpty()) {
                    mChartHolder.value2.setVisibility(View.GONE);
                }else{
                    mChartHolder.value2.setVisibility(View.VISIBLE);
                    mChartHolder.value2.setText(model.getFormatValue2());
                }
               // Series data and then the axis bounds are replaced on every bind, so a recycled
               // chart never keeps the previous item's lines or target band.
               MyChartUtils.setChartData(mChartHolder.chart, model.entryValues, model.entryValues2, model.entryTargetMax, model.entryTargetMin, 0, -1);

                MyChartUtils.setMaxMinChanged(mChartHolder.chart, model.xAxisMaximum, model.xAxisMinimum, model.getyAxisMaximum(), model.targetMaximum, model.targetMinimum);

                // The cast to AbsListView.LayoutParams relies on the row having been inflated with
                // the list as its parent.
                if (height != -1) {
                    AbsListView.LayoutParams lp = (AbsListView.LayoutParams) mChartHolder.layout.getLayoutParams();
                    lp.height = height;
                    mChartHolder.layout.setLayoutParams(lp);
                }

                // SCOPE_5 and SCOPE_10 show the second zoom icon, and any other scope shows the
                // first.
                if(model.mChartScope==Dashboard.ChartScope.SCOPE_5||model.mChartScope==Dashboard.ChartScope.SCOPE_10){
                    mChartHolder.imgbtnScope.setImageResource(R.drawable.btn_zoom_02);
                }else{
                    mChartHolder.imgbtnScope.setImageResource(R.drawable.btn_zoom_01);
                }

                // A new listener is set on each bind and captures this row's final position, so a
                // recycled button reports the position it now shows. The adapter's listener is
                // looked up at click time, so one set after binding still receives clicks.
                mChartHolder.imgbtnScope.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnScopeClickListener!=null)
                        {
                            mOnScopeClickListener.onScopeClick(position);
                        }
                    }
                });
            } else if (mType == DashboardType.Value) {
                mHolder.tvTitle.setText(title);
                mHolder.tvText.setText(model.getFormatValue());
                mHolder.tvUnit.setText(model.getUnit());


                // The four challenge types always use the orange color resource instead of
                // defaultColor. Both branches set all three texts, so a recycled row never keeps
                // another item's color.
                if((mtype==Dashboard.TYPE_Challenge_totalDistM)||(mtype==Dashboard.TYPE_Challenge_speedKMH)||(mtype==Dashboard.TYPE_Challenge_power)||(mtype==Dashboard.TYPE_Challenge_heartRate)){
                    mHolder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.colorOrange));
                    mHolder.tvText.setTextColor(mContext.getResources().getColor(R.color.colorOrange));
                    mHolder.tvUnit.setTextColor(mContext.getResources().getColor(R.color.colorOrange));
                }else {

                    mHolder.tvTitle.setTextColor(defaultColor);
                    mHolder.tvText.setTextColor(defaultColor);
                    mHolder.tvUnit.setTextColor(defaultColor);
                }
                // Backgrounds alternate by position: for example, positions 0 and 2 get the
                // right-side drawable and position 1 gets the left-side one.
                if (position % 2 == 0) {
                    mHolder.layout.setBackgroundResource(R.drawable.drawer_dashboard_bg_right);
                } else {
                    mHolder.layout.setBackgroundResource(R.drawable.drawer_dashboard_bg_left);
                }
                if (height != -1) {
                    AbsListView.LayoutParams lp = (AbsListView.LayoutParams) mHolder.layout.getLayoutParams();
                    lp.height = height;
                    mHolder.layout.setLayoutParams(lp);
                }

            }
        }
        return rView;
    }

    private class ViewHolder {
        TextView tvTitle;
        AutoSizeTextView tvText;
        TextView tvUnit;
        FrameLayout layout;
    }

    private class ViewChartHolder {
        TextView title;
        TextView value,value2;
        MyLineChart chart;
        FrameLayout layout;
        ImageButton imgbtnScope;
    }

    /**
     * Null until set. Taps on the scope button do nothing while it is null.
     */
    OnScopeClickListener mOnScopeClickListener;

    public void setOnScopeClickListener(OnScopeClickListener onScopeClickListener)
    {
        this.mOnScopeClickListener=onScopeClickListener;
    }

    /**
     * Receives the adapter position of the row whose scope button was tapped.
     */
    public interface OnScopeClickListener
    {
        void onScopeClick(int position);
    }
}
