/*
 * Holds a loaded interstitial as a task for the scheduler, valid until destroyed. Show mutes ad
 * audio, stores the listener and hooks a full-screen callback that reports the ad showing as
 * onTaskStart and its dismissal as onTaskUpdate, then shows the ad. The ad, listener and callbacks
 * all lock on the holder, so destroy, which unhooks the callback and drops both, never interleaves
 * with show.
 */
package adapter

import android.app.Activity
import app.loader.BaseTask
import app.loader.TaskProgressListener
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd

/**
 * Wraps an InterstitialAd and its show listener, as RewardedAdHolder does for a rewarded ad.
 */
internal class InterstitialAdHolder(
  private var interstitialAd: InterstitialAd?,
  immediate: Boolean,
  priority: Float
) : BaseTask.InterstitialKind() {

  /**
   * Set by show and read by the callbacks; null before show and after destroy.
   */
  private var listener: TaskProgressListener? = null

  init {
    timestamp = System.currentTimeMillis()
    this.immediate = immediate
    this.priority = priority
  }

  override fun destroy() {
    super.destroy()
    synchronized(this) {
      // Unhooking the callback keeps the ad from calling back into this holder.
      interstitialAd?.setFullScreenContentCallback(null)
      interstitialAd = null
      listener = null
    }
  }

  override fun isValid(): Boolean = synchronized(this) { interstitialAd != null && super.isValid() }

  override fun attach(listener: TaskProgressListener?) {}

  override fun show(activity: Activity, listener: TaskProgressListener?) {
    MobileAds.setAppMuted(true)
    MobileAds.setAppVolume(0F)

    synchronized(this) {
      // A destroyed holder shows nothing and leaves the listener unset.
      val interstitialAd = this.interstitialAd ?: return
      this.listener = listener
      interstitialAd.setFullScreenContentCallback(object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
          synchronized(this@InterstitialAdHolder) {
            this@InterstitialAdHolder.listener?.onTaskUpdate(this@InterstitialAdHolder)
          }
        }

        override fun onAdShowedFullScreenContent() {
          synchronized(this@InterstitialAdHolder) {
            this@InterstitialAdHolder.listener?.onTaskStart(this@InterstitialAdHolder)
          }
        }
      })
      interstitialAd.show(activity)
    }
  }
}
