/*
 * Builds state-list background drawables from one shared set of corner radius, top and bottom
 * insets, and stroke and fill colours. init loads default colours from resources and then, when an
 * attribute set is given, lets readAttributes override whatever the XML sets. The setters change
 * single values later. createCheckableDrawable and createPressableDrawable each build disabled,
 * selected and normal rounded rectangles through createLayerDrawable and register them so the
 * disabled look wins over selected, and selected wins over normal. Fields are read only when a
 * drawable is built, so changes made afterwards do not reach drawables already returned.
 */
package shapes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;
import res.ShapeDefaultColors;
import res.StyleableIds;

public class ShapeSelectorFactory {

    /**
     * Radius and insets are in pixels as returned by getDimension; the insets are cut to whole
     * pixels when a drawable is built.
     */
    public float cornerRadius = 0;
    public float insetTop = 0;
    public float insetBottom = 0;

    /**
     * Colours are packed ARGB ints; they stay 0 (fully transparent) until init or a setter fills
     * them.
     */
    public int normalStrokeColor = 0;
    public int disabledStrokeColor = 0;
    public int selectedStrokeColor = 0;

    public int normalFillColor = 0;
    public int disabledFillColor = 0;
    public int selectedFillColor = 0;

    /**
     * One GradientDrawable with the given radius and fill and a 2-pixel stroke, wrapped in a
     * one-layer LayerDrawable so the top and bottom insets shrink the shape vertically while the
     * left and right insets stay 0.
     */
    public final LayerDrawable createLayerDrawable(float cornerRadius, int fillColor, int strokeColor, int insetTop, int insetBottom) {
        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setCornerRadius(cornerRadius);
        shapeDrawable.setColor(fillColor);
        shapeDrawable.setStroke(2, strokeColor);
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{shapeDrawable});
        layerDrawable.setLayerInset(0, 0, insetTop, 0, insetBottom);
        return layerDrawable;
    }

    public final void readAttributes(Context context, AttributeSet set){
        try {
            TypedArray styledAttributes = context.obtainStyledAttributes(set, StyleableIds.ShapeSelector);
            // Each read falls back to the current field value, so any attribute the XML leaves out
            // keeps the default loaded by init.
            cornerRadius = styledAttributes.getDimension(StyleableIds.CornerRadius, cornerRadius);
            insetTop = styledAttributes.getDimension(StyleableIds.InsetTop, insetTop);
            insetBottom = styledAttributes.getDimension(StyleableIds.InsetBottom, insetBottom);
            normalStrokeColor = styledAttributes.getColor(StyleableIds.NormalStrokeColor, normalStrokeColor);
            disabledStrokeColor = styledAttributes.getColor(StyleableIds.DisabledStrokeColor, disabledStrokeColor);
            selectedStrokeColor = styledAttributes.getColor(StyleableIds.SelectedStrokeColor, selectedStrokeColor);
            normalFillColor = styledAttributes.getColor(StyleableIds.NormalFillColor, normalFillColor);
            disabledFillColor = styledAttributes.getColor(StyleableIds.DisabledFillColor, disabledFillColor);
            selectedFillColor = styledAttributes.getColor(StyleableIds.SelectedFillColor, selectedFillColor);
            styledAttributes.recycle();
        } catch (Exception e) {
            // The error is only printed; values read before the failing attribute keep their new
            // values and the rest keep their old ones.
            e.printStackTrace();
        }
    }

    public StateListDrawable createCheckableDrawable() {
        StateListDrawable states = new StateListDrawable();

        // The int casts truncate, so an inset of 3.7 px becomes 3 px.
        LayerDrawable normal = createLayerDrawable(cornerRadius, normalFillColor, normalStrokeColor, (int) insetTop, (int) insetBottom);
        LayerDrawable disabled = createLayerDrawable(cornerRadius, disabledFillColor, disabledStrokeColor, (int) insetTop, (int) insetBottom);
        LayerDrawable checked = createLayerDrawable(cornerRadius, selectedFillColor, selectedStrokeColor, (int) insetTop, (int) insetBottom);

        // A StateListDrawable uses the first entry that matches, so disabled is listed first and a
        // disabled, checked view shows the disabled look; the empty state set matches everything
        // and must stay last.
        states.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        states.addState(new int[]{android.R.attr.state_checked}, checked);
        states.addState(new int[]{}, normal);

        return states;
    }

    public StateListDrawable createPressableDrawable() {
        StateListDrawable states = new StateListDrawable();

        LayerDrawable normal = createLayerDrawable(cornerRadius, normalFillColor, normalStrokeColor, (int) insetTop, (int) insetBottom);
        LayerDrawable disabled = createLayerDrawable(cornerRadius, disabledFillColor, disabledStrokeColor, (int) insetTop, (int) insetBottom);
        LayerDrawable pressed = createLayerDrawable(cornerRadius, selectedFillColor, selectedStrokeColor, (int) insetTop, (int) insetBottom);

        // Same order as the checkable version, with pressed in place of checked.
        states.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{}, normal);

        return states;
    }

    public void init(Context context, AttributeSet set){
        // Defaults come from colour resources and are applied on every init, before any XML
        // override.
        normalStrokeColor = ContextCompat.getColor(context, ShapeDefaultColors.normalStrokeColor);
        disabledStrokeColor = ContextCompat.getColor(context, ShapeDefaultColors.disabledStrokeColor);
        selectedStrokeColor = ContextCompat.getColor(context, ShapeDefaultColors.selectedStrokeColor);
        normalFillColor = ContextCompat.getColor(context, ShapeDefaultColors.normalFillColor);
        disabledFillColor = ContextCompat.getColor(context, ShapeDefaultColors.disabledFillColor);
        selectedFillColor = ContextCompat.getColor(context, ShapeDefaultColors.selectedFillColor);
        // With no attribute set the resource defaults and the zero dimensions remain.
        if(set != null){
            readAttributes(context, set);
        }
    }

    public void setDisabledFillColor(int disabledFillColor) {
        this.disabledFillColor = disabledFillColor;
    }

    public void setNormalFillColor(int normalFillColor) {
        this.normalFillColor = normalFillColor;
    }

    public void setSelectedFillColor(int selectedFillColor) {
        this.selectedFillColor = selectedFillColor;
    }

    public void setDisabledStrokeColor(int disabledStrokeColor) {
        this.disabledStrokeColor = disabledStrokeColor;
    }

    public void setNormalStrokeColor(int normalStrokeColor) {
        this.normalStrokeColor = normalStrokeColor;
    }

    public void setSelectedStrokeColor(int selectedStrokeColor) {
        this.selectedStrokeColor = selectedStrokeColor;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setInsetBottom(float insetBottom) {
        this.insetBottom = insetBottom;
    }

    public void setInsetTop(float insetTop) {
        this.insetTop = insetTop;
    }
}
