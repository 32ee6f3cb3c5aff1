package com.belleria.workoutplus.go;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.google.android.libraries.maps.OnMapReadyCallback;
import com.belleria.sportmanager.datamanager.ActivityRecordService;
import com.belleria.sportmanager.datamanager.datamodel.FieldData;
import com.belleria.sportmanager.datamanager.datamodel.RouteData;
import com.belleria.workoutplus.adapter.DashboardAdapter;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.Step;
import com.belleria.workoutplus.data.target.Target;
import com.belleria.workoutplus.data.target.TargetType;
import com.belleria.workoutplus.device.DeviceSharedPreferences;
import com.belleria.workoutplus.event.WaitingRoomFragment;
import com.belleria.workoutplus.ride.DialogSetGoalFragment;
import com.belleria.workoutplus.ride.RideManager;
import com.belleria.workoutplus.route.Map;
import com.belleria.workoutplus.view.MyAppActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GoActivity extends MyAppActivity
                         implements
                         View.OnClickListener,
                         OnMapReadyCallback,
                         DashboardAdapter.OnScopeClickListener,
                         WaitingRoomFragment.WaitingRoomCallback,
                         DialogSetGoalFragment.SetGoalListener
{
    public static final String TAG = GoActivity.class.getSimpleName();

    /**
     * Delay in milliseconds before the handler message that is sent when a press-and-hold ends.
     */
    private long mDragDashboardCOLLAPSEDTimer;

    private Handler mHandler = null;

    private MyCountDownTimer mCountDownTimer;

    private ControlMode mControlMode;

    private ActivityRecordService mRecordService;

    private RouteData mRouteData;

    private Map map;

    /******* For shared Ride start **************/
    View viewResistance;
    View viewTargetpower;
    View viewRideSlope;
    /**************************/

    View viewDashboardStep;

    private LinearLayout mlayoutDec;
    private LinearLayout mlayoutInc;
    private LinearLayout mlayoutDec_Load;
    private LinearLayout mlayoutInc_Load;
    private LinearLayout mlayoutDec_Resistance;
    private LinearLayout mlayoutInc_Resistance;

    public enum ChallengeStatus{
        NONE,
        WIN,
        LOSE
    }

    private ChallengeStatus mChallengeStatus = ChallengeStatus.NONE;

    public static enum GoType {
        FreeRide,
        Plan,
        Route
    }

    private GoType mGoType = GoType.FreeRide;
    private Object mobjLock;

    /**
     * Set true once the parsed route data is in place; guarded by mobjLock.
     */
    private boolean mbGetRouteData;

    private boolean mbBindRecordService = false;
    private int mState;

    public enum ChallengeMode {
        OFF,
        ON
    }

    public enum RideMode {
        Personal,
        Team
    }

    public enum ControlMode {
        ERG,
        Slope,
        Resistance,
        Step

    }
    public void setDashboardFreeRideMode(String text){

    }

    private void setChallengeStatus(float myLapPercent, float opponentLapPercent){
        boolean dataChanged;
        // A tie counts as a win. The message is refreshed on every call, but the animation plays
        // only when the status changes.
        if(myLapPercent >= opponentLapPercent){
            dataChanged = (mChallengeStatus != ChallengeStatus.WIN);
            mChallengeStatus = ChallengeStatus.WIN;
        }else {
            dataChanged = (mChallengeStatus != ChallengeStatus.LOSE);
            mChallengeStatus = ChallengeStatus.LOSE;
        }
        // The ordinal is passed on (NONE 0, WIN 1, LOSE 2), so reordering the enum changes what is
        // shown.
        showChallengeMessage(mChallengeStatus.ordinal());
        if(dataChanged){
            showChallengeAnimation(mChallengeStatus.ordinal());
        }
    }

    /**
     * Each mode shows exactly one of the four control views, and views not yet assigned are
     * skipped.
     */
    private void setControlMode(ControlMode mode){
        this.mControlMode = mode;
        if (mControlMode == ControlMode.ERG) {
            if (viewTargetpower != null)
                viewTargetpower.setVisibility(View.VISIBLE);
            if (viewRideSlope != null)
                viewRideSlope.setVisibility(View.GONE);
            if (viewResistance != null)
                viewResistance.setVisibility(View.GONE);
            if(viewDashboardStep != null)
                viewDashboardStep.setVisibility(View.GONE);

        }else if (mControlMode == ControlMode.Slope) {
            if (viewTargetpower != null)
                viewTargetpower.setVisibility(View.GONE);
            if (viewRideSlope != null)
                viewRideSlope.setVisibility(View.VISIBLE);
            if (viewResistance != null)
                viewResistance.setVisibility(View.GONE);
            if(viewDashboardStep != null)
                viewDashboardStep.setVisibility(View.GONE);

        }else if (mControlMode == ControlMode.Resistance) {
            if (viewTargetpower != null)
                viewTargetpower.setVisibility(View.GONE);
            if (viewRideSlope != null)
                viewRideSlope.setVisibility(View.GONE);
            if (viewResistance != null)
                viewResistance.setVisibility(View.VISIBLE);
            if(viewDashboardStep != null)
                viewDashboardStep.setVisibility(View.GONE);

        }else if (mControlMode == ControlMode.Step) {
            if (viewTargetpower != null)
                viewTargetpower.setVisibility(View.GONE);
            if (viewRideSlope != null)
                viewRideSlope.setVisibility(View.GONE);
            if (viewResistance != null)
                viewResistance.setVisibility(View.GONE);
            if(viewDashboardStep != null)
                viewDashboardStep.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Only the list constructor sets viewLists, and every override dereferences it.
     */
    private class MyPagerAdapter extends PagerAdapter {
        private ArrayList<View> viewLists;

        public MyPagerAdapter() {

        }

        public MyPagerAdapter(ArrayList<View> viewLists) {
            this.viewLists = viewLists;
        }

        @Override
        public int getCount() {

            return viewLists.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewLists.get(position));
            return viewLists.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(viewLists.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, which is why an identity
            // comparison is enough.
            return view == object;
        }
    }

    class DashboardHeight{
        public float container1_height;
        public float container2_height;
        public float mapContainer_height;
        public float rowheight_chart;
        public float rowheight;
    }

    /**
     * Order matters here. cancel stops further ticks before setValue pushes the last stepped value
     * to the service. Clearing the field makes a second call do nothing. mHandler must be set
     * whenever a timer exists.
     */
    private void cancelCountDownTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer.setValue();
            mCountDownTimer = null;
            Log.d("MyCountDownTimer", "cancel");
            // Message 0 is sent after mDragDashboardCOLLAPSEDTimer milliseconds, and only when a
            // hold was actually in progress.
            mHandler.sendEmptyMessageDelayed(0,mDragDashboardCOLLAPSEDTimer);
        }
    }

    enum ActionType{
        Increase,
        Decrease
    }

    enum ClickMode{
        Short,
        Long
    }

    /**
     * A long press steps by 1 and a short press by 10. A result outside 0..2000 returns -1 instead
     * of being clamped, so 1995 increased by a short press gives 2005 and therefore -1.
     */
    private int calculationPower(ClickMode clickmode, ActionType actiontype, int target) {
        int ticks;
        if(clickmode == ClickMode.Long){
            ticks = 1;
        }else{
            ticks = 10;
        }

        if(actiontype == ActionType.Decrease){
            target -= ticks;
        }else if(actiontype == ActionType.Increase){
            target += ticks;
        }

        // 檢查數值是否有超過最大值或最小值的範圍
        if   (target >= 0 && target <= 2000){
            return target;
        }else{
            return -1;
        }
    }

    private float calculationSlope(ActionType actiontype, float target) {
        if(actiontype == ActionType.Decrease){
            target -= 0.1f;
        }else if(actiontype == ActionType.Increase){
            target += 0.1f;
        }

        if(target < 0 || target > 25){
            return -1;
        }
        // Rounding to one decimal removes float drift from repeated 0.1 steps, so 2.3000002
        // becomes 2.3. Decreasing 0 gives -0.1, which returns -1.
        return (float) ((Math.round(target * 10D)) / 10D);
    }

    private int calculationResistance(ActionType resistanceaction, int target) {
        if(resistanceaction == ActionType.Decrease){
            target -= 1;
        }else if(resistanceaction == ActionType.Increase){
            target += 1;
        }

        // The range is 0..100 inclusive, and stepping beyond either end returns -1.
        if(target < 0 || target > 100){
            return -1;
        }
        return target;
    }

    private class SetRouteDataTask extends AsyncTask<Void, Void, Void> {
        String routeId;
        List<HashMap<String ,String>> vertices;

        /**
         * Must be called before execute, and vertices must not be null.
         */
        public void setData(String routeId, List<HashMap<String ,String>> vertices) {
            this.routeId = routeId;
            this.vertices = vertices;
        }

        /**
         * Every vertex map needs "lat", "lng" and "alt" as numeric strings. A missing key or
         * unparsable text throws out of the task. Altitude is narrowed to float.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "SetRouteDataTask start!");

            RouteData routeData = new RouteData();
            routeData.id = routeId;
            for (HashMap<String ,String> ver : vertices) {
                double lat, lng, alt;
                lat = Double.parseDouble(ver.get("lat"));
                lng = Double.parseDouble(ver.get("lng"));
                alt = Double.parseDouble(ver.get("alt"));
                routeData.addVertexPos(lat, lng);
                routeData.addVertexAltM((float) alt);
            }

            // Assigned on the worker thread. onPostExecute runs on the UI thread afterwards, and
            // only then is the data marked as ready.
            mRouteData = routeData;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d(TAG, "SetRouteDataTask end notify!");

            setAltChart(null, null, null);

            // The ready flag is set and notifyAll is issued under the same lock, so a thread
            // waiting on mobjLock sees mbGetRouteData true when it wakes. mobjLock must be
            // non-null before the task runs.
            synchronized (mobjLock) {
                mbGetRouteData = true;
                showProgress(false);
                try {
                    mobjLock.notifyAll();
                } catch (IllegalMonitorStateException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }
    }

    /**
     * Matches the first 8 characters ignoring case, so "noza-one xyz" matches and any name shorter
     * than 8 does not.
     */
    private boolean isTrainerNozaOne() {
        String name = DeviceSharedPreferences.readTrainer(this).name;
        return (name != null &&
                name.regionMatches(true, 0, "Noza-One", 0, 8));
    }

    /**
     * The ride is paused first, and the dialog cannot be dismissed by back or an outside touch, so
     * finishSetGoal is the path that resumes it.
     */
    private void onSetGoal() {
        pause();

        DialogSetGoalFragment dialogFragment = DialogSetGoalFragment.newInstance();
        dialogFragment.setCancelable(false);
        dialogFragment.show(getSupportFragmentManager(), DialogSetGoalFragment.TAG);
    }

    @Override
    public void finishSetGoal() {
        resume();
    }


    private void checkTarget(FieldData fieldData){
        RideManager rideManager = RideManager.getInstance();
        if(rideManager.isNullTarget())return;

        Target target = rideManager.getCurrentTarget();


        TargetType targetType = target.getTargetType();

        // An offset of -1 means it has not been captured yet. The first call records the current
        // total, so progress counts from when the target was set. Other target types record
        // nothing and fall through both switches.
        if(target.getOffsetValue()==-1D){
            Log.d("Target","checkTarget set OffsetValue");
            switch (targetType){
                case DISTANCE:
                    target.setOffsetValue(fieldData.totalDistM);
                    break;
                case CALORIES:
                    target.setOffsetValue(fieldData.totalKilocalorie);
                    break;
                case TIME_Min:
                    target.setOffsetValue(fieldData.timerTimeMS);
                    break;
            }
            Log.d("Target"," OffsetValue:"+target.getOffsetValue());
        }

        Math.round(fieldData.timerTimeMS / 1000D);

        double tripValue = 0D;

        switch (targetType){
            case DISTANCE:

                tripValue = fieldData.totalDistM;

                if(target.getOffsetValue()!=-1D){
                    tripValue -= target.getOffsetValue();
                }

                // The target counts as finished only when the trip value exceeds it; an exact
                // match reports 100 percent through the update path. For example, a 5000 m target
                // with 1250 m covered gives 25 percent and 1 km completed.
                if (tripValue > target.getTargetValue()) {
                    rideManager.setTargetPercent(100);
                    rideManager.setTargetCompleted(0);
                    rideManager.notifyTargetFinished();
                }else{
                    rideManager.setTargetPercent((int) ((tripValue / (float) target.getTargetValue()) * 100));
                    rideManager.setTargetCompleted((int) (tripValue/1000D));
                    rideManager.notifyTargetUpdate();
                }
                break;
            case CALORIES:
                double triPCal = fieldData.totalKilocalorie;

                if(target.getOffsetValue()!=-1D){
                    triPCal -= target.getOffsetValue();
                }

                if (triPCal > target.getTargetValue()) {
                    rideManager.setTargetPercent(100);
                    rideManager.setTargetCompleted(0);
                    rideManager.notifyTargetFinished();
                }else{
                    rideManager.setTargetPercent((int) ((triPCal / (float) target.getTargetValue()) * 100));
                    rideManager.setTargetCompleted((int) (triPCal));
                    rideManager.notifyTargetUpdate();
                }
                break;
            case TIME_Min:

                double TimerTime = fieldData.timerTimeMS;

                if(target.getOffsetValue()!=-1D){
                    TimerTime -= target.getOffsetValue();
                }

                // Time is compared in milliseconds, so the target value must be in the same unit.
                // Completed time is reported in whole minutes, so 150000 ms gives 2.
                if (TimerTime > target.getTargetValue()) {
                    rideManager.setTargetPercent(100);
                    rideManager.setTargetCompleted(0);
                    rideManager.notifyTargetFinished();
                }else{
                    rideManager.setTargetPercent((int) ((TimerTime / (float) target.getTargetValue()) * 100));
                    rideManager.setTargetCompleted((int) (TimerTime/1000D/60D));
                    rideManager.notifyTargetUpdate();
                }
                break;
        }
    }

    private class MyCountDownTimer extends CountDownTimer{

        private int gap = 10;
        private int times = 0;
        private int powerValue = -1;
        private float slopeValue = -1;
        private int resistanceValue = -1;
        /**
         * Kept here because CountDownTimer does not expose its interval to onTick.
         */
        private long countdownInterval;

        private long millisExpired = 0;
        private View view;

        public MyCountDownTimer(long millisInFuture, long countDownInterval, View addview) {
            super(millisInFuture, countDownInterval);
            countdownInterval = countDownInterval;
            view = addview;

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Elapsed time is summed from the fixed interval on every tick instead of being taken
            // from millisUntilFinished, so it counts only the ticks actually delivered.
            millisExpired += countdownInterval;

            times += 1;
            // gap is the number of ticks between value steps, and it shrinks the longer the button
            // is held. With a 100 ms interval the value steps once a second for the first 5 s,
            // then every 0.8 s, 0.6 s and 0.4 s, and on every tick after 10 s.
            if (times == gap) {
                refresh();
                times = 0;
                // At exactly 7000, 9000 or 10000 ms no branch matches, so the previous gap is kept
                // for one more round.
                if(millisExpired <= 5000){
                    gap = 10;
                }else if (millisExpired > 5000 && millisExpired < 7000){
                    gap = 8;
                }else if (millisExpired > 7000 && millisExpired < 9000){
                    gap = 6;
                }else if (millisExpired > 9000 && millisExpired < 10000){
                    gap = 4;
                }else if (millisExpired > 10000){
                    gap = 1;
                }
            }
        }

        /**
         * Sends the value reached during the hold to the record service once, when the hold ends;
         * refresh only calls the local setters. Power applies in FreeRide and Plan, slope uses a
         * different service call per mode, and resistance applies only in FreeRide.
         */
        public void setValue(){

            if((mGoType == GoType.FreeRide || mGoType == GoType.Plan ) && (view == mlayoutDec || view == mlayoutInc )){
                if (mState != 0 && mbBindRecordService) {
                    mRecordService.setNozaResistanceByPower(powerValue);
                    Log.d(TAG, "setNozaResistanceByPower");
                }
            }

            if(mGoType == GoType.FreeRide){
                if((view == mlayoutDec_Load || view == mlayoutInc_Load )){
                    if (mState != 0 && mbBindRecordService) {
                        mRecordService.setNozaFreeRideSlope(slopeValue);
                        Log.d(TAG, "setNozaFreeRideSlope");
                    }
                }

                if((view == mlayoutDec_Resistance || view == mlayoutInc_Resistance )){
                    if (mState != 0 && mbBindRecordService) {
                        mRecordService.setResistance(resistanceValue);
                        Log.d(TAG, "setResistance");
                    }
                }
            }

            if(mGoType == GoType.Plan){
                if((view == mlayoutDec_Load || view == mlayoutInc_Load)){
                    if (mState != 0 && mbBindRecordService) {
                        mRecordService.setTrainSlope(slopeValue);
                        Log.d(TAG, "setTrainSlope");
                    }
                }
            }

        }

        /**
         * A field still at -1 has not been read yet, so the first step starts from the service's
         * current value. -1 lies outside every accepted range, so it cannot collide with a real
         * value.
         */
        private void refresh() {
            if((mGoType == GoType.FreeRide || mGoType == GoType.Plan ) && (view == mlayoutDec || view == mlayoutInc )){
                if (mState != 0 && mbBindRecordService) {
                    if (powerValue == -1)
                        powerValue = mRecordService.getNozaResistanceByPower();

                    int targetPower = -1;

                    if(view == mlayoutDec){
                        targetPower = calculationPower(ClickMode.Long, ActionType.Decrease, powerValue);
                    }else if(view == mlayoutInc){
                        targetPower = calculationPower(ClickMode.Long, ActionType.Increase, powerValue);
                    }

                    // At a range limit the step is dropped and the value stays where it is, so
                    // holding at 2000 keeps it at 2000.
                    if(targetPower == -1)return;

                    powerValue = targetPower;
                    setTargetpower(targetPower);
                }
            }

            if(mGoType == GoType.FreeRide){
                if((view == mlayoutDec_Load || view == mlayoutInc_Load )){
                    if (mState != 0 && mbBindRecordService) {
                        if (slopeValue == -1)
                            slopeValue = mRecordService.getNozaFreeRideSlope();

                        float targetSlope = -1;

                        if(view == mlayoutDec_Load){
                            targetSlope = calculationSlope(ActionType.Decrease, slopeValue);
                        }else if(view == mlayoutInc_Load){
                            targetSlope = calculationSlope(ActionType.Increase, slopeValue);
                        }

                        if(targetSlope == -1) return;
                        slopeValue = targetSlope;
                        setRideSlope(targetSlope);
                    }
                }

                if((view == mlayoutDec_Resistance || view == mlayoutInc_Resistance )){
                    if (mState != 0 && mbBindRecordService) {
                        if (resistanceValue == -1)
                            resistanceValue = mRecordService.getResistanceValue();

                        int targetResistance = -1;

                        if(view == mlayoutDec_Resistance){
                            targetResistance = calculationResistance(ActionType.Decrease, resistanceValue);
                        }else if(view == mlayoutInc_Resistance){
                            targetResistance = calculationResistance(ActionType.Increase, resistanceValue);
                        }

                        if(targetResistance == -1) return;
                        resistanceValue = targetResistance;
                        setResistance(targetResistance);
                    }
                }
            }

            if(mGoType == GoType.Plan){
                if((view == mlayoutDec_Load || view == mlayoutInc_Load )){
                    if (mState != 0 && mbBindRecordService) {
                        if (slopeValue == -1)
                            slopeValue = mRecordService.getTrainSlope();

                        float targetSlope = -1;

                        if(view == mlayoutDec_Load){
                            targetSlope = calculationSlope(ActionType.Decrease, slopeValue);
                        }else if(view == mlayoutInc_Load){
                            targetSlope = calculationSlope(ActionType.Increase, slopeValue);
                        }

                        if(targetSlope == -1) return;
                        slopeValue = targetSlope;
                        setRideSlope(targetSlope);
                    }
                }
            }

        }

        @Override
        public void onFinish() {

        }
    }
}
