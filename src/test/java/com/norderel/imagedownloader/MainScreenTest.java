/*
 * Robolectric tests of the main parse screen, ParseActivity and its ParseActivityFragment. They
 * check the legal agreement shown on a first start, shared and viewed links passed on through
 * IDActivity, and a page served by LocalPages parsed into a grid of its large images. They also
 * cover the drawer's 18+ consent before popular pages load, which task class the presenter picks
 * for each kind of input, and the presenter's URL rewrites. Each test grants storage first, builds
 * ParseActivity, and settles the main looper before asserting. Parsed items are read from a static
 * store keyed by the fragment's key.
 */
package com.norderel.imagedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import app.crawler.LocalPages;
import app.crawler.MetaImageTask;
import app.crawler.MultiPageTask;
import app.crawler.PageTask;
import app.folder.PopularTask;
import app.download.MediaItem;
import app.image.search.ImageSearchTask;
import app.instagram.PostFetchTask;
import app.instagram.ProfileMediaTask;
import config.IdPref;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Runs before each test, granting storage write permission as if it were granted at install
     * time.
     */
    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * A null intent starts the screen with nothing shared; settle waits until the main looper has
     * been quiet for two seconds.
     */
    private static ParseActivityFragment start(Intent intent) throws InterruptedException {
        ParseActivity activity = Robolectric.buildActivity(ParseActivity.class, intent).setup().get();
        MainScreenLauncher.settle();
        return activity.fragment;
    }

    /**
     * Builds an ACTION_SEND intent to ParseActivity carrying text as EXTRA_TEXT.
     */
    private static Intent shared(String text) {
        return new Intent(RuntimeEnvironment.getApplication(), ParseActivity.class).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * Encodes a black square of size by size pixels in the given ImageIO format; sizes of 250 or
     * more and 100 separate large images from small ones below.
     */
    private static byte[] image(String format, int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    /**
     * Parsed items are held statically under the fragment's key, so they are read through the
     * static getParsedItems.
     */
    private static List<String> parsedUrls(ParseActivityFragment fragment) {
        List<String> urls = new ArrayList<>();
        for (MediaItem item : ParseActivityFragment.getParsedItems(fragment.fragmentKey)) {
            urls.add(item.getUrl());
        }
        return urls;
    }

    @Test
    public void startShowsTheMainScreenBehindTheLegalAgreement() throws Exception {
        // With no stored agreement, the screen opens behind the legal dialog (id 10) with a
        // five-item menu, the filter item checked and the URL button's default text.
        IdPref.getInstance().putBoolean("key_legal_agree", false);
        ParseActivityFragment fragment = start(null);

        assertNotNull(fragment.dialogBuilder.findDialog(10));
        Menu menu = shadowOf(fragment.getActivity()).getOptionsMenu();
        assertEquals(5, menu.size());
        assertTrue(menu.findItem(R.id.id_menu_filter).isChecked());
        assertEquals(fragment.getString(R.string.id_url_button_default_text), fragment.urlTextView.getText().toString());

        // The dialog callbacks are called directly: onPositive stores the agreement, and onCancel
        // finishes the activity.
        fragment.onPositive(fragment.dialogBuilder.findDialog(10));
        assertTrue(IdPref.getInstance().getBoolean("key_legal_agree", false));
        fragment.onCancel(fragment.dialogBuilder.findDialog(10));
        assertTrue(fragment.getActivity().isFinishing());
    }

    @Test
    public void sharedOrViewedLinkReachesTheParser() throws Exception {
        IdPref.getInstance().putBoolean("key_legal_agree", true);
        // The shared text has words before the link, and only the link is expected as the parser's
        // URL.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "look at http://127.0.0.1:9/a.html");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/b.html"));
        String[] expected = {"http://127.0.0.1:9/a.html", "http://127.0.0.1:9/b.html"};
        int i = 0;
        for (Intent intent : new Intent[]{send, view}) {
            // IDActivity finishes at once and starts ParseActivity; that started intent is built
            // here by hand to check where the link arrives and that its source type is "url".
            Activity shareActivity = Robolectric.buildActivity(IDActivity.class, intent).setup().get();
            assertTrue(shareActivity.isFinishing());
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(ParseActivity.class.getName(), next.getComponent().getClassName());

            ParseActivity activity = Robolectric.buildActivity(ParseActivity.class, next).setup().get();
            assertEquals(expected[i++], activity.fragment.presenter.getUrl());
            assertEquals("url", activity.fragment.presenter.getSourceType());
        }
    }

    @Test
    public void localPageEndsInAGridOfItsLargeImagesAnImageUrlInItselfAndAFailedPageInTheFailureMessage() throws Exception {
        IdPref.getInstance().putBoolean("key_legal_agree", true);
        try (LocalPages pages = new LocalPages()) {
            // Four images: big1 300 and big2 250 pixels, small 100, photo.jpg 300; the page shows
            // big1, small and big2.
            pages.page("/big1.png", "image/png", image("png", 300)).page("/big2.png", "image/png", image("png", 250))
                    .page("/small.png", "image/png", image("png", 100)).page("/photo.jpg", "image/jpeg", image("jpg", 300));
            pages.html("/page.html", "<html><head><title>Local page</title></head><body><img src=\"" + pages.url("/big1.png") + "\">"
                    + "<img src=\"" + pages.url("/small.png") + "\"><img src=\"" + pages.url("/big2.png") + "\"></body></html>");

            ParseActivityFragment fragment = start(shared(pages.url("/page.html")));

            List<String> urls = parsedUrls(fragment);
            // Only the two large images are kept, so the count reads "(0/2)", none of two
            // selected, and the page title becomes the activity title.
            assertEquals(2, urls.size());
            assertTrue(urls.contains(pages.url("/big1.png")) && urls.contains(pages.url("/big2.png")));
            assertEquals("(0/2)", fragment.countTextView.getText().toString());
            assertEquals("Local page", fragment.getActivity().getTitle().toString());

            // selection and counts: a tap selects one, select all toggles all and then none
            fragment.gridView.performItemClick(null, 0, 0);
            // Tapping position 0 selects one item.
            assertEquals("(1/2)", fragment.countTextView.getText().toString());
            // Select all selects every item, and a second tap clears them all.
            fragment.selectAllButton.performClick();
            assertEquals("(2/2)", fragment.countTextView.getText().toString());
            fragment.selectAllButton.performClick();
            assertEquals("(0/2)", fragment.countTextView.getText().toString());

            // a URL that is itself an image
            fragment.parseUrl(pages.url("/photo.jpg"));
            // A URL that is itself an image parses to a list holding just that URL.
            MainScreenLauncher.settle();
            assertEquals(Collections.singletonList(pages.url("/photo.jpg")), parsedUrls(fragment));

            // The missing page fails, which shows the load-failed toast, empties the count to
            // "(0/0)" and clears the parse task.
            fragment.parseUrl(pages.url("/missing.html"));
            MainScreenLauncher.settle();
            assertEquals(fragment.getString(R.string.id_load_failed_message), ShadowToast.getTextOfLatestToast());
            assertEquals("(0/0)", fragment.countTextView.getText().toString());
            assertEquals(null, fragment.presenter.getParseTask());
        }
    }

    @Test
    public void drawerAsksForThe18ConsentBeforeItLoadsPopularPages() throws Exception {
        IdPref.getInstance().putBoolean("key_legal_agree", true);
        // With the popular-pages option on but no 18+ consent stored, opening the drawer starts
        // the consent screen with request 10004 and "from" set to "ptt".
        IdPref.getInstance().putBoolean("key_enable_ptt_beauty", true);
        ParseActivity activity = (ParseActivity) start(null).getActivity();

        activity.drawerLayout.openDrawer(Gravity.START, false);
        assertTrue(activity.mDrawerOpen);
        ShadowActivity.IntentForResult confirm = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10004, confirm.requestCode);
        assertEquals("ptt", confirm.intent.getStringExtra("from"));

        // A cancelled consent stores nothing and the drawer list stays empty.
        activity.onActivityResult(10004, Activity.RESULT_CANCELED, null);
        assertFalse(IdPref.getInstance().getBoolean("key_ptt_18_agree", false));
        assertEquals(0, activity.adapter.getCount());

        // Accepting stores the consent and puts the loading message at position 1 while popular
        // pages load.
        activity.onActivityResult(10004, Activity.RESULT_OK, null);
        assertTrue(IdPref.getInstance().getBoolean("key_ptt_18_agree", false));
        assertEquals(activity.getString(R.string.id_loading_message), activity.adapter.getItemAt(1).getTitle());

        // The crawler's answer (PttCrawler is tested on its own): push count as prefix, a tap parses the article.
        String article = "http://example.test/bbs/Beauty/M.2.html";
        // A result is delivered by hand under the running task's id; its push count "42" becomes
        // the row's prefix, and tapping row 1 starts parsing the article's URL.
        activity.onComplete(true, Collections.singletonList(new PopularTask.PopularItem("[正妹] B", "42", article)),
                activity.mGetPopularTask.getId());
        assertEquals("42", activity.adapter.getItemAt(1).prefix);
        activity.onItemClick(null, null, 1, 1);
        assertEquals(article, activity.fragment.presenter.getParseTask().getUrl());
    }

    @Test
    public void presenterRoutesEachKindOfInputToItsTask() throws Exception {
        IdPref.getInstance().putBoolean("key_legal_agree", true);
        ParseActivityFragment fragment = start(null);
        // Each input is paired with the task class the presenter must create for it: Instagram
        // post, profile URL or @name, a multi-page site, a meta-image site, a plain page, and free
        // text as an image search.
        Object[][] routes = {
                {"https://www.instagram.com/p/abc/", PostFetchTask.class},
                {"https://www.instagram.com/someone/", ProfileMediaTask.class},
                {"@someone", ProfileMediaTask.class},
                {"http://www.meinvmeizi.com/a/1.html", MultiPageTask.class},
                {"https://500px.com/photo/1", MetaImageTask.class},
                {"http://example.test/page.html", PageTask.class},
                {"red cars", ImageSearchTask.class},
        };
        for (Object[] route : routes) {
            fragment.parseUrl((String) route[0]);
            // The input is the assertion message so a failure names it, and cancelling after each
            // check leaves no running task for the next input.
            assertEquals((String) route[0], route[1], fragment.presenter.getParseTask().getClass());
            fragment.presenter.cancelParse();
        }
    }

    @Test
    public void urlRewriteRules() throws Exception {
        // A presenter with a null argument is enough to test its rewrite rules.
        ImageListPresenter presenter = new ImageListPresenter(null);
        // PTT links become https, a moptt link such as Beauty.M.1.A becomes
        // /bbs/Beauty/M.1.A.html, and other hosts are left as they are.
        assertEquals("https://www.ptt.cc/bbs/Beauty/M.1.html", presenter.fixPttUrl("http://www.ptt.cc/bbs/Beauty/M.1.html"));
        assertEquals("https://www.ptt.cc/bbs/Beauty/M.1.A.html", presenter.fixPttUrl("https://moptt.tw/p/Beauty.M.1.A"));
        assertEquals("http://other.test/x", presenter.fixPttUrl("http://other.test/x"));
        // updateUrl keeps only the link found in the shared text.
        presenter.updateUrl("Shared from a reader: https://a.test/x");
        assertEquals("https://a.test/x", presenter.getUrl());
    }
}
