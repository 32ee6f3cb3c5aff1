/*
 * Draws a filled polygon from a precomputed list of maps with "X" and "Y" keys, such as the list
 * TrainPaintView.getPathValues returns. setData stores the points and the total duration that
 * spreads X across the width. Each onDraw picks a Y ceiling of 200, 600 or 2000 from the largest
 * Y, joins the points in list order and closes the shape.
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

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TrainPaintView2 extends View {
    /**
     * Log lines share TrainPaintView's tag.
     */
    private static final String TAG = "TrainPaintView";
    private int m_Duration_sec;
    private List<Map<String, Float>> m_PathValues = null;
    private float mMaxValue = 200;

    public TrainPaintView2(Context context) {
        super(context);
    }

    public TrainPaintView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData( int duration_sec, List<Map<String, Float>> pathValues ) {
        m_Duration_sec = duration_sec;
        m_PathValues = pathValues;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // An empty list also draws nothing, because the loop never reaches the step that draws.
        if ( m_PathValues == null ) return;

        // Recomputed on every draw from the stored points; for example, a largest Y of 180 keeps
        // 200 and 650 gives 2000.
        float fMax = getMaxValue( m_PathValues );
        mMaxValue = 200;
        if ( fMax > 200) {
            mMaxValue = 600;
        }
        if ( fMax > 600 ) {
            mMaxValue = 2000;
        }

        Paint paint = new Paint();

        canvas.drawColor(getResources().getColor(R.color.colorTransparent));
        paint.setColor(getResources().getColor(R.color.chart_test));

        // A duration of 0 returns before the width is divided by it.
        int sec = m_Duration_sec;
        Log.v(TAG, "Plan sec=" + sec);
        if (sec == 0) return;

        float xScale = (float) canvas.getWidth() / sec;
        float yScale = canvas.getHeight() / mMaxValue;

        Path path = new Path();

        int length = m_PathValues.size();
        for (int i = 0; i < length; i++)
        {
            Map<String, Float> value = m_PathValues.get(i);
            // The first point only positions the pen, so no edge leads into it.
            if (i == 0) {
                float x1 = convertXAxis(value.get("X"), xScale);
                float y1 = convertYAxis( value.get("Y"), canvas.getHeight(), yScale );
                path.moveTo( x1, y1 );
            }
            else {
                float x1 = convertXAxis(value.get("X"), xScale);
                float y1 = convertYAxis( value.get("Y"), canvas.getHeight(), yScale );
                path.lineTo( x1, y1 );
            }

            // The shape is closed and drawn only at the last point; closing adds an edge back to
            // the first point.
            if (i == (length -1)) {
                path.close();
                canvas.drawPath(path,paint);
                return;
            }
        }
    }

    /**
     * Every map must hold "Y", since unboxing a missing value throws. max starts at 0, so if every
     * Y is negative the result is 0 and the ceiling stays 200.
     */
    public float getMaxValue(List<Map<String, Float>> pathValues) {
        float max = 0;
        Iterator<Map<String, Float>> iter = pathValues.iterator();
        while( iter.hasNext() ) {
            Map<String, Float> item = iter.next();
            float val = ( float ) item.get("Y");
            if ( val > max ) {
                max = val;
            }
        }
        return max;
    }

    public float convertXAxis( float value, float scale )
    {
        return ( value * scale );
    }

    public float convertYAxis( float value, int height, float scale )
    {
        return ( height - (value * scale) );
    }

}
