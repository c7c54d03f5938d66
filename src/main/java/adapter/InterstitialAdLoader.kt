package adapter

import a5.a_2
import a5.b_2
import android.util.Log
import app.loader.AbstractBidAd
import app.loader.AdManager
import app.loader.BidAd
import r4.f_2
import r4.l_2

internal abstract class InterstitialAdLoader : AbstractBidAd() {

  override fun load(listener: BidAd.BidListener) {
    // With no application the load is skipped and the listener never called.
    val application = AdManager.getInstance().application ?: return
    this.listener = listener

    loadStartTime = System.currentTimeMillis()
    val request = f_2.a_2().c()

    a_2.a(
      application,
      unitId,
      request,
      object : b_2() {
        override fun a(error: l_2) {
          // Only the last two characters of unitId are logged.
          Log.e(
            TAG,
            "onAdFailedToLoad, " + typeCategory + "Iid: " + (if (unitId.length > 2) unitId.substring(
              unitId.length - 2
            ) else unitId) + ", error: " + error.c()
          )
          // The failure holder carries no ad, so it is never valid for showing.
          this@InterstitialAdLoader.listener?.onFailure(
            this@InterstitialAdLoader,
            InterstitialAdHolder(null, isHighPrice, getBidPrice())
          )
          // Cleared so any later callback cannot reach this listener again.
          this@InterstitialAdLoader.listener = null
        }

        override fun b(interstitialAd: a_2) {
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
