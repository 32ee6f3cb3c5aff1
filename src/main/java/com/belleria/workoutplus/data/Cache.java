/*
 * Holds an in-memory copy of this week's workout items for each day, plus the set of completed
 * training ids, behind a lazily created singleton. refreshDayData reads the database for each day
 * from Monday and stores the items under their day index, and refreshCompleteTrainingSet copies
 * completed ids from TrainingPreference. The query methods only read these copies, so they give
 * empty results until the refreshes run. resetCache drops the instance, so the next getCache
 * starts again with empty days and day 1.
 */
package com.belleria.workoutplus.data;

import android.util.Log;

import com.belleria.sportmanager.training.TrainingPreference;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.db.DataBaseUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Cache {
    private String TAG="Cache";
    private int mCurrentDay=1;
    /**
     * Eight lists, indexes 0 to 7, created once in init; setDayData refills them in place, so
     * lists returned by getDayData show later refreshes.
     */
    private List<List<TopicItems>> mlistDay=new ArrayList<List<TopicItems>>() ;
    private Set<String> msetCompleteTraining=new HashSet<String>();
    private static Cache mInstance=null;

    private Cache() {
        init();
    }

    public static Cache getCache(){
        if(mInstance==null){
            mInstance=new Cache();
        }
      return mInstance;
    }

    private void init(){
        for(int i=0;i<=7;i++){
            List<TopicItems> list=new ArrayList<TopicItems>();
            mlistDay.add(list);
        }
    }

    private void uninit(){

    }
    public static void resetCache(){
        if(mInstance!=null){
            mInstance.uninit();
            mInstance=null;
        }

    }

    public void setCurrentDay(int day){
        mCurrentDay=day;
    }
    public int getCurrentDay(){
      return   mCurrentDay;
    }

    public void setDayData(int day,List<TopicItems> list){
            List<TopicItems> tmp=mlistDay.get(day);
            tmp.clear();
            tmp.addAll(list);
        }

    public List<TopicItems> getDayData(int day){

      return  mlistDay.get(day);
    }

    public void refreshDayData(){
        Calendar reminderCalendar = Utils.getMondayOfThisWeek();
        for (int i = 1; i <=7; i++) {
            Date currentDate = reminderCalendar.getTime();
            String currentTime = Utils.getDateTime("yyyy-MM-dd'T'HH:mm:ssZ", currentDate.getTime());
            List<Topics> topicsList = DataBaseUtils.queryAllTopics(MainApplication.mContext,"_workoutDatetime=?",new String[]{currentTime});
            Log.d("penny",currentTime+"~"+topicsList.size());
            String where = "";
            int idx = 0;
            for(Topics topics:topicsList){
                // Builds a quoted, comma-separated id list for queryAllItemsByIds: topics (dataId
                // 3, id 10) and (5, 11) give '3_10', '5_11'.
                String dataType_id = topics.getDataId() + "_" + topics.getId();
                where += "'" + dataType_id + "'";
                if (idx++ != topicsList.size() - 1) {
                    where += ", ";
                }
            }
            List<TopicItems> itemList = DataBaseUtils.queryAllItemsByIds(MainApplication.mContext, where);
            Log.d("penny"," "+itemList.size());
            // Stored through the singleton under Utils.getDay of the date, which must fall in 0 to
            // 7 to fit mlistDay.
            getCache().setDayData(Utils.getDay(currentDate.getTime()), itemList);
            reminderCalendar.add(Calendar.DATE, 1);
        }
    }
    //更新已完成 Training
    public void refreshCompleteTrainingSet(){
        Set<String> set=TrainingPreference.getInstance(MainApplication.mContext).getCompleteTrainingSet();
        Log.d("penny","refreshCompleteTrainingSet "+set.size());
        msetCompleteTraining.clear();
        msetCompleteTraining.addAll(set);
    }
    public boolean isCompleteTraining(long id){
        // Ids are compared as decimal strings, so 42 is looked up as "42".
        String completeTrainingId=id+"";

        if(msetCompleteTraining!=null)
          return   msetCompleteTraining.contains(completeTrainingId);
        return false;
    }

    /**
     * Checks each item of the day against the completed set and returns false at the first item
     * not found.
     */
    public boolean isAllDayTrainingComplete(int day){
        List<TopicItems> mData=getDayData(day);
        if(!mData.isEmpty()){//day沒有資料 ,一定有與計畫相符
            for(TopicItems tmp:mData){
                if(!isCompleteTraining(tmp.getId())){
                    return false;
                }
            }
        }
        return true;
    }

    public boolean hasDayData(int day){
        if(getDayData(day).isEmpty()){
            return false;
        }
        return  true;
    }
}
