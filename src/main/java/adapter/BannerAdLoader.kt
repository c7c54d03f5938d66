package adapter

import android.util.Log
import app.loader.AbstractBidAd
import app.loader.AdManager
import app.loader.BidAd
import com.google.android.gms.ads.AdView
import r4.c_2
import r4.f_2
import r4.g_2
import r4.l_2

internal abstract class BannerAdLoader : AbstractBidAd() {
  companion object {
    private val TAG = BannerAdLoader::class.java.simpleName
  }

  private var adView: AdView? = null

  protected open val adSize: g_2
    get() = g_2.m

  override fun load(listener: BidAd.BidListener) {
    // With no application the load is skipped and the listener never called.
    val application = AdManager.getInstance().application ?: return
    this.listener = listener

    loadStartTime = System.currentTimeMillis()

    adView = AdView(application).apply {
      setAdUnitId(unitId)
      setAdSize(this@BannerAdLoader.adSize)
      setAdListener(object : c_2() {
        override fun g(error: l_2) {
          // Only the last two characters of unitId are logged.
          Log.e(
            TAG,
            "onAdFailedToLoad, " + typeCategory + "B" + "id: " + (if (unitId.length > 2) unitId.substring(
              unitId.length - 2
            ) else unitId) + ", error: " + error.c()
          )

          // Listener and view are cleared after each callback, so one load reports at most once.
          this@BannerAdLoader.adView?.setAdListener(null)
          this@BannerAdLoader.listener?.onFailure(
            this@BannerAdLoader,
            BannerAdHolder(null, isHighPrice, getBidPrice())
          )
          this@BannerAdLoader.adView = null
          this@BannerAdLoader.listener = null
        }

        override fun n() {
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

    val adRequest = f_2.a_2().c()

    adView?.c(adRequest)
  }
}
