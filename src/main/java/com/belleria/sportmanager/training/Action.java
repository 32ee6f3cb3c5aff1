/*
 * Scores one training action against its power, heart-rate, cadence and speed targets, with one
 * processData call per sample for a given loop index. Each loop repetition has its own RecordData,
 * so in-range streaks, alert state and success seconds never mix between loops. processData runs
 * each value through checkValue, passes the result to checkAlert to raise or clear alerts, and
 * credits whole 60-second windows in which at least 30 samples met every target. For ramp actions
 * it also pushes an interpolated power value every 10 seconds. The alert callback is used whenever
 * an alert fires, and ramp actions use the train-data callback, so both must be set before
 * processData runs.
 */
package com.belleria.sportmanager.training;

import com.belleria.sportmanager.datamanager.datamodel.UserData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Training action
 */
public class Action {
    private static final int USER_SUCCES_TIME_S_IN_MIN=30;  //一分鐘內,有超過30秒才算成功
    /**
     * Length in seconds of a success window; a window ends whenever timeOffset is a multiple of
     * this value.
     */
    protected static final int CHECK_TIME_PERIOD=60;
    /**
     * 第一步,先判斷是否有 ftpConStart 和 ftpConEnd
     * 如果 ftpConStart 和 ftpConEnd 不為 -1,代表是HIAt、HIIt瓦
     * 再來 比較 ftpConStart 和 ftpConEnd 誰是最大或是最小 , 相等就是一樣 , 這步驟是為避免亂填資料 ,才不會出錯
     *
     * 如果 ftpConStart 和 ftpConEnd 為 -1 ,則
     * 靠 關鍵字 ftpMin 和 ftpMax 來判斷
     */
    public int ftpMin=-1;
    public int ftpMax=-1;
    public int hrmMin=-1;
    public int hrmMax=-1;
    public int rpmMin=-1;
    public int rpmMax=-1;
    public int gear=-1;
    public int spdMin=-1;
    public int spdMax=-1;
    public int ftpConStart=-1;
    public int ftpConEnd=-1;

    //任何值等同無窮大，需適當轉換成double或int.MaxValue等等
    public static final int VALUE_MAX = -2;
    //任何值等同沒有設定
    public static final int VALUE_NOT_ASSIGN = -1;

    public String title;
    public int distance;
    public long duration;
    protected long pace;
    protected int range;

    protected int stepIndex = -1;//開始的stepIndex
    protected int actionIndex = -1;//開始的actionIndex

    /**
     * One RecordData per loop repetition, so trainStepLoopIndex passed to processData and
     * generateRecordFitData must lie in [0, stepLoopMax).
     */
    public Action(int stepLoopMax) {


        m_RecordDataArray = new RecordData[stepLoopMax];
        for (int i = 0; i < stepLoopMax; i++) {
            m_RecordDataArray[i] = new RecordData();
        }
    }

    protected enum Status {
        continueAction,
        finishAction//[兩種條件皆有無指定圈數與有指定圈數]只有最終結束整個Action的時候再使用
    }

    /**
     * checkAlert sends a recovery when an alerted value's in-range streak counter reaches exactly
     * this value.
     */
    protected static final int TRAINING_WARNING_REACH_TIME_S = 10;
    /**
     * checkAlert sends a not-reach alert once an out-of-range streak counter falls to this value
     * or below.
     */
    protected static final int TRAINING_WARNING_NOT_REACH_TIME_S = -10;
    private static final int CHECK_SEND_POWER_TIME_PERIOD_S = 10;

    /**
     * Holds the state for one loop repetition: the current window's success count and start, the
     * seconds credited so far, and a signed streak counter plus open-alert set for each measured
     * value.
     */
    private class RecordData {
        private boolean isSuccess = false;
        private long duration = 0;
        public long successCumulativeSec = 0L;
        private int userSuccessSecond = 0;
        private long heartRateSuccessSec = 0;
        private long rpmSuccessSec = 0;
        private long ftpSuccessSec = 0;
        private long speedSuccessSec = 0;//單位為秒,記錄是否達成條件

        private long checkStartTime = 0; // 在每一個週期的開始秒數,要紀錄一下

        /**
         * 已發出警報的type在這裡記錄,有回復功能
         */
        private Set<AlertValueType> m_AlertTypeSet = new HashSet<>();
    }

    private Integer checkFTPValueMin=null;
    private Integer checkFTPValueMax=null;
    protected long alterDuration=0;
    protected long spentTime=0;

    private AlertCallback m_AlertCallback=null;
    protected void setAlertCallback(AlertCallback alertCallback){
        m_AlertCallback =alertCallback;
    }
    protected boolean isSetAlertCallback(){
        return (m_AlertCallback!=null);
    }

