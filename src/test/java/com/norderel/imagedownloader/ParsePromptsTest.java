/*
 * Drives ImageListPresenter against a proxy view that records each view call, with LocalPages
 * serving the pages, to check the prompts a parse raises before it produces items. In the PTT case
 * the parse stops at the over-18 prompt and is declined through cancelAll. Once accepted, the same
 * parse saves the agreement, sends the over18 cookie and delivers the item. In the Instagram case
 * an empty profile with no stored cookie ends in the quota dialog, with no task left. Results
 * arrive only after main-looper work runs, so the tests poll the recorded calls between idles.
 */
package com.norderel.imagedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.crawler.LocalPages;
import app.styleable.ImageListView;
import config.IdPref;

/** The prompts that PTT boards and Instagram profiles raise through the presenter. */
@RunWith(RobolectricTestRunner.class)
public class ParsePromptsTest {
    /**
     * Holds, per view method name, the arguments of the latest call; a repeated call overwrites
     * the earlier entry, so the tests remove or clear keys to tell a fresh call from an old one.
     */
    private final Map<String, Object[]> calls = new ConcurrentHashMap<>();
    private final ImageListPresenter presenter = new ImageListPresenter((ImageListView) Proxy.newProxyInstance(
            ImageListView.class.getClassLoader(), new Class<?>[]{ImageListView.class}, (proxy, method, args) -> {
                // A no-argument call is stored as an empty array rather than null, since
                // ConcurrentHashMap rejects null values and the key must still appear.
                calls.put(method.getName(), args == null ? new Object[0] : args);
                // Methods returning primitive boolean get false, because a proxy handler returning
                // null for a primitive return type throws; all other methods get null.
                return method.getReturnType() == boolean.class ? false : null;
            }));

    /**
     * Polls up to 200 rounds, each running pending main-looper work and then sleeping 50 ms, so
     * about ten seconds at most; it returns silently on timeout and leaves the failure to the
     * assertions that follow.
     */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void pttBoardWaitsForTheOver18PromptAndDecliningLeavesTheNextParseFree() throws Exception {
        byte[] png = new byte[24];
        System.arraycopy(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82}, 0, png, 0, 16);
        png[18] = 1; png[19] = 44; png[22] = 1; png[23] = 44;
        try (LocalPages pages = new LocalPages().page("/a.png", "image/png", png)) {
            pages.html("/www.ptt.cc/bbs/Beauty/M.1.html", "<title>[正妹] A</title><img src=\"" + pages.url("/a.png") + "\">");
            // Clearing the stored agreement makes the parse of a PTT board stop at the over-18
            // prompt.
            IdPref.getInstance().putBoolean("key_ptt_18_agree", false);
            presenter.updateUrl(pages.url("/www.ptt.cc/bbs/Beauty/M.1.html"));

            presenter.startParse(true);
            // Removing the entry lets the check after the second startParse prove that the prompt
            // was raised again rather than left over.
            assertNotNull(calls.remove("confirmPtt"));
            // Declining goes through cancelAll, which must drop the parse task so that a second
            // startParse can run.
            presenter.cancelAll();
            assertNull(presenter.getParseTask());

            presenter.startParse(true);
            assertNotNull(calls.remove("confirmPtt"));
            // Clearing every record makes the wait below react only to an onParseFinished from the
            // accepted parse.
            calls.clear();
            presenter.acceptOver18();
            settle(() -> calls.containsKey("onParseFinished"));

            assertTrue(IdPref.getInstance().getBoolean("key_ptt_18_agree", false));
            // Accepting also makes the page request carry the over18=1 cookie, which LocalPages
            // records per requested path.
            assertEquals("over18=1", pages.cookies.get("/www.ptt.cc/bbs/Beauty/M.1.html"));
            // The page holds one img tag, so exactly one item reaches showItems.
            assertEquals(1, ((List<?>) calls.get("showItems")[0]).size());
        }
    }

    @Test
    public void profileWithNoItemsAndNoStoredCookieAsksForTheLogin() throws Exception {
        try (LocalPages pages = new LocalPages().html("/instagram.com/nobody/", "<title>Login</title>")) {
            // The stored cookie is emptied, and the served profile page holds a title but no
            // images.
            IdPref.getInstance().putString(IdPref.KEY_IG_COOKIE, "");
            presenter.updateUrl(pages.url("/instagram.com/nobody/"));
            presenter.startParse(true);
            settle(() -> calls.containsKey("onParseFinished"));

            // With no items and no cookie, the presenter raises showQuotaLimitDialog, keeps no
            // task and does not offer to load more.
            assertNotNull(calls.get("showQuotaLimitDialog"));
            assertNull(presenter.getParseTask());
            assertFalse(calls.containsKey("confirmLoadMore"));
        }
    }
}
