package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Base of the app's dialogs: a title, a content text and two buttons. Texts and click handlers
 * may be set before onCreate; the subclass finds the views there and reapplies the stored values.
 * Confirm and positive name the same button and text, as do cancel and negative.
 */
public abstract class BaseDialog extends Dialog implements View.OnClickListener {

    public View rootView;
    public TextView titleView;
    public TextView contentView;
    public TextView positiveButton;
    public TextView negativeButton;

    public String titleText;
    public String contentText;
    public String positiveText;
    public String negativeText;

    public ClickHandler confirmClickHandler;
    public ClickHandler cancelClickHandler;

    public BaseDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setOnShowListener(d -> onDialogShown());
    }

    /**
     * A null text leaves the view's current text alone.
     */
    public BaseDialog setTitleText(String text) {
        titleText = text;
        if (titleView != null && text != null) {
            titleView.setText(text);
        }
        return this;
    }

    /**
     * The content view stays hidden until a text is given.
     */
    public BaseDialog setContentText(String text) {
        contentText = text;
        if (contentView != null && text != null) {
            showContentText(true);
            contentView.setText(text);
        }
        return this;
    }

    public BaseDialog showContentText(boolean show) {
        if (contentView != null) {
            contentView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    /**
     * A button shows only once it has a text.
     */
    public BaseDialog setConfirmText(String text) {
        positiveText = text;
        showButton(positiveButton, text);
        return this;
    }

    public BaseDialog setCancelText(String text) {
        negativeText = text;
        showButton(negativeButton, text);
        return this;
    }

    public BaseDialog setPositiveText(String text) {
        return setConfirmText(text);
    }

    public BaseDialog setNegativeText(String text) {
        return setCancelText(text);
    }

    public final void showButton(TextView button, String text) {
        if (button != null && text != null) {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        }
    }

    public BaseDialog setConfirmClickListener(ClickHandler handler) {
        confirmClickHandler = handler;
        return this;
    }

    public BaseDialog setCancelClickListener(ClickHandler handler) {
        cancelClickHandler = handler;
        return this;
    }

    /**
     * A button without a handler only closes the dialog.
     */
    @Override
    public void onClick(View v) {
        ClickHandler handler = null;
        if (v == positiveButton) {
            handler = confirmClickHandler;
        } else if (v == negativeButton) {
            handler = cancelClickHandler;
        } else {
            return;
        }
        if (handler != null) {
            handler.onClick(this);
        } else {
            closeDialog();
        }
    }

    public void closeDialog() {
        dismiss();
    }

    /**
     * Called when the owning fragment goes away: the handlers drop their fragment and listener.
     */
    public void onDismissDialog() {
        if (confirmClickHandler != null) {
            confirmClickHandler.clear();
        }
        if (cancelClickHandler != null) {
            cancelClickHandler.clear();
        }
    }

    public void onDialogShown() {
    }

    public void onDialogDismissed() {
    }

    @Override
    public void onStop() {
        super.onStop();
        onDialogDismissed();
    }

    public interface ClickHandler {
        void clear();
        void onClick(BaseDialog dialog);
    }
}
