/*
 * Exercises the folder chooser against a temporary directory passed as root_dir: listing
 * subfolders, returning a tapped or newly named folder, the default-folder options that create or
 * number a folder, a root that cannot be listed, the row menu's file manager path, and rename and
 * delete through FileOperationTask. The listing and file work do not complete within a single
 * looper pass, so each step polls with waitFor until the expected rows, dialog or finish appear.
 * Results are read from the finished activity's result code and its root_dir extra.
 */
package com.norderel.imagedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.dialog.AppDialogFragment;
import app.folder.FileOperationTask;
import app.folder.ResourceController;

@RunWith(RobolectricTestRunner.class)
public class ChooseFolderSimpleActivityTest {
    /**
     * A fresh empty directory for each test, used as the chooser's root.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms each round, about five
     * seconds in all, then asserts the condition so a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * root_dir is put before the caller's extras, so an extras intent carrying its own root_dir
     * replaces it, as the unlistable-root test relies on.
     */
    private ChooseFolderSimpleActivity open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseFolderSimpleActivity.class)
                .putExtra("root_dir", temp.getRoot().getPath()).putExtras(extras);
        return Robolectric.buildActivity(ChooseFolderSimpleActivity.class, intent).setup().get();
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.id_folder_recycler_view);
    }

    /**
     * Reads the folder name from the row view at that child index, which matches the list position
     * only while every row is laid out.
     */
    private static String rowName(Activity activity, int position) {
        return ((TextView) list(activity).getChildAt(position).findViewById(R.id.id_folder_name_textview)).getText().toString();
    }

    /**
     * The name dialog is found by the fragment tag 0 once it has been added.
     */
    private static AppDialogFragment.AlertDialogFragment nameDialog(ChooseFolderSimpleActivity activity) throws InterruptedException {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("0") != null);
        return (AppDialogFragment.AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("0");
    }

    /**
     * Waits for the chooser to finish, requires RESULT_OK and returns the chosen folder path.
     */
    private static String result(Activity activity) throws InterruptedException {
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("root_dir");
    }

    @Test
    public void listsTheSubFoldersReturnsATappedOneAndAddsANewOne() throws Exception {
        new File(temp.getRoot(), "beta").mkdir();
        new File(temp.getRoot(), "Alpha").mkdir();
        // The plain file is not listed: only the two folders appear, Alpha first and beta second.
        new File(temp.getRoot(), "file.jpg").createNewFile();
        ChooseFolderSimpleActivity activity = open(new Intent().putExtra("add_able", true));
        waitFor(() -> list(activity).getChildCount() == 2);
        assertEquals("Alpha", rowName(activity, 0));
        assertEquals("beta", rowName(activity, 1));
        // Tapping a row returns that folder at once.
        list(activity).getChildAt(1).performClick();
        assertEquals(new File(temp.getRoot(), "beta").getAbsolutePath(), result(activity));

        ChooseFolderSimpleActivity adding = open(new Intent().putExtra("add_able", true));
        waitFor(() -> list(adding).getChildCount() == 2);
        // The add menu item opens the name dialog prefilled with the new-folder label; the entered
        // name Gamma is created as a directory and returned.
        assertTrue(shadowOf(adding).clickMenuItem(R.id.id_menu_add));
        AppDialogFragment.AlertDialogFragment dialog = nameDialog(adding);
        assertTrue(dialog.getInputText().startsWith(adding.getString(R.string.id_new_folder)));
        ((app.dialog.InputDialog) dialog.getDialog()).setText("Gamma");
        adding.onPositive(dialog);
        assertEquals(new File(temp.getRoot(), "Gamma").getAbsolutePath(), result(adding));
        assertTrue(new File(temp.getRoot(), "Gamma").isDirectory());
    }

    @Test
    public void theDefaultFolderIsReturnedCreatedOrRenamedWithANumber() throws Exception {
        // The key default_fodler is spelled as the chooser reads it; its padded value is trimmed
        // to Album in the dialog.
        Intent download = new Intent().putExtra("add_folder_if_none", true).putExtra("default_fodler", " Album ");
        ChooseFolderSimpleActivity creating = open(download);
        AppDialogFragment.AlertDialogFragment dialog = nameDialog(creating);
        assertEquals("Album", dialog.getInputText());
        creating.onPositive(dialog);
        File album = new File(temp.getRoot(), "Album");
        assertEquals(album.getAbsolutePath(), result(creating));
        assertTrue(album.isDirectory());

        // Once Album exists, the same request finishes with it without anyone confirming a dialog.
        assertEquals(album.getAbsolutePath(), result(open(download)));

        new File(temp.getRoot(), "Album(001)").mkdir();
        // With rename_folder_if_exists and both Album and Album(001) taken, the proposed name
        // becomes Album(002), a three-digit number in parentheses.
        ChooseFolderSimpleActivity renaming = open(new Intent(download).putExtra("rename_folder_if_exists", true));
        assertEquals("Album(002)", nameDialog(renaming).getInputText());
    }

    @Test
    public void aRootThatCannotBeListedEndsTheChooser() throws Exception {
        // The root given here is a plain file, so nothing can be listed and the chooser finishes
        // with RESULT_CANCELED.
        ChooseFolderSimpleActivity activity = open(new Intent().putExtra("root_dir", temp.newFile("root").getPath()));
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void fromAndroid11TheRowMenuOpensTheFileManagerOrShowsWhyNot() throws Exception {
        new File(temp.getRoot(), "Alpha").mkdir();
        // checkActivities makes starting an activity fail when nothing can handle the intent, so
        // the file manager cannot open and the chooser shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ChooseFolderSimpleActivity activity = open(new Intent());
        waitFor(() -> list(activity).getChildCount() == 1);
        list(activity).getChildAt(0).findViewById(R.id.id_folder_menu_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Delete from the row's popup is routed to the file manager rather than deleting, so the
        // toast appears and Alpha is untouched.
        assertTrue(activity.onMenuItemClick(menu.getMenu().findItem(R.id.id_menu_delete)));
        assertEquals(activity.getString(R.string.id_download_file_manager), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(temp.getRoot(), "Alpha").exists());
    }

    @Test
    public void renameNeverOverwritesAndDeleteRemovesTheTree() throws Exception {
        File alpha = new File(temp.getRoot(), "Alpha");
        new File(alpha, "sub").mkdirs();
        new File(alpha, "sub/a.jpg").createNewFile();
        File beta = new File(temp.getRoot(), "Beta");
        beta.mkdir();
        ChooseFolderSimpleActivity activity = open(new Intent());
        waitFor(() -> list(activity).getChildCount() == 2);
        List<String> done = new ArrayList<>();
        // Records each finished action and forwards it to the activity, which updates the list.
        ResourceController.ItemListener listener = (action, oldPath, newPath) -> {
            done.add(action);
            activity.onItemReady(action, oldPath, newPath);
        };

        // Renaming onto the existing Beta leaves both folders as they were, and the list becomes
        // enabled again once the attempt ends.
        new FileOperationTask(alpha.getPath(), beta.getPath(), listener).rename();
        waitFor(() -> done.size() == 1 && list(activity).isEnabled());
        assertTrue(new File(alpha, "sub/a.jpg").exists());
        assertEquals(0, beta.list().length);

        File delta = new File(temp.getRoot(), "Delta");
        // A rename to an unused name moves the whole tree, and the second row then reads Delta.
        new FileOperationTask(alpha.getPath(), delta.getPath(), listener).rename();
        waitFor(() -> done.size() == 2 && list(activity).getChildCount() == 2 && "Delta".equals(rowName(activity, 1)));
        assertFalse(alpha.exists());
        assertTrue(new File(delta, "sub/a.jpg").exists());

        // Delete takes no target path and removes the folder with its contents, leaving one row.
        new FileOperationTask(delta.getPath(), null, listener).delete();
        waitFor(() -> done.size() == 3 && list(activity).getChildCount() == 1);
        assertFalse(delta.exists());
        assertEquals("[rename, rename, delete]", done.toString());
    }
}
