/*
 * Checks the Instagram sign-in flow across its screens under Robolectric. SettingsActivity shows
 * the authorized and unauthorized states and deletes the cookie. IGAuthActivity stores the cookie
 * once the signed-in page finishes loading. AboutActivity shows the version and the privacy link
 * and refuses a wrong unlock answer. The cookie lives in three places, the WebView CookieManager,
 * IdPref and the IDApplication field, and the tests set or check all three together. Dialog
 * helpers find a DialogFragment by its numeric tag and search its window for views, and
 * FavoritesTest.clickText presses buttons by their text.
 */
package com.norderel.imagedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.norderel.imagedownloader.igauth.IGAuthActivity;

import config.IdPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A made-up cookie; after sign-in, only its sessionid part is checked.
     */
    private static final String COOKIE = "sessionid=4711; csrftoken=abc";

    /**
     * Runs pending main-looper work first so that a dialog just shown has committed its fragment,
     * then looks it up by the tag the activity gives it, the id as a string such as "301"; a
     * missing dialog fails with an exception rather than returning null.
     */
    static View dialogView(AppCompatActivity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(id));
        return fragment.getDialog().getWindow().getDecorView();
    }

    /**
     * Searches depth first in child order and returns the first EditText found, or null when the
     * tree has none.
     */
    static EditText findEditText(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void settingsShowsBothStatesAndDeleteClearsTheCookie() {
        // setup drives create, start and resume, so the state text is already filled in.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        TextView state = activity.findViewById(R.id.id_auth_result_tv);
        // Nothing is stored yet, so the screen starts unauthorized.
        assertEquals(activity.getString(R.string.id_unauthorized), state.getText().toString());

        activity.findViewById(R.id.id_auth_bt).performClick();
        assertEquals(IGAuthActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The cookie is put into all three stores the app reads, so that the screen sees a
        // signed-in user.
        CookieManager.getInstance().setCookie("https://www.instagram.com/", COOKIE);
        IdPref.getIns().putString(IdPref.KEY_IG_COOKIE, COOKIE);
        IDApplication.getInstance().setIgCookie(COOKIE);
        // Pause and resume give the activity the chance to read the stored cookie again before the
        // text is checked.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.id_authorized), state.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.id_auth_delete_bt).getVisibility());

        // Delete must empty all three stores and switch the text back at once, without another
        // resume.
        activity.findViewById(R.id.id_auth_delete_bt).performClick();
        assertEquals(activity.getString(R.string.id_unauthorized), state.getText().toString());
        assertEquals("", IdPref.getIns().getString(IdPref.KEY_IG_COOKIE, ""));
        assertEquals("", IDApplication.getInstance().getIgCookie());
        assertNull(CookieManager.getInstance().getCookie("https://www.instagram.com/"));
    }

    @Test
    public void loginStoresTheCookieWhenTheSignedInPageFinishes() {
        IGAuthActivity activity = Robolectric.buildActivity(IGAuthActivity.class).setup().get();
        // The sign-in screen first shows a legal dialog tagged 301; only after it is agreed to
        // does the web view appear and load the login page.
        assertTrue(FavoritesTest.clickText(dialogView(activity, 301), activity.getString(R.string.id_legal_agree)));
        WebView webView = activity.findViewById(R.id.id_igauth_webview);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("https://www.instagram.com/accounts/login/", shadowOf(webView).getLastLoadedUrl());

        // the web view's part: Instagram signs in and sets its cookie, then the page finishes
        CookieManager.getInstance().setCookie("https://www.instagram.com/", COOKIE);
        // Robolectric's WebView loads nothing, so the test calls the page-finished callback itself
        // with the signed-in page's URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.instagram.com/");

        // The check requires only that the sessionid part is present in what was stored, not an
        // exact match.
        assertTrue(IdPref.getIns().getString(IdPref.KEY_IG_COOKIE, "").contains("sessionid=4711"));
        assertEquals(activity.getString(R.string.id_authorized), ShadowToast.getTextOfLatestToast());
        // On success the screen shows a toast of the authorized text and closes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndRefusesAWrongUnlockAnswer() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1723.5.20221.0602.1",
                ((TextView) activity.findViewById(R.id.id_about_version_text)).getText().toString());
        TextView link = activity.findViewById(R.id.id_about_privacy_link);
        // The privacy text must carry a URLSpan to the privacy page and use a LinkMovementMethod,
        // so that the link can be tapped.
        assertEquals("https://docs.example/privacy.html",
                ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].getURL());
        assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);

        View icon = activity.findViewById(R.id.id_about_icon_view);
        // Ten taps on the icon open the unlock dialog, which is tagged 0.
        for (int i = 0; i < 10; i++) {
            icon.performClick();
        }
        View dialog = dialogView(activity, 0);
        // not hex, so never the last four characters of an md5
        findEditText(dialog).setText("zzzz");
        // Pressing OK checks the typed answer; a wrong one shows the failure toast and leaves the
        // PTT Beauty flag off.
        assertTrue(FavoritesTest.clickText(dialog, activity.getString(android.R.string.ok)));

        assertEquals(activity.getString(R.string.id_ptt_enable_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(IdPref.getIns().getBoolean("key_enable_ptt_beauty", false));
    }
}
