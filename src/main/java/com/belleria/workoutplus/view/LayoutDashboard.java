package com.belleria.workoutplus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The container of one ride dashboard (a grid of values or a list of charts). GoActivity handles
 * taps on it and forwards taps on its cells to it with performClick.
 */
public class LayoutDashboard extends LinearLayout {

    public LayoutDashboard(Context context) {
        super(context);
    }

    public LayoutDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayoutDashboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
