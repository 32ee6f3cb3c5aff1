/*
 * Mutable holder of a time range, a type, an id and an attached object.
 */
package com.belleria.workoutplus.data;

public class CalendarItem {
    public long startTime;
    public long endTime;
    public int type;
    public String id;
    public Object obj;
}
