/*
 * Relative layout that carries an integer position so it can report it through IndexedLayout;
 * callers assign the position with setIndex.
 */
package com.norderel.imagedownloader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import shapes.IndexedLayout;

// Relative layout that keeps its item index
public class WiseRelativeLayout extends RelativeLayout implements IndexedLayout {
    /**
     * Starts at -1, so getIndex returns -1 for a layout that was never assigned a position.
     */
    public int index = -1;


    public WiseRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public WiseRelativeLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public int getIndex() {
        return index;
    }

    public void setIndex(int idx) {
        index = idx;
    }
}
