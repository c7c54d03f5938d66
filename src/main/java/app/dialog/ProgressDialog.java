/*
 * Shows a dialog with a title, content, a message line and a progress wheel, whose control goes
 * through a ProgressWheelController created along with the dialog. setMessage stores the message
 * and shows it only once onCreate has bound the message view. onCreate then reapplies the stored
 * texts. The controller exists from construction, but it gets its wheel view only inside onCreate.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.norderel.wiselyui.WiselyProgressWheel;

import resources.Ids;
import resources.LayoutIds;

public class ProgressDialog extends BaseDialog {

    public TextView messageView;
    public ProgressWheelController progressHelper;
    public String message;

    public ProgressDialog(Context context) {
        super(context);
        this.progressHelper = new ProgressWheelController(context);
    }

    public ProgressDialog setMessage(String message) {
        this.message = message;
        if (messageView != null) {
            // A null message leaves the view's current text as it is.
            if (message != null) {
                messageView.setText(message);
            }
        }
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.progressDialog);
        rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        titleView = findViewById(Ids.title);
        contentView = findViewById(Ids.content);
        messageView = findViewById(Ids.message);
        positiveButton = findViewById(Ids.positiveButton);
        negativeButton = findViewById(Ids.negativeButton);

        // The view under this id must be a WiselyProgressWheel, or the cast throws
        // ClassCastException.
        progressHelper.attachWheel((WiselyProgressWheel) findViewById(Ids.progressWheel));
        
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        setTitleText(titleText);
        setContentText(contentText);
        setPositiveText(positiveText);
        setNegativeText(negativeText);
        setMessage(message);
    }

    /**
     * Returns the same controller for the dialog's lifetime, even before the dialog is created and
     * the wheel is attached.
     */
    public ProgressWheelController getProgressHelper() {
        return progressHelper;
    }
}
