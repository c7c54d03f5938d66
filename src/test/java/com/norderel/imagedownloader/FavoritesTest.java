/*
 * Robolectric tests for favorites. They cover the star toggle on the parse screen, which saves or
 * deletes a RecordStore record, and FavoriteItemActivity's list with its sort, open, delete,
 * export and import. They also cover ChooseFileActivity, the store's duplicate and malformed-input
 * rules, the upgrade of a version 1 database, and ItemDBProvider's one-row-per-key rule. Helpers
 * write records straight to the store before an activity opens. Background work is waited for with
 * await, which idles the main looper and polls a condition, or with MainScreenLauncher.settle.
 * Dialogs are found by their numeric id used as the fragment tag, then tapped by button text.
 */
package com.norderel.imagedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.crawler.LocalPages;
import app.hash.RecordStore;
import app.hash.RecordStore.HistoryRecord;
import app.viewer.RevertEntry;
import config.IdPref;
import v9.ExportTask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    /**
     * Application context that every RecordStore and content-resolver call in these tests goes
     * through.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Polls done for up to 10000 ms, idling the main looper before each check so that results
     * posted back from background work get delivered first; it sleeps 5 ms between polls to let
     * other threads progress.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition, so a condition that turns true on
            // the last poll still passes; otherwise the assertion fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Clicks the view showing text inside root, as a user taps a dialog's button. */
    static boolean clickText(View root, String text) {
        // contentEquals compares against any CharSequence, so styled button text still matches;
        // performClick returns false when the view has no click listener, and the parent loop then
        // keeps searching later siblings.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (clickText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The dialog's fragment is tagged with its id as a string (id 1 gives tag "1"); if no such
     * dialog is shown the fragment is null and this throws, and the cast limits it to
     * FavoriteItemActivity.
     */
    static View dialogView(Activity activity, int id) {
        DialogFragment fragment = (DialogFragment) ((FavoriteItemActivity) activity)
                .getSupportFragmentManager().findFragmentByTag(String.valueOf(id));
        return fragment.getDialog().getWindow().getDecorView();
    }

    /**
     * Id -1 and 0 go to the constructor, and time is set afterwards so each test controls the
     * order the time sort produces; the assertion makes a failed save stop the test here.
     */
    private HistoryRecord save(String title, String data, String type, long time) {
        HistoryRecord record = new HistoryRecord(-1, title, data, type, 0);
        record.time = time;
        assertTrue(RecordStore.saveRecord(context, record));
        return record;
    }

    /**
     * Titles come from the adapter's item list, not from drawn rows, so they show the current sort
     * order without any layout pass.
     */
    private List<String> titles(FavoriteItemActivity activity) {
        RecyclerView list = activity.findViewById(R.id.id_favorite_listview);
        List<String> titles = new ArrayList<>();
        for (HistoryRecord record : ((v9.FavoriteAdapter) list.getAdapter()).getItems()) {
            titles.add(record.title);
        }
        return titles;
    }

    /**
     * setup() runs the activity through create, start and resume, but the list fills later, so the
     * wait ends only when the adapter holds exactly count items.
     */
    private FavoriteItemActivity open(int count) throws InterruptedException {
        FavoriteItemActivity activity = Robolectric.buildActivity(FavoriteItemActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.id_favorite_listview);
        await(() -> list.getAdapter().getItemCount() == count);
        return activity;
    }

    /**
     * Robolectric does not lay out the RecyclerView on its own, so without this measure and layout
     * into 320 by 480 pixels no view holders exist and the lookup returns null; the position must
     * fit in that height.
     */
    private View row(FavoriteItemActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.id_favorite_listview);
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Shares the URL as ACTION_SEND text, then settles until the main looper has been quiet for
     * two seconds so the parse has finished.
     */
    private ParseActivityFragment parse(String url) throws InterruptedException {
        Intent send = new Intent(context, ParseActivity.class).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, url);
        ParseActivity activity = Robolectric.buildActivity(ParseActivity.class, send).setup().get();
        MainScreenLauncher.settle();
        return activity.fragment;
    }

    /** Serves one large image and, for each title, /TITLE.html: a page with that title showing it. */
    private static LocalPages imagePages(String... titles) throws Exception {
        LocalPages pages = new LocalPages();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        pages.page("/big.png", "image/png", png.toByteArray());
        for (String title : titles) {
            pages.html("/" + title + ".html", "<html><head><title>" + title + "</title></head><body><img src=\"big.png\"></body></html>");
        }
        return pages;
    }

    @Test
    public void starAfterAParseAddsAndRemovesThePage() throws Exception {
        // With the legal agreement already stored and storage granted, the parse screen goes
        // straight to parsing.
        IdPref.getInstance().putBoolean("key_legal_agree", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (LocalPages pages = imagePages("beta")) {
            ParseActivityFragment fragment = parse(pages.url("/beta.html"));
            // Records are looked up with the URL the presenter holds after parsing, not the string
            // passed to parse.
            String url = fragment.presenter.getUrl();
            assertFalse(fragment.favoriteToggle.isChecked());
            fragment.favoriteToggle.performClick();
            // The star saves asynchronously, and the saved title is the page's title element,
            // "beta".
            await(() -> RecordStore.findRecord(context, "url", url) != null);
            assertEquals("beta", RecordStore.findRecord(context, "url", url).title);

            // Parsing the same page again finds the stored record, so the star starts checked and
            // a second tap deletes the record.
            fragment = parse(pages.url("/beta.html"));
            assertTrue(fragment.favoriteToggle.isChecked());
            fragment.favoriteToggle.performClick();
            await(() -> RecordStore.findRecord(context, "url", url) == null);
        }
    }

    /** Types the URL into the main screen's URL dialog (id 4) and parses it. */
    private void typeUrl(ParseActivityFragment fragment, String url) throws InterruptedException {
        // Tapping the URL text opens dialog 4; SettingsTest's helpers find its edit field, OK
        // starts the parse, and settle waits for it to finish.
        fragment.urlTextView.performClick();
        View dialog = SettingsTest.dialogView((ParseActivity) fragment.getActivity(), 4);
        SettingsTest.findEditText(dialog).setText(url);
        assertTrue(clickText(dialog, fragment.getString(android.R.string.ok)));
        MainScreenLauncher.settle();
    }

    @Test
    public void starFollowsEachTypedPageAndOnlyATapSavesOrDeletes() throws Exception {
        IdPref.getInstance().putBoolean("key_legal_agree", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (LocalPages pages = imagePages("alpha", "gamma")) {
            // Text of the toast shown after a favorite is inserted.
            String added = context.getString(R.string.id_menu_add_favorite);

            ParseActivityFragment fragment = parse(pages.url("/alpha.html"));
            String alpha = fragment.presenter.getUrl();
            fragment.favoriteToggle.performClick();
            await(() -> RecordStore.findRecord(context, "url", alpha) != null);
            assertTrue(fragment.favoriteToggle.isChecked());

            // Moving to gamma unchecks the star without deleting alpha's record, so leaving a page
            // never removes its favorite.
            typeUrl(fragment, pages.url("/gamma.html"));
            String gamma = fragment.presenter.getUrl();
            assertFalse(fragment.favoriteToggle.isChecked());
            assertNotNull(RecordStore.findRecord(context, "url", alpha));
            // Clearing earlier toasts makes the wait below see only the toast caused by this tap.
            ShadowToast.reset();
            fragment.favoriteToggle.performClick();
            // The toast comes after the insert's reply, so no reply is left for the next page.
            await(() -> ShadowToast.showedToast(added));
            assertNotNull(RecordStore.findRecord(context, "url", gamma));
            assertNotNull(RecordStore.findRecord(context, "url", alpha));

            // Returning to alpha checks the star from the store but shows no add toast, and the
            // total stays 2, so loading a page alone saves nothing.
            ShadowToast.reset();
            typeUrl(fragment, pages.url("/alpha.html"));
            assertTrue(fragment.favoriteToggle.isChecked());
            assertFalse(ShadowToast.showedToast(added));
            assertEquals(2, RecordStore.queryRecords(context, null, null).size());
        }
    }

    @Test
    public void listsFavoritesAndOpensTheTappedOne() throws Exception {
        // Beta has time 1 and alpha time 2, yet alpha lists first: the default name sort ignores
        // case, whereas a case-sensitive order would put "B" (66) before "a" (97).
        save("Beta", "https://b.example/", "url", 1);
        save("alpha", "https://a.example/", "url", 2);
        FavoriteItemActivity activity = open(2);

        assertEquals(List.of("alpha", "Beta"), titles(activity));
        // Row 1 is Beta; tapping it finishes the activity with RESULT_OK and the record's data
        // under "selected_data".
        row(activity, 1).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("https://b.example/", shadow.getResultIntent().getStringExtra("selected_data"));
    }

    @Test
    public void sortMenuCyclesNameTimeAndType() throws Exception {
        // Each record differs in name, time and type, so each sort gives a distinct order: by name
        // alpha, Beta, Gamma; by newest time alpha(3), Gamma(2), Beta(1); by type keyword,
        // ptt_beauty, url gives Gamma, alpha, Beta.
        save("Beta", "https://b.example/", "url", 1);
        save("alpha", "https://a.example/", "ptt_beauty", 3);
        save("Gamma", "https://g.example/", "keyword", 2);
        FavoriteItemActivity activity = open(3);
        assertEquals(List.of("alpha", "Beta", "Gamma"), titles(activity));

        shadowOf(activity).clickMenuItem(R.id.id_menu_favorite_sort);
        await(() -> titles(activity).equals(List.of("alpha", "Gamma", "Beta")));
        // The chosen sort is stored as a preference, 1 after the first tap from the default 0.
        assertEquals(1, IdPref.getIns().getInt("key_current_favorite_sort_type", 0));

        shadowOf(activity).clickMenuItem(R.id.id_menu_favorite_sort);
        await(() -> titles(activity).equals(List.of("Gamma", "alpha", "Beta")));

        shadowOf(activity).clickMenuItem(R.id.id_menu_favorite_sort);
        // The third tap returns to the name order, so the menu cycles through three orders.
        await(() -> titles(activity).equals(List.of("alpha", "Beta", "Gamma")));
    }

    @Test
    public void deleteAsksAndRemovesFromListAndStore() throws Exception {
        save("alpha", "https://a.example/", "url", 1);
        save("Beta", "https://b.example/", "url", 2);
        FavoriteItemActivity activity = open(2);

        // Row 0 is alpha; idling lets the confirmation dialog (id 1) appear before its OK button
        // is tapped.
        row(activity, 0).findViewById(R.id.id_favorite_item_delete_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(clickText(dialogView(activity, 1), activity.getString(android.R.string.ok)));

        await(() -> titles(activity).equals(List.of("Beta")));
        // The record is gone from the store as well as the list, leaving Beta alone.
        assertNull(RecordStore.findRecord(context, "url", "https://a.example/"));
        assertEquals(1, RecordStore.queryRecords(context, null, null).size());
    }

    @Test
    public void exportThenImportThroughADocumentAndAFile() throws Exception {
        save("alpha", "https://a.example/", "url", 1);
        save("Beta", "https://b.example/", "instagram_id", 2);
        FavoriteItemActivity activity = open(2);
        ShadowActivity shadow = shadowOf(activity);

        // Android 11 and later: the document pickers
        File document = new File(context.getCacheDir(), "favorites.txt");
        // Export asks for a new document; returning a file Uri as the picker's result makes the
        // activity write to it, and the non-empty length marks the write as done.
        shadow.clickMenuItem(R.id.id_menu_favorite_export);
        Intent create = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        shadow.receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        await(() -> document.length() > 0);
        // The written text parses back into both records.
        assertEquals(2, RecordStore.HistoryRecord.parseList(new String(Files.readAllBytes(document.toPath()))).size());

        // All records are deleted so that the import must restore both.
        List<Long> ids = new ArrayList<>();
        for (HistoryRecord record : RecordStore.queryRecords(context, null, null)) {
            ids.add(record.id);
        }
        assertTrue(RecordStore.deleteRecords(context, ids));
        shadow.clickMenuItem(R.id.id_menu_favorite_import);
        Intent openDocument = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, openDocument.getAction());
        shadow.receiveResult(openDocument, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        // the list still shows the records from before the delete, so the store tells when the import is done
        await(() -> RecordStore.queryRecords(context, null, null).size() == 2);
        // Once the store holds both again, the list reloads them in name order.
        await(() -> titles(activity).equals(List.of("alpha", "Beta")));

        // Before Android 11: a file in the app's folder, picked by ChooseFileActivity (request 1001)
        File file = new File(context.getCacheDir(), ExportTask.Companion.generateFileName());
        // Writes the current records to a file in the old export format, then waits for that file
        // to exist.
        new ExportTask(file.getPath(), null, RecordStore.queryRecords(context, null, null), activity).start();
        await(file::exists);
        // Only alpha is removed, so the import has exactly one record to restore while Beta is
        // already stored.
        assertTrue(RecordStore.deleteRecord(context, "url", "https://a.example/"));
        // Delivers the result ChooseFileActivity would send, the picked path under
        // "selected_path", directly to the activity.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("selected_path", file.getPath()));
        await(() -> RecordStore.findRecord(context, "url", "https://a.example/") != null);
        await(() -> titles(activity).equals(List.of("alpha", "Beta")));
    }

    @Test
    public void chooseFileListsTheFolderAndReturnsThePickedPath() throws Exception {
        // The folder holds one text file; the chooser lists the directory given as "root_dir" and
        // fills its list asynchronously.
        File folder = new File(context.getCacheDir(), "ImageDownloader");
        assertTrue(folder.mkdirs());
        Files.write(new File(folder, "id_202401010101.txt").toPath(), "[]".getBytes());
        Intent intent = new Intent(context, ChooseFileActivity.class).putExtra("root_dir", folder.getPath());
        ChooseFileActivity activity = Robolectric.buildActivity(ChooseFileActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.id_file_listview);
        await(() -> list.getAdapter().getCount() == 1);

        // Tapping the only entry returns the file's full path under "selected_path".
        shadowOf(list).performItemClick(0);
        assertEquals(new File(folder, "id_202401010101.txt").getPath(),
                shadowOf(activity).getResultIntent().getStringExtra("selected_path"));
    }

    @Test
    public void storeRulesUpsertSkipDuplicatesAndRefuseMalformedImports() {
        // Saving the same data and type twice updates the row in place: one record remains,
        // carrying the later title.
        save("old title", "https://a.example/", "url", 1);
        save("new title", "https://a.example/", "url", 1);
        List<HistoryRecord> stored = RecordStore.queryRecords(context, null, null);
        assertEquals(1, stored.size());
        assertEquals("new title", stored.get(0).title);

        // Records round-trip through toJson and parseList; the batch repeats a.example and adds
        // o.example.
        List<HistoryRecord> imported = HistoryRecord.parseList(HistoryRecord.toJson(List.of(
                new HistoryRecord(-1, "again", "https://a.example/", "url", 0),
                new HistoryRecord(-1, "other", "https://o.example/", "url", 0))));
        // saveRecords returns false when a record in the batch is already stored, yet still adds
        // o.example (2 rows) and leaves a.example's title unchanged, unlike saveRecord's update.
        assertFalse(RecordStore.saveRecords(context, imported));
        assertEquals(2, RecordStore.queryRecords(context, null, null).size());
        assertEquals("new title", RecordStore.findRecord(context, "url", "https://a.example/").title);

        // Text that is not a favorites list parses to null, and saving that null reports false.
        assertNull(HistoryRecord.parseList("not a favorites file"));
        assertFalse(RecordStore.saveRecords(context, HistoryRecord.parseList("not a favorites file")));
    }

    @Test
    public void aVersion1StoreIsUpgradedToHoldFavoritesAndViewerFolders() {
        // Creates the store's database by hand at version 1 with only the favorite table; the next
        // store access must upgrade it.
        SQLiteDatabase old = context.openOrCreateDatabase("imagedownloader.db.", 0, null);
        old.execSQL("CREATE TABLE favorite ( id INTEGER PRIMARY KEY, time INTEGER, type TEXT, title TEXT, data TEXT )");
        old.setVersion(1);
        old.close();
        save("alpha", "https://a.example/", "url", 1);
        // Saving and finding a viewer folder works after the upgrade, and the stored reverse value
        // 1 comes back.
        assertTrue(RecordStore.saveFolder(context, new RevertEntry(-1, "/pictures/trip", 1)));
        assertEquals(1, RecordStore.findFolder(context, "/pictures/trip").getReverse());
    }

    @Test
    public void itemStoreKeepsOneRowPerUrlAndIndex() {
        ContentValues values = new ContentValues();
        values.put("url", "https://a.example/1.jpg");
        values.put("index", 1);
        // Inserting url and index once returns the new row's Uri.
        Uri row = context.getContentResolver().insert(ItemDBProvider.CONTENT_URI, values);
        assertNotNull(row);
        values.put("status", "done");
        // Inserting the same url and index again returns the same Uri and updates that row's
        // status instead of adding a second row.
        assertEquals(row, context.getContentResolver().insert(ItemDBProvider.CONTENT_URI, values));
        try (Cursor items = context.getContentResolver().query(ItemDBProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, items.getCount());
            items.moveToFirst();
            assertEquals("done", items.getString(items.getColumnIndexOrThrow("status")));
        }
    }
}