    private TrainDataChangeCallback m_TrainDataChangeCallback=null;
    protected void setTrainDataCallback(TrainDataChangeCallback trainDataChangeCallback){
        m_TrainDataChangeCallback =trainDataChangeCallback;
    }
    protected boolean isSetTrainDataCallback(){
        return (m_TrainDataChangeCallback!=null);
    }

    /**
     * Created in the constructor with one entry per loop. Index k belongs to loop repetition k.
     */
    private RecordData[] m_RecordDataArray = null;

    protected Status processData(long timeOffset, double distance, TrainingSensorData data, UserData userData, int trainStepLoopIndex) {
        // Target percentages are converted against the user's current HR and FTP on every call, so
        // a mid-session change to either takes effect on the next sample.
        RecordData currRecordData = m_RecordDataArray[trainStepLoopIndex];

        int currHRM = userData.getCalculatorHR();
        int currFTP = userData.getCalculatorFTP();//動態記得更換使用者FTP不一定會是200

        //======================開始判斷值===============================

        int checkFTPValueMin = getCheckFTPValueMin();
        int checkFTPValueMax = getCheckFTPValueMax();

        // RPM passes a base of -1, so its limits are taken as absolute values and are not
        // percentages.
        boolean isSuitFTP = checkValue(data.power, checkFTPValueMax, checkFTPValueMin, currFTP);
        // With no base value a percentage target is no target, as TrainingTargetData shows it.
        boolean isSuitHRM = currHRM < 0 || checkValue(data.heartRate, hrmMax, hrmMin, currHRM);
        boolean isSuitRPM = checkValue(data.RPM, rpmMax, rpmMin, -1);

        boolean isSuitSPD = userData.thresholdSpeedMS < 0 || checkValue(data.speedMeterSecond, spdMax, spdMin, userData.thresholdSpeedMS);

        //========================設計警報==============================

        ArrayList<AlertNotReachData> notReachList = new ArrayList<>();
        ArrayList<AlertValueType> reachList = new ArrayList<>();
        /**************************************************************************
         * 檢查發送警報,只要是沒有在範圍內超過10秒的,就會發送,需要再發送回復
         * 規則1: checkAlert 回傳 紀錄 未到達的時間或是到達的時間 依據累計下來
         */
        currRecordData.ftpSuccessSec = checkAlert(currRecordData.m_AlertTypeSet, reachList, notReachList, AlertValueType.ftp, isSuitFTP, currRecordData.ftpSuccessSec,checkFTPValueMin, checkFTPValueMax);
        currRecordData.heartRateSuccessSec = checkAlert(currRecordData.m_AlertTypeSet, reachList, notReachList, AlertValueType.hrm, isSuitHRM, currRecordData.heartRateSuccessSec, hrmMin, hrmMax);
        currRecordData.rpmSuccessSec = checkAlert(currRecordData.m_AlertTypeSet, reachList, notReachList, AlertValueType.rpm, isSuitRPM, currRecordData.rpmSuccessSec, rpmMin, rpmMax);
        currRecordData.speedSuccessSec = checkAlert(currRecordData.m_AlertTypeSet, reachList, notReachList, AlertValueType.speed, isSuitSPD, currRecordData.speedSuccessSec, spdMin, spdMax);

        if (notReachList.size() > 0)
            m_AlertCallback.notReachValue(notReachList);

        if (reachList.size() > 0)
            m_AlertCallback.reachValue(reachList);

        //達成原則 所有條件都符合才算達成
        boolean isAchieve = isSuitFTP && isSuitHRM && isSuitRPM && isSuitSPD;
        // The increment comes before the window-boundary check, so the sample that lands on a
        // boundary counts toward the window it closes.
        if (timeOffset > currRecordData.checkStartTime) {
            if (isAchieve) {
                currRecordData.userSuccessSecond++;
            }
        }
        if (currRecordData.userSuccessSecond >= USER_SUCCES_TIME_S_IN_MIN) {
            currRecordData.isSuccess = true;
        }
        // Example: checkStartTime 60 and 35 samples meeting every target by timeOffset 120 gives
        // 35 ≥ 30, so all 60 seconds are credited. With only 20, nothing is credited. At
        // timeOffset 0 this block just sets the first window's start.
        if ((timeOffset % CHECK_TIME_PERIOD == 0)) {//每一個週期的開始秒數,要紀錄一下
            if (currRecordData.isSuccess) {
                currRecordData.successCumulativeSec += (timeOffset - currRecordData.checkStartTime);//120-60
            }
            currRecordData.isSuccess = false;
            currRecordData.userSuccessSecond = 0;//防止每一秒達成的狀況下使用
            currRecordData.checkStartTime = timeOffset;
        }
        // The last timeOffset seen for this loop becomes its duration for getTotalDuration and
        // generateRecordFitData.
        currRecordData.duration = timeOffset;
        // The action stays active until the offset equals the set duration or, when a distance
        // target is set, until that distance is reached.
        if (timeOffset != duration
                && !(distance >= this.distance && this.distance > 0)) {

            //照理setTrainDataCallback 永遠會运作 不會是Null
            if (timeOffset > 0
                    && this.ftpConStart >= 0
                    && this.ftpConEnd >= 0
                    && timeOffset % CHECK_SEND_POWER_TIME_PERIOD_S == 0) {
                sendConPower(timeOffset,distance, userData);
            }
            return Status.continueAction;
        }

        //如果是最後階段,未滿一個週期,一樣進來計算
        long intervalSec = timeOffset - currRecordData.checkStartTime;
        // A short tail counts only if every sample in it met every target. Example: start 60, end
        // 75, 15 of 15 samples achieved gives +15; 14 of 15 gives +0.
        if(intervalSec!=0 && intervalSec < USER_SUCCES_TIME_S_IN_MIN){
            if(currRecordData.userSuccessSecond == intervalSec) {
                currRecordData.successCumulativeSec += currRecordData.userSuccessSecond;
            }
        }else if(intervalSec!=0 && intervalSec >=USER_SUCCES_TIME_S_IN_MIN ){
            if(currRecordData.isSuccess){
                currRecordData.successCumulativeSec += (timeOffset - currRecordData.checkStartTime);
            }
        }

        return Status.finishAction;
    }
    /**
     * The signed counter counts consecutive out-of-range samples as negative values and
     * consecutive in-range samples as positive values. A sample that breaks a streak resets it to
     * 0. Example: ten misses from 0 reach -10 and raise one alert. Later misses add nothing
     * because the type stays in the set. After that, the first hit only returns the counter to 0,
     * so recovery is sent on the eleventh consecutive hit.
     */
    private long checkAlert(Set<AlertValueType> existAlertTypeSet,
                             ArrayList<AlertValueType> reachList,ArrayList<AlertNotReachData> notReachList,
                             AlertValueType checkAlertType,
                             boolean isSuit,long matchTimeSecond,int targetVlaueMin,int tarVlaueMax)
    {
        long timeSec =0;
        if ( !isSuit){
            if(matchTimeSecond<=0){
                timeSec = (matchTimeSecond-1);
            }
            if(timeSec <=TRAINING_WARNING_NOT_REACH_TIME_S && !existAlertTypeSet.contains(checkAlertType)){
                AlertNotReachData notReachData=new AlertNotReachData();
                notReachData.alertValueType = checkAlertType;
                notReachData.maxValue = tarVlaueMax;
                notReachData.minValue = targetVlaueMin;

                notReachList.add(notReachData);
                existAlertTypeSet.add(checkAlertType);
            }
        }else{
            if(matchTimeSecond >=0){
                timeSec = (matchTimeSecond+1);
            }
            if(timeSec == TRAINING_WARNING_REACH_TIME_S && existAlertTypeSet.contains(checkAlertType)){
                reachList.add(checkAlertType);
                existAlertTypeSet.remove(checkAlertType);
            }
        }
        return timeSec;
    }

