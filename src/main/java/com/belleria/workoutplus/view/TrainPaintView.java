/*
 * Draws a plan's workout profile as a filled area and can also return the same profile as a list
 * of points. Every walk covers only the first TopicItems of the plan's first Topics. It visits
 * each TopicSteps in order and each Step action in that step, and plays a step's action list
 * getLoop() times. Each action becomes a segment whose width on X is its duration and whose height
 * on Y is an intensity chosen by the plan's accessories type. setData stores the plan and picks a
 * Y ceiling of 200, 600 or 2000 from the largest intensity, and onDraw scales with that ceiling.
 * getPathValues is a static form of the same walk that returns points in plan units instead of
 * drawing.
 */
package com.belleria.workoutplus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.Step;
import com.belleria.workoutplus.data.TopicItems;
import com.belleria.workoutplus.data.TopicSteps;
import com.belleria.workoutplus.data.Topics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrainPaintView extends View {
    private static final String TAG = "TrainPaintView";
    /**
     * Plan that onDraw reads; while it is null, onDraw draws nothing, not even grid lines.
     */
    private Plan m_PlanData = null;
    /**
     * When true, onDraw paints the whole profile gray and then paints, in blue, only the steps
     * whose getStepType() is 0, provided the plan has at least one such step.
     */
    private boolean mbDrawNoneStep = false;
    /**
     * Intensity that maps to the top edge of the view; setData sets it to 200, 600 or 2000.
     */
    private float mMaxValue = 200;

    public TrainPaintView(Context context) {
        super(context);
    }

    public TrainPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only picks the drawing mode; onDraw reads it the next time the view draws.
     */
    public void setDrawNoneStep( boolean bPlayIcon )
    {
        mbDrawNoneStep = bPlayIcon;
    }

    /**
     * Returns maps keyed "X" (cumulative duration) and "Y" (intensity), or null when the plan is
     * null, its getDuration_sec() is 0, or the first topic or item list is null or empty. In power
     * mode, one step with actions of 60 at FTP 100 and 30 at FTP 150 and a loop of 2 gives
     * (0,0),(0,100),(60,100),(60,150),(90,150),(90,100),(150,100),(150,150),(180,150),(180,0),(0,0).
     */
    public static List< Map<String, Float> > getPathValues( Plan m_PlanData )
    {
        if ( m_PlanData == null ) return null;
        int sec = m_PlanData.getDuration_sec();
        Log.v( TAG, "Plan sec=" + sec );
        if (sec == 0) return null;

        long value1 = 0;
        long value2 = 0;
        List< Map<String, Float> > pathValues = new ArrayList<Map<String, Float> >();

        Map<String, Float> pathValue = new HashMap<String, Float>();
        pathValue.put("X", (float) 0);
        pathValue.put("Y", (float) 0);
        pathValues.add(pathValue);

        List< Topics > getTopicsList = m_PlanData.getTopicsList();
        if( getTopicsList == null ) return null;
        if( getTopicsList.isEmpty() ) return null;
        // Later topics and later items are never read.
        List< TopicItems > getTopicItemsList = getTopicsList.get(0).getTopicItemsList();
        if( getTopicItemsList == null ) return null;
        if( getTopicItemsList.isEmpty() ) return null;
        TopicItems topicItems = getTopicItemsList.get(0);


        // iTopicItemNo indexes the step, iTopicStepNo indexes the action within that step, and
        // iStepLoop counts passes over the step's actions, starting at 1.
        int iTopicItemNo = 0;
        int iTopicStepNo = 0;
        int iStepLoop = 1;
        Step actionInfo;
        TopicSteps stepInfo;

        do {
            stepInfo = getStepFor(topicItems, iTopicItemNo);
            if (stepInfo == null) {
                break;
            }

            actionInfo = getActionFor(stepInfo, iTopicStepNo );
            // A step with no actions adds no points, and its loop count is ignored.
            if (actionInfo == null) {
                iStepLoop = 1;
                iTopicStepNo = 0;
                iTopicItemNo++;
                continue;
            }

            // value1 and value2 are the action's start and end on the running time axis.
            value2 = value1 + actionInfo.getDuration();
            int iMin = 0, iMax = 0;
            // The accessories type is dereferenced for every action, so it must not be null; any
            // type other than "power" or "hrm" leaves both values at 0 and puts the segment on the
            // baseline.
            String phoneMode = m_PlanData.getAccessoriesType();
            if(phoneMode.contentEquals("power")) {
                // Both FTP bounds at -1 mark a ramp that runs linearly from getFtpConStart() to
                // getFtpConEnd() across the action. Otherwise the segment is flat at getFtpMin(),
                // and getFtpMax() does not affect the height.
                if ( (actionInfo.getFtpMin() == -1) && (actionInfo.getFtpMax() == -1 ))
                {
                    iMin = actionInfo.getFtpConStart();
                    iMax = actionInfo.getFtpConEnd();
                }
                else {
                    iMin = actionInfo.getFtpMin();
                    iMax = iMin;
                }
            }else if(phoneMode.contentEquals("hrm")) {

                iMin = actionInfo.getHrmMin();
                iMax = iMin;
            }

            // Each action adds two points, so consecutive actions at different heights share an X
            // and meet in a vertical edge.
            pathValue = new HashMap<String, Float>();
            pathValue.put("X", (float) value1);
            pathValue.put("Y", (float) iMin);
            pathValues.add(pathValue);

            pathValue = new HashMap<String, Float>();
            pathValue.put("X", (float) value2);
            pathValue.put("Y", (float) iMax);
            pathValues.add(pathValue);

            value1 += actionInfo.getDuration();

            // Next action; a step's actions repeat getLoop() times before moving to the next step
            iTopicStepNo++;
            // If no action follows and the step has had getLoop() passes, the walk moves to the
            // next step. If no action follows but passes remain, it restarts at action 0.
            // Otherwise it stays on this step. A getLoop() of 0 or less still gives one pass,
            // because iStepLoop starts at 1.
            if( ( getActionFor(stepInfo, iTopicStepNo ) == null ) &&
                ( iStepLoop >= stepInfo.getLoop() )
                )
            {
                iStepLoop = 1;
                iTopicStepNo = 0;
                iTopicItemNo++;
            }
            else if
            (
                ( getActionFor(stepInfo, iTopicStepNo ) == null ) &&
                ( iStepLoop < stepInfo.getLoop() )
            )
            {
                iStepLoop++;
                iTopicStepNo = 0;
            }

            stepInfo = getStepFor(topicItems, iTopicItemNo);
            if (stepInfo == null) {
                break;
            }

        } while (true);



        // Closes the outline by dropping to the baseline at the total time and returning to the
        // origin.
        pathValue = new HashMap<String, Float>();
        pathValue.put("X", (float) value1);
        pathValue.put("Y", (float) 0);
        pathValues.add(pathValue);

        pathValue = new HashMap<String, Float>();
        pathValue.put("X", (float) 0);
        pathValue.put("Y", (float) 0);
        pathValues.add(pathValue);

        return pathValues;
    }

    /**
     * Returns 200 until setData has run.
     */
    public float getMaxValue()
    {
        return mMaxValue;
    }
    /**
     * A peak up to 200 keeps 200, a peak above 200 up to 600 gives 600, and any higher peak gives
     * 2000; for example, a peak of 250 gives 600. Peaks above 2000 map above the top edge.
     */
    public void setData(Plan data) {
        m_PlanData = data;

        float max = getMaxValue( data );
        mMaxValue = 200;
        if (max > 200)
        {
            mMaxValue = 600;
        }
        if (max > 600)
        {
            mMaxValue = 2000;
        }

    }

    /**
     * Draws in layers: grid lines, then the filled profile, then the optional type-0 layer. The
     * grid is drawn before the duration and topic checks, so a zero-duration plan or a plan
     * without topics shows only grid lines.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Path path = null;
        float minX = 0;
        long value1 = 0, value2 = 0;

        if ( m_PlanData == null ) return;

        // Four bands put lines at 1/4, 2/4 and 3/4 of the height; for example, a height of 400
        // gives y = 100, 200 and 300.
        int line  = 4;
        float dis = (float) canvas.getHeight() / line ;


        Paint point = new Paint();
        point.setColor(getResources().getColor(R.color.colorSecondaryBlack));

        for(int index = 1; index <= line-1 ;index++){
            float y = (float) (index * dis);
            float x = (float) canvas.getWidth();
            canvas.drawLine(0, y , x , y, point);
        }

        canvas.drawColor(getResources().getColor(R.color.colorTransparent));
        Paint paint = new Paint();
        // In two-layer mode the full profile is gray, so the blue layer drawn later stands out.
        if( mbDrawNoneStep )
        {
            paint.setColor(getResources().getColor(R.color.colorTextGray));
        }
        else {
            paint.setColor(getResources().getColor(R.color.colorBlue));
        }


        int sec = m_PlanData.getDuration_sec();
        Log.v(TAG, "Plan sec=" + sec);
        if (sec == 0) return;

        // X spreads getDuration_sec() across the full width, so the path fills the width only when
        // the action durations add up to that total; for example, a width of 600 and a total of
        // 300 gives 2 px per unit. Y spreads mMaxValue across the height.
        float xScale = (float) canvas.getWidth() / sec;
        float yScale = canvas.getHeight() / mMaxValue;

        path = new Path();
        // Canvas Y grows downward, so the bottom edge is intensity 0 and the path starts at the
        // bottom-left corner.
        path.moveTo(minX, canvas.getHeight());



        // Becomes true if the walk visits any step of type 0; this decides whether the second
        // layer is drawn.
        boolean bNoneStep = false;
        List< Topics > getTopicsList = m_PlanData.getTopicsList();
        if( getTopicsList == null ) return;
        if( getTopicsList.isEmpty() ) return;
        List< TopicItems > getTopicItemsList = getTopicsList.get(0).getTopicItemsList();
        if( getTopicItemsList == null ) return;
        if( getTopicItemsList.isEmpty() ) return;
        TopicItems topicItems = getTopicItemsList.get(0);

        // iTopicStepItemNo indexes steps and iTopicItemNo indexes actions within a step; the walk
        // is the same as in getPathValues.
        int iTopicStepItemNo = 0;
        int iTopicItemNo = 0;
        int iStepLoop = 1;
        Step actionInfo;
        TopicSteps stepInfo;

        do {

            stepInfo = getStepFor(topicItems, iTopicStepItemNo);
            if( stepInfo == null )
            {
                break;
            }

            // Set before the action check, so a type-0 step with no actions still enables the
            // second layer.
            if( stepInfo.getStepType() == 0 )
            {
                bNoneStep = true;
            }

            actionInfo = getActionFor( stepInfo, iTopicItemNo );
            if( actionInfo == null )
            {
                iStepLoop = 1;
                iTopicItemNo = 0;
                iTopicStepItemNo++;
                continue;
            }
            value2 = value1 + actionInfo.getDuration();

            int iMin = 0, iMax = 0;
            String phoneMode = m_PlanData.getAccessoriesType();
            if(phoneMode.contentEquals("power")) {
                if ( (actionInfo.getFtpMin() == -1) && (actionInfo.getFtpMax() == -1 ))
                {
                    iMin = actionInfo.getFtpConStart();
                    iMax = actionInfo.getFtpConEnd();
                }
                else {
                    iMin = actionInfo.getFtpMin();
                    iMax = iMin;
                }
            }else if(phoneMode.contentEquals("hrm")) {

                iMin = actionInfo.getHrmMin();
                iMax = iMin;
            }


            // With xScale 2, yScale 2 and a height of 400, an action from 60 to 90 at 150 becomes
            // a segment from (120,100) to (180,100).
            float fValue1 = convertXAxis(value1, xScale);
            float iValueMin = convertYAxis(iMin, canvas.getHeight(), yScale);
            float fValue2 = convertXAxis(value2, xScale);
            float iValueMax = convertYAxis(iMax, canvas.getHeight(), yScale);
            path.lineTo(fValue1, iValueMin);
            path.lineTo(fValue2, iValueMax);

            value1 += actionInfo.getDuration();

            iTopicItemNo++;
            if( ( getActionFor( stepInfo, iTopicItemNo ) == null ) &&
                ( iStepLoop >= stepInfo.getLoop() )
                )
            {
                iStepLoop = 1;
                iTopicItemNo = 0;
                iTopicStepItemNo++;
            }
            else if
            (
                ( getActionFor( stepInfo, iTopicItemNo ) == null ) &&
                ( iStepLoop < stepInfo.getLoop() )
            )
            {
                iStepLoop++;
                iTopicItemNo = 0;
            }

            stepInfo = getStepFor(topicItems, iTopicStepItemNo);
            if( stepInfo == null )
            {
                break;
            }

        } while( true );


        // Drops to the bottom at the total time and returns to the left edge, so the filled shape
        // sits on the baseline.
        path.lineTo(convertXAxis(value1, xScale), canvas.getHeight());
        path.lineTo(minX, canvas.getHeight());


        path.close();


        canvas.drawPath(path,paint);

        // The second layer repeats the walk from the start, with time reset to 0.
        if( mbDrawNoneStep )
        {
            Paint noneStepPaint = new Paint();

            canvas.drawColor(getResources().getColor(R.color.colorTransparent));

            noneStepPaint.setColor(getResources().getColor(R.color.colorBlue));


            path = new Path();
            path.moveTo(minX, canvas.getHeight());



            if( bNoneStep == true )
            {
                iTopicItemNo  = 0;
                iTopicStepItemNo = 0;
                iStepLoop = 1;
                value1 = 0;

                do {

                    stepInfo = getStepFor(topicItems, iTopicStepItemNo);
                    if( stepInfo == null )
                    {
                        break;
                    }

                    // Checked for each step: steps of other types keep Y at 0 and run along the
                    // bottom edge, but their durations still advance X, so the blue parts line up
                    // with the gray profile.
                    bNoneStep =  (stepInfo.getStepType() == 0  );        // step type
                    actionInfo = getActionFor(stepInfo, iTopicItemNo );
                    if( actionInfo == null )
                    {
                        iStepLoop = 1;
                        iTopicItemNo = 0;
                        iTopicStepItemNo++;
                        continue;
                    }
                    value2 = value1 + actionInfo.getDuration();

                    int iMin = 0, iMax = 0;
                    if( true == bNoneStep )
                    {
                        String phoneMode = m_PlanData.getAccessoriesType();
                        if(phoneMode.contentEquals("power")) {
                            if ( (actionInfo.getFtpMin() == -1) && (actionInfo.getFtpMax() == -1 ))
                            {
                                iMin = actionInfo.getFtpConStart();
                                iMax = actionInfo.getFtpConEnd();
                            }
                            else {
                                iMin = actionInfo.getFtpMin();
                                iMax = iMin;
                            }
                        }else if(phoneMode.contentEquals("hrm")) {

                            iMin = actionInfo.getHrmMin();
                            iMax = iMin;
                        }

                    }

                    float fValue1 = convertXAxis(value1, xScale);
                    float iValueMin = convertYAxis(iMin, canvas.getHeight(), yScale);
                    float fValue2 = convertXAxis(value2, xScale);
                    float iValueMax = convertYAxis(iMax, canvas.getHeight(), yScale);
                    path.lineTo(fValue1, iValueMin);
                    path.lineTo(fValue2, iValueMax);

                    value1 += actionInfo.getDuration();

                    iTopicItemNo++;
                    if( ( getActionFor( stepInfo, iTopicItemNo ) == null ) &&
                            ( iStepLoop >= stepInfo.getLoop() )
                            )
                    {
                        iStepLoop = 1;
                        iTopicItemNo = 0;
                        iTopicStepItemNo++;
                    }
                    else if
                            (
                            ( getActionFor( stepInfo, iTopicItemNo ) == null ) &&
                                    ( iStepLoop < stepInfo.getLoop() )
                            )
                    {
                        iStepLoop++;
                        iTopicItemNo = 0;
                    }

                    stepInfo = getStepFor(topicItems, iTopicStepItemNo);
                    if( stepInfo == null )
                    {
                        break;
                    }

                } while( true );


                // Closed the same way as the first layer.
                path.lineTo(convertXAxis(value1, xScale), canvas.getHeight());
                path.lineTo(minX, canvas.getHeight());


                path.close();


                canvas.drawPath(path,noneStepPaint);
            }
        }
    }

    /**
     * Returns null once actionIndex reaches the end of the step's list, which is how every walk
     * detects the end of a pass. The index must be non-negative and the list non-null.
     */
    public static Step getActionFor(TopicSteps stepInfo, int actionIndex) {
        List<Step> tempActionList = stepInfo.getTopicStepList();
        Step actionInfo;
        if(actionIndex>=tempActionList.size()){
            return null;
        }else{
            actionInfo = tempActionList.get(actionIndex);
        }
        return actionInfo;
    }

    /**
     * Returns null once stepIndex reaches the end of the item's step list, which ends every walk.
     * The index must be non-negative and the list non-null.
     */
    public static TopicSteps getStepFor(TopicItems topicItem, int stepIndex) {
        TopicSteps stepInfo;
        List<TopicSteps> stepList = topicItem.getTopicStepsList();
        if(stepIndex>=stepList.size()){
            return null;
        }else{
            stepInfo = stepList.get(stepIndex);
        }
        return stepInfo;
    }


    /**
     * Returns the largest start or end intensity of any action, using the same walk and mode rules
     * as drawing. It returns 0 for a null plan, missing or empty topic or item lists, or when no
     * value is positive. Repeated passes revisit the same actions, so they cannot raise the
     * result.
     */
    private int getMaxValue(Plan data) {
        int value = 0;
        int iTopicNo = 0;
        int iTopicStepNo = 0;
        int iSteploop = 1;

        TopicSteps stepInfo ;
        Step actionInfo ;

        if( data == null ) return 0;
        List< Topics > getTopicsList = data.getTopicsList();
        if( getTopicsList == null ) return 0;
        if( getTopicsList.isEmpty() ) return 0;
        List< TopicItems > getTopicItemsList = getTopicsList.get(0).getTopicItemsList();
        if( getTopicItemsList == null ) return 0;
        if( getTopicItemsList.isEmpty() ) return 0;
        TopicItems topicItems = getTopicItemsList.get(0);

        do {

            stepInfo = getStepFor(topicItems, iTopicNo);
            if( stepInfo == null )
            {
                break;
            }


            actionInfo = getActionFor( stepInfo, iTopicStepNo );
            if( actionInfo == null )
            {
                iSteploop = 1;
                iTopicStepNo = 0;
                iTopicNo++;
                continue;
            }

            int iMin = 0, iMax = 0;
            String phoneMode = data.getAccessoriesType();
            if(phoneMode.contentEquals("power")) {
                if ( (actionInfo.getFtpMin() == -1) && (actionInfo.getFtpMax() == -1 ))
                {
                    iMin = actionInfo.getFtpConStart();
                    iMax = actionInfo.getFtpConEnd();
                }
                else {
                    iMin = actionInfo.getFtpMin();
                    iMax = iMin;
                }
            }else if(phoneMode.contentEquals("hrm")) {

                iMin = actionInfo.getHrmMin();
                iMax = iMin;
            }

            if (iMin > value) {
                value = iMin;
            }
            if (iMax > value) {
                value = iMax;
            }

            actionInfo.getDuration();

            iTopicStepNo++;
            if( ( getActionFor(stepInfo, iTopicStepNo ) == null ) &&
                ( iSteploop >= stepInfo.getLoop() )
                )
            {
                iSteploop = 1;
                iTopicStepNo = 0;
                iTopicNo++;
            }
            else if
            (
                ( getActionFor(stepInfo, iTopicStepNo ) == null ) &&
                ( iSteploop < stepInfo.getLoop() )
            )
            {
                iSteploop++;
                iTopicStepNo = 0;
            }

            stepInfo = getStepFor(topicItems, iTopicNo);
            if( stepInfo == null )
            {
                break;
            }

        } while( true );

        return value;
    }


    /**
     * Plan time to pixels; for example, 45 at 2 px per unit gives 90.
     */
    public float convertXAxis( float value, float scale )
    {
        return ( value * scale );
    }

    /**
     * Flips Y so that larger values sit higher: a height of 400, a scale of 2 and a value of 150
     * give 100. A value of 0 gives the bottom edge, and values above the ceiling give negative
     * positions.
     */
    public float convertYAxis( float value, int height, float scale )
    {
        return ( height - (value * scale) );
    }
    
}
