// Stand-in for com.haibin.calendarview's BaseView: the day grid shared by MonthView and WeekView (paints, cell
// sizes, tap to select). CalendarView builds one per page and hands it the page's days.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

abstract class BaseView extends View {
    protected int mItemWidth, mItemHeight;
    protected float mTextBaseLine;
    protected Paint mSelectedPaint = paint(false), mSchemePaint = paint(false), mSelectTextPaint = paint(true),
            mCurDayTextPaint = paint(true), mSchemeTextPaint = paint(true), mCurMonthTextPaint = paint(true);

    CalendarView mHost;
    List<Calendar> mItems;
    private int mRows;

    BaseView(Context context) {
        super(context);
    }

    final Paint paint(boolean text) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        if (text) {
            p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        }
        return p;
    }

    void setup(CalendarView host, List<Calendar> items, int rows) {
        mHost = host;
        mItems = items;
        mRows = rows;
        mCurMonthTextPaint.setColor(host.mCurMonthColor);
        mSchemeTextPaint.setColor(host.mSchemeTextColor);
        mSelectTextPaint.setColor(host.mSelTextColor);
        mCurDayTextPaint.setColor(host.mCurDayColor);
        mSelectedPaint.setColor(host.mSelColor);
    }

    protected void onPreviewHook() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mItemWidth = w / 7;
        mItemHeight = h / mRows;
        Paint.FontMetrics m = mCurMonthTextPaint.getFontMetrics();
        mTextBaseLine = mItemHeight / 2f - m.descent + (m.bottom - m.top) / 2;
        onPreviewHook();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mItemWidth == 0 || mItemHeight == 0) return;
        for (int i = 0; i < mItems.size(); i++) {
            Calendar c = mItems.get(i);
            drawDay(canvas, c, (i % 7) * mItemWidth, (i / 7) * mItemHeight, c.hasScheme(), c.equals(mHost.mSelected));
        }
    }

    abstract void drawDay(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected);

    /**
     * Here every finger-up selects the cell under it, with no long-press or out-of-range handling,
     * unlike the library's day views.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP && mItemWidth > 0 && mItemHeight > 0) {
            int col = Math.min(6, Math.max(0, (int) e.getX() / mItemWidth));
            int row = Math.min(mRows - 1, Math.max(0, (int) e.getY() / mItemHeight));
            performClick();
            mHost.onDayClick(mItems.get(row * 7 + col));
        }
        return true;
    }
}
