/*
 * Frame layout that claims every touch event for itself and hands each one to its first child's
 * onTouchEvent, falling back to its own handling when it has no children.
 */
package com.norderel.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class CustomFrameLayout extends FrameLayout {

    public CustomFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CustomFrameLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Transfer event to its children
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only the child at index 0 receives events; other children never see touches, because
        // interception returns true for every event.
        View child = this.getChildAt(0);

        if (child != null) {
            // Allow it scroll to right position
            return child.onTouchEvent(ev);
        } else {
            return super.onTouchEvent(ev);
        }
    }
}
