/*
 * Runs the app's ad flows under Robolectric: preloading ads into the shared schedulers, opening
 * NativeADActivity for each ad type, the parse limit that brings up the parse ad, the redirect
 * from ADActivity, the native card and banner placements, analytics events and the parse
 * confirmation screen. The ad libraries' no-fill switches decide whether loads succeed. Each flow
 * is advanced by idling the main looper after starting a preload and after creating a screen, so
 * the assertions see the work those steps posted.
 */
package com.norderel.imagedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.MobileAds;
import com.norderel.imagedownloader.utils.ad.DownloadResultActivity;
import com.norderel.imagedownloader.utils.ad.ParseConfirmActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ads.DownloadAdManager;
import ads.DownloadAdPreloader;
import ads.ParseAdHelper;
import ads.ParseAdManager;
import app.crawler.LocalPages;
import app.hash.AnalyticsTracker;
import app.loader.AdManager;
import app.loader.Task;
import app.loader.TaskScheduler;
import app.styleable.ImageListView;
import config.AppConfig;
import config.IdPref;
import tasks.TaskManager;

@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {

    /** The schedulers are app-wide: each test starts them with empty slots and pools. */
    @Before
    public void freshSchedulers() {
        // Both no-fill switches are cleared first, so a test that turns one on does not leave
        // later tests without fill.
        AdSettings.setNoFillForTest(false);
        MobileAds.setNoFillForTest(false);
        for (TaskScheduler scheduler : new TaskScheduler[] {DownloadAdPreloader.getInstance(),
                ParseAdManager.getInstance(), ParseAdHelper.getInstance(),
                DownloadAdManager.getInstance(), TaskManager.getInstance()}) {
            scheduler.init();
            scheduler.release();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the ad screen with the given ad_type extra and idles the looper so work posted
     * during onCreate, such as showing or skipping the ad, has run before the caller checks it.
     */
    private static NativeADActivity openAd(String type) {
        NativeADActivity activity = Robolectric.buildActivity(NativeADActivity.class,
                new Intent().putExtra("ad_type", type)).create().get();
        idle();
        return activity;
    }

    @Test
    public void theAppStartsTheAdSdksInTheMainProcess() {
        // The Robolectric run counts as the main process, and AdManager is bound to the same
        // application instance.
        assertTrue(IDApplication.isMainProcess());
        assertSame(IDApplication.getInstance(), AdManager.getInstance().getApplication());
    }

    @Test
    public void theDownloadAdShowsThePreloadedInterstitialAndFinishes() {
        // Starting the preloader and idling lets it load an ad before the screen asks for one.
        DownloadAdPreloader.getInstance().maybeStart();
        idle();
        NativeADActivity activity = openAd("ad_type_download");
        // After the interstitial the screen finishes and shows the download toast.
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.id_download_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRewardAdIsShownAndDestroyedOnceClosed() {
        ParseAdHelper.getInstance().maybeStart();
        idle();
        // The preloaded reward task is taken from the immediate list before the screen uses it, so
        // its state can be checked afterwards.
        Task ad = ParseAdHelper.getInstance().immediateTasks.get(0);
        NativeADActivity activity = openAd("ad_type_parsing_reward");
        assertTrue(activity.isFinishing());
        // isValid turns false once the screen has shown and closed the ad.
        assertFalse(ad.isValid());
    }

    @Test
    public void withNoFillTheParsingAdScreenFinishesWithoutAnAd() {
        // With no fill the parsing ad never loads; the screen still finishes, and no toast is
        // shown.
        MobileAds.setNoFillForTest(true);
        ParseAdManager.getInstance().maybeStart();
        idle();
        NativeADActivity activity = openAd("ad_type_parsing");
        assertTrue(activity.isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void pastTheParseLimitAFinishedParseShowsTheParseAd() throws Exception {
        Set<String> calls = ConcurrentHashMap.newKeySet();
        // The view is a dynamic proxy that records the name of every method the presenter calls
        // and answers false for boolean methods and null for the rest, so the test can wait for
        // showParsingAd.
        ImageListPresenter presenter = new ImageListPresenter((ImageListView) Proxy.newProxyInstance(
                ImageListView.class.getClassLoader(), new Class<?>[] {ImageListView.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        ParseAdManager.getInstance().maybeStart();
        idle();
        // Setting the stored parse count one above the configured image limit puts the next
        // finished parse past the limit.
        IdPref.getInstance().putInt("key_parse_image_count", AppConfig.getInstance().getImageLimit() + 1);
        // LocalPages serves a one-page site for the parse and is closed when the block ends.
        try (LocalPages pages = new LocalPages().html("/a.html", "<title>A</title>")) {
            presenter.updateUrl(pages.url("/a.html"));
            presenter.startParse(true);
            // The parse does not finish within one idle, so the loop alternates idling with 20 ms
            // sleeps, at most 200 times, about four seconds, until showParsingAd has been called.
            for (int i = 0; i < 200 && !calls.contains("showParsingAd"); i++) {
                idle();
                Thread.sleep(20);
            }
        }
        assertTrue(calls.contains("showParsingAd"));
        // Showing the parse ad resets the stored count to zero; the -1 default proves the key was
        // written rather than absent.
        assertEquals(0, IdPref.getInstance().getInt("key_parse_image_count", -1));
    }

    @Test
    public void adActivityOpensThePreloadedDownloadAd() {
        DownloadAdPreloader.getInstance().maybeStart();
        idle();
        // With a download ad preloaded, ADActivity starts NativeADActivity with the download type
        // and then finishes itself.
        ADActivity activity = Robolectric.buildActivity(ADActivity.class).create().get();
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NativeADActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ad_type_download", next.getStringExtra("ad_type"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theDownloadResultShowsTheNativeCard() {
        // setup runs the screen through resume; after idling, the native card must be visible with
        // the title text download_result_native.
        DownloadResultActivity activity = Robolectric.buildActivity(DownloadResultActivity.class, new Intent()).setup().get();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.resultAdContainer).getVisibility());
        assertEquals("download_result_native", ((TextView) activity.findViewById(R.id.resultAdTitleTv)).getText().toString());
    }

    @Test
    public void theViewerShowsABannerAtItsFoot() {
        // The app's files directory serves as an existing folder for the viewer to open.
        Intent folder = new Intent().putExtra("folder", RuntimeEnvironment.getApplication().getFilesDir().getPath());
        ViewerActivity activity = Robolectric.buildActivity(ViewerActivity.class, folder).setup().get();
        idle();
        ViewGroup banner = activity.findViewById(R.id.id_viewer_ad_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner container holds exactly one child view.
        assertEquals(1, banner.getChildCount());
    }

    @Test
    public void parsesAndDownloadsReachTheAnalytics() {
        AnalyticsTracker.getInstance().logParse("url", "42");
        AnalyticsTracker.getInstance().logDownload("ig_id", null);
        // Events are read back from the log under the FirebaseAnalytics tag, in the order they
        // were logged.
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // The parse event is named after its type argument and carries item_id=42, and the logged
        // message is passed as the assertion text; a download with a null second argument still
        // logs download_ig_id.
        assertTrue(events.get(0).msg, events.get(0).msg.startsWith("parse_url") && events.get(0).msg.contains("item_id=42"));
        assertTrue(events.get(1).msg.startsWith("download_ig_id"));
    }

    @Test
    public void theLoadMorePromptHandsBackTheRewardOffer() {
        // The load-more prompt takes a title, the total and loaded counts and whether a reward ad
        // is on offer.
        Intent intent = new Intent().putExtra("from", "id_loadmore").putExtra("title", "Page")
                .putExtra("total_count", 900).putExtra("load_count", 600).putExtra("has_reward_ad", true);
        ParseConfirmActivity activity = Robolectric.buildActivity(ParseConfirmActivity.class, intent).setup().get();
        assertEquals("Page", ((TextView) activity.findViewById(R.id.id_parse_confirm_title)).getText().toString());
        // Pressing OK returns RESULT_OK and hands the reward flag back in the result intent.
        activity.findViewById(R.id.id_parse_confirm_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("has_reward_ad", false));
    }

    @Test
    public void thePttPromptNamesCancelAndCancelGivesNoResult() {
        ParseConfirmActivity activity = Robolectric.buildActivity(ParseConfirmActivity.class,
                new Intent().putExtra("from", "ptt")).setup().get();
        String hint = ((TextView) activity.findViewById(R.id.id_parse_confirm_hint)).getText().toString();
        // For the ptt source the hint must mention the platform's Cancel label, and that button
        // finishes with RESULT_CANCELED.
        assertTrue(hint, hint.contains(activity.getString(android.R.string.cancel)));
        activity.findViewById(R.id.id_parse_confirm_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
