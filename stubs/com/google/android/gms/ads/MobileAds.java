// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here:
// only the members the app calls. Loads answer at once on the main looper with a plain stand-in ad
// (no network), or with no-fill when a test asked for it through setNoFillForTest.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {
    private static volatile boolean noFill = false;
    private static boolean muted = false;
    private static float volume = 1.0f;
    private static RequestConfiguration requestConfiguration;

    public static void initialize(Context context) {
    }

    public static void setAppMuted(boolean muted) {
        MobileAds.muted = muted;
    }

    public static void setAppVolume(float volume) {
        MobileAds.volume = volume;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    /** The stand-in's own switch, called only by tests: every later load answers no-fill. */
    public static void setNoFillForTest(boolean noFill) {
        MobileAds.noFill = noFill;
    }

    /** Answers a load on the main looper: the ad, or a no-fill error when a test asked for one. */
    public static void answerLoad(Runnable onLoaded, java.util.function.Consumer<LoadAdError> onFailed) {
        final boolean fail = noFill;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fail) {
                onFailed.accept(new LoadAdError(3, "No fill.", "com.google.android.gms.ads"));
            } else {
                onLoaded.run();
            }
        });
    }
}
