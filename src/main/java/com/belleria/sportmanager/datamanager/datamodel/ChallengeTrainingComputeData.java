/*
 * Builds parallel lists of elapsed time, distance, speed, power and heart rate from the samples of
 * a RecordData that have a position, and copies the training completion rate.
 * setCurrentTargetTimerTime advances a forward-only index through the time list, and getNowIndex
 * returns that index for use in all the lists.
 */
package com.belleria.sportmanager.datamanager.datamodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChallengeTrainingComputeData {

    public List<Long> m_SecondList = new ArrayList<>();
    public List<Float> m_DistanceList = new ArrayList<>();
    public List<Float> m_SpeedList = new ArrayList<>();
    public List<Integer> m_PowerList= new ArrayList<>();
    public List<Integer> m_HeartRateList = new ArrayList<>();
    public Date startTime;
    public long totalTime;
    public long movingTime;
    private int m_NowIndex = 0;
    /**
     * Stays -1 until setData copies it from the RecordData.
     */
    public float completionRate = -1;

    public ChallengeTrainingComputeData(){
        super();
    }

    /**
     * Example: with times [0, 1000, 3000] and a target of 1500, the scan stops at 3000, leaving
     * the index at 1. Earlier targets never move it back.
     */
    public void setCurrentTargetTimerTime(Long nowTimeMS ) {

        Long lastTimeMS = nowTimeMS;
        int index = m_NowIndex;
        // last index whose time does not exceed the target time
        int lastIndex = index;

        for ( ; index < m_SecondList.size() &&
                m_SecondList.get(index) <= lastTimeMS ; index++ )
        {
            lastIndex = index;
        }

        m_NowIndex = lastIndex;
    }

    /**
     * Appends without clearing. The recordData lists must be index-aligned with mLocationList.
     */
    public void setData(RecordData recordData){

        startTime = recordData.startTime;
        totalTime = recordData.totalTime;
        movingTime = recordData.movingTime;
        completionRate=recordData.trainingCompletionRate;
        Long gapTime=0L;
        Long lastTime=0L;

        for(int i=0;i<recordData.mLocationList.size();i++) {

            LatLong latLon = recordData.mLocationList.get(i);
            long logTimeMS = recordData.mTimeMSList.get(i);

            // A step of more than 5000 ms between samples is shortened to 1000 ms in the times of
            // the sample that ends it and those after it.
            if(i>0){
                if(logTimeMS-lastTime>5000)
                    gapTime = gapTime + (logTimeMS - lastTime - 1000);
            }

            if(latLon!=null){
                m_DistanceList.add(recordData.mDistanceList.get(i));
                m_SpeedList.add(recordData.mSpeedList.get(i));
                m_PowerList.add(recordData.mPowerList.get(i));
                m_HeartRateList.add(recordData.mHeartRateList.get(i));
                // Time in milliseconds after startTime, minus gaps. For example, steps of 1000 ms
                // and then 7000 ms put the third sample at 2000.
                Long time = (logTimeMS - recordData.startTime.getTime() - gapTime);
                m_SecondList.add(time);
            }

            lastTime=logTimeMS;

        }

    }

    public int getNowIndex(){
        return m_NowIndex;
    }
}
