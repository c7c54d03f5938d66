/*
 * Holds eight dialog view ids in one place: the title, content and message texts, the input field
 * and its clear button, the positive and negative buttons, and the progress wheel.
 */
package resources;

import com.norderel.imagedownloader.R;

/**
 * Ids of the input and progress dialogs' views, under the generated R.
 */
public final class Ids {
    public static final int title = R.id.dialog_title;
    public static final int content = R.id.dialog_content;
    public static final int message = R.id.dialog_message;
    public static final int input = R.id.dialog_input;
    public static final int clearButton = R.id.dialog_clear_button;
    public static final int positiveButton = R.id.dialog_positive_button;
    public static final int negativeButton = R.id.dialog_negative_button;
    public static final int progressWheel = R.id.dialog_progress_wheel;
}
