/*
 * Base for the bid loaders: holds the pending listener and load start time, and prices a bid
 * through AdManager using tier "H" or "L".
 */
package app.loader

abstract class AbstractBidAd : BidAd {

  var listener: BidAd.BidListener? = null
  var loadStartTime = 0L

  protected abstract val adCategory: String

  protected abstract val typeCategory: String

  protected open val isHighPrice: Boolean
    get() = false

  protected open val unitId: String
    get() = ""

  override fun getBidPrice(): Float {
    return AdManager.getInstance().getBid(adCategory, typeCategory, if (isHighPrice) "H" else "L")
  }
}
