// Stand-in for com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx: the support BottomNavigationView with
// switches for labels, label scaling and shifting, and access to each item's large (selected) label.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BottomNavigationViewEx extends BottomNavigationView {
    private boolean mTextVisible = true, mShifting = true;

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextVisibility(boolean visible) {
        mTextVisible = visible;
        applyLabelMode();
    }

    /** Shifting mode: only the selected item shows its label. */
    public void enableShiftingMode(boolean enable) {
        mShifting = enable;
        applyLabelMode();
    }

    private void applyLabelMode() {
        setLabelVisibilityMode(!mTextVisible ? LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED
                : mShifting ? LabelVisibilityMode.LABEL_VISIBILITY_SELECTED : LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
    }

    /** Whether items move sideways when another is selected. */
    public void enableItemShiftingMode(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
    }

    /** Whether the selected item's label grows; when off, the large label takes the small label's size. */
    public void enableAnimation(boolean enable) {
        for (int i = 0; i < getItemCount(); i++) {
            List<TextView> labels = labels(menuView().getChildAt(i), new ArrayList<TextView>());
            if (!enable && labels.size() == 2) {
                labels.get(1).setTextSize(TypedValue.COMPLEX_UNIT_PX, labels.get(0).getTextSize());
            }
        }
    }

    public int getItemCount() {
        BottomNavigationMenuView menuView = menuView();
        return menuView == null ? 0 : menuView.getChildCount();
    }

    /** The item's large label (the design item layout holds smallLabel, then largeLabel); a detached TextView if none. */
    public TextView getLargeLabelAt(int position) {
        BottomNavigationMenuView menuView = menuView();
        List<TextView> labels = menuView == null ? new ArrayList<TextView>()
                : labels(menuView.getChildAt(position), new ArrayList<TextView>());
        return labels.isEmpty() ? new TextView(getContext()) : labels.get(labels.size() - 1);
    }

    private BottomNavigationMenuView menuView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof BottomNavigationMenuView) return (BottomNavigationMenuView) getChildAt(i);
        }
        return null;
    }

    private static List<TextView> labels(View view, List<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) labels(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
