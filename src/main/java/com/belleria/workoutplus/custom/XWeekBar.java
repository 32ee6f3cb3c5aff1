/*
 * Supplies the weekday header row: it inflates custom_week_bar into itself, paints a dark
 * background with white text, moves the selected state to the column of the picked date, and tints
 * the two weekend columns for the current week start. Both callbacks index direct children as
 * columns, and the casts need them to be TextViews in display order.
 */
package com.belleria.workoutplus.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.WeekBar;
import com.belleria.workoutplus.R;

/**
 * 周栏自定义类
 */
public class XWeekBar extends WeekBar {

    /**
     * Column last marked selected; it starts at 0, so the first selection clears column 0.
     */
    private int mPreSelectedIndex;

    public XWeekBar(Context context) {
        super(context);
        LayoutInflater mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.custom_week_bar, this, true);
        setBackgroundColor(Color.parseColor("#1c262d"));
        setTextColor(Color.WHITE);
    }

    /**
     * 点选日期时
     * @param calendar
     * @param curIndex
     * @param isClick
     */
    @Override
    protected void onDateSelected(Calendar calendar, int curIndex, boolean isClick) {
        getChildAt(mPreSelectedIndex).setSelected(false);
        // getViewIndexByCalendar maps the date to its column for the current week start.
        int index = getViewIndexByCalendar(calendar, curIndex);
        getChildAt(index).setSelected(true);
        mPreSelectedIndex = index;
    }

    // weekStart: 1 = Sunday, 2 = Monday, 7 = Saturday
    @Override
    protected void onWeekStartChange(int weekStart) {
        int mWeekTextColorHoliday = Color.parseColor("#0c93ec");
        // A Monday start puts Saturday and Sunday at columns 5 and 6, a Sunday start at 0 and 6,
        // and a Saturday start at 0 and 1; any other value changes no colors.
        if (weekStart == 2) {
            TextView sunday = (TextView) getChildAt(5);
            sunday.setTextColor(mWeekTextColorHoliday);
            sunday = (TextView) getChildAt(6);
            sunday.setTextColor(mWeekTextColorHoliday);
        } else if (weekStart == 1) {
            TextView sunday = (TextView) getChildAt(0);
            sunday.setTextColor(mWeekTextColorHoliday);

            sunday = (TextView) getChildAt(6);
            sunday.setTextColor(mWeekTextColorHoliday);
        } else if (weekStart == 7) {
            TextView sunday = (TextView) getChildAt(0);
            sunday.setTextColor(mWeekTextColorHoliday);

            sunday = (TextView) getChildAt(1);
            sunday.setTextColor(mWeekTextColorHoliday);
        }

    }

}
