/*
 * Summarises records over one week, month or year in public serializable fields. It keeps the
 * start and end dates, distance, duration, kilocalories, a count and the records themselves.
 */
package com.belleria.workoutplus.data;

import com.belleria.sportmanager.datamanager.datamodel.RecordData;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class RangeItem implements Serializable {
    private static final long serialVersionUID = 6l;
    public Date startDate;
    public Date endDate;
    public float distance;
    public long duration;
    public double totalKilocalorie;
    public int times;
    public List<RecordData> mDataListForDate;
    public enum RangeType
    {
        Week,
        Month,
        Year

    }
    public RangeType type;
}