    /**
     * Non-negative limits are percentages of changeBase whenever changeBase is non-negative.
     * Example: limits 90 and 110 with FTP 200 become 180 and 220, and a reading of 210 passes.
     * Negative sentinels are never scaled.
     */
    private boolean checkValue(double realValue, int maxValue, int minValue, double changeBase) {
        /*change percent to real value*/
        if (maxValue >= 0 && changeBase >= 0)
            maxValue = Math.round((float) ((maxValue / 100.0) * changeBase));

        if (minValue >= 0 && changeBase >=0)
            minValue = Math.round((float) ((minValue / 100.0) * changeBase));


        if (maxValue == VALUE_NOT_ASSIGN && minValue == VALUE_NOT_ASSIGN)
            return true;

        if (maxValue == VALUE_MAX && minValue == VALUE_MAX)
            return true;

        // Only an upper limit is set, so the reading must be strictly below it.
        if (minValue == VALUE_NOT_ASSIGN && maxValue > 0)
            return realValue < maxValue;

        // Only a lower limit is set, so the reading must be strictly above it.
        if (maxValue == VALUE_NOT_ASSIGN && minValue > 0)
            return realValue > minValue;

        // VALUE_MAX as the upper limit leaves the range open above.
        if (maxValue == VALUE_MAX)
            maxValue = Integer.MAX_VALUE;

        return realValue <= maxValue && realValue >= minValue;

    }

