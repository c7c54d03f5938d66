/*
 * Loads a Google Mobile Ads rewarded ad for a bid placement and reports it inside a
 * RewardedAdHolder. load stores the listener and start time and calls RewardedAd.load. On success
 * the holder wraps the ad, on failure it wraps null, and both carry the price tier and current bid
 * price. The callback clears the listener after reporting so a stale one is not reused.
 */
package adapter

import android.util.Log
import app.loader.AbstractBidAd
import app.loader.AdManager
import app.loader.BidAd
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

internal abstract class RewardedAdLoader : AbstractBidAd() {

  override fun load(listener: BidAd.BidListener) {
    // Returns silently, leaving no listener stored, until AdManager.init has supplied an
    // application.
    val application = AdManager.getInstance().application ?: return
    this.listener = listener

    loadStartTime = System.currentTimeMillis()
    val request = AdRequest.Builder().build()

    RewardedAd.load(
      application,
      unitId,
      request,
      object : RewardedAdLoadCallback() {
        override fun onAdFailedToLoad(error: LoadAdError) {
          // Logs the unit id's last two characters, or all of it when two or fewer.
          Log.e(
            TAG,
            "onAdFailedToLoad, " + typeCategory + "Rid: " + (if (unitId.length > 2) unitId.substring(
              unitId.length - 2
            ) else unitId) + ", error: " + error.message
          )
          this@RewardedAdLoader.listener?.onFailure(
            this@RewardedAdLoader,
            RewardedAdHolder(null, isHighPrice, getBidPrice())
          )
          this@RewardedAdLoader.listener = null
        }

        override fun onAdLoaded(rewardedAd: RewardedAd) {
          this@RewardedAdLoader.listener?.onSuccess(
            this@RewardedAdLoader,
            RewardedAdHolder(rewardedAd, isHighPrice, getBidPrice())
          )
          this@RewardedAdLoader.listener = null
        }
      })
  }

  companion object {
    private val TAG = RewardedAdLoader::class.java.simpleName
  }
}

/**
 * A rewarded placement: network (adCategory), placement type, unit name and price tier.
 */
internal class RewardedPlacement(
  override val adCategory: String,
  override val typeCategory: String,
  override val unitId: String,
  override val isHighPrice: Boolean
) : RewardedAdLoader()
