/*
 * Checks, under Robolectric with a plain Application, that WiselyButton, WiselyCircle and
 * RoundCornerRelativeLayout take their values from XML attributes rather than their defaults. A
 * single AttributeSet holding attributes for all three widgets is passed to each constructor, and
 * the test then reads the resulting fields directly.
 */
package com.norderel.wiselyui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.norderel.imagedownloader.R;
import com.norderel.utils.ui.RoundCornerRelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetAttributesTest {

    @Test
    public void widgetsReadTheirXmlAttributesOverTheDefaults() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Pixel units convert to the same float whatever the screen density, so "6px" reads back
        // as exactly 6f. This is why the float asserts below can use a delta of 0.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.CornerRadius, "6px")
                .addAttribute(R.attr.InsetBottom, "3px")
                .addAttribute(R.attr.NormalFillColor, "#ff00ff00")
                .addAttribute(R.attr.wiselyCircleColor, "#ff0000ff")
                .addAttribute(R.attr.wiselyCircleFill, "true")
                .addAttribute(R.attr.roundCornerRadius, "9px")
                .build();

        WiselyButton button = new WiselyButton(activity, attrs);
        assertEquals(6f, button.backgroundBuilder.cornerRadius, 0f);
        assertEquals(3f, button.backgroundBuilder.insetBottom, 0f);
        assertEquals(0xff00ff00, button.backgroundBuilder.normalFillColor);
        // No disabled fill is set in the attributes, so this confirms the default still comes from
        // the dialog_shape_disabled_fill colour resource.
        assertEquals(ContextCompat.getColor(activity, R.color.dialog_shape_disabled_fill),
                button.backgroundBuilder.disabledFillColor);

        WiselyCircle circle = new WiselyCircle(activity, attrs);
        assertEquals(0xff0000ff, circle.circleColor);
        assertEquals(true, circle.fillCircle);

        // "9px" becomes a corner radius of exactly 9f, read from the roundCornerRadius attribute.
        assertEquals(9f, new RoundCornerRelativeLayout(activity, attrs).cornerRadius, 0f);
    }
}
