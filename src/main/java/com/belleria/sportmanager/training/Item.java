/*
 * Represents a training course as an ordered list of steps, with lookup by index, an overall
 * completion percentage and the total number of action runs once loops are expanded. Both figures
 * are built by summing over every step.
 */
package com.belleria.sportmanager.training;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Item {
    public String title;
    public String description;
    public long id=-1;
    public List<Step> stepList=new ArrayList<>();
    //protect access.
    protected Step getStepFor(int stepIndex){
        // Out-of-range indexes return null, so callers must check the result.
        if(stepIndex<0 || stepIndex>=stepList.size()){
            return null;
        }
        return stepList.get(stepIndex);
    }
    public JSONObject json;


    protected float getCompleteRate(){
        long duraceTime = 0;
        long sucessTime = 0;
        for(Step step : stepList){
            duraceTime += step.getTotalDuration();
            sucessTime += step.getSuccessDuration();
        }
        Logger.d("Chk","item successDuratin="+sucessTime);
        Logger.d("Chk","item totalDuration="+duraceTime);
        // Example: 900 credited seconds out of 1200 recorded seconds gives 75.0.
        float resut =  ((float)sucessTime/duraceTime)*100f;
        Logger.d("Chk","item result="+resut);

        return resut ;
    }

    /**
     * 取得這個課程的實行幾次動作
     * @return
     */
    public int getExpandActionCount(){
        int expandCount = 0;
        for(Step step : stepList){
           expandCount += step.getExpandCount();
        }
        return expandCount;
    }
}
