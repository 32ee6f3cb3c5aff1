package com.belleria.workoutplus.view;

import android.content.Context;
import android.graphics.Canvas;

import com.github.mikephil.charting.components.MarkerView;

/**
 * A chart marker made from a layout (view_marker holds the pin image), drawn centred on the
 * highlighted point.
 */
public class MyMarkerView extends MarkerView {

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        super.draw(canvas, posX - getWidth() / 2f, posY - getHeight() / 2f);
    }
}
