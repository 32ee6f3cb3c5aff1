/*
 * Draws four L-shaped corner brackets just inside a rectangle that the camera manager computes for
 * the current canvas size, in one fixed orange-red colour. Calling setCameraManager stores the
 * manager and asks for a redraw. Until a manager is set, onDraw draws nothing beyond the base
 * view. Each bracket is two filled rectangles, one upright and one flat, that overlap at the
 * corner.
 */
package com.belleria.workoutplus.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.belleria.workoutplus.camera.CameraManager;

public class BoundingView extends View {

    /**
     * Stays null until setCameraManager is called; onDraw skips all drawing while it is null.
     */
    private CameraManager cameraManager;

    public BoundingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        // Schedules onDraw, so the brackets show as soon as a manager arrives instead of on some
        // later redraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.cameraManager != null) {
            // Computed again on every draw from the canvas size, so the brackets follow any change
            // in view size.
            Rect boundingRectUi = cameraManager.getBoundingRectUi(canvas.getWidth(), canvas.getHeight());

            // Every bracket sits 15 px inside the rectangle edges, with bars 10 px thick and 50 px
            // long.
            int cornerMarginX = 15;
            int cornerMarginY = 15;
            int lineThickness = 10;
            int lineLength = 50;

            int cornerWidth = lineLength;
            int cornerHeight = lineLength;

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setARGB(255, 225, 91, 49);

            // Top-left corner. With left=100 and top=200, the upright bar spans x 115..125 and y
            // 215..265, and the flat bar on the next line spans x 115..165 and y 215..225.
            canvas.drawRect(boundingRectUi.left + cornerMarginX, boundingRectUi.top + cornerMarginY, boundingRectUi.left + lineThickness + cornerMarginX, boundingRectUi.top + cornerHeight + cornerMarginY, paint);
            canvas.drawRect(boundingRectUi.left + cornerMarginX, boundingRectUi.top + cornerMarginY, boundingRectUi.left + cornerWidth + cornerMarginX, boundingRectUi.top + lineThickness + cornerMarginY, paint);

            // Top-right corner, mirrored from the right edge. With right=500, the upright bar
            // spans x 475..486 and the flat bar spans x 435..485.
            canvas.drawRect(boundingRectUi.right - lineThickness - cornerMarginX, boundingRectUi.top + cornerMarginY, boundingRectUi.right + 1 - cornerMarginX, boundingRectUi.top + cornerHeight + cornerMarginY, paint);
            canvas.drawRect(boundingRectUi.right - cornerWidth - cornerMarginX, boundingRectUi.top + cornerMarginY, boundingRectUi.right - cornerMarginX, boundingRectUi.top + lineThickness + cornerMarginY, paint);

            // The bottom corners mirror the top ones from the bottom edge, so the upright bars
            // grow upward from 15 px above the bottom.
            canvas.drawRect(boundingRectUi.left + cornerMarginX, boundingRectUi.bottom - cornerHeight + 1 - cornerMarginY, boundingRectUi.left + lineThickness + cornerMarginX, boundingRectUi.bottom + 1 - cornerMarginY, paint);
            canvas.drawRect(boundingRectUi.left + cornerMarginX, boundingRectUi.bottom - lineThickness - cornerMarginY, boundingRectUi.left + cornerWidth + cornerMarginX, boundingRectUi.bottom + 1 - cornerMarginY, paint);

            canvas.drawRect(boundingRectUi.right - lineThickness - cornerMarginX, boundingRectUi.bottom - cornerHeight + 1 - cornerMarginY, boundingRectUi.right + 1 - cornerMarginX, boundingRectUi.bottom + 1 - cornerMarginY, paint);
            canvas.drawRect(boundingRectUi.right - cornerWidth - cornerMarginX, boundingRectUi.bottom - lineThickness - cornerMarginY, boundingRectUi.right - cornerMarginX, boundingRectUi.bottom + 1 - cornerMarginY, paint);
        }

    }


}
