// Stand-in for com.haibin.calendarview.CalendarView: an optional week bar over a ViewPager of month pages (six rows)
// or, with calendar_show_mode="only_week_view", week pages (one row). The day views and the bar are the classes the
// layout names in month_view / week_view / week_bar_view, built by reflection with their (Context) constructor.
package com.haibin.calendarview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarView extends LinearLayout {
    /**
     * The range is fixed in this stub; the library reads min_year and max_year from the layout.
     */
    private static final int MIN_YEAR = 1971, MAX_YEAR = 2055, ONLY_WEEK_VIEW = 1;

    final int mCurMonthColor, mOtherMonthColor, mCurDayColor, mSelTextColor, mSelColor, mSchemeTextColor;
    private final boolean mWeekMode;
    private final int mWeekStart;
    private final String mDayViewClass;
    private final WeekBar mWeekBar;
    private final ViewPager mPager;
    private final long mToday, mFirstWeek;
    Calendar mSelected;
    private int mShownMonth;
    private Map<String, Calendar> mSchemes = new HashMap<>();
    private OnCalendarSelectListener mSelectListener;
    private OnMonthChangeListener mMonthListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedValue v;
        mWeekMode = (v = attr(attrs, "calendar_show_mode")) != null && v.data == ONLY_WEEK_VIEW;
        mWeekStart = (v = attr(attrs, "week_start")) != null ? v.data : 1;
        mCurMonthColor = color(attrs, "current_month_text_color", 0xFF111111);
        mOtherMonthColor = color(attrs, "other_month_text_color", 0xFFE1E1E1);
        mCurDayColor = color(attrs, "current_day_text_color", 0xFFFF0000);
        mSelTextColor = color(attrs, "selected_text_color", 0xFF111111);
        mSelColor = color(attrs, "selected_theme_color", 0x50CFCFCF);
        mSchemeTextColor = color(attrs, "scheme_text_color", mCurMonthColor);
        v = attr(attrs, mWeekMode ? "week_view" : "month_view");
        // Throws when the attribute is unset; the library instead falls back to its
        // DefaultMonthView or DefaultWeekView.
        if (v == null || v.string == null) throw new IllegalStateException((mWeekMode ? "week_view" : "month_view") + " not set");
        mDayViewClass = v.string.toString();
        int rowHeight = (v = attr(attrs, "calendar_height")) != null
                ? TypedValue.complexToDimensionPixelSize(v.data, getResources().getDisplayMetrics())
                : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());

        java.util.Calendar now = java.util.Calendar.getInstance();
        Calendar today = new Calendar();
        today.setYear(now.get(java.util.Calendar.YEAR));
        today.setMonth(now.get(java.util.Calendar.MONTH) + 1);
        today.setDay(now.get(java.util.Calendar.DAY_OF_MONTH));
        mToday = today.epochDay();
        long jan1 = epochDay(MIN_YEAR, 1, 1);
        mFirstWeek = jan1 - offset(jan1);
        mSelected = day(mToday, true);
        mShownMonth = monthIndex(mSelected);

        v = attr(attrs, "week_bar_view");
        // No bar at all when week_bar_view is unset, whereas the library then uses its plain
        // WeekBar.
        mWeekBar = v == null || v.string == null ? null : (WeekBar) create(v.string.toString());
        if (mWeekBar != null) {
            addView(mWeekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            mWeekBar.onWeekStartChange(mWeekStart);
            mWeekBar.onDateSelected(mSelected, mWeekStart, false);
        }
        mPager = new ViewPager(context);
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight * (mWeekMode ? 1 : 6)));
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mWeekMode ? (int) ((epochDay(MAX_YEAR, 12, 31) - mFirstWeek) / 7 + 1) : (MAX_YEAR - MIN_YEAR + 1) * 12;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                BaseView page = (BaseView) create(mDayViewClass);
                page.setup(CalendarView.this, days(position), mWeekMode ? 1 : 6);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        mPager.setCurrentItem(position(mSelected), false);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                List<Calendar> days = days(position);
                if (!onPage(mSelected, days)) {
                    // Paging selects today when it is on the page, else the page's first day.
                    Calendar first = null;
                    for (Calendar c : days) {
                        if (c.isCurrentMonth() && (first == null || c.isCurrentDay())) first = c;
                    }
                    mSelected = first;
                    select(false);
                }
            }
        });
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        mSelectListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        mMonthListener = listener;
    }

    public Calendar getSelectedCalendar() {
        return mSelected;
    }

    public int getCurYear() {
        return Calendar.ofEpochDay(mToday).getYear();
    }

    public int getCurMonth() {
        return Calendar.ofEpochDay(mToday).getMonth();
    }

    /** The seven days of the week that holds the selected day, starting on the week start. */
    public List<Calendar> getCurrentWeekCalendars() {
        long start = mSelected.epochDay() - offset(mSelected.epochDay());
        List<Calendar> week = new ArrayList<>();
        for (int i = 0; i < 7; i++) week.add(day(start + i, true));
        return week;
    }

    /** Replaces all marks: each shown day takes the schemes of the entry keyed by its "yyyyMMdd". */
    public void setSchemeDate(Map<String, Calendar> schemeDates) {
        mSchemes = new HashMap<>(schemeDates);
        for (int i = 0; i < mPager.getChildCount(); i++) {
            BaseView page = (BaseView) mPager.getChildAt(i);
            for (Calendar c : page.mItems) mark(c);
            page.invalidate();
        }
        mark(mSelected);
    }

    void onDayClick(Calendar calendar) {
        mSelected = calendar;
        if (!mWeekMode) mPager.setCurrentItem(position(calendar), true);
        select(true);
    }

    /** Redraws, tells the bar, then reports a month change (so marks reload first) and the selection. */
    private void select(boolean isClick) {
        for (int i = 0; i < mPager.getChildCount(); i++) mPager.getChildAt(i).invalidate();
        if (mWeekBar != null) mWeekBar.onDateSelected(mSelected, mWeekStart, isClick);
        if (monthIndex(mSelected) != mShownMonth) {
            mShownMonth = monthIndex(mSelected);
            if (mMonthListener != null) mMonthListener.onMonthChange(mSelected.getYear(), mSelected.getMonth());
        }
        if (mSelectListener != null) mSelectListener.onCalendarSelect(mSelected, isClick);
    }

    private List<Calendar> days(int position) {
        List<Calendar> days = new ArrayList<>();
        if (mWeekMode) {
            for (int i = 0; i < 7; i++) days.add(day(mFirstWeek + position * 7L + i, true));
        } else {
            int year = MIN_YEAR + position / 12, month = position % 12 + 1;
            long first = epochDay(year, month, 1), start = first - offset(first);
            for (int i = 0; i < 42; i++) {
                Calendar c = day(start + i, false);
                c.currentMonth = c.getYear() == year && c.getMonth() == month;
                days.add(c);
            }
        }
        return days;
    }

    private boolean onPage(Calendar c, List<Calendar> days) {
        for (Calendar d : days) if (d.isCurrentMonth() && d.equals(c)) return true;
        return false;
    }

    private int position(Calendar c) {
        return mWeekMode ? (int) ((c.epochDay() - mFirstWeek) / 7) : monthIndex(c) - MIN_YEAR * 12;
    }

    private Calendar day(long epochDay, boolean currentMonth) {
        Calendar c = Calendar.ofEpochDay(epochDay);
        c.currentDay = epochDay == mToday;
        c.currentMonth = currentMonth;
        mark(c);
        return c;
    }

    private void mark(Calendar c) {
        Calendar marked = mSchemes.get(c.toString());
        c.schemes = marked == null || marked.getSchemes() == null ? null : new ArrayList<>(marked.getSchemes());
    }

    private long offset(long epochDay) {
        return (Calendar.ofEpochDay(epochDay).dayOfWeek() - mWeekStart + 7) % 7;
    }

    private static int monthIndex(Calendar c) {
        return c.getYear() * 12 + c.getMonth() - 1;
    }

    private static long epochDay(int year, int month, int day) {
        Calendar c = new Calendar();
        c.setYear(year);
        c.setMonth(month);
        c.setDay(day);
        return c.epochDay();
    }

    private View create(String className) {
        try {
            return (View) Class.forName(className).getConstructor(Context.class).newInstance(getContext());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + className, e);
        }
    }

    /** Reads an app attribute by its name, so no R class is needed; null when the layout does not set it. */
    private TypedValue attr(AttributeSet attrs, String name) {
        // Only attributes written on the layout tag are found, so values from a style are missed,
        // unlike the library's styleable lookup.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if (name.equals(attrs.getAttributeName(i)) && attrs.getAttributeNameResource(i) != 0) {
                TypedArray a = getContext().obtainStyledAttributes(attrs, new int[]{attrs.getAttributeNameResource(i)});
                TypedValue v = new TypedValue();
                boolean found = a.getValue(0, v);
                a.recycle();
                return found ? v : null;
            }
        }
        return null;
    }

    private int color(AttributeSet attrs, String name, int def) {
        TypedValue v = attr(attrs, name);
        return v == null ? def : v.data;
    }

    public interface OnCalendarSelectListener {
        /**
         * Never called by this stub; the library calls it when a day outside its range is clicked.
         */
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }
}
