/*
 * Sends clicks on RecyclerView rows to one replaceable listener, along with the row's adapter
 * position. Each child view gets the shared click listener when it attaches, and a click maps the
 * view back to a position at that moment.
 */
package com.belleria.workoutplus.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belleria.workoutplus.R;

/**
 * Item clicks for a RecyclerView. One instance is kept per RecyclerView (in a view tag), so
 * calling addTo again returns the same instance and setOnItemClickListener replaces the listener.
 */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // Looked up at click time, not when the view attached, because a recycled view
                // shows different rows over time. NO_POSITION comes back, for example, while the
                // row is being removed, and that click is dropped.
                int position = mRecyclerView.getChildAdapterPosition(v);
                if (position != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClicked(mRecyclerView, position, v);
                }
            }
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener mAttachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            view.setOnClickListener(mOnClickListener);
        }

        // The click listener stays on a detached view, and the next attach sets it again.
        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        // The tag is set before addTo returns, so the next addTo finds this instance instead of
        // adding a second attach listener.
        mRecyclerView.setTag(R.id.item_click_support, this);
        mRecyclerView.addOnChildAttachStateChangeListener(mAttachListener);
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(view);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }
}
