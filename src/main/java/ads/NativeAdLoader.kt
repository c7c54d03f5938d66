/*
 * Loads a Facebook native ad with all media cached, using a NativeAdWrapper as the SDK ad
 * listener. Unlike the other loaders, the bid listener goes to that wrapper instead of the
 * loader's listener field.
 */
package ads

import android.app.Application
import app.loader.AbstractBidAd
import app.loader.AdManager
import app.loader.BidAd
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase

abstract class NativeAdLoader : AbstractBidAd() {

  override fun load(listener: BidAd.BidListener) {
    // With no application yet from AdManager.init, nothing loads and no callback follows.
    val application: Application = AdManager.getInstance().application ?: return
    loadStartTime = System.currentTimeMillis()

    val nativeAd = NativeAd(application, unitId)
    val nativeAdWrapper = NativeAdWrapper(nativeAd, isHighPrice, getBidPrice(), this, listener)

    nativeAd.loadAd(nativeAd.buildLoadAdConfig()
      .withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL)
      .withAdListener(nativeAdWrapper)
      .build())
  }
}

/**
 * A native placement: network (adCategory), placement type, unit name and price tier.
 */
class NativePlacement(
  override val adCategory: String,
  override val typeCategory: String,
  override val unitId: String,
  override val isHighPrice: Boolean
) : NativeAdLoader()
