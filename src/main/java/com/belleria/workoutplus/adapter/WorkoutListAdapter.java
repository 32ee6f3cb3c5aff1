/*
 * Backs a ListView of plans, routes or events, choosing the row layout from a category type and
 * filling each row with CategoryAdapter's holders and static setters. It keeps two lists: mlist is
 * the caller's own list and is what the ListView shows, and mlistForFilter is a separate copy kept
 * as the full source for text search. The add and clear methods change both lists together, while
 * filter rebuilds mlist from the copy and refreshes the view. An optional team-ride mode turns
 * each row's go button into one that hands the row's item to a listener.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.data.Event;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.WorkoutCategory;
import com.belleria.workoutplus.view.TrainPaintView2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Displays plans, routes or events in a listview format.
 */
public class WorkoutListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private int layoutResource = R.layout.item_workout_training;
    private Context mContext;
    /**
     * This is the same List object the caller passed in, so filter, add, remove and clear also
     * change the caller's list.
     */
    private List<Object> mlist;
    /**
     * Unfiltered copy taken in the constructor. filter reads it but never changes it.
     */
    private List<Object> mlistForFilter;
    /**
     * Read when a row is first inflated, to set the button's icon and size, and again on each
     * bind, to set its click listener. It should therefore be set before the list is shown.
     */
    private boolean bShowTeamRide = false;
    private OnTeamRideListener mOnTeamRideListener;

    public interface OnTeamRideListener{
         void onTeamRideClick (Object object);
    }

    public WorkoutListAdapter(Context context, List<Object> list) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mlist = list;

        mlistForFilter = new ArrayList<>();
        mlistForFilter.addAll(list);
    }

    public void setShowTeamRide(boolean flag) {
        bShowTeamRide = flag;
    }

    public void setTeamRideListener(OnTeamRideListener l) {
        mOnTeamRideListener = l;
    }
    public void setType(WorkoutCategory.CategoryType type) {
        // Route types pick the route row and event types pick the event row. Any other type leaves
        // layoutResource unchanged: the training row by default, or whatever setLayoutResource set
        // last.
        if (type == WorkoutCategory.CategoryType.Route_New ||
                type == WorkoutCategory.CategoryType.Route_High_Level ||
                type == WorkoutCategory.CategoryType.Route_Started ||
                type == WorkoutCategory.CategoryType.Route_Belleria ||
                type == WorkoutCategory.CategoryType.Route_Strava ||
                type == WorkoutCategory.CategoryType.Route_Import)
            layoutResource = R.layout.item_workout_route;
        else if (type == WorkoutCategory.CategoryType.Event_MyCreated ||
                type == WorkoutCategory.CategoryType.Event_Joined ||
                type == WorkoutCategory.CategoryType.Event_Unjoined ||
                type == WorkoutCategory.CategoryType.Event_Ended ||
                type == WorkoutCategory.CategoryType.Event_ComimgSoon ||
                type == WorkoutCategory.CategoryType.Event_All)
            layoutResource = R.layout.item_event;

    }

    /**
     * The resource indicating what views to inflate to display the content of this listview adapter.
     * 
     * @param layout The layout resource identifier to inflate for each list item.
     */
    public void setLayoutResource(int layout) {
        this.layoutResource = layout;
    }

    /**
     * Counts the items in the list.
     */
    public int getCount() {
        if (null == mlist)
            return 0;
        return mlist.size();
    }

    /**
     * Returns the item at the given position.
     */
    public Object getItem(int position) {
        return mlist.get(position);
    }
 
    /**
     * Returns the position as the item id.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates the view for each item in the list to display the content, reusing the
     * holders from {@link CategoryAdapter}.
     * 
     * When team ride is shown, the go button reports the item to the team ride listener.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        RecyclerView.ViewHolder holder;

        // The holder kind is fixed when a row is inflated, taken from the layoutResource in force
        // at that moment. Recycled rows reuse the holder stored in the view's tag.
        if (convertView == null) {
            convertView = mInflater.inflate(layoutResource, parent, false);

            if (layoutResource == R.layout.item_workout_training) {
                holder = new CategoryAdapter.PlanHolder(convertView);
                CategoryAdapter.PlanHolder planHolder = (CategoryAdapter.PlanHolder)holder;
                planHolder.imgbtnGo.setVisibility(View.VISIBLE);
                // In team-ride mode the go button gets a different icon, and its width and height
                // are set to wrap that icon.
                if (bShowTeamRide) {
                    planHolder.imgbtnGo.setImageResource(R.drawable.icon_button_01);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)planHolder.imgbtnGo.getLayoutParams();
                    params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                    params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                    planHolder.imgbtnGo.setLayoutParams(params);
                }
                convertView.setTag(holder);
            }
            else if (layoutResource == R.layout.item_workout_route) {
                holder = new CategoryAdapter.RouteHolder(convertView);
                CategoryAdapter.RouteHolder routeHolder = (CategoryAdapter.RouteHolder) holder;
                routeHolder.imgbtnGo.setVisibility(View.VISIBLE);
                if (bShowTeamRide) {
                    routeHolder.imgbtnGo.setImageResource(R.drawable.icon_button_01);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)routeHolder.imgbtnGo.getLayoutParams();
                    params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                    params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                    routeHolder.imgbtnGo.setLayoutParams(params);
                }
                convertView.setTag(holder);
            }
            else if (layoutResource == R.layout.item_event) {
                holder = new CategoryAdapter.EventHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = null;
            }
        }
        else {
            holder = (RecyclerView.ViewHolder)convertView.getTag();
        }

        //change UI
        final Object obj = getItem(position);
        // The item's class decides the holder cast and which CategoryAdapter setter runs, so item
        // kinds must match the chosen layout; for example, a Plan shown with the route layout
        // would fail the cast.
        if (obj instanceof Plan) {
            Plan plan = (Plan)obj;
            CategoryAdapter.PlanHolder planHolder = (CategoryAdapter.PlanHolder) holder;
            CategoryAdapter.setPlanUI(mContext, plan, planHolder);
            if (bShowTeamRide) {
                // The listener is set again on every bind, so a recycled row reports the item it
                // now shows, not the one it was created for. Outside team-ride mode no listener is
                // set here.
                planHolder.imgbtnGo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnTeamRideListener != null) {
                            mOnTeamRideListener.onTeamRideClick(obj);
                        }
                    }
                });
            }
        }
        else if (obj instanceof MyRoute) {
            MyRoute myRoute = (MyRoute)obj;
            CategoryAdapter.RouteHolder routeHolder = (CategoryAdapter.RouteHolder)holder;
            CategoryAdapter.setMyRouteUI(mContext, myRoute,routeHolder );
            if (bShowTeamRide) {
                routeHolder.imgbtnGo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnTeamRideListener != null) {
                            mOnTeamRideListener.onTeamRideClick(obj);
                        }
                    }
                });
            }
        }
        else if (obj instanceof Event){
            Event event = (Event)obj;
            CategoryAdapter.EventHolder eventHolder = (CategoryAdapter.EventHolder)holder;
            CategoryAdapter.setEventUI(mContext,event,eventHolder );
        }


        return convertView;
    }

    /**
     * Appends to both lists, so the item appears in the shown list and is also kept for later
     * searches. No notifyDataSetChanged call is made here.
     */
    public void addObject(Object obj) {
        mlist.add(obj);
        mlistForFilter.add(obj);
    }

    public void addAll(List<?> list) {
        mlist.addAll(list);
        mlistForFilter.addAll(list);
    }

    public void removeObject(int index) {
        mlist.remove(index);
        mlistForFilter.remove(index);
    }

    public void clear() {
        mlist.clear();
        mlistForFilter.clear();
    }
    /**
     * Returns the shown list itself, so it reflects the latest filter.
     */
    public List<Object> getMlist() {
        return mlist;
    }

    public void filter(String charText) {
        Log.d("yyy", charText);

        // Case is folded with the device locale on both the query and each title or name. For
        // example, the query "Hill" becomes "hill" and matches a plan titled "Big Hill Climb".
        charText = charText.toLowerCase(Locale.getDefault());
        Log.d("yyy", charText);

        // mlist is emptied first and refilled from the unfiltered copy, so each search starts from
        // the full set rather than from the previous result.
        mlist.clear();
        Log.d("yyy", "mlistForFilter size:" + mlistForFilter.size());
        // An empty query restores every item in its stored order.
        if (charText.length() == 0) {
            Log.d("yyy", "charText.length() == 0");
            mlist.addAll(mlistForFilter);
        }
        else
        {
            // Only Plan titles and MyRoute names are tested, with a plain substring check. Any
            // other entry, such as an Event, is left out whenever the query is not empty.
            for (Object object : mlistForFilter)
            {
                if (object instanceof Plan) {
                    Plan plan = (Plan) object;
                    Log.d("yyy", "search~ " + plan.getTitle());
                    if (plan.getTitle().toLowerCase(Locale.getDefault()).contains(charText))
                    {
                        mlist.add(plan);
                        Log.d("yyy", " add! ");
                    }
                }
                else if (object instanceof MyRoute) {
                    MyRoute myRoute = (MyRoute)object;
                    Log.d("yyy", "search~ " + myRoute.getName());
                    if (myRoute.getName().toLowerCase(Locale.getDefault()).contains(charText))
                    {
                        mlist.add(myRoute);
                        Log.d("yyy", " add! ");
                    }
                }
            }
        }
        // Refreshes the ListView after mlist has been rebuilt.
        notifyDataSetChanged();
    }

    /**
     * ViewHolder pattern implementation.
     * This style of rendering the view items uses less memory due to the fact that you aren't 
     * finding every item in the view while scrolling--only when creating a new view. 
     * 
     */
    public static class ViewHolder {
        TextView tvTitle;
        TextView tvContext1;
        TextView tvContext2;
        TextView tvContext3;
        TrainPaintView2 trainPaintView;
        ImageButton imgbtnGo;
    }
}
