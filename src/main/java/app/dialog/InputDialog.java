/*
 * Shows a dialog with a text field, cleaning what is typed and keeping the cleaned text in a
 * field. The positive button is enabled only while that text has a non-whitespace character.
 * onCreate binds the views from the layout and reapplies values that setters stored before the
 * views existed. The dialog listens to its own EditText: it attaches in onCreate and on each show,
 * and detaches on dismiss. afterTextChanged drops characters not allowed in XML text and turns
 * newlines and tabs into spaces, keeping the cursor at the same logical place.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import resources.Ids;
import resources.LayoutIds;

public class InputDialog extends BaseDialog implements TextWatcher {

    public String text;
    public EditText editText;
    public ImageButton clearButton;

    public InputDialog(Context context) {
        super(context);
    }

    public InputDialog setText(String text) {
        this.text = text;
        // Before onCreate the EditText is null, so only the field is stored and onCreate pushes it
        // in later; null text leaves the field unchanged.
        if (editText != null && text != null) {
            editText.setText(text);
        }
        return this;
    }

    public String getText() {
        return text;
    }

    public InputDialog setTextWatcher(TextWatcher watcher) {
        if (editText != null && watcher != null) {
            // Removing first keeps a repeated call from registering the same watcher twice, which
            // would deliver each change twice.
            editText.removeTextChangedListener(watcher);
            editText.addTextChangedListener(watcher);
        }
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.inputDialog);
        rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        titleView = findViewById(Ids.title);
        contentView = findViewById(Ids.content);
        positiveButton = findViewById(Ids.positiveButton);
        negativeButton = findViewById(Ids.negativeButton);
        editText = findViewById(Ids.input);
        clearButton = findViewById(Ids.clearButton);
        
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        
        // Reapplies the values stored by the setters before the views were bound.
        setTitleText(titleText);
        setContentText(contentText);
        setPositiveText(positiveText);
        setNegativeText(negativeText);
        setText(text);
        // The watcher is attached after the initial setText, so the starting text is not filtered
        // by afterTextChanged.
        setTextWatcher(this);
    }

    @Override
    public void onDialogShown() {
        super.onDialogShown();
        // Whitespace is stripped before the emptiness check: for example, a text of two spaces
        // becomes empty and the button stays disabled.
        positiveButton.setEnabled(text != null && !TextUtils.isEmpty(text.replaceAll("[\\s]+", "")));
        clearButton.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        if (editText != null) {
            // A dismiss detached the watcher and a later show does not rerun onCreate.
            setTextWatcher(this);
            if (!TextUtils.isEmpty(text)) {
                // Selecting prefilled text lets the first keystroke replace it.
                editText.selectAll();
            }
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
        }
    }

    @Override
    public void onDialogDismissed() {
        super.onDialogDismissed();
        if (editText != null) {
            // Detaches the listener added in onCreate and on each show, so later text changes no
            // longer reach this dialog until it shows again.
            editText.removeTextChangedListener(this);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        int selectionStart = editText.getSelectionStart();
        // The cursor moves back once for each dropped character before it. For example, with "a",
        // an invalid control character, then "b", and the cursor at 3, the middle one is dropped
        // and the cursor lands at 2, after "b" in "ab".
        int selection = selectionStart;
        String sourceText = s.toString();
        int length = s.length();

        StringBuilder sb = new StringBuilder();
        boolean changed = false;

        // Drop invalid characters and turn line breaks and tabs into spaces
        for (int i = 0; i < length; i++) {
            char c = sourceText.charAt(i);
            if (!isValidChar(c)) {
                changed = true;
                if (i < selectionStart) {
                    selection--;
                }
                continue;
            }
            if (c == '\n' || c == '\t') {
                sb.append(' ');
                changed = true;
            } else {
                sb.append(c);
            }
        }

        if (changed) {
            // This setText fires afterTextChanged again. The nested pass finds nothing to change,
            // so it does not call setText and the recursion stops after one level.
            editText.setText(sb.toString());
            editText.setSelection(selection);
        }

        // A carriage return is valid and kept, so only newlines and tabs become spaces.
        text = sb.toString();

        positiveButton.setEnabled(!TextUtils.isEmpty(text.replaceAll("[\\s]+", "")));
        clearButton.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    // Characters allowed in XML text; a character outside the basic plane comes as two surrogate
    // halves, and each half is kept
    public boolean isValidChar(char c) {
        // Drops control characters below space except tab, newline and carriage return, and also
        // drops U+2028, U+FFFE and U+FFFF.
        return c == '\t' || c == '\n' || c == '\r' ||
                (c >= ' ' && c <= '\ud7ff' && c != '\u2028') ||
                (c >= '\ue000' && c <= '\ufffd') ||
                Character.isSurrogate(c);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == clearButton && editText != null) {
            // Clearing fires afterTextChanged, which disables the positive button and hides the
            // clear button.
            editText.setText("");
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
        }
    }
}
