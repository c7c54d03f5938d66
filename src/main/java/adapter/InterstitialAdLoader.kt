/*
 * Loads a Google Mobile Ads interstitial for a bid placement and reports it to the bid listener
 * inside an InterstitialAdHolder. load stores the listener and start time, then calls
 * InterstitialAd.load with a default AdRequest. The callback that fires reports once, with the ad
 * or null plus price tier and bid price, and then clears the listener. No view is kept, since the
 * SDK hands the loaded ad straight to onAdLoaded.
 */
package adapter

import android.util.Log
import app.loader.AbstractBidAd
import app.loader.AdManager
import app.loader.BidAd
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

internal abstract class InterstitialAdLoader : AbstractBidAd() {

  override fun load(listener: BidAd.BidListener) {
    // If AdManager has no application yet, load returns silently and the listener is never told.
    val application = AdManager.getInstance().application ?: return
    this.listener = listener

    loadStartTime = System.currentTimeMillis()
    val request = AdRequest.Builder().build()

    InterstitialAd.load(
      application,
      unitId,
      request,
      object : InterstitialAdLoadCallback() {
        override fun onAdFailedToLoad(error: LoadAdError) {
          // Logs only the last two characters of the unit id, or the whole id when it is two
          // characters or shorter.
          Log.e(
            TAG,
            "onAdFailedToLoad, " + typeCategory + "Iid: " + (if (unitId.length > 2) unitId.substring(
              unitId.length - 2
            ) else unitId) + ", error: " + error.message
          )
          this@InterstitialAdLoader.listener?.onFailure(
            this@InterstitialAdLoader,
            InterstitialAdHolder(null, isHighPrice, getBidPrice())
          )
          this@InterstitialAdLoader.listener = null
        }

        override fun onAdLoaded(interstitialAd: InterstitialAd) {
          this@InterstitialAdLoader.listener?.onSuccess(
            this@InterstitialAdLoader,
            InterstitialAdHolder(interstitialAd, isHighPrice, getBidPrice())
          )
          this@InterstitialAdLoader.listener = null
        }
      })
  }

  companion object {
    private val TAG = InterstitialAdLoader::class.java.simpleName
  }
}

/**
 * An interstitial placement: network (adCategory), placement type, unit name and price tier.
 */
internal class InterstitialPlacement(
  override val adCategory: String,
  override val typeCategory: String,
  override val unitId: String,
  override val isHighPrice: Boolean
) : InterstitialAdLoader()
