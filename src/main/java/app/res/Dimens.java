package app.res;

import com.norderel.imagedownloader.R;

/**
 * Sizes of the dialogs' progress wheels.
 */
public final class Dimens {
    public static final int progressBarWidth = R.dimen.dialog_progress_bar_width;
    public static final int progressCircleRadius = R.dimen.dialog_progress_circle_radius;
}
