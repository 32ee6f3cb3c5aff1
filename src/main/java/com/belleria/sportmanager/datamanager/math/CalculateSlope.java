/*
 * Estimates road grade in percent from a regression of altitude on cumulative distance that is
 * updated incrementally as samples arrive. Each call appends the sample to a queue and to the
 * regression. Every third call, it walks back from the newest point to find a window of at least
 * 12 points spanning over 200 m and removes older points from the regression. The queue is capped
 * at 120 entries, and a timestamp gap above 600000 since the last queued sample clears all state.
 */
package com.belleria.sportmanager.datamanager.math;

import com.belleria.sportmanager.datamanager.ActivityTime;
import com.belleria.sportmanager.datamanager.datamodel.SlopeData;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.math3.stat.regression.SimpleRegression;

public class CalculateSlope {

    private static double NULL_VALUE = -99999.0 ;

    private double m_Slope = 0;
    private LinkedList mSlopeQueue ;
    SimpleRegression mSimpleRegression ;
    /**
     * Only calls made while this is a multiple of 3 (the first, fourth, seventh and so on)
     * recompute the slope; the others return m_Slope, though their samples are still added.
     */
    int mSlopeDisplayTimeCounter = 0;   //after 3 times update... //每算三次回傳一次Slope
    double mSlopeTotalDistance = 0;
    private static CalculateSlope INSTANCE = null;
    private final static String TAG = "Chk";

    public static CalculateSlope getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CalculateSlope();
        }
        return INSTANCE;
    }

    public CalculateSlope() {
        mSlopeQueue =  new LinkedList();
        mSimpleRegression = new SimpleRegression();
    }
    public double calculateSlope( double speed, double distance, double aAltitude) {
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

        // A long pause between samples clears the queue, the regression and the running distance
        // before the new sample is stored.
        if(mSlopeQueue.size() > 0 && slopetemptail.timestamp - ((SlopeData)mSlopeQueue.getLast()).timestamp > 600000 ){
            resetValue();
        }

        if( speed != 0) {   // speed = 0 , 不會變頻繁
            slopetemptail.isAddToRegression = true;
            mSlopeQueue.add(slopetemptail);
            mSimpleRegression.addData(slopetemptail.distance, slopetemptail.alt);
        } else if( mSlopeQueue.size() > 0 && ((SlopeData)mSlopeQueue.getLast()).distance != 0) {   // speed = 0 , 不會變頻繁
            slopetemptail.isAddToRegression = true;
            mSlopeQueue.add(slopetemptail);
            mSimpleRegression.addData(slopetemptail.distance, slopetemptail.alt);
        }


        if (mSlopeDisplayTimeCounter % 3 != 0) {
            mSlopeDisplayTimeCounter++;
            return m_Slope;
        }

        mSlopeDisplayTimeCounter = (mSlopeDisplayTimeCounter + 1) ;


        // Walks newest to oldest and stops at the first point that makes the window both longer
        // than 200 m and at least 12 points long, leaving the iterator there for the next loop.
        Iterator slopelistIterator = mSlopeQueue.descendingIterator();
        double slopetail = 0;
        int count = 0;
        while (slopelistIterator.hasNext())
        {
            SlopeData aTempSlopeData = (SlopeData)slopelistIterator.next();
            slopetail = slopetemptail.distance - aTempSlopeData.distance;
            count++;

            if(slopetail > 200 && count >= 12) {
                break;
            }
        }

        // drop older points beyond the window from the regression
        while (slopelistIterator.hasNext())
        {
            SlopeData aTempSlopeData = (SlopeData)slopelistIterator.next();
            if(aTempSlopeData.isAddToRegression) {
                mSimpleRegression.removeData(aTempSlopeData.distance, aTempSlopeData.alt);
                aTempSlopeData.isAddToRegression = false;
            }
        }

        double lSlope = 0;
        if (speed == 0)
            lSlope = 0;
        else if (aAltitude == NULL_VALUE)
            lSlope = m_Slope;
        else if(slopetail <= 200 || count < 12 )
            lSlope = m_Slope;
        else{
            lSlope = mSimpleRegression.getSlope() * 100;
        }

        if(speed < 5 || Math.abs(lSlope) < 2.1) {
            lSlope = Math.round(lSlope);
        } else {
            lSlope = Math.floor(lSlope*10) / 10;
        }

        // Push out SlopeList if queue > 120 items
        while(mSlopeQueue.size() > 120)
        {
            SlopeData aTempSlopeData = (SlopeData) mSlopeQueue.poll();
            if(aTempSlopeData.isAddToRegression) {
                mSimpleRegression.removeData(aTempSlopeData.distance, aTempSlopeData.alt);
            }
        }

        m_Slope = lSlope;
        return lSlope;
    }

    public void testCode()
    {
        // Prints the distances and altitudes of the points still in the regression as two array
        // literals, then their count.
        SimpleRegression testRegression = new SimpleRegression();
        Iterator testIterator = mSlopeQueue.iterator();
        int count = 0;
        String disList = "testCode let disList: [Double] = [";
        String altList = "testCode let altList: [Double] = [";
         while (testIterator.hasNext()) {
             SlopeData aTempSlopeData = (SlopeData)testIterator.next();
             if(aTempSlopeData.isAddToRegression) {
                 count++;
                 disList += aTempSlopeData.distance  ;
                 altList += (float)aTempSlopeData.alt;
                 if(testIterator.hasNext()) {
                     disList += ",";
                     altList += ",";
                 }
                 testRegression.addData(aTempSlopeData.distance, aTempSlopeData.alt);
             }
         }
        disList += "]";
        altList += "]";
        System.out.println(disList);
        System.out.println(altList);
        System.out.println(""+count);
    }

    /**
     * m_Slope and the call counter are left unchanged.
     */
    public void resetValue()
    {
        mSlopeQueue.clear();
        mSimpleRegression.clear();
        mSlopeTotalDistance = 0;
    }


}
