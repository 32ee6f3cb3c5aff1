// Stand-in for StravaZpot's Map (com.teldarix.stravazpot.common.model): a route's map.
package com.teldarix.stravazpot.common.model;

public class Map {

    private final String summaryPolyline;

    public Map(String summaryPolyline) {
        this.summaryPolyline = summaryPolyline;
    }

    /** Google encoded polyline, or null. */
    public String getSummaryPolyline() {
        return summaryPolyline;
    }
}
