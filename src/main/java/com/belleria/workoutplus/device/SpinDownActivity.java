/*
 * Runs a trainer spin-down calibration screen. A timed sequence raises the displayed target speed
 * through three stages and then asks BLEGateway to start calibration. Two listeners feed live
 * speed and calibration messages back into the views. One main-thread Handler runs the stage timer
 * and every animation, and each repeating loop is kept in a Runnable field whose null value means
 * stopped. Progress is read back from the views themselves: the target-speed text picks the next
 * stage, and step-label colours decide whether the wheel animation or step 2 may begin.
 */
package com.belleria.workoutplus.device;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belleria.sportmanager.ble.BLEGateway;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.view.MyAppActivity;

/**
 * Listener callbacks post their view work through runOnUiThread, and onDestroy cancels the stage
 * timer and the three looping animations.
 */
public class SpinDownActivity extends MyAppActivity {

    private static final String TAG = "Tool_SpinDownActivity";

    private TextView mTargetSpeedTitle;
    private TextView mCurrentSpeedTitle;
    private TextView mTargetSpeedValue;
    private TextView mCurrentSpeedValue;
    private TextView mTargetSpeedUnit;
    private TextView mCurrentSpeedUnit;
    private ImageView mSpinDownWheel;
    private ImageView mSpinDownSign;
    private View mSpinDownStatus;
    private TextView mSpinDownResultThisTime;
    private TextView mSpinDownStep1;
    private TextView mSpinDownStep2;
    private TextView mSpinDownStep3;
    private TextView mSpinDownReset;

    /**
     * Created in init, so the null checks in the start and stop helpers only matter for calls made
     * before init has run.
     */
    private Handler mHandler = null;

    /**
     * Delays in milliseconds between stage changes: 10 s to the first change, 10 s to the second,
     * then 10 s more before calibration is requested, about 30 s after init.
     */
    private final int WormUpTime1 = 10 * 1000, WormUpTime2 = 10 * 1000, WormUpTime3 = 10 * 1000;
    /**
     * The runnable finds the current stage by matching the target TextView text against these
     * numbers as strings, so any other text ends the sequence without action.
     */
    private final int WormUpTargetSpeed1 = 10, WormUpTargetSpeed2 = 20, WormUpTargetSpeed3 = 30;
    private Runnable mWormUpRefresh = null;

    /**
     * Full grow-and-shrink period: 400 ms growing, with the shrink queued at 425 ms.
     */
    private final int TargetSpeedAnimationInterval = 800;
    private Runnable mSpinDownAnimation = null;
    /**
     * About six wheel frames per second.
     */
    private int SpinDownFrameDuration = 167;
    private Runnable mArrowAnimation = null;
    /**
     * Each arrow cycle shrinks for 950 ms, restores from 975 ms to 1925 ms, and the next cycle
     * starts at 1950 ms.
     */
    private int ArrowAnimationInterval = 1900;
    private Runnable mStepAnimation = null;
    /**
     * Each step cycle is 650 ms up, restores from 675 ms to 1325 ms, and repeats at 1400 ms.
     */
    private int StepAnimationInterval = 1000 + 300;

    /**
     * These exact objects are set on the wheel view and compared with equals to pick the other
     * frame.
     */
    private Drawable mWheel1, mWheel2;

    /**
     * Written on the calibration callback thread before the UI runnable that reads it is posted.
     */
    private boolean mbSpinDownCalibrationSuccess = false;
    private double mSpinDownTime = 0.0;

    private Resources mResources;

