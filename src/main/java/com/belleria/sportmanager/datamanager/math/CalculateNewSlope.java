/*
 * Estimates the current road grade in percent by fitting a straight line of altitude against
 * cumulative distance. Each call adds the GPS sample to a distance-keyed queue and drops queued
 * points more than SLOPE_DISTANCE_M_RANGE metres from the current distance. It then adds planned
 * route vertices lying up to that range ahead, plus an interpolated point at the edge of the
 * range. The queue, the running distance and the route cursor persist across calls on the shared
 * instance, so resetValue is needed before a new activity or route.
 */
package com.belleria.sportmanager.datamanager.math;

import com.belleria.sportmanager.datamanager.ActivityTime;
import com.belleria.sportmanager.datamanager.MyLog;
import com.belleria.sportmanager.datamanager.datamodel.RouteData;
import com.belleria.sportmanager.datamanager.datamodel.SlopeData;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.commons.math3.stat.regression.SimpleRegression;

public class CalculateNewSlope {

    /**
     * Altitude treated as "no reading": the regression result is ignored and the previous slope is
     * reported.
     */
    private static double NULL_VALUE = -99999.0 ;
    /**
     * Half-width in metres of the window; kept GPS points and looked-up route points must lie
     * within this distance of the current cumulative distance.
     */
    public static int SLOPE_DISTANCE_M_RANGE = 50;

    private double m_Slope = 0;
    /**
     * Index of the first route vertex not yet passed; it stays 0 until the route's first vertex is
     * queued, then only moves forward.
     */
    private int mockRouteSlopeIndex = 0;
    /**
     * Keyed by cumulative distance, so a second sample at an unchanged distance adds no duplicate;
     * insertion order is kept.
     */
    private LinkedHashMap<Double,SlopeData> mSlopeQueue = new LinkedHashMap<>();;
    int mSlopeDisplayTimeCounter = 0;
    double mSlopeTotalDistance = 0;
    private static CalculateNewSlope INSTANCE = null;
    private final static String TAG = "Chk";

