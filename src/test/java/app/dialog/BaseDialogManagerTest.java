package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseDialogManagerTest {

    private final List<String> calls = new ArrayList<>();
    private final AppDialogFragment.DialogListener listener = new AppDialogFragment.DialogListener() {
        @Override
        public void onPositive(AppDialogFragment f) {
            String input = f instanceof AppDialogFragment.AlertDialogFragment
                    ? " " + ((AppDialogFragment.AlertDialogFragment) f).getInputText() : "";
            calls.add("positive " + f.getRequestId() + input);
        }

        @Override
        public void onNegative(AppDialogFragment f) {
            calls.add("negative " + f.getRequestId());
        }

        @Override
        public void onCancel(AppDialogFragment f) {
            calls.add("cancel " + f.getRequestId());
        }

        @Override
        public void onDismiss(AppDialogFragment f) {
            calls.add("dismiss " + f.getRequestId());
        }
    };
    private DefaultDialogBuilder manager;

    @Before
    public void setUp() {
        manager = new DefaultDialogBuilder(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
    }

    private AppDialogFragment show(int id, String type, String... texts) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putString("type", type);
        for (int i = 0; i < texts.length; i += 2) {
            bundle.putString(texts[i], texts[i + 1]);
        }
        AppDialogFragment fragment = manager.showDialog(bundle, listener);
        idle();
        return fragment;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertShown(TextView view, String text) {
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(text, view.getText().toString());
    }

    @Test
    public void eachDialogTypeShowsItsTextsAndButtonsReachTheListener() {
        AppDialogFragment input = show(4, BaseDialogManager.DialogType.input(), "title", "URL", "message", "Paste one",
                "positive_text", "OK", "negative_text", "Cancel", "default_input_text", "http://a");
        InputDialog inputDialog = (InputDialog) input.getDialog();
        assertShown(inputDialog.titleView, "URL");
        assertShown(inputDialog.contentView, "Paste one");
        assertShown(inputDialog.negativeButton, "Cancel");
        assertEquals("http://a", inputDialog.editText.getText().toString());
        inputDialog.positiveButton.performClick();
        idle();
        assertFalse(inputDialog.isShowing());
        assertEquals(List.of("positive 4 http://a", "dismiss 4"), calls);

        calls.clear();
        TickDialog choice = (TickDialog) show(1, BaseDialogManager.DialogType.alert(), "title", "Delete",
                "message", "Delete it?", "positive_text", "OK", "negative_text", "Cancel").getDialog();
        assertShown(choice.titleView, "Delete");
        assertShown(choice.contentView, "Delete it?");
        assertShown(choice.positiveButton, "OK");
        choice.negativeButton.performClick();
        idle();
        assertEquals(List.of("negative 1", "dismiss 1"), calls);

        calls.clear();
        TickDialog warning = (TickDialog) show(1001, BaseDialogManager.Companion.getWarningDialogType(), "title", "Video",
                "message", "Cannot play", "positive_text", "OK").getDialog();
        assertShown(warning.contentView, "Cannot play");
        assertShown(warning.positiveButton, "OK");
        assertEquals(View.GONE, warning.negativeButton.getVisibility());
        warning.positiveButton.performClick();
        idle();
        assertEquals(List.of("positive 1001", "dismiss 1001"), calls);

        TickDialog loading = (TickDialog) show(1, BaseDialogManager.DialogType.loading(), "message", "Parsing").getDialog();
        assertShown(loading.titleView, "Parsing");
        assertEquals(View.GONE, loading.positiveButton.getVisibility());
        assertTrue(loading.getController().wheel.isSpinning());
        // The same id replaces the loading dialog.
        AppDialogFragment progress = show(1, BaseDialogManager.DialogType.progress(), "title", "Download",
                "negative_text", "Stop");
        assertFalse(loading.isShowing());
        ProgressDialog progressDialog = (ProgressDialog) progress.getDialog();
        assertShown(progressDialog.titleView, "Download");
        assertShown(progressDialog.messageView, "0 %");
        assertEquals(View.GONE, progressDialog.positiveButton.getVisibility());
        assertTrue(manager.dismissDialog(1));
        idle();
        assertFalse(progressDialog.isShowing());
    }

    @Test
    public void progressShowsItsShareOfProgressMax() {
        Bundle bundle = new Bundle();
        bundle.putInt("id", 2);
        bundle.putString("type", BaseDialogManager.DialogType.progress());
        bundle.putInt("progress_max", 3);
        AppDialogFragment.ProgressDialogFragment fragment =
                (AppDialogFragment.ProgressDialogFragment) manager.showDialog(bundle, listener);
        idle();
        fragment.setProgress(1);
        ProgressDialog dialog = (ProgressDialog) fragment.getDialog();
        assertEquals("33 %", dialog.messageView.getText().toString());
        assertFalse(dialog.getProgressHelper().wheel.isSpinning());
        assertEquals(1f / 3, dialog.getProgressHelper().wheel.getProgress(), 1e-6);
    }

    @Test
    public void inputFilterDropsInvalidCharactersAndNeedsText() {
        InputDialog dialog = (InputDialog) show(4, BaseDialogManager.DialogType.input(), "positive_text", "OK").getDialog();
        dialog.editText.setText("a\tb\u0001c\nd");
        assertEquals("a bc d", dialog.getText());
        assertEquals("a bc d", dialog.editText.getText().toString());
        assertTrue(dialog.positiveButton.isEnabled());
        assertEquals(View.VISIBLE, dialog.clearButton.getVisibility());
        dialog.clearButton.performClick();
        assertEquals("", dialog.getText());
        assertFalse(dialog.positiveButton.isEnabled());
        dialog.editText.setText("  ");
        assertFalse(dialog.positiveButton.isEnabled());
        dialog.editText.setText("a\uD83D\uDE00");
        assertEquals("a\uD83D\uDE00", dialog.getText());
        // shown again after a dismiss, the same dialog still filters
        dialog.dismiss();
        dialog.show();
        idle();
        dialog.editText.setText("x\ty");
        assertEquals("x y", dialog.getText());
    }
}
