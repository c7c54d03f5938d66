/*
 * Feeds page-finished events to IgWebViewClient without a WebView and checks the login flow.
 * Nothing is reported on the login page or before a session cookie exists. Once a sessionid cookie
 * is set, exactly one true result is reported, and the cookie is saved both in IdPref and on
 * IDApplication.
 */
package web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import config.IdPref;

@RunWith(RobolectricTestRunner.class)
public class IgWebViewClientTest {

    @Test
    public void loginStoresTheSessionCookieAndReportsAuthorizedOnce() {
        List<Boolean> results = new ArrayList<>();
        // Every value the client reports is appended to results.
        IgWebViewClient client = new IgWebViewClient((IgWebViewClient.AuthCallback) results::add);
        client.onPageFinished(null, "https://www.instagram.com/accounts/login/");
        assertTrue(results.isEmpty());

        CookieManager.getInstance().setCookie("https://www.instagram.com/", "sessionid=s1");
        client.onPageFinished(null, "https://www.instagram.com/");
        // A second finish on the same page must not report again, which the single-item list below
        // checks.
        client.onPageFinished(null, "https://www.instagram.com/");

        assertEquals(Arrays.asList(true), results);
        assertEquals("sessionid=s1", IdPref.getInstance().getString(IdPref.KEY_IG_COOKIE, ""));
        assertEquals("sessionid=s1", com.norderel.imagedownloader.IDApplication.getInstance().getIgCookie());
    }
}
