package resources;

import com.norderel.imagedownloader.R;

/**
 * Layouts of the input and progress dialogs.
 */
public final class LayoutIds {
    public static final int inputDialog = R.layout.dialog_input;
    public static final int progressDialog = R.layout.dialog_progress;
}
