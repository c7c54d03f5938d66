/*
 * An AppCompatEditText that, on construction, sets the default typeface and applies one color
 * state list from ColorIds.textColor to both the text and the hint.
 */
package com.norderel.wiselyui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import androidx.appcompat.content.res.AppCompatResources;

import res.ColorIds;

public class WiselyEditText extends AppCompatEditText {

    public WiselyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontAndColors();
    }

    /**
     * Runs after super in both constructors, so it overrides any typeface or text colors set
     * through XML.
     */
    public final void applyFontAndColors() {
        setTypeface(Typeface.DEFAULT);
        ColorStateList colors = AppCompatResources.getColorStateList(getContext(), ColorIds.textColor);
        setTextColor(colors);
        setHintTextColor(colors);
    }

    public WiselyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFontAndColors();
    }

}
