/*
 * Relative layout that clips the drawing of its children to a rounded rectangle the size of the
 * view. The corner radius is read once from styled attributes at construction. Each dispatchDraw
 * rebuilds the clip path from the current width and height, draws the children, then restores the
 * canvas.
 */
package com.norderel.utils.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.styleable.StyleableIds;

public class RoundCornerRelativeLayout extends RelativeLayout {
    public static final String TAG = RoundCornerRelativeLayout.class.getSimpleName();

    public float cornerRadius = 0.0f;

    public Path clipPath;

    public RoundCornerRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RoundCornerRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    public final void initAttributes(Context context, AttributeSet attrs) {
        // The path is created before the attributes are read, so dispatchDraw has one to reuse
        // even when attrs is null or reading fails.
        clipPath = new Path();

        if (attrs != null) {
            TypedArray a = null;

            try {
                // The radius is read as a dimension from index 0 and defaults to 0, which gives
                // square corners; an exception leaves that default, and the finally block still
                // recycles the array.
                a = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.round_corner_imageview_attrs, 0, 0);

                // First set all attributes
                cornerRadius = a.getDimension(0, 0.0f);

            } catch (Exception e) {
            } finally {
                if (a != null) {
                    a.recycle();
                }
            }
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Restoring to this saved count afterwards keeps the clip from affecting drawing that
        // follows in the parent.
        int count = canvas.save();

        clipPath.reset();

        int w = getWidth();
        int h = getHeight();

        clipPath.addRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, Path.Direction.CW);

        try {
            canvas.clipPath(clipPath);
        } catch (Exception e) {}

        // Draw children clipped to the rounded rect
        super.dispatchDraw(canvas);

        canvas.restoreToCount(count);
    }
}
