/*
 * Sends parse and download events to Firebase Analytics through one lazily created shared tracker.
 * The constructor binds a FirebaseAnalytics handle to the application instance. logParse and
 * logDownload each build a bundle holding a fixed content-type number and an optional item id.
 * They log it under the given type, prefixed with "parse_" or "download_".
 */
package app.hash;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norderel.imagedownloader.IDApplication;

public class AnalyticsTracker {

    public static AnalyticsTracker instance;

    public FirebaseAnalytics analytics;

    public synchronized static AnalyticsTracker getInstance() {

        if (instance == null)
            instance = new AnalyticsTracker();

        return instance;
    }

    public AnalyticsTracker() {

        analytics = FirebaseAnalytics.getInstance(IDApplication.getInstance());
    }

    public synchronized void logParse(String type, String itemId) {

        // A null or empty type sends no event, because the event name would then be only the
        // prefix.
        if (TextUtils.isEmpty(type)) {

            return;
        }

        Bundle bundle = new Bundle();

        bundle.putInt(FirebaseAnalytics.Param.CONTENT_TYPE, 17235);

        // An empty item id is left out of the bundle rather than sent as an empty value.
        if (!TextUtils.isEmpty(itemId)) {

            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        }

        analytics.logEvent("parse_" + type, bundle);
    }

    public synchronized void logDownload(String type, String itemId) {

        if (TextUtils.isEmpty(type)) {

            return;
        }

        Bundle bundle = new Bundle();

        bundle.putInt(FirebaseAnalytics.Param.CONTENT_TYPE, 17235);

        if (!TextUtils.isEmpty(itemId)) {

            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        }

        analytics.logEvent("download_" + type, bundle);
    }

}
