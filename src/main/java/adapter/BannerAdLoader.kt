/*
 * Loads a Google Mobile Ads banner for a bid placement and passes it to the bid listener inside a
 * BannerAdHolder. load records the listener and start time, builds an AdView with the unit id and
 * size, attaches an AdListener, then calls loadAd. Whichever callback fires detaches the
 * AdListener, reports once with the view (or null on failure) plus price tier and bid price, then
 * clears adView and listener.
 */
package adapter

import android.util.Log
import app.loader.AbstractBidAd
import app.loader.AdManager
import app.loader.BidAd
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

internal abstract class BannerAdLoader : AbstractBidAd() {
  companion object {
    private val TAG = BannerAdLoader::class.java.simpleName
  }

  private var adView: AdView? = null

  /**
   * Subclasses override this to request a size other than the standard banner.
   */
  protected open val adSize: AdSize
    get() = AdSize.BANNER

  override fun load(listener: BidAd.BidListener) {
    // Without an application from AdManager.init, load returns before storing anything and the
    // listener is never called.
    val application = AdManager.getInstance().application ?: return
    this.listener = listener

    loadStartTime = System.currentTimeMillis()

    adView = AdView(application).apply {
      setAdUnitId(unitId)
      setAdSize(this@BannerAdLoader.adSize)
      setAdListener(object : AdListener() {
        override fun onAdFailedToLoad(error: LoadAdError) {
          // Only the last two characters of the unit id are logged, e.g. "ab12" logs "12"; ids of
          // two or fewer characters are logged whole.
          Log.e(
            TAG,
            "onAdFailedToLoad, " + typeCategory + "B" + "id: " + (if (unitId.length > 2) unitId.substring(
              unitId.length - 2
            ) else unitId) + ", error: " + error.message
          )

          this@BannerAdLoader.adView?.setAdListener(null)
          this@BannerAdLoader.listener?.onFailure(
            this@BannerAdLoader,
            BannerAdHolder(null, isHighPrice, getBidPrice())
          )
          this@BannerAdLoader.adView = null
          this@BannerAdLoader.listener = null
        }

        override fun onAdLoaded() {
          this@BannerAdLoader.adView?.setAdListener(null)

          this@BannerAdLoader.listener?.onSuccess(
            this@BannerAdLoader,
            BannerAdHolder(this@BannerAdLoader.adView, isHighPrice, getBidPrice())
          )
          this@BannerAdLoader.adView = null
          this@BannerAdLoader.listener = null
        }
      })
    }

    val adRequest = AdRequest.Builder().build()

    adView?.loadAd(adRequest)
  }
}

/**
 * A banner placement: network (adCategory), placement type, unit name and price tier.
 */
internal class BannerPlacement(
  override val adCategory: String,
  override val typeCategory: String,
  override val unitId: String,
  override val isHighPrice: Boolean
) : BannerAdLoader()
