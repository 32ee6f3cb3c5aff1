/*
 * Draws each day cell of the month grid for the haibin CalendarView: a filled circle behind the
 * selected day, up to two colored dots for the distinct workout item types scheduled that day, and
 * the day number in a paint chosen by its state. The library runs onPreviewHook before drawing, so
 * mRadius is set before onDrawSelected uses it, and each callback gets the cell's top-left corner
 * as x and y.
 */
package com.belleria.workoutplus.custom;

import android.content.Context;
import android.graphics.Canvas;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.MonthView;
import com.belleria.workoutplus.CalendarFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 月视图自定义类
 */
public class XMonthView extends MonthView {

    /**
     * Selected-day circle radius in pixels, two fifths of the smaller cell side: min(100, 84) is
     * 84, 84/5 is 16, and 16*2 is 32, because the division truncates first.
     */
    private int mRadius;

    public XMonthView(Context context) {
        super(context);
    }

    @Override
    protected void onPreviewHook() {
        mRadius = Math.min(mItemWidth, mItemHeight) / 5 * 2;
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        canvas.drawCircle(x + mItemWidth / 2, y + mItemHeight / 2, mRadius, mSelectedPaint);
        // Returning false tells the library not to go on to onDrawScheme, so a selected day shows
        // no dots.
        return false;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
        List<Calendar.Scheme> schemes = calendar.getSchemes();
        if (schemes == null || schemes.size() == 0) {
            return;
        }

        int cx = x + mItemWidth / 2;
        int extra = dipToPx(getContext(), 2.0f);
        // With density 2, extra is 4 and dis is 8, so in a 100-pixel cell the dots sit at y+84
        // with a fixed 5-pixel radius.
        int cy = y + mItemHeight - extra * 2;
        int dis = dipToPx(getContext(), 4.0f);

        // Keys keep only distinct item types, so several schemes of one type give one dot. Each
        // scheme type is used as an ItemType ordinal, and HashMap order, not scheme order, decides
        // which color goes on the left.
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
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        float baselineY = mTextBaseLine + y;
        int cx = x + mItemWidth / 2;
        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()),
                    cx,
                    baselineY, mSelectTextPaint);
        } else if (hasScheme) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY,
                    calendar.isCurrentDay() ? mCurDayTextPaint :
                            calendar.isCurrentMonth() ? mSchemeTextPaint : mOtherMonthTextPaint);

        } else {
            canvas.drawText(String.valueOf(calendar.getDay()), cx,
                    baselineY, calendar.isCurrentDay() ? mCurDayTextPaint :
                            calendar.isCurrentMonth() ? mCurMonthTextPaint : mOtherMonthTextPaint);
        }
    }

    @Override
    protected void onLoopStart(int x, int y) {

    }

    private static int dipToPx(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