    public static CalculateNewSlope getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CalculateNewSlope();
        }
        return INSTANCE;
    }

    /**
     * distance is the increment since the last call and is added to the running total first, so it
     * counts even when the altitude is rejected below.
     */
    public double calculateSlope( double speed, double distance, double aAltitude, RouteData aRouteData) {
        double lSlope = 0;
        MyLog.v("Slope","===============Start=================");
        /// Step 1: new SlopeData with gps value
        SlopeData slopetemptail = new SlopeData();
        slopetemptail.alt = aAltitude;
        mSlopeTotalDistance += distance;
        slopetemptail.distance = mSlopeTotalDistance;
        slopetemptail.timestamp = ActivityTime.currentTime();
        slopetemptail.avgslope = 0;

        if(aAltitude > 10000 || aAltitude < -5000){
            // maybe fake alt data
            return m_Slope= m_Slope;
        }

        /// Step 2: regression to calculate m_slope, average for data show
        SimpleRegression LinearRegression = new SimpleRegression();
        ArrayList<SlopeData> LinearRegressionList = new ArrayList<>();

        /// Step 3: both from route and gps, put them into LinearRegressionList and regression
        // Step A: add the first route point once, then the gps point
        if(mockRouteSlopeIndex == 0 ) {
            if (aRouteData.getVertexDistM().size() > 0) {
                if (!mSlopeQueue.containsKey(aRouteData.getVertexDistM().get(0))) {
                    SlopeData slopeRouteFirstData = new SlopeData();
                    slopeRouteFirstData.distance = aRouteData.getVertexDistM().get(0);
                    slopeRouteFirstData.alt = aRouteData.getVertexAltMList().get(0);
                    slopeRouteFirstData.isAddToRegression = true;
                    mSlopeQueue.put(slopeRouteFirstData.distance, slopeRouteFirstData);
                    mockRouteSlopeIndex = 1;
                }
            }
        }

        // A stopped rider adds no point, and an unchanged total reuses the existing key, so
        // waiting in place does not pile up points.
        if( speed != 0 && mSlopeQueue.get(mSlopeTotalDistance) == null) {   // speed = 0 , 不會變頻繁
            mSlopeQueue.put(mSlopeTotalDistance, slopetemptail);
            MyLog.v("Slope","addData slopetemptail.distance="+slopetemptail.distance+","+slopetemptail.alt);
        }

        // mSlopeQueue remove data points
        for(SlopeData slope : new ArrayList<SlopeData>(mSlopeQueue.values())){
            double distCur = mSlopeTotalDistance;
            if(Math.abs(slope.distance - distCur)>SLOPE_DISTANCE_M_RANGE){
                mSlopeQueue.remove(slope.distance);
            }
        }

        ArrayList<SlopeData> LinearRegressionListRoute = new ArrayList<>();

        //step B: get route Data within SLOPE_DISTANCE_M_RANGE ahead of the current point
        if (mockRouteSlopeIndex < aRouteData.getVertexDistM().size()) {
            boolean flag = false;
            // Example with total 120 and vertices at 100, 130, 150, 200: 100 is behind and
            // skipped, 130 is the first ahead so the cursor moves there and it is added, 150 is
            // added, and 200 is 80 m ahead, so a virtual point at 170 is built from vertices 150
            // and 200 and the scan stops.
            for (int ri = mockRouteSlopeIndex; ri < aRouteData.getVertexDistM().size(); ri++) {
                float dist = aRouteData.getVertexDistM().get(ri);
                double distDiff = dist - mSlopeTotalDistance;

                if (distDiff > 0 && flag == false) {
                    mockRouteSlopeIndex = ri;
                    flag = true;
                } else if (distDiff < 0 ){
                    MyLog.v("Slope","diffDistance<0");
                    continue;
                }

                double distFind = SLOPE_DISTANCE_M_RANGE;
                if(distDiff > distFind) { //add virtual point
                    double distVirtual = mSlopeTotalDistance + distFind;
                    SlopeData slopeRouteTemp = new SlopeData();
                    slopeRouteTemp.distance = distVirtual;
                    slopeRouteTemp.alt = aRouteData.getAltByDistRatio(
                            aRouteData.getVertexAltMList().get(ri - 1),
                            aRouteData.getVertexAltMList().get(ri),
                            distVirtual - aRouteData.getVertexDistM().get(ri - 1),
                            aRouteData.getVertexPosList().get(ri - 1),
                            aRouteData.getVertexPosList().get(ri));
                    slopeRouteTemp.isAddToRegression = true;
                    LinearRegressionListRoute.add(slopeRouteTemp);
                    break;
                } else if (aRouteData.getVertexDistM().get(ri) == mSlopeTotalDistance){
                    mockRouteSlopeIndex = ri;
                    break;
                } else {
                    SlopeData slopeRouteTemp = new SlopeData();
                    slopeRouteTemp.distance = aRouteData.getVertexDistM().get(ri);
                    slopeRouteTemp.alt = aRouteData.getVertexAltMList().get(ri);
                    slopeRouteTemp.isAddToRegression = true;
                    LinearRegressionListRoute.add(slopeRouteTemp);
                }

            }
        }

        LinearRegressionList.addAll(mSlopeQueue.values());
        LinearRegressionList.addAll(LinearRegressionListRoute);

        // Step C: Update Regression data list
        for(SlopeData aSlope : LinearRegressionList) {
            MyLog.v("Slope","add regress distance = "+aSlope.distance+" ,alt = "+aSlope.alt);
            LinearRegression.addData(aSlope.distance, aSlope.alt);
        }

        if (aAltitude == NULL_VALUE)
            lSlope = m_Slope;
        else{
            // The regression slope is metres of climb per metre, so times 100 gives percent: 3 m
            // up over 100 m gives 3. SimpleRegression returns NaN with fewer than two distinct
            // distances.
            lSlope = LinearRegression.getSlope() * 100;
        }

        // Slow movement or a gentle grade is rounded to a whole percent; otherwise it is floored
        // to one decimal, so 3.47 becomes 3.4 and -3.47 becomes -3.5.
        if(speed < 5 || Math.abs(lSlope) < 2.1) {
            lSlope = Math.round(lSlope);
        } else {
            lSlope = Math.floor(lSlope*10) / 10;
        }

        m_Slope = lSlope;
        MyLog.v("Slope","m_slope="+m_Slope);
        MyLog.v("Slope","m_slope="+m_Slope);
        MyLog.v("Slope","===============End=================");
        return lSlope;
    }


    /**
     * m_Slope is kept, so the first call after a reset can still return the old slope.
     */
    public void resetValue()
    {
        mockRouteSlopeIndex = 0;
        mSlopeQueue.clear();
        mSlopeTotalDistance = 0;
    }
}
