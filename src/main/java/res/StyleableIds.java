/*
 * Re-exports the generated R.styleable arrays and attribute indexes for two custom attribute sets,
 * so callers read attributes through these constants.
 */
package res;

import com.norderel.imagedownloader.R;

/**
 * Styleables of the circle and the shape selector, under the generated R.
 */
public final class StyleableIds {
    /**
     * The int array is the attribute set passed to obtainStyledAttributes. Each int after it is an
     * index into the resulting TypedArray and is only valid with this array.
     */
    public static final int[] wiselyCircle = R.styleable.wiselyCircle;
    public static final int wiselyCircleColor = R.styleable.wiselyCircle_wiselyCircleColor;
    public static final int wiselyCircleSpinning = R.styleable.wiselyCircle_wiselyCircleSpinning;
    public static final int wiselyCircleFill = R.styleable.wiselyCircle_wiselyCircleFill;
    public static final int wiselyCircleAngle = R.styleable.wiselyCircle_wiselyCircleAngle;
    public static final int wiselyCircleStartAnglePoint = R.styleable.wiselyCircle_wiselyCircleStartAnglePoint;

    /**
     * The shape selector follows the same scheme. Its attributes are a corner radius, top and
     * bottom insets, and a stroke colour and a fill colour for each of the normal, disabled and
     * selected states.
     */
    public static final int[] ShapeSelector = R.styleable.ShapeSelector;
    public static final int CornerRadius = R.styleable.ShapeSelector_CornerRadius;
    public static final int InsetTop = R.styleable.ShapeSelector_InsetTop;
    public static final int InsetBottom = R.styleable.ShapeSelector_InsetBottom;
    public static final int NormalStrokeColor = R.styleable.ShapeSelector_NormalStrokeColor;
    public static final int DisabledStrokeColor = R.styleable.ShapeSelector_DisabledStrokeColor;
    public static final int SelectedStrokeColor = R.styleable.ShapeSelector_SelectedStrokeColor;
    public static final int NormalFillColor = R.styleable.ShapeSelector_NormalFillColor;
    public static final int DisabledFillColor = R.styleable.ShapeSelector_DisabledFillColor;
    public static final int SelectedFillColor = R.styleable.ShapeSelector_SelectedFillColor;
}
