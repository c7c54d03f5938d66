package app.styleable;

import com.norderel.imagedownloader.R;

/**
 * Styleable of the round-corner layout; its one attribute is the corner radius.
 */
public final class StyleableIds {
    public static final int[] round_corner_imageview_attrs = R.styleable.round_corner_imageview_attrs;
}
