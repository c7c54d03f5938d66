/*
 * Aliases of the generated view ids of the tick dialog: title and content texts, both buttons, the
 * progress wheel, the icon, the success, error, warning and info frames, and the tick's frame,
 * view and halves.
 */
package app.res;

import com.norderel.imagedownloader.R;

/**
 * Ids of the tick dialog's views, under the generated R.
 */
public final class Ids {
    public static final int titleText = R.id.dialog_title;
    public static final int contentText = R.id.dialog_content;
    /**
     * Confirm is the positive button and cancel the negative, as in BaseDialog's naming.
     */
    public static final int confirmButton = R.id.dialog_positive_button;
    public static final int cancelButton = R.id.dialog_negative_button;
    public static final int progressWheel = R.id.dialog_progress_wheel;
    public static final int iconView = R.id.dialog_icon;
    public static final int successFrame = R.id.dialog_success_frame;
    public static final int errorIcon = R.id.dialog_error_icon;
    public static final int tickFrame = R.id.dialog_tick_frame;
    public static final int tickView = R.id.dialog_tick_view;
    public static final int tickLeft = R.id.dialog_tick_left;
    public static final int tickRight = R.id.dialog_tick_right;
    public static final int warningFrame = R.id.dialog_warning_frame;
    public static final int infoFrame = R.id.dialog_info_frame;
}
