// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here:
// a load error.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
