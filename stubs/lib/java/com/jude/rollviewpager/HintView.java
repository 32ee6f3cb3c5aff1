// Stand-in for com.jude.rollviewpager.HintView: the page indicator a RollPagerView shows over its bottom edge.
package com.jude.rollviewpager;

public interface HintView {
    void initView(int length, int gravity);

    void setCurrent(int current);
}
