/*
 * Process-wide singleton holding the Application and an optional BidProvider, which loaders use to
 * check readiness and price bids.
 */
package app.loader

import android.app.Application
import com.facebook.ads.AdSettings

class AdManager private constructor() {
  @get:Synchronized
  var application: Application? = null
    private set

  var bidProvider: BidProvider? = null
    set(value) = synchronized(this) { field = value }

  /**
   * Reads the provider under the lock but calls it outside; a missing provider or a thrown
   * exception gives 0.
   */
  internal fun getBid(adCategory: String, typeCategory: String, priceTier: String): Float {
    val bidProvider: BidProvider? = synchronized(this) { this.bidProvider }
    var bidPrice = 0F
    if (bidProvider != null) {
      try {
        bidPrice = bidProvider.getBid(adCategory, typeCategory, priceTier)
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }

    return bidPrice
  }

  @Synchronized
  fun init(application: Application) {
    this.application = application
    AdSettings.clearTestDevices()
  }

  interface BidProvider {
    fun getBid(adCategory: String, typeCategory: String, priceTier: String): Float
  }

  companion object {

    private val TAG = AdManager::class.java.simpleName

    private var instance: AdManager? = null

    /**
     * Creates the instance on the first call; the lock keeps it to one.
     */
    @JvmStatic
    @Synchronized
    fun getInstance(): AdManager {
      val manager = instance ?: AdManager()
      instance = manager

      return manager
    }
  }
}
