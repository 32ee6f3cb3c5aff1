/*
 * Draws each day of the single-row week strip for the haibin CalendarView with the same look as
 * the month view: a selection circle, up to two type dots and the day number. The library passes
 * only the cell's left edge x, so every vertical position is measured from the top of the view
 * rather than from a row offset.
 */
package com.belleria.workoutplus.custom;

import android.content.Context;
import android.graphics.Canvas;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.WeekView;
import com.belleria.workoutplus.CalendarFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 周视图自定义类
 */
public class XWeekView extends WeekView {
    /**
     * Set in onPreviewHook, which the library runs before drawing, to two fifths of the smaller
     * cell side, truncated at the first division.
     */
    private int mRadius;

    public XWeekView(Context context) {
        super(context);
    }

    @Override
    protected void onPreviewHook() {
        mRadius = Math.min(mItemWidth, mItemHeight) / 5 * 2;
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme) {
        canvas.drawCircle(x + mItemWidth / 2, mItemHeight / 2, mRadius, mSelectedPaint);
        // False keeps the library from drawing scheme dots over a selected day.
        return false;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x) {
        List<Calendar.Scheme> schemes = calendar.getSchemes();
        if (schemes == null || schemes.size() == 0) {
            return;
        }
        int cx = x + mItemWidth / 2;
        int extra = dipToPx(getContext(), 2.0f);
        int cy = mItemHeight - extra * 2;
        int dis = dipToPx(getContext(), 4.0f);

        // Distinct item types, read from scheme types as ItemType ordinals; one type draws a
        // centered dot, two draw dots 2*dis apart, and more draw none.
        Map<CalendarFragment.ItemType, Void> map = new HashMap<>();
        for (Calendar.Scheme sch : schemes) {
            map.put(CalendarFragment.ItemType.values()[sch.getType()], null);
        }

        if (map.size() == 1) {
            Iterator<CalendarFragment.ItemType> iterator = map.keySet().iterator();
            mSchemePaint.setColor(CalendarFragment.getSchemeColor(iterator.next()));
            canvas.drawCircle(cx, cy - dis, 5, mSchemePaint);
        } else if (map.size() == 2) {
            Iterator<CalendarFragment.ItemType> iterator = map.keySet().iterator();
            mSchemePaint.setColor(CalendarFragment.getSchemeColor(iterator.next()));
            canvas.drawCircle(cx - dis, cy - dis, 5, mSchemePaint);

            mSchemePaint.setColor(CalendarFragment.getSchemeColor(iterator.next()));
            canvas.drawCircle(cx + dis, cy - dis, 5, mSchemePaint);
        }
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected) {
        // Unlike the month grid, text never uses the other-month paint; only the select,
        // current-day, scheme or current-month paints apply.
        float baselineY = mTextBaseLine;
        int cx = x + mItemWidth / 2;
        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()),
                    cx,
                    baselineY,
                    mSelectTextPaint);
        } else if (hasScheme) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY, calendar.isCurrentDay() ? mCurDayTextPaint :
                    mSchemeTextPaint);

        } else {
            canvas.drawText(String.valueOf(calendar.getDay()),
                    cx,
                    baselineY,
                    calendar.isCurrentDay() ? mCurDayTextPaint :
                            mCurMonthTextPaint);
        }
    }

    /**
     * Converts dp to pixels, rounding to nearest: 4dp at density 2.75 is 11.0+0.5, giving 11, and
     * 2dp is 5.5+0.5, giving 6.
     */
    private static int dipToPx(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
