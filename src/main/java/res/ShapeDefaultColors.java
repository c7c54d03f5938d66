/*
 * Maps each state of the shape selector (normal, disabled and selected) to a fill colour resource
 * and a stroke colour resource, giving six ids from the generated R class.
 */
package res;

import com.norderel.imagedownloader.R;

/**
 * Default colours of the shape selector's states.
 */
public final class ShapeDefaultColors {
    public static final int normalFillColor = R.color.dialog_shape_normal_fill;
    public static final int normalStrokeColor = R.color.dialog_shape_normal_stroke;
    public static final int disabledFillColor = R.color.dialog_shape_disabled_fill;
    public static final int disabledStrokeColor = R.color.dialog_shape_disabled_stroke;
    public static final int selectedFillColor = R.color.dialog_shape_selected_fill;
    public static final int selectedStrokeColor = R.color.dialog_shape_selected_stroke;
}
