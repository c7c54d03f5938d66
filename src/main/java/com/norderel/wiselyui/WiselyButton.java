/*
 * An AppCompatButton whose background is a state-list drawable built by a ShapeSelectorFactory
 * from the view's XML attributes. Each setter changes one fill, stroke, corner or inset value on
 * the factory and then rebuilds and reapplies the whole drawable.
 */
package com.norderel.wiselyui;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import shapes.ShapeSelectorFactory;

public class WiselyButton extends AppCompatButton {

    /**
     * Holds every current style value; the setters write into it and applyBackground reads all of
     * it back out.
     */
    public ShapeSelectorFactory backgroundBuilder = null;

    public WiselyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyle(context, attrs);
    }

    /**
     * The factory must read the attributes before the first drawable is built, which is why init
     * runs before applyBackground.
     */
    public final void initStyle(Context context, AttributeSet attrs) {
        backgroundBuilder = new ShapeSelectorFactory();
        backgroundBuilder.init(context, attrs);
        applyBackground();
    }

    /**
     * If the factory returns null, the button keeps its existing background.
     */
    public final void applyBackground() {
        if (backgroundBuilder != null) {
            StateListDrawable drawable = backgroundBuilder.createPressableDrawable();
            if (drawable != null) {
                setBackground(drawable);
            }
        }
    }

    /**
     * Every setter triggers a full rebuild, so setting three colors in a row builds three
     * drawables.
     */
    public void setColorBackgroundDisabled(int color) {
        if (backgroundBuilder != null) {
            backgroundBuilder.setDisabledFillColor(color);
        }
        applyBackground();
    }

    public void setColorBackgroundNormal(int color) {
        if (backgroundBuilder != null) {
            backgroundBuilder.setNormalFillColor(color);
        }
        applyBackground();
    }

    public void setColorBackgroundPressed(int color) {
        if (backgroundBuilder != null) {
            backgroundBuilder.setSelectedFillColor(color);
        }
        applyBackground();
    }

    public void setColorBorderDisabled(int color) {
        if (backgroundBuilder != null) {
            backgroundBuilder.setDisabledStrokeColor(color);
        }
        applyBackground();
    }

    public void setColorBorderNormal(int color) {
        if (backgroundBuilder != null) {
            backgroundBuilder.setNormalStrokeColor(color);
        }
        applyBackground();
    }

    public void setColorBorderPressed(int color) {
        if (backgroundBuilder != null) {
            backgroundBuilder.setSelectedStrokeColor(color);
        }
        applyBackground();
    }

    public void setCorner(float radius) {
        if (backgroundBuilder != null) {
            backgroundBuilder.setCornerRadius(radius);
        }
        applyBackground();
    }

    /**
     * Changes an inset inside the background drawable, not the view's own padding.
     */
    public void setPaddingBottom(float padding) {
        if (backgroundBuilder != null) {
            backgroundBuilder.setInsetBottom(padding);
        }
        applyBackground();
    }

    public void setPaddingTop(float padding) {
        if (backgroundBuilder != null) {
            backgroundBuilder.setInsetTop(padding);
        }
        applyBackground();
    }

    /**
     * Same setup as the two-argument constructor, with a default style applied by super first.
     */
    public WiselyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initStyle(context, attrs);
    }

}
