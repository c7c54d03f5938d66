// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): the ad-choices corner, a blank
// view.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdOptionsView extends LinearLayout {
    public AdOptionsView(Context context, NativeAdBase nativeAd, NativeAdLayout adLayout) {
        super(context);
    }
}
