// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): a native ad. A load answers at
// once on the main looper with a plain ad whose text fields are its placement name, or with no-fill
// when a test asked for it (AdSettings.setNoFillForTest). No network.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

public abstract class NativeAdBase implements Ad {
    public enum MediaCacheFlag { ALL }

    private final String placementId;
    private boolean loaded = false;
    private boolean destroyed = false;

    protected NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    public void loadAd(NativeLoadAdConfig config) {
        final boolean noFill = AdSettings.noFill;
        new Handler(Looper.getMainLooper()).post(() -> {
            NativeAdListener listener = config.listener;
            if (destroyed || listener == null) return;
            if (noFill) {
                listener.onError(this, new AdError(1001, "No Fill"));
            } else {
                loaded = true;
                listener.onAdLoaded(this);
            }
        });
    }

    public String getAdvertiserName() {
        return loaded ? placementId : null;
    }

    public String getAdBodyText() {
        return loaded ? placementId : null;
    }

    public String getAdSocialContext() {
        return loaded ? placementId : null;
    }

    public String getAdCallToAction() {
        return loaded ? placementId : null;
    }

    public boolean hasCallToAction() {
        return loaded;
    }

    public String getSponsoredTranslation() {
        return loaded ? "Sponsored" : null;
    }

    public boolean isAdInvalidated() {
        return destroyed || !loaded;
    }

    /**
     * Empty in this stub, whereas the SDK registers the views for clicks and impressions.
     */
    public void registerViewForInteraction(View view, MediaView mediaView, List<View> clickableViews) {
    }

    public void unregisterView() {
    }

    public void setOnTouchListener(View.OnTouchListener listener) {
    }

    @Override
    public void destroy() {
        // Only marks the ad so a pending load answer is dropped. The SDK also releases the ad's
        // resources.
        destroyed = true;
    }

    public class NativeAdLoadConfigBuilder {
        private final NativeLoadAdConfig config = new NativeLoadAdConfig();

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            config.listener = listener;
            return this;
        }

        /**
         * The flag is ignored in this stub, whereas the SDK uses it to choose what media to cache.
         */
        public NativeAdLoadConfigBuilder withMediaCacheFlag(MediaCacheFlag flag) {
            return this;
        }

        public NativeLoadAdConfig build() {
            return config;
        }
    }

    public static class NativeLoadAdConfig {
        NativeAdListener listener;
    }
}
