package res;

import com.norderel.imagedownloader.R;

/**
 * Text colour state list of the edit text.
 */
public final class ColorIds {
    public static final int textColor = R.color.dialog_edit_text;
}
