/*
 * Holds a loaded Google Mobile Ads rewarded ad with its timestamp, immediate flag and priority,
 * and shows it while forwarding full-screen events to a TaskProgressListener. show mutes the app,
 * installs a FullScreenContentCallback and shows the ad with this holder as the reward listener.
 * destroy detaches that callback and drops the ad and listener under the holder's lock. The
 * notifying callbacks take the same lock, so after destroy no event reaches the old listener.
 */
package adapter

import android.app.Activity
import app.loader.BaseTask
import app.loader.TaskProgressListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd

/**
 * Wraps a RewardedAd and its show listener; both are read and written under this holder's lock.
 */
internal class RewardedAdHolder : BaseTask.RewardedKind, OnUserEarnedRewardListener {

  private var rewardedAd: RewardedAd?
  private var listener: TaskProgressListener? = null

  /**
   * A null ad makes the holder invalid from the start; the loaders pass null on load failure.
   */
  constructor(rewardedAd: RewardedAd?, immediate: Boolean, priority: Float) : super() {
    timestamp = System.currentTimeMillis()
    this.immediate = immediate
    this.priority = priority
    this.rewardedAd = rewardedAd
  }

  override fun destroy() {
    super.destroy()

    synchronized(this) {
      rewardedAd?.setFullScreenContentCallback(null)
      rewardedAd = null
      listener = null
    }
  }

  override fun onUserEarnedReward(rewardItem: RewardItem) {}

  override fun isValid(): Boolean = synchronized(this) { rewardedAd != null && super.isValid() }

  override fun attach(listener: TaskProgressListener?) {}

  override fun show(activity: Activity, listener: TaskProgressListener?) {
    // The app is muted and its volume zeroed on every call, even when the ad is already gone.
    MobileAds.setAppMuted(true)
    MobileAds.setAppVolume(0F)

    synchronized(this) {
      // After destroy the local copy is null and nothing past the MobileAds calls runs.
      val rewardedAd = this.rewardedAd
      if (rewardedAd != null) {
        this.listener = listener
        rewardedAd.setFullScreenContentCallback(object : FullScreenContentCallback() {
          override fun onAdDismissedFullScreenContent() {
            synchronized(this@RewardedAdHolder) {
              this@RewardedAdHolder.listener?.onTaskUpdate(this@RewardedAdHolder)
            }
          }

          override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            // Show failures are not reported to the listener.
          }

          // Impression and shown both call onTaskStart, so the listener can receive it twice for
          // one show.
          override fun onAdImpression() {
            synchronized(this@RewardedAdHolder) {
              this@RewardedAdHolder.listener?.onTaskStart(this@RewardedAdHolder)
            }
          }

          override fun onAdShowedFullScreenContent() {
            synchronized(this@RewardedAdHolder) {
              this@RewardedAdHolder.listener?.onTaskStart(this@RewardedAdHolder)
            }
          }
        })
        rewardedAd.show(activity, this)
      }
    }
  }

  companion object {
    private val TAG = RewardedAdHolder::class.java.simpleName
  }
}
