/*
 * View pager that lets a ScrollControl callback veto taking over a touch. On a down event
 * canStartScroll is asked, and on a move event shouldInterceptMove is asked. A false answer leaves
 * the event with the children. Otherwise normal ViewPager interception decides.
 */
package com.norderel.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    public static final String TAG = CustomViewPager.class.getSimpleName();

    /**
     * Returning false from either method keeps the pager from intercepting that event, so the
     * child view keeps handling it.
     */
    public interface ScrollControl {
        public boolean canStartScroll();
        public boolean shouldInterceptMove(MotionEvent event);
    }

    // Whether we can allow move the view pager
    public ScrollControl scrollControl = null;

    public CustomViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Allow controlling the scroll
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (scrollControl != null) {
                if (!scrollControl.canStartScroll()) {
                    // Don't allow touch event handled
                    return false;
                }
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (scrollControl != null) {
                if (!scrollControl.shouldInterceptMove(ev)) {
                    // Don't allow touch event handled
                    return false;
                }
            }
        }

        // Reached when no ScrollControl is set, when it allows the event, or for any action other
        // than down and move.
        return super.onInterceptTouchEvent(ev);
    }

    //===================================================================
    // Public interface
    //===================================================================

    public void setViewPagerScrollControl(ScrollControl scrollControl) {
        this.scrollControl = scrollControl;
    }
}
