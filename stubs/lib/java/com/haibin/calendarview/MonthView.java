// Stand-in for com.haibin.calendarview.MonthView: one month page of six week rows; subclasses draw each day.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;

public abstract class MonthView extends BaseView {
    protected android.graphics.Paint mOtherMonthTextPaint = paint(true);

    public MonthView(Context context) {
        super(context);
    }

    @Override
    void setup(CalendarView host, java.util.List<Calendar> items, int rows) {
        super.setup(host, items, rows);
        mOtherMonthTextPaint.setColor(host.mOtherMonthColor);
    }

    protected void onLoopStart(int x, int y) {
    }

    /** Returns true when the scheme should still be drawn on the selected day. */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme);

    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y);

    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected);

    @Override
    void drawDay(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        onLoopStart(x, y);
        boolean drawn = isSelected && onDrawSelected(canvas, calendar, x, y, hasScheme);
        if (hasScheme && (drawn || !isSelected)) onDrawScheme(canvas, calendar, x, y);
        onDrawText(canvas, calendar, x, y, hasScheme, isSelected);
    }
}
