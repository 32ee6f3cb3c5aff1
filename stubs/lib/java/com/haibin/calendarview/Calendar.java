// Stand-in for com.haibin.calendarview.Calendar: one day (1-based month) with the schemes (marks) shown on it.
package com.haibin.calendarview;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class Calendar {
    static final long DAY = 86400000L;
    static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private int year, month, day;
    boolean currentDay, currentMonth;
    List<Scheme> schemes;

    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }
    public int getMonth() { return month; }
    public void setMonth(int month) { this.month = month; }
    public int getDay() { return day; }
    public void setDay(int day) { this.day = day; }
    public boolean isCurrentDay() { return currentDay; }
    public boolean isCurrentMonth() { return currentMonth; }
    public List<Scheme> getSchemes() { return schemes; }
    public boolean hasScheme() { return schemes != null && !schemes.isEmpty(); }

    public void addScheme(Scheme scheme) {
        if (schemes == null) schemes = new ArrayList<>();
        schemes.add(scheme);
    }

    /** The scheme types of this day, e.g. "0,2"; null when the day has none. */
    public String getScheme() {
        // Built from the scheme types in this stub; in the library getScheme returns the text
        // given to setScheme, which this stub lacks.
        if (!hasScheme()) return null;
        StringBuilder sb = new StringBuilder();
        for (Scheme s : schemes) sb.append(sb.length() == 0 ? "" : ",").append(s.getType());
        return sb.toString();
    }

    /** Local midnight of this day. */
    public long getTimeInMillis() {
        return new GregorianCalendar(year, month - 1, day).getTimeInMillis();
    }

    /** Days since 1970-01-01. */
    long epochDay() {
        GregorianCalendar g = new GregorianCalendar(UTC);
        g.clear();
        g.set(year, month - 1, day);
        return g.getTimeInMillis() / DAY; // UTC midnight: an exact multiple of DAY
    }

    /** 1 = Sunday ... 7 = Saturday (1970-01-01 was a Thursday). */
    int dayOfWeek() { return (int) (((epochDay() + 4) % 7 + 7) % 7) + 1; }

    static Calendar ofEpochDay(long epochDay) {
        GregorianCalendar g = new GregorianCalendar(UTC);
        g.setTimeInMillis(epochDay * DAY);
        Calendar c = new Calendar();
        c.year = g.get(java.util.Calendar.YEAR);
        c.month = g.get(java.util.Calendar.MONTH) + 1;
        c.day = g.get(java.util.Calendar.DAY_OF_MONTH);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Calendar && ((Calendar) o).year == year && ((Calendar) o).month == month && ((Calendar) o).day == day;
    }

    @Override
    public int hashCode() { return (year * 100 + month) * 100 + day; }

    /** "yyyyMMdd", the key setSchemeDate matches on. */
    @Override
    public String toString() { return String.format(java.util.Locale.US, "%04d%02d%02d", year, month, day); }

    /**
     * Holds only a type and an object here; the library's Scheme also carries a scheme colour and
     * text.
     */
    public static class Scheme {
        private int type;
        private Object obj;

        public int getType() { return type; }
        public void setType(int type) { this.type = type; }
        public Object getObj() { return obj; }
        public void setObj(Object obj) { this.obj = obj; }
    }
}
