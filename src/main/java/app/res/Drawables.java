/*
 * Aliases of the generated drawable ids for the dialogs' normal and warning button backgrounds.
 */
package app.res;

import com.norderel.imagedownloader.R;

/**
 * Button backgrounds of the dialogs.
 */
public final class Drawables {
    public static final int buttonBackground = R.drawable.dialog_button_background;
    public static final int buttonBackgroundWarning = R.drawable.dialog_button_background_warning;
}
