package app.res;

import com.norderel.imagedownloader.R;

/**
 * Colours of the dialogs' progress wheels.
 */
public final class Colors {
    public static final int defaultProgressBar = R.color.dialog_default_progress_bar;
    public static final int dialogProgressBar = R.color.dialog_progress_bar;
}
