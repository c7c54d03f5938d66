/*
 * Image view that also holds a url string, set and read through setUrl and getUrl; the view itself
 * never reads it.
 */
package com.norderel.utils.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

// Image view with url
public class URLImageView extends AppCompatImageView {
    /**
     * Null until setUrl is called.
     */
    public String url = null;

    public URLImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public URLImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    //================================================================
    // Public interface
    //================================================================

    public void setUrl(String url){
        this.url = url;
    }

    public String getUrl(){
        return url;
    }
}
