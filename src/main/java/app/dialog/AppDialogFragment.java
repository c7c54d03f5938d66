/*
 * Builds and tracks the app's dialog fragments. A static factory maps a type string in a bundle to
 * one of five nested subclasses. In onCreateDialog, each subclass reads its id, type, texts and
 * button labels from its arguments and builds a TickDialog, ProgressDialog or InputDialog. Button
 * presses reach the shared DialogListener through ButtonClickListener, which then closes the
 * dialog. On destroy, the base class releases the dialog's click handlers, reports onDismiss and
 * unregisters from its BaseDialogManager, then drops both references. The listener must be set
 * before onCreateDialog runs, because each button handler keeps the value the listener has at that
 * moment.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.res.Colors;

public abstract class AppDialogFragment extends DialogFragment {
    public static final String TAG = AppDialogFragment.class.getSimpleName();

    /**
     * Stays -1 until onCreateDialog copies the "id" argument into it; getRequestId returns it.
     */
    public int requestId = -1;
    /**
     * Holds the dialog built in onCreateDialog and is nulled in onDestroy; releaseClickHandlers
     * acts on it only when it is a BaseDialog.
     */
    public Dialog dialog = null;
    public String dialogType = "";
    /**
     * Registered by setManager; onDestroy calls its removeDialog and then drops the reference.
     */
    public BaseDialogManager manager = null;
    /**
     * Read by each subclass when it creates its buttons, so it has to be assigned before the
     * dialog is built.
     */
    public DialogListener listener = null;

    /**
     * Returns a new fragment for the bundle's "type", or null when the bundle is null, lacks "id"
     * or "type", or names no known type. It only reads the bundle; onCreateDialog builds from
     * getArguments, which this method does not set.
     */
    public static AppDialogFragment fromBundle(Bundle buildBundle) {
        AppDialogFragment fragment = null;
        if (buildBundle != null && buildBundle.containsKey("id") && buildBundle.containsKey("type")) {
            String type = buildBundle.getString("type");
            if (BaseDialogManager.Companion.getLoadingDialogType().equals(type)) {
                fragment = new LoadingDialogFragment();
            } else if (BaseDialogManager.Companion.getProgressDialogType().equals(type)) {
                fragment = new ProgressDialogFragment();
            } else if (BaseDialogManager.Companion.getInputDialogType().equals(type)) {
                // The input type maps to AlertDialogFragment, whose InputDialog carries the text
                // field.
                fragment = new AlertDialogFragment();
            } else if (BaseDialogManager.Companion.getWarningDialogType().equals(type)) {
                fragment = new WarningDialogFragment();
            } else if (BaseDialogManager.Companion.getChoiceDialogType().equals(type)) {
                fragment = new ChoiceDialogFragment();
            }
        }
        return fragment;
    }

    /**
     * Runs in a fixed order: it releases the click handlers, then sends onDismiss and nulls the
     * listener, then removes this fragment from the manager and nulls it. Nulling both means a
     * repeated call notifies neither again.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        releaseClickHandlers();
        dialog = null;
        if (listener != null) {
            listener.onDismiss(this);
            listener = null;
        }
        if (manager != null) {
            manager.removeDialog(this);
            manager = null;
        }
    }

    /**
     * Forwards the cancel to the listener; the parameter shadows the dialog field and is unused.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onCancel(this);
        }
    }

    public int getRequestId() {
        return requestId;
    }

    public void setManager(BaseDialogManager manager) {
        this.manager = manager;
    }

    /**
     * Delegates to BaseDialog.onDismissDialog; any other Dialog type, or a null dialog, is
     * ignored.
     */
    public void releaseClickHandlers() {
        if (dialog instanceof BaseDialog) {
            ((BaseDialog) dialog).onDismissDialog();
        }
    }

    /**
     * Each callback passes the fragment, so its getRequestId tells one listener's dialogs apart.
     */
    public interface DialogListener {
        void onPositive(AppDialogFragment dialogFragment);
        void onNegative(AppDialogFragment dialogFragment);
        void onCancel(AppDialogFragment dialogFragment);
        void onDismiss(AppDialogFragment dialogFragment);
    }

    /**
     * Click handler bound to one button id: BUTTON_POSITIVE maps to onPositive, BUTTON_NEGATIVE to
     * onNegative, and any other id to no callback.
     */
    public static class ButtonClickListener implements BaseDialog.ClickHandler {
        public AppDialogFragment owner;
        public DialogListener listener;
        public int buttonId;

        public ButtonClickListener(AppDialogFragment owner, DialogListener listener, int buttonId) {
            this.owner = owner;
            this.listener = listener;
            this.buttonId = buttonId;
        }

        /**
         * Drops owner and listener; after this, onClick only closes the dialog.
         */
        @Override
        public void clear() {
            this.owner = null;
            this.listener = null;
        }

        @Override
        public void onClick(BaseDialog dialog) {
            if (this.owner != null && this.listener != null) {
                if (this.buttonId == DialogInterface.BUTTON_POSITIVE) {
                    this.listener.onPositive(this.owner);
                } else if (this.buttonId == DialogInterface.BUTTON_NEGATIVE) {
                    this.listener.onNegative(this.owner);
                }
            }
            // Closes the dialog whether or not a callback ran.
            dialog.closeDialog();
        }
    }

    public static class WarningDialogFragment extends AppDialogFragment {
        /**
         * Error-styled TickDialog with optional confirm and cancel buttons.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();
            // Without an activity there is no context to build from, so null is returned.
            if (activity == null) {
                return null;
            }

            Bundle bundle = getArguments();
            // Without an "id" argument nothing is built and null is returned. Title and message
            // fall back to null when absent, and a button is set up only when its label key is
            // present.
            if (bundle != null && bundle.containsKey("id")) {
                requestId = bundle.getInt("id");
                dialogType =  bundle.getString("type");
                TickDialog dialog = new TickDialog(activity, TickDialog.TYPE_ERROR);
                if (bundle.containsKey("title")) dialog.setTitleText(bundle.getString("title"));
                else dialog.setTitleText(null);

                if (bundle.containsKey("message")) dialog.setContentText(bundle.getString("message"));
                else dialog.setContentText(null);

                if (bundle.containsKey("positive_text")) {
                    dialog.setConfirmText(bundle.getString("positive_text"));
                    // Captures the listener as it is now, so a listener assigned later is not seen
                    // by this button.
                    dialog.setConfirmClickListener(new ButtonClickListener(this, listener, DialogInterface.BUTTON_POSITIVE));
                }

                if (bundle.containsKey("negative_text")) {
                    dialog.setCancelText(bundle.getString("negative_text"));
                    dialog.setCancelClickListener(new ButtonClickListener(this, listener, DialogInterface.BUTTON_NEGATIVE));
                }

                // Touches outside the dialog don't cancel it.
                dialog.setCanceledOnTouchOutside(false);
                this.dialog = dialog;

                return dialog;
            }
            return null;
        }
    }

    /**
     * Same construction as the warning fragment but with TickDialog.TYPE_SUCCESS, which plays the
     * tick animation.
     */
    public static class ChoiceDialogFragment extends AppDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return null;
            }

            Bundle bundle = getArguments();
            if (bundle != null && bundle.containsKey("id")) {
                requestId = bundle.getInt("id");
                this.dialogType =  bundle.getString("type");
                TickDialog dialog = new TickDialog(activity, TickDialog.TYPE_SUCCESS);
                if (bundle.containsKey("title")) dialog.setTitleText(bundle.getString("title"));
                else dialog.setTitleText(null);

                if (bundle.containsKey("message")) dialog.setContentText(bundle.getString("message"));
                else dialog.setContentText(null);

                if (bundle.containsKey("positive_text")) {
                    dialog.setConfirmText(bundle.getString("positive_text"));
                    dialog.setConfirmClickListener(new ButtonClickListener(this, this.listener, DialogInterface.BUTTON_POSITIVE));
                }

                if (bundle.containsKey("negative_text")) {
                    dialog.setCancelText(bundle.getString("negative_text"));
                    dialog.setCancelClickListener(new ButtonClickListener(this, this.listener, DialogInterface.BUTTON_NEGATIVE));
                }

                dialog.setCanceledOnTouchOutside(false);
                this.dialog = dialog;

                return dialog;
            }
            return null;
        }
    }

    /**
     * Progress dialog with only an optional cancel button; the host drives it through setProgress.
     */
    public static class ProgressDialogFragment extends AppDialogFragment {
        /**
         * Denominator for setProgress, read from "progress_max" in onCreateDialog with a default
         * of 100.
         */
        public int progressMax = 100;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return null;
            }

            Bundle bundle = getArguments();
            if (bundle != null && bundle.containsKey("id")) {
                requestId = bundle.getInt("id");
                dialogType =  bundle.getString("type");
                ProgressDialog dialog = new ProgressDialog(activity);

                dialog.getProgressHelper().setBarColor(ContextCompat.getColor(activity, Colors.dialogProgressBar));
                // Starts at "0 %" to match the zero progress set below.
                dialog.setMessage("0 %");
                if (bundle.containsKey("title")) dialog.setTitleText(bundle.getString("title"));
                else dialog.setTitleText(null);

                progressMax = bundle.getInt("progress_max", 100);
                dialog.getProgressHelper().setProgress(0.0f);

                if (bundle.containsKey("negative_text")) {
                    dialog.setCancelText(bundle.getString("negative_text"));
                    dialog.setCancelClickListener(new ButtonClickListener(this, listener, DialogInterface.BUTTON_NEGATIVE));
                }

                dialog.setCanceledOnTouchOutside(false);
                this.dialog = dialog;

                return dialog;
            }
            return null;
        }

        /**
         * Converts a raw count to a fraction of progressMax and shows it on the bar and as a whole
         * percent. For example, 50 of 200 gives 0.25 and "25 %", while 199 of 200 shows "99 %"
         * because the cast truncates. It does nothing while getDialog returns no ProgressDialog.
         */
        public void setProgress(int progress) {
            Dialog shownDialog = getDialog();
            if (shownDialog instanceof ProgressDialog) {
                float percent = ((float)progress) / this.progressMax;
                ProgressDialog dialog = (ProgressDialog) shownDialog;
                dialog.getProgressHelper().setProgress(percent);
                dialog.setMessage(((int)(percent * 100)) + " %");
            }
        }
    }

    /**
     * Loading spinner with no buttons configured.
     */
    public static class LoadingDialogFragment extends AppDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return null;
            }

            Bundle bundle = getArguments();
            if (bundle != null && bundle.containsKey("id")) {
                requestId = bundle.getInt("id");
                dialogType =  bundle.getString("type");
                TickDialog dialog = new TickDialog(activity, TickDialog.TYPE_LOADING);

                dialog.getController().setBarColor(ContextCompat.getColor(activity, Colors.dialogProgressBar));
                // The "message" key fills the title view. Without it, the title is cleared and the
                // content view hidden.
                if (bundle.containsKey("message")) dialog.setTitleText(bundle.getString("message"));
                else {
                    dialog.setTitleText(null);
                    dialog.showContentText(false);
                }

                dialog.setCanceledOnTouchOutside(false);
                this.dialog = dialog;

                return dialog;
            }
            return null;
        }
    }

    /**
     * Builds an InputDialog with title, message, optional buttons and a prefilled input.
     */
    public static class AlertDialogFragment extends AppDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return null;
            }

            Bundle bundle = getArguments();
            if (bundle != null && bundle.containsKey("id")) {
                requestId = bundle.getInt("id");
                this.dialogType =  bundle.getString("type");
                InputDialog dialog = new InputDialog(activity);
                if (bundle.containsKey("title"))
                    dialog.setTitleText(bundle.getString("title"));
                else dialog.setTitleText(null);

                if (bundle.containsKey("message"))
                    dialog.setContentText(bundle.getString("message"));
                else
                    dialog.setContentText(null);

                if (bundle.containsKey("positive_text")) {
                    dialog.setConfirmText(bundle.getString("positive_text"));
                    dialog.setConfirmClickListener(new ButtonClickListener(this, this.listener, DialogInterface.BUTTON_POSITIVE));
                }

                if (bundle.containsKey("negative_text")) {
                    dialog.setCancelText(bundle.getString("negative_text"));
                    dialog.setCancelClickListener(new ButtonClickListener(this, this.listener, DialogInterface.BUTTON_NEGATIVE));
                }

                // Prefills the input from "default_input_text", or passes null when the key is
                // missing.
                if (bundle.containsKey("default_input_text"))
                    dialog.setText(bundle.getString("default_input_text"));
                else dialog.setText(null);

                dialog.setCanceledOnTouchOutside(false);
                this.dialog = dialog;

                return dialog;
            }
            return null;
        }

        /**
         * Returns null whenever getDialog does not return an InputDialog.
         */
        public String getInputText() {
            Dialog shownDialog = getDialog();
            if (shownDialog instanceof InputDialog) {
                InputDialog dialog = (InputDialog) shownDialog;
                return dialog.getText();
            }
            return null;
        }
    }
}
