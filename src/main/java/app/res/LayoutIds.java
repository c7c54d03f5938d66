package app.res;

import com.norderel.imagedownloader.R;

/**
 * Layouts of the dialogs, under the generated R.
 */
public final class LayoutIds {
    public static final int tickDialog = R.layout.dialog_tick;
}
