// Stand-in for com.jude.rollviewpager.adapter.LoopPagerAdapter: endless pages over getRealCount() real ones;
// page p shows real item p % getRealCount(), and a tap on it reports that real position to the RollPagerView.
package com.jude.rollviewpager.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.jude.rollviewpager.RollPagerView;

public abstract class LoopPagerAdapter extends PagerAdapter {
    /** Page count while there are real items; kept small enough that the pager's pixel scroll offsets fit in an int. */
    private static final int LOOP_PAGES = 100000;
    private final RollPagerView mRollPagerView;

    public LoopPagerAdapter(RollPagerView viewPager) {
        mRollPagerView = viewPager;
    }

    public abstract View getView(ViewGroup container, int position);

    public abstract int getRealCount();

    @Override
    public int getCount() {
        return getRealCount() <= 0 ? 0 : LOOP_PAGES;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final int real = position % getRealCount();
        View page = getView(container, real);
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRollPagerView.onItemClick(real);
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /** Pages are rebuilt on every notifyDataSetChanged(). */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
