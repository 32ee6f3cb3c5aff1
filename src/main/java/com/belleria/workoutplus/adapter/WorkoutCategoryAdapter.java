/*
 * Shows a vertical list of workout categories. Each row holds a title, a horizontally scrolling
 * inner list built by CategoryAdapter from that category's own items, and a "more" view. The
 * caller supplies the outer list, an item-click listener and a width, and the width is passed
 * unchanged to every inner adapter. A tap on an inner item goes to the MyItem listener when the
 * item is a MyItem, and otherwise opens that item's detail screen. The "more" view opens the full
 * list for that category.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.data.MyItem;
import com.belleria.workoutplus.data.WorkoutCategory;
import com.belleria.workoutplus.ride.WorkoutListActivity;
import com.belleria.workoutplus.ride.WorkoutListFragment;
import com.belleria.workoutplus.view.EmptyRecyclerView;
import com.belleria.workoutplus.view.ItemClickSupport;

import java.util.List;

public class WorkoutCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Rows of the outer list. Only WorkoutCategory entries are bound; any other object leaves its
     * row as it was inflated or last bound.
     */
    private List<Object> mlist;
    /**
     * Optional, and read only when an item is clicked, so it can be set after binding; while it is
     * null, clicks on MyItem entries are ignored.
     */
    private MyItem.OnMyItemClickListener mMyItemClickListener;
    private int width;

    public void setOnMyItemClickListener(MyItem.OnMyItemClickListener listener){
        mMyItemClickListener = listener;
    }
    public WorkoutCategoryAdapter(Context ctx, List<Object> list, int width) {
        context = ctx;
        mlist = list;
        this.width = width;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        EmptyRecyclerView recyclerView;
        View view_index;
        TextView title;
        LinearLayout layout;

        private ViewHolder(View view) {
            super(view);
            recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recycler_view);
            View tvEmpty = view.findViewById(R.id.layoutEmpty);
            recyclerView.setEmptyView(tvEmpty);
            view_index =  view.findViewById(R.id.layout_more);
            title = (TextView) view.findViewById(R.id.title);
            layout = (LinearLayout) view.findViewById(R.id.layout);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_workout_category, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        Object o = mlist.get(position);
        if (o instanceof WorkoutCategory) {
            final WorkoutCategory workoutCategory = (WorkoutCategory) o;
            ViewHolder holder = (ViewHolder) vh;
            holder.title.setText(workoutCategory.getTitle(context));
            // A new inner adapter and horizontal layout manager are made on every bind, so a
            // recycled row shows the new category's items rather than the previous one's.
            final CategoryAdapter categoryAdapter = new CategoryAdapter(context, workoutCategory.mlist, width);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            holder.recyclerView.setLayoutManager(layoutManager);
            holder.recyclerView.setHasFixedSize(false); // !! false
            holder.recyclerView.setAdapter(categoryAdapter);

            ItemClickSupport.addTo(holder.recyclerView).setOnItemClickListener(
                    new ItemClickSupport.OnItemClickListener() {
                        @Override
                        public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                                // Looks up the item through the inner adapter captured for this
                                // bind, so the position is read within this category's own list.
                                Object object = categoryAdapter.getItem(position);
                                if (object instanceof MyItem) {
                                    MyItem mItem = (MyItem)object;
                                    if (mMyItemClickListener != null)
                                        mMyItemClickListener.onMyItemClicked(mItem);
                                }
                                else {
                                    WorkoutListFragment.gotoDetailActivity(context, object);
                                }
                        }
                    }
            );
            holder.view_index.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, WorkoutListActivity.class);
                    // Passes the enum constant's name, so a Route_New type travels as the string
                    // "Route_New". The title is resolved again with the context at click time.
                    intent.putExtra("CategoryType", workoutCategory.mType.name());
                    intent.putExtra("title", workoutCategory.getTitle(context));
                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mlist.size();
    }

}
