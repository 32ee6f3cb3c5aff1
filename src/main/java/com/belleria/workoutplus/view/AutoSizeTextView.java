package com.belleria.workoutplus.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A TextView that can shrink its text to fit its width. The view must have been laid out first,
 * because the fit is measured against its current width.
 */
public class AutoSizeTextView extends AppCompatTextView {

    private static final float MIN_TEXT_SIZE_PX = 1f;

    public AutoSizeTextView(Context context) {
        super(context);
    }

    public AutoSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoSizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Lowers the text size one pixel at a time until the text fits between the paddings, applies
     * it and returns it in pixels. A view with no width yet keeps and returns its current size.
     */
    public float resizeTextSize() {
        float size = getTextSize();
        int available = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (available <= 0) {
            return size;
        }
        String text = getText().toString();
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        while (size > MIN_TEXT_SIZE_PX && paint.measureText(text) > available) {
            size -= 1f;
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        return size;
    }
}