    /**
     * Kept so showResultPane and onDestroy can unregister the same instance.
     */
    private BLEGateway.Listener mBLEGatewayListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede every findViewById call below.
        setContentView(R.layout.activity_spindown);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // The view fields must be filled before init, which uses them.
        findContentView();
        init();
    }

    @Override
    protected void onDestroy() {

        // Cancels any pending stage change so calibration is not requested after the screen
        // closes.
        if (null != mHandler && null != mWormUpRefresh)
            mHandler.removeCallbacks(mWormUpRefresh);

        BLEGateway.unregisterListener(mBLEGatewayListener);
        BLEGateway.unregisterCalibrationListener();

        // The loops re-post themselves and hold the views, so they must be removed here.
        stopSpinDownAnimation();

        stopArrowAnimation();

        stopStepAnimation();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar up arrow acts like back, and the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    private void findContentView() {
        mTargetSpeedTitle = findViewById(R.id.TargetSpeedTitle);
        mCurrentSpeedTitle = findViewById(R.id.CurrentSpeedTitle);
        mTargetSpeedValue = findViewById(R.id.TargetSpeedValue);
        mCurrentSpeedValue = findViewById(R.id.CurrentSpeedValue);
        mTargetSpeedUnit = findViewById(R.id.TargetSpeedUnit);
        mCurrentSpeedUnit = findViewById(R.id.CurrentSpeedUnit);
        mSpinDownWheel = findViewById(R.id.SpinDownWheel);
        mSpinDownSign = findViewById(R.id.SpinDownSign);
        mSpinDownStatus = findViewById(R.id.SpinDownStatus);
        mSpinDownResultThisTime = findViewById(R.id.SpinDownResultThisTime);
        mSpinDownStep1 = findViewById(R.id.SpinDownStep1);
        mSpinDownStep2 = findViewById(R.id.SpinDownStep2);
        mSpinDownStep3 = findViewById(R.id.SpinDownStep3);
        mSpinDownReset = findViewById(R.id.SpinDownReset);
    }

    private void init() {

        Log.v(TAG, "[init]");

        // Created on the main thread, so every posted runnable touches views safely; it must exist
        // before startCalibrationProcedure and startArrowAnimation post to it.
        mHandler = new Handler();

        mBLEGatewayListener = new MyBLEGatewayListener();
        // Registered before the stages start, so the current speed shows while the target climbs.
        BLEGateway.registerListener(mBLEGatewayListener);

        startCalibrationProcedure();

        mResources = getResources();

        TextView tvToolbarTitle = findViewById(R.id.tvToolbarTitle);
        tvToolbarTitle.setText(R.string.MyDevice_Title_Trainer_SpinDown);

        // Converts 100 sp to pixels: at scale 2.0 this gives 200 px for the unit views and 80 px
        // for the value views.
        float scale = mResources.getDisplayMetrics().scaledDensity;
        int TextView100SP = (int) (100 * scale);

        TextView TargetSpeedUnit = findViewById(R.id.TargetSpeedValue);
        TargetSpeedUnit.setWidth((int) (TextView100SP / 2.5));
        TargetSpeedUnit = findViewById(R.id.TargetSpeedUnit);
        TargetSpeedUnit.setWidth(TextView100SP); // 100 SP
        TargetSpeedUnit = findViewById(R.id.CurrentSpeedValue);
        TargetSpeedUnit.setWidth((int) (TextView100SP / 2.5));
        TargetSpeedUnit = findViewById(R.id.CurrentSpeedUnit);
        TargetSpeedUnit.setWidth(TextView100SP); // 100 SP

        // Circled digits number the three step labels.
        mSpinDownStep1.setText("⓵ " + mResources.getString(R.string.MyDevice_SpinDown_Start));
        mSpinDownStep2.setText("⓶ " + mResources.getString(R.string.MyDevice_SpinDown_Stop));
        mSpinDownStep3.setText("⓷ " + mResources.getString(R.string.MyDevice_SpinDown_Result));
        mSpinDownReset.setText("PS. " + mResources.getString(R.string.MyDevice_SpinDown_Reset));

        // Only steps 1 and 2 pulse, so only they get a horizontal pivot of 100 px for the scale
        // animation.
        mSpinDownStep1.setPivotX(100);
        mSpinDownStep2.setPivotX(100);

        mWheel1 = mResources.getDrawable(R.drawable.icon_spindowntime_go_01);
        mWheel2 = mResources.getDrawable(R.drawable.icon_spindowntime_go_02);

        // Starts with the sign pulsing, the wheel visible, and step 1 blue and pulsing.
        startArrowAnimation();
        hideResultPane();

        highlightCurrentStep(1);
    }

    private void startCalibrationProcedure() {
        // Sets stage one's text, which the runnable reads to decide what follows.
        mTargetSpeedValue.setText(String.valueOf(WormUpTargetSpeed1));
        mWormUpRefresh = new Runnable() {
            @Override
            public void run() {
                if (mTargetSpeedValue.getText().equals(String.valueOf(WormUpTargetSpeed1))) {
                    changeTargetSpeedWithAnimation(String.valueOf(WormUpTargetSpeed2));
                    // Re-posts itself, so the next run sees the new text and moves on one stage.
                    mHandler.postDelayed(mWormUpRefresh, WormUpTime1);
                } else if (mTargetSpeedValue.getText().equals(String.valueOf(WormUpTargetSpeed2))) {
                    changeTargetSpeedWithAnimation(String.valueOf(WormUpTargetSpeed3));
                    mHandler.postDelayed(mWormUpRefresh, WormUpTime2);
                } else if (mTargetSpeedValue.getText().equals(String.valueOf(WormUpTargetSpeed3))) {
                    // The last stage does not re-post, which ends the timer; later target changes
                    // come from MyCalibrationListener.
                    BLEGateway.startTrainerSpinDownCalibration(new MyCalibrationListener());
                }
            }
        };
        mHandler.postDelayed(mWormUpRefresh, WormUpTime1);
    }

    private void changeTargetSpeedWithAnimation(String targetSpeed) {
        // The text changes at once, and the pulse only draws attention to it.
        mTargetSpeedValue.setText(targetSpeed);

        if (null != mHandler) {
            // Grows to 3.2x over 400 ms; the shrink is queued at 425 ms so it starts after the
            // growth ends.
            mTargetSpeedValue.animate().scaleX(3.2f).scaleY(3.2f).setDuration(TargetSpeedAnimationInterval / 2);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTargetSpeedValue.animate().scaleX(1.0f).scaleY(1.0f).setDuration(TargetSpeedAnimationInterval / 2);
                }
            }, TargetSpeedAnimationInterval / 2 + 25);
        }
    }

    private void startSpinDownAnimation() {
        // Without the null check a second call would run two interleaved frame loops.
        if (null != mHandler && null == mSpinDownAnimation) {
            mSpinDownAnimation = new Runnable() {
                @Override
                public void run() {
                    // Any drawable other than mWheel1, including a stop image, is replaced by
                    // mWheel1.
                    mSpinDownWheel.setImageDrawable(mSpinDownWheel.getDrawable().equals(mWheel1) ? mWheel2 : mWheel1);
                    mHandler.postDelayed(mSpinDownAnimation, SpinDownFrameDuration);
                }
            };
            mHandler.postDelayed(mSpinDownAnimation, SpinDownFrameDuration);
        }
    }

    private void stopSpinDownAnimation() {
        if (null != mHandler && null != mSpinDownAnimation) {
            mHandler.removeCallbacks(mSpinDownAnimation);
            // Cleared so a later start can create a new loop.
            mSpinDownAnimation = null;
        }
    }

    private void startArrowAnimation() {
        if (null != mHandler && null == mArrowAnimation) {
            mArrowAnimation = new Runnable() {
                @Override
                public void run() {
                    mSpinDownSign.animate().scaleX(0.8f).scaleY(0.8f).setDuration(ArrowAnimationInterval / 2);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSpinDownSign.animate().scaleX(1f).scaleY(1f).setDuration(ArrowAnimationInterval / 2);
                        }
                    }, ArrowAnimationInterval / 2 + 25);
                    mHandler.postDelayed(mArrowAnimation, ArrowAnimationInterval + 50);
                }
            };
            // The first pulse runs at once, and each cycle then schedules the next.
            mHandler.post(mArrowAnimation);
        }
    }

    private void stopArrowAnimation() {
        if (null != mHandler && null != mArrowAnimation) {
            mHandler.removeCallbacks(mArrowAnimation);
            mArrowAnimation = null;
        }

        // Clears any animation set on the sign view.
        mSpinDownSign.clearAnimation();
    }

    private void startStepAnimation(int step) {

        TextView mStepTV = null;

        // Only steps 1 and 2 pulse; any other step leaves mStepTV null and returns below.
        switch (step) {
            case 1:
                mStepTV = mSpinDownStep1;
                break;
            case 2:
                mStepTV = mSpinDownStep2;
                break;
        }

        // A running loop blocks a new one, so callers must stop the old loop before switching
        // steps.
        if (null == mHandler || null != mStepAnimation || null == mStepTV) {
            return;
        }

        // Final copy so the anonymous runnables can capture the chosen label.
        final TextView StepTV = mStepTV;

        mStepAnimation = new Runnable() {
            @Override
            public void run() {
                StepTV.animate().scaleX(1.06f).scaleY(1.06f).setDuration(StepAnimationInterval / 2);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StepTV.animate().scaleX(1f).scaleY(1f).setDuration(StepAnimationInterval / 2);
                    }
                }, StepAnimationInterval / 2 + 25);
                mHandler.postDelayed(mStepAnimation, StepAnimationInterval + 50);
            }
        };
        mHandler.post(mStepAnimation);
    }

    private void stopStepAnimation() {
        if (null != mHandler && null != mStepAnimation) {
            mHandler.removeCallbacks(mStepAnimation);
            mStepAnimation = null;
        }
        // Clears any animation set on both pulsing labels.
        mSpinDownStep1.clearAnimation();
        mSpinDownStep2.clearAnimation();
    }

    private void showStopSpinDownImage() {
        // Must stop first, or the next frame would replace the stop image with mWheel1.
        stopSpinDownAnimation();
        mSpinDownWheel.setImageResource(R.drawable.icon_spindowntime_stop_01);
        mSpinDownSign.setImageResource(R.drawable.icon_spindowntime_stop_02);
    }

    private void hideResultPane() {
        mSpinDownWheel.setVisibility(View.VISIBLE);
        mSpinDownSign.setVisibility(View.VISIBLE);
        mSpinDownStatus.setVisibility(View.GONE);
    }

    /**
     * With no argument or false the status view shows; true hides it. For example,
     * showResultPane(true) leaves only the result texts visible.
     */
    private void showResultPane(boolean... SpinDownCalibrationSuccess) {
        // Stops live speed updates so they cannot overwrite the result texts set next.
        BLEGateway.unregisterListener(mBLEGatewayListener);

        updateResultText();

        mSpinDownWheel.setVisibility(View.INVISIBLE);
        mSpinDownSign.setVisibility(View.INVISIBLE);
        mSpinDownStatus.setVisibility(SpinDownCalibrationSuccess.length > 0 && SpinDownCalibrationSuccess[0] ? View.INVISIBLE : View.VISIBLE);
    }

    private void updateResultText() {
        mTargetSpeedTitle.setText("");
        mTargetSpeedValue.setText("");
        mTargetSpeedUnit.setText("");
        mCurrentSpeedTitle.setText(R.string.MyDevice_SpinDown_Result);
        mCurrentSpeedValue.setText("");
        mCurrentSpeedUnit.setText(mbSpinDownCalibrationSuccess ? R.string.MyDevice_SpinDown_Success : R.string.MyDevice_SpinDown_Fail);
        // The time is already truncated to one decimal, so 12.3 appears as 12.3s inside the
        // brackets.
        mSpinDownResultThisTime.setText(mResources.getString(R.string.MyDevice_SpinDown_Result_This_Time) + "【 " + mSpinDownTime + "s 】");
    }

    private void highlightCurrentStep(int currentStep) {

        // Resets every label to white, and the listeners read these colours as the current step.
        mSpinDownStep1.setTextColor(mResources.getColor(R.color.colorWhite));
        mSpinDownStep2.setTextColor(mResources.getColor(R.color.colorWhite));
        mSpinDownStep3.setTextColor(mResources.getColor(R.color.colorWhite));

        switch (currentStep) {
            case 1:
                mSpinDownStep1.setTextColor(mResources.getColor(R.color.colorBlue));
                startStepAnimation(1);
                break;
            case 2:
                mSpinDownStep2.setTextColor(mResources.getColor(R.color.colorBlue));
                // The old pulse must be removed first, because startStepAnimation refuses while a
                // loop exists.
                stopStepAnimation();
                startStepAnimation(2);
                break;
            case 3:
                mSpinDownStep3.setTextColor(mResources.getColor(R.color.colorBlue));
                stopStepAnimation();
                break;
        }
    }

    private class MyBLEGatewayListener implements BLEGateway.Listener {

        @Override
        public void onValueChanged(double[] data) {

            // data[3] is the instantaneous speed in m/s
            final int speedKmH = (int) (data[3] * 3.6);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Step 1 is non-white only while it is the current step, so the wheel spins
                    // only during step 1 once any speed above zero arrives.
                    if (null == mSpinDownAnimation && mSpinDownStep1.getCurrentTextColor() != mResources.getColor(R.color.colorWhite) && speedKmH > 0)
                        startSpinDownAnimation();

                    mCurrentSpeedValue.setText(String.valueOf(speedKmH));
                }
            });
        }
    }

    private class MyCalibrationListener implements BLEGateway.CalibrationListener {

        @Override
        public void onValueChanged(double[] data) {

            // The first element selects how the remaining elements are laid out.
            double dataType = data[0];

            if (1 == dataType) {    //FEC_MESSAGE_DATA_TYPE_CALIBRATION_REQUEST_AND_RESPONSE
                double ZeroOffsetCalibrationSuccess = data[1];
                double SpinDownCalibrationSuccess = data[2];
                double Temperature = data[3];
                double ZeroOffsetResults = data[4];
                final double SpinDownTime = data[5];

                Log.d(TAG, "[onValueChanged@MyCalibrationListener]"
                        + "FEC_MESSAGE_DATA_TYPE_CALIBRATION_REQUEST_AND_RESPONSE"
                        + ": ZeroOffsetCalibrationSuccess: " + ZeroOffsetCalibrationSuccess
                        + ", SpinDownCalibrationSuccess: " + SpinDownCalibrationSuccess
                        + ", temperature: " + (Temperature > 100.0 ? "N/A" : Temperature)
                        + ", ZeroOffset: " + ZeroOffsetResults
                        + ", SpinDownTime: " + SpinDownTime
                );


                // Success is counted only when the value is exactly 1.0.
                mbSpinDownCalibrationSuccess = (SpinDownCalibrationSuccess == 1.0);
                // Divides by 1000 and truncates to tenths: 12345 gives 12.345, then 123.45, then
                // 123, then 12.3.
                mSpinDownTime = (int) ((SpinDownTime / 1E3) * 10) / 10.0;


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Highlighting step 3 also stops the step pulse.
                        highlightCurrentStep(3);

                        showResultPane(mbSpinDownCalibrationSuccess);
                    }
                });

            } else if (2 == dataType) {    //FEC_MESSAGE_DATA_TYPE_CALIBRATION_IN_PROGRESS
                double ZeroOffsetCalibrationPending = data[1];
                double SpinDownCalibrationPending = data[2];
                double TemperatureCondition = data[3];
                double SpeedCondition = data[4];
                double Temperature = data[5];

                double TargetSpeed = data[6];
                double TargetSpinDownTime = data[7];

                String TemperatureConditionStr = "";
                String SpeedConditionStr = "";

                // The condition codes are turned into words only for the log line.
                if (TemperatureCondition == 0.0)
                    TemperatureConditionStr = "N/A";
                else if (TemperatureCondition == 1.0)
                    TemperatureConditionStr = "Too Low";
                else if (TemperatureCondition == 2.0)
                    TemperatureConditionStr = "OK";
                else if (TemperatureCondition == 3.0)
                    TemperatureConditionStr = "Too High";

                if (SpeedCondition == 0.0 || SpeedCondition == 3.0)
                    SpeedConditionStr = "N/A";
                else if (SpeedCondition == 1.0)
                    SpeedConditionStr = "Too Low";
                else if (SpeedCondition == 2.0)
                    SpeedConditionStr = "OK";

                Log.d(TAG, "[onValueChanged@MyCalibrationListener]"
                        + "FEC_MESSAGE_DATA_TYPE_CALIBRATION_IN_PROGRESS"
                        + ": ZeroOffsetCalibrationPending: " + ZeroOffsetCalibrationPending
                        + ", SpinDownCalibrationPending: " + SpinDownCalibrationPending
                        + ", temperatureCondition: " + TemperatureConditionStr
                        + ", speedCondition: " + SpeedConditionStr
                        + ", temperature: " + (Temperature > 100.0 ? "N/A" : Temperature)
                        + ", targetSpeed: " + TargetSpeed
                        + ", targetSpinDownTime: " + TargetSpinDownTime
                );


                // Multiplies by 3.6 and truncates: 8.4 becomes 30.24, shown as "30".
                final String targetSpeed = String.valueOf((int) (TargetSpeed * 3.6));


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Uses the device target only while the text still equals the third stage
                        // value; once a different number is shown, later messages leave it.
                        if (mTargetSpeedValue.getText().equals(String.valueOf(WormUpTargetSpeed3)))
                            changeTargetSpeedWithAnimation(String.valueOf(targetSpeed));

                        // Step 2 still being white makes this fire only on the move from step 1
                        // into step 2.
                        if (SpeedCondition == 2.0 && mSpinDownStep2.getCurrentTextColor() == mResources.getColor(R.color.colorWhite)) {

                            // Shows 0 as the target and switches the wheel and sign to the stop
                            // images.
                            changeTargetSpeedWithAnimation(String.valueOf("0"));

                            highlightCurrentStep(2);

                            showStopSpinDownImage();
                        }
                    }
                });

            }
        }
    }
}
