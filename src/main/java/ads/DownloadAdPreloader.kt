package ads

import adapter.InterstitialPlacement
import app.loader.PlacementScheduler

/**
 * Interstitial shown when a download starts (NativeADActivity, ad_type_download).
 */
object DownloadAdPreloader : PlacementScheduler(
  { InterstitialPlacement("admob", "download", "download_interstitial_h", true) },
  { InterstitialPlacement("admob", "download", "download_interstitial_l", false) }
) {
  @JvmStatic
  fun getInstance() = this
}
