// Stand-in for com.jude.rollviewpager.RollPagerView: a support ViewPager with a page indicator (HintView) over
// its bottom edge. With a LoopPagerAdapter it starts mid-range on a multiple of the real count, so it loops both
// ways; item clicks carry the real position. It never auto-plays.
package com.jude.rollviewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.jude.rollviewpager.adapter.LoopPagerAdapter;

public class RollPagerView extends RelativeLayout {
    private final ViewPager mViewPager;
    private PagerAdapter mAdapter;
    private HintView mHintView;
    private int[] mHintPadding = new int[4];
    private OnItemClickListener mOnItemClickListener;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            startLoop();
            initHint();
        }
    };

    public RollPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        // FragmentStatePagerAdapter adds its fragments by the container's id.
        mViewPager.setId(ViewCompat.generateViewId());
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mHintView != null && realCount() > 0) mHintView.setCurrent(position % realCount());
            }
        });
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        mViewPager.setAdapter(adapter);
        adapter.registerDataSetObserver(mObserver);
        startLoop();
        initHint();
    }

    public void setHintView(HintView hintView) {
        if (mHintView != null) removeView((View) mHintView);
        mHintView = hintView;
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        addView((View) hintView, lp);
        setHintPadding(mHintPadding[0], mHintPadding[1], mHintPadding[2], mHintPadding[3]);
        initHint();
    }

    public void setHintPadding(int left, int top, int right, int bottom) {
        mHintPadding = new int[]{left, top, right, bottom};
        if (mHintView != null) ((View) mHintView).setPadding(left, top, right, bottom);
    }

    /** Stops auto-play; this stand-in never auto-plays, so there is nothing to stop. */
    public void pause() {
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /** Called by LoopPagerAdapter when a page is tapped. */
    public void onItemClick(int realPosition) {
        if (mOnItemClickListener != null) mOnItemClickListener.onItemClick(realPosition);
    }

    private int realCount() {
        if (mAdapter instanceof LoopPagerAdapter) return ((LoopPagerAdapter) mAdapter).getRealCount();
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    /** Moves a looping pager from page 0 to the middle, on a page that shows real item 0. */
    private void startLoop() {
        if (mAdapter instanceof LoopPagerAdapter && realCount() > 0 && mViewPager.getCurrentItem() == 0) {
            int half = mAdapter.getCount() / 2;
            mViewPager.setCurrentItem(half - half % realCount(), false);
        }
    }

    private void initHint() {
        if (mHintView == null || mAdapter == null) return;
        mHintView.initView(realCount(), Gravity.CENTER);
        if (realCount() > 0) mHintView.setCurrent(mViewPager.getCurrentItem() % realCount());
    }
}
