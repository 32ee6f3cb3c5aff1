// Stand-in for com.jude.rollviewpager.OnItemClickListener: a tap on a RollPagerView page, given the real
// (not looped) position.
package com.jude.rollviewpager;

public interface OnItemClickListener {
    void onItemClick(int position);
}