    /**
     * 依距離或時間的比例計算目前的目標功率並通知
     * @param timeOffset
     */
    private void sendConPower(long timeOffset,double distance,UserData userData){
        // Ramp endpoints are FTP percentages. The ramp position is the fraction of the distance
        // covered when a distance is set, and otherwise the fraction of the duration elapsed.
        int differencenVal = this.ftpConEnd - this.ftpConStart;
        float timePercentage = 0;
        if (this.distance >0){
            timePercentage = (float) (distance / this.distance);
        }else{
            timePercentage = (float) (((double) timeOffset / (double) this.duration));
        }
        int sendConPower = 0;

        // Example: start 80, end 120, halfway gives 80 + (int)(40 × 0.5) = 100%. A falling ramp
        // from 120 to 80 gives 120 - 20 = 100%. The int cast truncates the step.
        if (differencenVal >= 0) {
            sendConPower = this.ftpConStart + (int)(differencenVal * timePercentage);
        }
        else if (differencenVal < 0) {
            sendConPower = this.ftpConStart - (int)(Math.abs(differencenVal) * timePercentage);
        }

        //搜尋每次改變FTP 很有可能會使用者在訓練期間改了FTP值 這個值是動態的
        float realPercent = (float)sendConPower / 100.0F;
        // Example: 100% of a current FTP of 250 gives 250 watts. Math.floor drops any fraction.
        int relizaValue = (int)Math.floor(userData.getCalculatorFTP() * realPercent);
        m_TrainDataChangeCallback.powerChange(relizaValue);
    }

    /**
     * The first call caches the result. Later changes to ftpMin, ftpConStart or ftpConEnd are not
     * picked up. For a ramp, the lower endpoint is the minimum whichever way the ramp runs.
     */
    public int getCheckFTPValueMin(){
        if (checkFTPValueMin !=null)return checkFTPValueMin;
        if(this.ftpConStart>=0 && this.ftpConEnd>=0){
            if(this.ftpConStart >= this.ftpConEnd){
                checkFTPValueMin = this.ftpConEnd;
            }else{
                checkFTPValueMin = this.ftpConStart;
            }
        }else{
            checkFTPValueMin = this.ftpMin;
        }
        return checkFTPValueMin;
    }

    /**
     * Cached the same way as the minimum. For a ramp it returns the higher endpoint, so a falling
     * ramp is still checked as one range.
     */
    public int getCheckFTPValueMax(){
        if (checkFTPValueMax !=null)return checkFTPValueMax;
        if(this.ftpConStart>=0 && this.ftpConEnd>=0){
            if(this.ftpConStart < this.ftpConEnd){
                checkFTPValueMax = this.ftpConEnd;
            }else{
                checkFTPValueMax = this.ftpConStart;
            }
        }else{
            checkFTPValueMax = this.ftpMax;
        }
        return checkFTPValueMax;
    }

    /**
     * 所有圈數的時間合計
     * @return
     */
    protected long getTotalDuration(){
        // Adds the last timeOffset recorded for each loop, and a loop that never ran adds 0.
        long totalDuration=0;
        for(RecordData recordData : m_RecordDataArray){
            totalDuration+=recordData.duration;
        }
        return  totalDuration;
    }
    protected int getTotalsuccessCumulativeSec(){
        int totalSuccess=0;
        for(RecordData recordData : m_RecordDataArray){
            totalSuccess+= recordData.successCumulativeSec;
        }
        return totalSuccess;
    }

    /**
     * 是否有設定時間
     * @return
     */
    public boolean hasDuration(){
        return this.duration >0;
    }

    /**
     * 是否有設定距離
     * @return
     */
    public boolean hasDistance(){
        return this.distance >0;
    }

    /**
     * Copies the configured targets as entered, so percentage values stay as percentages. Only the
     * duration is specific to the given loop.
     */
    protected TrainingRecordFitData generateRecordFitData(int trainStepLoopIndex){
        TrainingRecordFitData trainingRecordFitData=new TrainingRecordFitData();
        //額外加入標題
        //基本資料存取下來
        trainingRecordFitData.stepName = this.title;
        trainingRecordFitData.ftpMin = this.ftpMin;
        trainingRecordFitData.ftpMax =this.ftpMax;
        trainingRecordFitData.hrmMin =this.hrmMin;
        trainingRecordFitData.hrmMax =this.hrmMax;
        trainingRecordFitData.rpmMin =this.rpmMin;
        trainingRecordFitData.rpmMax =this.rpmMax;
        trainingRecordFitData.spdMin =this.spdMin;
        trainingRecordFitData.spdMax =this.spdMax;
        trainingRecordFitData.gear =this.gear;
        trainingRecordFitData.distanceM =this.distance;
        //這個荷重時間
        trainingRecordFitData.durationS  = m_RecordDataArray[trainStepLoopIndex].duration;
        return trainingRecordFitData;
    }
}
