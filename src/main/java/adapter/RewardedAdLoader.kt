package adapter

import android.util.Log
import app.loader.AbstractBidAd
import app.loader.AdManager
import app.loader.BidAd
import i5.a_2
import i5.b_2
import r4.f_2
import r4.l_2

internal abstract class RewardedAdLoader : AbstractBidAd() {

  override fun load(listener: BidAd.BidListener) {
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
            "onAdFailedToLoad, " + typeCategory + "Rid: " + (if (unitId.length > 2) unitId.substring(
              unitId.length - 2
            ) else unitId) + ", error: " + error.c()
          )
          // The failure holder carries no ad, so isValid returns false for it.
          this@RewardedAdLoader.listener?.onFailure(
            this@RewardedAdLoader,
            RewardedAdHolder(null, isHighPrice, getBidPrice())
          )
          // Cleared so any later callback cannot reach this listener again.
          this@RewardedAdLoader.listener = null
        }

        override fun b(rewardedAd: a_2) {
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
