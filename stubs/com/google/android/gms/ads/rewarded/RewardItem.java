// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here:
// a reward item.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
