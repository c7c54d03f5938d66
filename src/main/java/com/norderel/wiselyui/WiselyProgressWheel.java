package com.norderel.wiselyui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress wheel: while spinning, an arc of fixed length turns round the rim; otherwise the bar
 * shows the progress (0 to 1) as a share of the full circle. Sizes are in pixels.
 */
public class WiselyProgressWheel extends View {

    /**
     * Length in degrees of the arc shown while spinning.
     */
    public static final int SPIN_ARC = 90;

    public  Paint   barPaint       = new Paint();
    public  Paint   rimPaint       = new Paint();
    public  RectF   circleBounds   = new RectF();
    public  int     circleRadius;
    public  int     barWidth;
    public  int     rimWidth;
    public  int     barColor       = 0xFF3F51B5;
    public  int     rimColor       = 0x00000000;
    /**
     * Turns per second, used by the spinning arc and by setProgress's animation.
     */
    public  float   spinSpeed      = 0.75f;
    public  boolean spinning       = true;
    public  float   progress       = 0;
    public  float   targetProgress = 0;
    public  float   startAngle     = 0;
    public  long    lastFrameTime  = 0;

    public WiselyProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        circleRadius = (int) (28 * density);
        barWidth = (int) (4 * density);
        rimWidth = barWidth;
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Style.STROKE);
        rimPaint.setAntiAlias(true);
        rimPaint.setStyle(Style.STROKE);
        updatePaints();
    }

    public final void updatePaints() {
        barPaint.setColor(barColor);
        barPaint.setStrokeWidth(barWidth);
        rimPaint.setColor(rimColor);
        rimPaint.setStrokeWidth(rimWidth);
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = circleRadius * 2 + barWidth;
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The circle is centred and shrinks to fit the view, with the stroke kept inside.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(circleRadius, (Math.min(width, height) - Math.max(barWidth, rimWidth)) / 2f);
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;
        circleBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        canvas.drawArc(circleBounds, 0, 360, false, rimPaint);

        long now = System.currentTimeMillis();
        // Degrees to move since the last frame; the first frame does not move.
        float step = lastFrameTime == 0 ? 0 : (now - lastFrameTime) * spinSpeed * 360f / 1000f;
        lastFrameTime = now;
        if (spinning) {
            startAngle = (startAngle + step) % 360;
            canvas.drawArc(circleBounds, startAngle - 90, SPIN_ARC, false, barPaint);
            invalidate();
        } else {
            if (progress != targetProgress) {
                // Moves toward the target and stops on it, from either side.
                float delta = step / 360f;
                progress = progress < targetProgress ? Math.min(progress + delta, targetProgress)
                        : Math.max(progress - delta, targetProgress);
                invalidate();
            }
            canvas.drawArc(circleBounds, -90, progress * 360, false, barPaint);
        }
    }

    public boolean isSpinning() {
        return spinning;
    }

    public void spin() {
        lastFrameTime = 0;
        spinning = true;
        invalidate();
    }

    /**
     * Ends the spin and leaves an empty bar.
     */
    public void stopSpinning() {
        spinning = false;
        progress = 0;
        targetProgress = 0;
        invalidate();
    }

    /**
     * -1 while spinning, else the progress being shown or moved to.
     */
    public float getProgress() {
        return spinning ? -1 : targetProgress;
    }

    /**
     * Stops any spin; the bar moves to the new value at spin speed. Values are kept in 0..1.
     */
    public void setProgress(float value) {
        spinning = false;
        targetProgress = Math.min(1f, Math.max(0f, value));
        lastFrameTime = 0;
        invalidate();
    }

    /**
     * Like setProgress, but the bar jumps to the value.
     */
    public void setInstantProgress(float value) {
        setProgress(value);
        progress = targetProgress;
    }

    public float getSpinSpeed() {
        return spinSpeed;
    }

    public void setSpinSpeed(float speed) {
        spinSpeed = speed;
    }

    public int getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(int width) {
        barWidth = width;
        updatePaints();
    }

    public int getBarColor() {
        return barColor;
    }

    public void setBarColor(int color) {
        barColor = color;
        updatePaints();
    }

    public int getRimWidth() {
        return rimWidth;
    }

    public void setRimWidth(int width) {
        rimWidth = width;
        updatePaints();
    }

    public int getRimColor() {
        return rimColor;
    }

    public void setRimColor(int color) {
        rimColor = color;
        updatePaints();
    }

    public int getCircleRadius() {
        return circleRadius;
    }

    public void setCircleRadius(int radius) {
        circleRadius = radius;
        requestLayout();
        invalidate();
    }
}
