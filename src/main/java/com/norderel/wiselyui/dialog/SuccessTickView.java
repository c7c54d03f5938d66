/*
 * Draws a tick as two line segments whose visible part is the fraction drawn of their combined
 * length. startTickAnimation moves drawn from 0 to 1 over 750 ms and invalidates on each frame.
 * onDraw turns drawn into a length along the path and draws the first segment partly, or all of it
 * plus part of the second. drawn starts at 1, so before any animation the whole tick shows.
 */
package com.norderel.wiselyui.dialog;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

/**
 * A tick mark, a short stroke down and a long stroke up, that startTickAnimation draws from its
 * first point to its last.
 */
public class SuccessTickView extends View {

    /**
     * The tick's three points as fractions of the view's width and height.
     */
    public static final float[] POINTS = {0.2f, 0.5f, 0.42f, 0.72f, 0.8f, 0.3f};

    public Paint paint = new Paint();
    /**
     * Share of the tick drawn, 0 to 1.
     */
    public float drawn = 1f;
    public ValueAnimator animator = null;

    public SuccessTickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setStyle(Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Six density-independent pixels turned into pixels, for example 18 px at density 3.
        paint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
        paint.setColor(0xFF43A047);
    }

    public void startTickAnimation() {
        // Cancelling the old animator on a restart stops two animators from writing drawn at the
        // same time.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(750);
        animator.addUpdateListener(a -> {
            drawn = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // On a 100x100 view the points are (20,50), (42,72) and (80,30), so first is about 31.1
        // and second about 56.6; drawn 0.5 gives length 43.9, which goes past first, so f is about
        // 0.23.
        float x0 = POINTS[0] * w, y0 = POINTS[1] * h;
        float x1 = POINTS[2] * w, y1 = POINTS[3] * h;
        float x2 = POINTS[4] * w, y2 = POINTS[5] * h;
        float first = (float) Math.hypot(x1 - x0, y1 - y0);
        float second = (float) Math.hypot(x2 - x1, y2 - y1);
        float length = drawn * (first + second);
        if (length <= first) {
            // first is zero only on a view with no size, and the guard avoids the 0/0 that would
            // give NaN.
            float f = first == 0 ? 0 : length / first;
            canvas.drawLine(x0, y0, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, paint);
        } else {
            // This branch needs length greater than first, which can only happen when second is
            // positive, so this division is never by zero.
            float f = (length - first) / second;
            canvas.drawLine(x0, y0, x1, y1, paint);
            canvas.drawLine(x1, y1, x1 + (x2 - x1) * f, y1 + (y2 - y1) * f, paint);
        }
    }
}
