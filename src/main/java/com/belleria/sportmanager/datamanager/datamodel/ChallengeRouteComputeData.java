/*
 * Turns a recorded ride into parallel lists of elapsed time, distance, speed, power, heart rate,
 * altitude and position, filled from either a RecordData or a FitParserData. Both setData
 * overloads append only samples that have a position, and they shrink each step longer than 5000
 * ms to 1000 ms in the time list. Entries at the same index in every list describe the same
 * sample. setCurrentTargetTimerTime then moves m_NowIndex forward through the time list, and
 * getNowIndex gives the matching position in all the lists.
 */
package com.belleria.sportmanager.datamanager.datamodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChallengeRouteComputeData {

    /**
     * Holds milliseconds since startTime minus the accumulated gaps. Despite the name, the values
     * are not seconds.
     */
    public List<Long> m_SecondList = new ArrayList<>();
    public List<Float> m_DistanceList = new ArrayList<>();
    public List<Float> m_SpeedList = new ArrayList<>();
    public List<Integer> m_PowerList= new ArrayList<>();
    public List<Integer> m_HeartRateList = new ArrayList<>();
    public List<Float> m_AltitudeList = new ArrayList<>();
    public List<LatLong> m_LatLongList = new ArrayList<>();
    public Date startTime;
    public long totalTime;
    public long movingTime;
    /**
     * The time of the last appended sample. It stays 0 if no sample with a position was added.
     */
    private long m_TotalMillisecond = 0;
    /**
     * Never decreases, because setCurrentTargetTimerTime starts its scan here.
     */
    private int m_NowIndex = 0;

    public ChallengeRouteComputeData(){
        super();
    }

    /**
     * Example: with m_SecondList [0, 1000, 2000, 5000], m_NowIndex 0 and a target of 2500, indexes
     * 0 to 2 pass and 5000 stops the loop, so m_NowIndex becomes 2. A target below the current
     * entry leaves the index unchanged, and so does an empty list. Targets must therefore not go
     * backwards.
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
     * Appends without clearing, so a second call adds to the existing data. Every list in
     * recordData must be index-aligned with mLocationList. startTime must be non-null if any
     * sample has a position.
     */
    public void setData(RecordData recordData){

        startTime = recordData.startTime;
        totalTime = recordData.totalTime;
        movingTime = recordData.movingTime;
        Long gapTime=0L;
        Long lastTime=0L;

        for(int i=0;i<recordData.mLocationList.size();i++) {

            LatLong latLon = recordData.mLocationList.get(i);
            long logTimeMS = recordData.mTimeMSList.get(i);

            // A step of more than 5000 ms between samples counts as 1000 ms; for example, a 9000
            // ms step adds 8000 to gapTime from the sample that ends it onward. lastTime follows
            // every sample, located or not.
            if(i>0){
                if(logTimeMS-lastTime>5000)
                    gapTime = gapTime + (logTimeMS - lastTime - 1000);
            }

            if(latLon!=null){
                m_DistanceList.add(recordData.mDistanceList.get(i));
                m_SpeedList.add(recordData.mSpeedList.get(i));
                m_PowerList.add(recordData.mPowerList.get(i));
                m_HeartRateList.add(recordData.mHeartRateList.get(i));
                m_AltitudeList.add(recordData.mAltitudeList.get(i));
                m_LatLongList.add(latLon);
                // Example: with samples at start+0, start+1000 and start+10000, the 9000 ms step
                // adds 8000 to gapTime, so the third sample is stored as 2000.
                Long time = (logTimeMS - recordData.startTime.getTime() - gapTime);
                m_SecondList.add(time);
                m_TotalMillisecond=time;
            }

            lastTime=logTimeMS;

        }

    }

    /**
     * Computes totalTime and movingTime in seconds by integer division of milliseconds. Example:
     * creation 0, end 3600500 and pause 600000 give totalTime 3600 and movingTime 3000.
     */
    public void setData(FitParserData fitParserData){

        long basetime = fitParserData.getSessionCreateTime();
        long endtime = fitParserData.getSessionEndTime();
        long pausetime = fitParserData.getSessionPaustTimeMS();

        startTime = new Date(basetime);
        long timeInterval = endtime - basetime;
        totalTime = timeInterval / 1000;
        movingTime = (timeInterval - pausetime) / 1000;
        Long gapTime=0L;
        Long lastTime=0L;

        for(int i=0;i<fitParserData.recordMesgList.size();i++) {

            LogData logData = fitParserData.createRecordLogData(i);
            // A sample with both coordinates at -1.0 is skipped entirely, including the lastTime
            // update. The RecordData overload still updates lastTime for unlocated samples.
            if(logData.mLatLong.latitude!=-1.0 || logData.mLatLong.longitude!=-1.0){

                LatLong latLon = logData.mLatLong;
                long logTimeMS = logData.mTime;

                // lastTime 0 means no located sample yet, so the first located sample never adds a
                // gap.
                if(lastTime>0){
                    if(logTimeMS-lastTime>5000)
                        gapTime = gapTime + (logTimeMS - lastTime - 1000);
                }

                if(latLon!=null){
                    m_DistanceList.add((float)logData.mDistance);
                    m_SpeedList.add((float)logData.mSpeed);
                    m_PowerList.add((int)logData.mPower);
                    m_HeartRateList.add((int)logData.mHeartRate);
                    m_AltitudeList.add((float)logData.mAltitude);
                    m_LatLongList.add(latLon);
                    // Times are measured from the session creation time.
                    Long resultTime= (logTimeMS - startTime.getTime() - gapTime);
                    m_SecondList.add(resultTime);
                    m_TotalMillisecond=resultTime;
                }

                lastTime=logTimeMS;
            }
        }
    }

    /**
     * Returns milliseconds.
     */
    public long getTotalTimerTimes(){
        return m_TotalMillisecond;
    }

    public int getNowIndex(){
        return m_NowIndex;
    }
}
