/*
 * Image view that can be zoomed past the size of its container and then panned by dragging or
 * flinging, with the pan applied as negative left and top margins inside a FrameLayout parent. A
 * GestureDetector built in the constructor routes touches to onDown, onScroll, onFling and the tap
 * callbacks. onDown records the start point and offsets that dragImage later measures from, and
 * onFling starts a FlingThread that posts FlingStep runnables to the UI thread. Drag and fling
 * keep offsets between 0 and the view size minus the container size. After release the view stops
 * drawing, ignores margin changes and refuses to zoom.
 */
package com.norderel.utils.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

import app.image.DoubleTapListener;

public class CustomImageView extends AppCompatImageView implements
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnClickListener {
    public static final String TAG = CustomImageView.class.getSimpleName();

    /**
     * Measured size, cached on the first onDraw and reset to -1 on a configuration change;
     * computeScaledSize reads it, so a draw must have happened before setZoomed gets real sizes.
     */
    public int viewWidth = -1;
    public int viewHeight = -1;

    // Start point for touch move
    public float touchStartX = 0;
    public float touchStartY = 0;

    /**
     * Current pan in pixels, meaning how far the image is shifted left and up; applyMargins turns
     * it into negated left and top margins.
     */
    public float offsetX = 0;
    public float offsetY = 0;

    /**
     * Offsets captured at touch down; dragImage subtracts the finger's travel from these, so each
     * move is measured from where the gesture began.
     */
    public float startOffsetX = 0;
    public float startOffsetY = 0;

    /**
     * Size of the visible area, supplied by setContainerSize; it stays -1 until set, and every
     * offset limit is computed from it.
     */
    public int containerWidth = -1;
    public int containerHeight = -1;

    // Whether we zoomed the bitmap to full screen
    public boolean zoomed = false;

    // Flag to indicate the view was released
    public boolean released = false;

    /**
     * The running fling, if any; onFling replaces it and release clears it, and queued FlingSteps
     * compare against its start time.
     */
    public FlingThread flingThread = null;

    public DoubleTapListener doubleTapListener = null;

    public GestureDetector gestureHelper = null;


    // Applies one fling step to the view offset on the UI thread
    public static class FlingStep implements Runnable {
        public CustomImageView view;

        public float deltaX;

        public float deltaY;

        public long startTime;


        public FlingStep(CustomImageView view, float dx, float dy, long start) {
            this.view = view;
            deltaX = dx;
            deltaY = dy;
            startTime = start;
        }

        @Override
        public void run() {
            if (view == null) {
                return;
            }

            // Skip steps of a fling that was replaced or cleared
            if (view.flingThread == null ||
                    view.flingThread.startTime != startTime) {
                return;
            }

            // Subtracting the delta means a finger moving right (positive velocity) lowers the
            // offset and reveals more of the left side. Example: offsetX 100 with deltaX 12
            // becomes 88.
            view.offsetX = view.offsetX - deltaX;
            view.offsetY = view.offsetY - deltaY;

            float viewWidth = view.getWidth();
            float viewHeight = view.getHeight();
            float containerWidth = view.containerWidth;
            float containerHeight = view.containerHeight;

            // The upper bound is applied before the lower one. When the view is narrower than its
            // container the upper bound is negative, and the next check then sets the offset to 0.
            // Example: view 300 wide in a 400 container gives -100, which then becomes 0.
            if (view.offsetX > viewWidth - containerWidth) {
                view.offsetX = viewWidth - containerWidth;
            }
            if (view.offsetX < 0) {
                view.offsetX = 0;
            }
            if (view.offsetY > viewHeight - containerHeight) {
                view.offsetY = viewHeight - containerHeight;
            }
            if (view.offsetY < 0) {
                view.offsetY = 0;
            }

            view.applyMargins((int) view.offsetX, (int) view.offsetY);

            // A second run of the same step returns at the null check.
            view = null;
        }
    }

    // Used to fling the bitmap, allow it decelerate
    // gradually
    public static class FlingThread extends Thread {
        public CustomImageView view;

        public float velocityX;

        public float velocityY;

        public boolean stopped = false;

        /**
         * Taken at construction and passed to every step; it identifies this fling when its steps
         * reach the UI thread.
         */
        public long startTime = System.currentTimeMillis();


        public FlingThread(CustomImageView view, float vX, float vY) {
            this.view = view;
            this.velocityX = vX;
            this.velocityY = vY;
        }

        @Override
        public void run() {
            if (view == null) {
                return;
            }

            // Loop timing uses its own local start, taken when the thread begins running.
            long startTime = System.currentTimeMillis();
            long lastTime = startTime;

            // Each iteration removes one fifteenth of the initial velocity, so speed reaches zero
            // after about 15 iterations unless the 300 ms limit ends the loop first. Example: 1500
            // px/s loses 100 px/s per iteration.
            float decelX = this.velocityX / 15;
            float decelY = this.velocityY / 15;

            FlingStep step;

            while (!stopped) {
                long now = System.currentTimeMillis();

                // Max fling duration is 300 ms
                if (now - startTime >= 300) {
                    break;
                }

                float vX = velocityX;
                float vY = velocityY;

                // Distance in pixels is elapsed milliseconds times the velocity in pixels per
                // second, divided by 1000. Example: 10 ms at 1500 px/s gives 15 px. On the first
                // iteration lastTime equals the start, so that step moves little or nothing.
                float dx = (now - lastTime) * vX / 1000;
                float dy = (now - lastTime) * vY / 1000;

                // Velocity is lowered only after the distance is computed, so each step moves at
                // the speed from before the reduction.
                this.velocityX = decelerate(vX, decelX);
                this.velocityY = decelerate(vY, decelY);

                step = new FlingStep(view, dx, dy, this.startTime);

                // Margins must be changed on the UI thread, so the step is posted to the view's
                // queue; this thread never touches the layout itself.
                view.post(step);

                if (this.velocityX == 0 && this.velocityY == 0) {
                    break;
                }

                lastTime = now;

                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            view = null;
        }

        public void stopFling() {
            stopped = true;
        }

        /**
         * Decelerate v0 toward zero without crossing it
         */
        public final float decelerate(float v0, float deceleration) {
            // The deceleration has the same sign as the velocity it came from, so subtracting it
            // moves toward zero from either side, and the inner checks clamp at 0 instead of
            // crossing. Example: -40 with -100 would give 60 and is clamped to 0. A zero velocity
            // is returned unchanged.
            if (v0 < 0) {
                v0 -= deceleration;
                if (v0 > 0) {
                    v0 = 0;
                }
            } else if (v0 > 0) {
                v0 -= deceleration;
                if (v0 < 0) {
                    v0 = 0;
                }
            }

            return v0;
        }
    }

    //=======================================================================
    // Public interface
    //=======================================================================

    public CustomImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initGestures();
    }

    public CustomImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initGestures();
    }

    /**
     * Detaches the listeners, drops the gesture detector and stops any fling, then marks the view
     * released so that applyMargins, onDraw and setZoomed do nothing. Touches still reach
     * onTouchEvent but no longer reach the gesture callbacks.
     */
    public void release() {
        setOnClickListener(null);
        doubleTapListener = null;
        if (gestureHelper != null) {
            gestureHelper.setOnDoubleTapListener(null);
        }
        gestureHelper = null;
        if (flingThread != null) {
            flingThread.stopFling();
            flingThread = null;
        }
        released = true;
    }

    /**
     * Zooms the image to 1.8x of its fitted size, or
     * restores it to fill the parent.
     *
     * @return true if set zoomed successfully, false otherwise
     */
    public boolean setZoomed(boolean zoom, int w, int h) {
        if (this.released) {
            return false;
        }

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        int[] size;

        // Zooming resets the pan and centres the image horizontally when it is wider than the
        // container, leaving it at the top. Example: a scaled width of 1800 in a 1000 wide
        // container gives offsetX 400.
        if (zoom) {
            size = computeScaledSize(w, h);
            offsetX = 0;
            offsetY = 0;

            if (size[0] > containerWidth) {
                offsetX = (size[0] - this.containerWidth) / 2.0f;
            }

            if (layoutParams != null) {
                layoutParams.width = size[0];
                layoutParams.height = size[1];
                setLayoutParams(layoutParams);
            }
        } else {
            // Unzooming clears the pan and returns the view to filling its parent.
            offsetX = 0;
            offsetY = 0;

            if (layoutParams != null) {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                setLayoutParams(layoutParams);
            }
        }

        // applyMargins changes the layout only when the parent uses FrameLayout params.
        applyMargins((int)offsetX, (int)offsetY);

        this.zoomed = zoom;

        return true;
    }

    public boolean isZoomed() {
        return this.zoomed;
    }

    public void setContainerSize(int w, int h) {
        containerWidth = w;
        containerHeight = h;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Forgets the cached size so the next onDraw measures it again, since a configuration
        // change can alter the view's dimensions.
        viewWidth = viewHeight = -1;

        super.onConfigurationChanged(config);
    }

    // According to the image size and view size
    // Use one side to fullfit the screen with 1.8x
    // zoom ratio
    public final int[] computeScaledSize(int iw, int ih) {
        // Uses the size cached by onDraw, not the current layout size.
        float w = viewWidth;
        float h = viewHeight;

        // The smaller factor fits the whole image inside the view. Example: view 1080x1920 and
        // image 2000x1000 give factors 0.54 and 1.92, so the ratio is 0.54 and the fitted size is
        // 1080x540.
        float widthFactor = w / iw;
        float heightFactor = h / ih;

        // Use the side first fullfit the screen
        float ratio = Math.min(widthFactor, heightFactor);

        // Optimal w/h
        float wpp = ratio * iw;
        float hpp = ratio * ih;

        float rw, rh;

        float zoom = 1.8f;

        // Use the one size with 1.8x zoom
        if (w > h) {
            rw = Math.max(zoom * wpp, w);
            rh = rw * hpp / wpp;
        } else {
            rh = Math.max(zoom * hpp, h);
            rw = rh * wpp / hpp;
        }

        // The int casts truncate any fractional pixels.
        return new int[]{(int)rw, (int)rh};
    }

    public boolean isAtHorizontalEdge() {
        float w = getWidth();
        float cw = containerWidth;

        // True when the visible window touches either the right end (container width plus offset
        // reaches the view width) or the left end (offset at 0).
        return (cw + offsetX >= w || offsetX <= 0);
    }

    public boolean canDragHorizontally(MotionEvent event) {
        float deltaX = event.getX() - touchStartX;

        float w = getWidth();
        float cw = containerWidth;

        // True when the image fits the container horizontally, or when the finger moves toward an
        // edge the image already rests against, meaning the image cannot pan further that way.
        // With a wider image and zero deltaX it returns false.
        return !(w > cw) ||
                (deltaX < 0 && offsetX + cw >= w) ||  // finger move left
                (deltaX > 0 && offsetX <= 0); // finger move right
    }

    public final void initGestures() {
        // The detector gets this view as both listeners: the main one for down, scroll and fling,
        // and the double-tap one for confirmed single taps and double taps.
        gestureHelper = new GestureDetector(getContext(), this);
        gestureHelper.setOnDoubleTapListener(this);

        // Setting a click listener makes the view clickable, so super.onTouchEvent consumes the
        // down event and the following moves keep arriving here for the detector.
        this.setOnClickListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureHelper != null) {
            // Each event goes to the detector first; the return value comes from the base class,
            // so the detector's results never decide whether the event is consumed.
            gestureHelper.onTouchEvent(event);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // A new touch stops a running fling, and the start point and offsets recorded here are the
        // base for every onScroll until the next down.
        if (flingThread != null) {
            flingThread.stopFling();
        }

        startOffsetX = offsetX;
        startOffsetY = offsetY;

        touchStartX = event.getX();
        touchStartY = event.getY();

        // Allow the event got moved
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        dragImage(moveEvent);
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onFling(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY) {
        // Only one fling thread runs at a time: the old one is told to stop before a new one
        // starts.
        if (flingThread != null) {
            flingThread.stopFling();
            flingThread = null;
        }

        // Start a fling thread
        flingThread = new FlingThread(this, velocityX, velocityY);
        flingThread.start();

        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        // Fires only once the detector has ruled out a double tap, so onClick does not run for
        // either tap of a double tap.
        if (doubleTapListener != null) {
            doubleTapListener.onClick(this);
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        final int action = event.getActionMasked();

        switch(action) {
            // Reports the double tap on the second finger lift, not on the second down that
            // onDoubleTap receives.
            case MotionEvent.ACTION_UP:
                if (doubleTapListener != null) {
                    doubleTapListener.onDoubleClick(this);
                }
                break;
        }

        return false;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * In case the user want to support multi-gesture
     * add a listener to the viewer
     */
    public void setDoubleClickListener(DoubleTapListener listener) {
        doubleTapListener = listener;
    }

    public final void dragImage(MotionEvent event) {
        float deltaX = event.getX() - touchStartX;
        float deltaY = event.getY() - touchStartY;
        float lastOffsetX = offsetX;
        float lastOffsetY = offsetY;

        float w = getWidth();
        float h = getHeight();
        float cw = containerWidth;
        float ch = containerHeight;

        // Each axis pans only when the image is larger than the container on that axis. The offset
        // is the start offset minus the finger's travel, clamped to the range 0 to size minus
        // container. Example: start 200 with the finger moving right 50 gives 150, while moving
        // right 300 clamps to 0.
        if (w > cw) {
            offsetX = startOffsetX - deltaX;
            offsetX = Math.min(offsetX, w - cw);
            offsetX = Math.max(offsetX, 0);
        }

        if (h > ch) {
            offsetY = startOffsetY - deltaY;
            offsetY = Math.min(offsetY, h - ch);
            offsetY = Math.max(offsetY, 0);
        }

        if (Math.abs(deltaX) > Math.abs(deltaY)) {

            if (deltaX != 0 && w > containerWidth) {
                if (deltaX < 0) {

                    if (cw + offsetX > w) {
                    } else if (cw + offsetX == w) {
                    } else {
                    }
                }
            }
        }

        // Only need following the move when offset really changed
        if (offsetX != lastOffsetX || offsetY != lastOffsetY) {
            // Skipping unchanged offsets avoids a layout pass on every move event once the image
            // is pinned at an edge.
            applyMargins((int)offsetX, (int)offsetY);
        }
    }

    public final void applyMargins(int offsetX, int offsetY) {
        if (this.released) {
            return;
        }

        ViewGroup.LayoutParams params = getLayoutParams();

        // Has effect only inside a FrameLayout parent; with other layout params the call does
        // nothing. The negative margins shift the image left and up by the offset.
        if (params instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) params;
            layoutParams.setMargins(-offsetX, -offsetY, 0, 0);
            setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (this.released) {
            return;
        }

        try {
            final Drawable drawable = getDrawable();
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                // Drawing a recycled bitmap throws, so that case skips drawing; any other
                // exception from drawing is swallowed.
                if (bitmap != null && bitmap.isRecycled()) {
                    return;
                }
            }
            super.onDraw(canvas);
        } catch (Exception ignored) {
        }

        // The size is cached on the first draw after creation or after a configuration change,
        // ready for computeScaledSize.
        if (viewHeight == -1 || viewWidth == -1) {
            viewWidth = getWidth();
            viewHeight = getHeight();
        }
    }
}
