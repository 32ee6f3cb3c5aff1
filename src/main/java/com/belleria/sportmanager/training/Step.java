/*
 * Groups the actions of one step that repeats loop times. It sums the recorded and credited
 * seconds of its actions across every loop, sums spentTime over a range of actions, and counts the
 * action runs once loops are expanded.
 */
package com.belleria.sportmanager.training;

import java.util.ArrayList;
import java.util.List;

/**
 * Training step
 */
public class Step {
    public List<Action> actionList=new ArrayList<>();

    public String title = "";
    public int loop=-1;
    protected int curLoop=1;

    /**
     * Sums spentTime over actionStart through actionEnd inclusive. A reversed range or an
     * out-of-range end returns 0 instead of a partial sum.
     */
    private int getSomeSpentTime(int actionStart,int actionEnd){
        int totalSpendTime=0;
        if(actionStart<=actionEnd){
            if(checkActionIndexValid(actionStart) && checkActionIndexValid(actionEnd)){
                for(int actionIndex=actionStart;actionIndex<=actionEnd;actionIndex++){
                    totalSpendTime+=this.actionList.get(actionIndex).spentTime;
                }
            }
        }
        return totalSpendTime;
    }
    private boolean checkActionIndexValid(int actionIndex){
        if(this.actionList==null)return false;
        return (actionIndex>=0 && actionIndex<this.actionList.size()) ? true : false;
    }
    protected Action getActionFor(int actionIndex){
        if(!checkActionIndexValid(actionIndex)){
            return null;
        }
        return actionList.get(actionIndex);
    }


    /**
     * Sums every loop's recorded duration for each action and logs each action's figures along the
     * way.
     */
    protected long getTotalDuration(){
        long duraceTime = 0;
        for(Action action : actionList){
            duraceTime += action.getTotalDuration();
            Logger.d("Chk", "action.title="+action.title);
            Logger.d("Chk","action.duration="+action.getTotalDuration());
            Logger.d("Chk","action.successCumulativeSec="+action.getTotalsuccessCumulativeSec());
        }

        return duraceTime;
    }

    protected  long getSuccessDuration(){
        long sucessTime = 0;
        for(Action action : actionList){
            sucessTime += action.getTotalsuccessCumulativeSec();
        }
        return sucessTime;
    }

    /**
     * Equal to max(loop, 0) × action count, so the default loop of -1 gives 0. Example: loop 3
     * with 4 actions gives 12.
     */
    public int getExpandCount(){
        int expandCount=0;
        int expandLoop=(loop>=0) ? loop : 0;
        for(int loopIndex=0;loopIndex<expandLoop;loopIndex++){
            for(int actionIndex=0;actionIndex<actionList.size();actionIndex++){
                expandCount++;
            }
        }
        return expandCount;
    }


}
