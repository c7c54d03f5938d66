// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here:
// banner callbacks.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }
}
