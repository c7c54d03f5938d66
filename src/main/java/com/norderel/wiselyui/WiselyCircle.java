/*
 * A View that draws either a filled circle or an open arc in one color, configured from styleable
 * attributes plus the layout_width and layout_height attributes. The bounds and circle geometry
 * are computed once, in readAttributes, from those declared sizes, and nothing here recomputes
 * them later. When spinning, onDraw advances startAngle by the real time since the previous frame
 * and invalidates itself, so the arc keeps animating as long as the view is drawn.
 */
package com.norderel.wiselyui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import res.StyleableIds;

public class WiselyCircle extends View {

    /**
     * Stroke width in pixels; the geometry is inset by half of it so the stroke stays inside the
     * view.
     */
    public final int strokeWidth = 10;
    public  Paint              paint        = null;
    public  CircleGeometry     geometry     = null;
    public  RectF              arcBounds;
    public  float              sweepAngle   = 120;
    public  int                startAngle   = 0;
    public  int    circleColor  = Color.RED;
    public  boolean spinning    = true;
    public  boolean fillCircle  = false;
    /**
     * 0 means no spinning frame has been drawn yet, so the first frame draws at the current angle
     * without rotating.
     */
    public  long lastFrameTime = 0;

    /**
     * The paint must exist before readAttributes, which sets its color and possibly its fill
     * style.
     */
    public WiselyCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        sweepAngle = 120;
        readAttributes(context, attrs);
    }

    /**
     * Only switches the onDraw branch and redraws.
     */
    private void setFillCircle(boolean fillCircle) {
        this.fillCircle = fillCircle;
        invalidate();
    }

    /**
     * Each of the two reads is wrapped separately: a failure prints the trace and keeps the
     * defaults, leaving width and height at 0 if the size read fails.
     */
    public final void readAttributes(Context context, AttributeSet attrs) {
        try {
            TypedArray ta =
                    context.obtainStyledAttributes(attrs, StyleableIds.wiselyCircle);
            circleColor = ta.getColor(StyleableIds.wiselyCircleColor, circleColor);
            spinning = ta.getBoolean(StyleableIds.wiselyCircleSpinning, spinning);
            fillCircle = ta.getBoolean(StyleableIds.wiselyCircleFill, fillCircle);
            sweepAngle = ta.getFloat(StyleableIds.wiselyCircleAngle, sweepAngle);
            startAngle = ta.getInteger(StyleableIds.wiselyCircleStartAnglePoint, startAngle);
            ta.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int width = 0;
        int height = 0;
        try {
            TypedArray ta =
                    context.obtainStyledAttributes(attrs,
                            new int[]{android.R.attr.layout_width,
                                    android.R.attr.layout_height});
            // Indices 0 and 1 follow the order of the requested attribute array.
            width = ta.getDimensionPixelSize(0, 0);
            height = ta.getDimensionPixelSize(1, 0);
            ta.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        paint.setColor(circleColor);
        if (fillCircle) {
            paint.setStyle(Style.FILL);
        }
        // Example: width and height 100 give bounds (5, 5, 95, 95), because strokeWidth / 2 is
        // integer division giving 5.
        arcBounds =
                new RectF(strokeWidth / 2, strokeWidth / 2, width - strokeWidth / 2,
                        height - strokeWidth / 2);

        // For width 100 the center is (50, 50) and the radius (100 - 10) / 2 = 45; the radius uses
        // only the width, even when the height differs.
        geometry =
                new CircleGeometry((float) width / 2, (float) height / 2,
                        (float) (width - strokeWidth) / 2);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (fillCircle) {
            canvas.drawCircle(geometry.getCenterX(), geometry.getCenterY(),
                    geometry.getRadius(), paint);
        } else {
            if (!spinning) {
                canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
            } else {
                long currentFrameTime = System.currentTimeMillis();
                if (lastFrameTime != 0) {
                    // Advance the start angle by the time since the last frame, one turn per second
                    long elapsedTime = currentFrameTime - lastFrameTime;
                    // Example: 250 ms elapsed gives (250 / 1000) * 360 = 90 degrees; 1250 ms also
                    // gives 90, because of the modulo.
                    int rotation = (int) ((elapsedTime % 1000) / 1000f * 360f);
                    startAngle = startAngle + rotation;
                    // Keeps the angle within 0 to 359; for example 300 + 90 = 390 becomes 30.
                    startAngle = startAngle % 360;
                }
                canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
                lastFrameTime = currentFrameTime;
                // Requests the next frame, which keeps the animation loop going.
                invalidate();
            }
        }
    }

    public float getAngle() {
        return sweepAngle;
    }

    public void setAngle(float angle) {
        sweepAngle = angle;
        invalidate();
    }

    public int getStartAnglePoint() {
        return startAngle;
    }

    public void setCircleColor(int color) {
        this.circleColor = color;
        paint.setColor(circleColor);
        invalidate();
    }

    public void setStartAnglePoint(int startAnglePoint) {
        this.startAngle = startAnglePoint;
        invalidate();
    }

    /**
     * Center and radius used by the filled-circle branch of onDraw.
     */
    public static class CircleGeometry {
        public float centerX;
        public float centerY;
        public float radius;

        public CircleGeometry(float centerX, float centerY, float radius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
        }

        public float getRadius() {
            return radius;
        }

        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }
    }

}
