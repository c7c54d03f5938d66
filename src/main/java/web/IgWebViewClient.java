package web;

import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norderel.imagedownloader.IDApplication;

import config.IdPref;

/**
 * Client of the Instagram web views. For the main screen's hidden page it tells the PageListener
 * when a page has loaded; for the login page it stores the session cookie once Instagram has set
 * one and reports the outcome to the AuthCallback once.
 */
public class IgWebViewClient extends WebViewClient {

    public interface PageListener {
        void onPageLoaded(boolean isFirstTime);
    }

    public interface AuthCallback {
        void onAuthResult(boolean authorized);
    }

    public PageListener pageListener = null;
    public AuthCallback authCallback = null;
    public boolean loaded = false;

    public IgWebViewClient(PageListener listener) {
        this.pageListener = listener;
    }

    public IgWebViewClient(AuthCallback callback) {
        this.authCallback = callback;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (pageListener != null) {
            pageListener.onPageLoaded(!loaded);
            loaded = true;
        }
        // A logged-in session carries a sessionid cookie; the whole cookie line is what the
        // Instagram tasks send.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (authCallback != null && !TextUtils.isEmpty(cookie) && cookie.contains("sessionid=")) {
            IdPref.getInstance().putString(IdPref.KEY_IG_COOKIE, cookie);
            IDApplication.getInstance().setIgCookie(cookie);
            reportAuth(true);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (request.isForMainFrame()) {
            reportAuth(false);
        }
    }

    public final void reportAuth(boolean authorized) {
        AuthCallback callback = authCallback;
        authCallback = null;
        if (callback != null) {
            callback.onAuthResult(authorized);
        }
    }
}
