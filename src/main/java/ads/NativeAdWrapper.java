/*
 * Wraps one SDK native ad so the app's task system can load, check, show and destroy it, and
 * listens to the ad's own events. The SDK calls onAdLoaded or onError when loading ends, and each
 * passes the result to the stored bid callback, so only the first result reaches it. The text
 * getters read the ad under the object's lock and return null once destroy has released the ad.
 * show only records a progress listener, and a later ad click tells that listener the task has
 * ended.
 */
package ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;

import java.util.List;

import app.loader.BaseTask;
import app.loader.BidAd;
import app.loader.TaskProgressListener;

public class NativeAdWrapper extends BaseTask.NativeKind implements NativeAdListener {

    /**
     * Bid source handed back to loadCallback with the load result; nulled once the first result is
     * delivered.
     */
    public BidAd loader;
    public BidAd.BidListener loadCallback;
    public NativeAd nativeAd;
    /**
     * Progress listener recorded by attach and told the task ended when the ad is clicked; stays
     * null if attach ran after the ad was released.
     */
    public TaskProgressListener listener = null;

    public NativeAdWrapper(final NativeAd ad,
                           boolean immediate,
                           float priority,
                           final BidAd loader,
                           final BidAd.BidListener loadCallback)
    {
        super();
        this.nativeAd = ad;
        // Creation time and scheduling fields are set straight on the inherited fields rather than
        // through the base constructor.
        this.timestamp = System.currentTimeMillis();
        this.immediate = immediate;
        this.priority = priority;
        this.loader = loader;
        this.loadCallback = loadCallback;
    }

    @Override
    public void destroy() {
        // The base teardown runs first; the ad is released under the lock so getters and isValid
        // racing with it see either the live ad or null.
        super.destroy();
        synchronized (this) {
            if (this.nativeAd != null) {
                this.nativeAd.setOnTouchListener(null);
                this.nativeAd.unregisterView();
                this.nativeAd.destroy();
                // Nulling the reference makes every getter return null and isValid return false
                // from now on.
                this.nativeAd = null;
            }
        }
    }

    @Override
    public boolean isValid() {
        synchronized (this) {
            // The null check comes first so isAdInvalidated is never called on a released ad; all
            // three conditions must hold for the wrapper to count as valid.
            return (nativeAd != null && super.isValid() && ! nativeAd.isAdInvalidated());
        }
    }

    @Override
    public void show(Activity activity, final TaskProgressListener progressListener) {
        // The activity is not used; showing only stores the listener that receives the click.
        attach(progressListener);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void attach(TaskProgressListener listener) {
        synchronized (this) {
            // Once destroy or onError has cleared the ad, the listener is not stored, so later
            // clicks report to nobody.
            if (this.nativeAd != null) {

                this.listener = listener;

            }
        }
    }

    /**
     * Runs the success callback at most once: clearing both fields makes any later onAdLoaded or
     * onError skip the callback.
     */
    public final void completeLoad() {
        if (this.loadCallback != null)
            this.loadCallback.onSuccess(this.loader, this);
        this.loadCallback = null;
        this.loader = null;
    }

    @Override
    public void onAdLoaded(Ad ad) {
        completeLoad();
    }

    @Override
    public void onMediaDownloaded(Ad ad) {
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }

    public String getCallToAction() {
        synchronized (this) {
            // Null both when the ad is gone and when the ad has no call-to-action text.
            return nativeAd != null && nativeAd.hasCallToAction() ? nativeAd.getAdCallToAction() : null;
        }
    }

    public AdOptionsView createAdOptionsView(Context context, NativeAdLayout adLayout) {
        synchronized (this) {
            return new AdOptionsView(context, nativeAd, adLayout);
        }
    }

    public String getBodyText() {
        synchronized (this) {
            return nativeAd != null ? nativeAd.getAdBodyText() : null;
        }
    }

    public String getSocialContext() {
        synchronized (this) {
            return nativeAd != null ? nativeAd.getAdSocialContext() : null;
        }
    }

    public String getSponsoredText() {
        synchronized (this) {
            return nativeAd != null ? nativeAd.getSponsoredTranslation() : null;
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        synchronized (this) {
            if (this.listener != null) {
                // A click counts as the end of this task for whoever attached.
                this.listener.onTaskEnd(this);
            }
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Destroys the ad the SDK reported and drops this wrapper's reference, so isValid turns
        // false and the getters return null.
        if (ad != null)
            ad.destroy();
        this.nativeAd = null;
        // Failure goes to the same callback as success, and clearing it keeps a later onAdLoaded
        // from reporting success too.
        if (this.loadCallback != null)
            this.loadCallback.onFailure(this.loader, this);
        this.loadCallback = null;
        this.loader = null;
    }

    public String getAdvertiserName() {
        synchronized (this) {
            return nativeAd != null ? nativeAd.getAdvertiserName() : null;
        }
    }

    public void registerView(View parent, View videoHolder, View iconHolder, List<View> clickable) {
        // Previous view bindings are removed before the new ones are registered.
        nativeAd.unregisterView();
        // The media view is null when the holder is any other kind of view.
        MediaView video = (videoHolder instanceof MediaView) ? (MediaView) videoHolder : null;
        synchronized (this) {
            nativeAd.registerViewForInteraction(parent, video, clickable);
        }
    }
}
