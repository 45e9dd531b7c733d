/*
 * Draws the outline of a detected code as a closed polygon over the camera preview and reports
 * screen taps. setPoints turns an array of corners into line segments in linePoints and asks for a
 * redraw. onDraw paints those segments with the green anti-aliased paint. onTouchEvent passes the
 * position of each touch-down to an optional listener.
 */
package com.ralnovan.bbtracecodeinfo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public final class CameraPreviewOverlayView extends View {
    /**
     * Flat list of segments in the x0, y0, x1, y1 layout that Canvas.drawLines reads; null means
     * no outline is drawn.
     */
    public float[] linePoints;
    public Paint paint;

    public OnPointTouchListener listener = null;

    public CameraPreviewOverlayView(Context context, AttributeSet attributes) {
        super(context, attributes);
        paint = new Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GREEN);
    }

    public void setListener(OnPointTouchListener listener) {
        this.listener = listener;
    }

    /**
     * For n corners the array holds 4n floats. The loop writes the segments from corner i-1 to
     * corner i, and the final segment closes the shape back to corner 0. Example: corners A, B, C
     * give 12 floats for A-B, B-C and C-A. Null clears the outline.
     */
    public void setPoints(Point[] points) {
        if (points == null) {
            linePoints = null;
        } else {
            // One line per edge of the closed polygon, 4 floats each
            linePoints = new float[points.length * 2 * 2];
            for (int i = 1; i < points.length; ++i) {
                final int j = 4 * (i - 1);
                linePoints[j + 0] = points[i - 1].x;
                linePoints[j + 1] = points[i - 1].y;
                linePoints[j + 2] = points[i].x;
                linePoints[j + 3] = points[i].y;
            }
            final int j = 4 * (points.length - 1);
            linePoints[j + 0] = points[points.length - 1].x;
            linePoints[j + 1] = points[points.length - 1].y;
            linePoints[j + 2] = points[0].x;
            linePoints[j + 3] = points[0].y;
        }
        // Schedules onDraw, so the new outline, or its removal, appears on the next frame.
        invalidate();
    }

    @Override
    public void onDraw(Canvas canv) {
        super.onDraw(canv);
        if (linePoints != null)
            canv.drawLines(linePoints, paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @FunctionalInterface
    public interface OnPointTouchListener {
        void onPointTouched(int x, int y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        // Returning true on the down event claims the gesture; its later events return false.
        // Coordinates are rounded to whole view pixels.
        if (evt.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.listener != null)
                this.listener.onPointTouched(Math.round(evt.getX()), Math.round(evt.getY()));
            return true;
        } else
            return false;
    }
}
