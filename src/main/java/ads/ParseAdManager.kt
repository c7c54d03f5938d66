package ads

import adapter.InterstitialPlacement
import app.loader.PlacementScheduler

/**
 * Interstitial shown when the parse limit is reached (NativeADActivity, ad_type_parsing).
 */
object ParseAdManager : PlacementScheduler(
  { InterstitialPlacement("admob", "parse", "parse_interstitial_h", true) },
  { InterstitialPlacement("admob", "parse", "parse_interstitial_l", false) }
) {
  @JvmStatic
  fun getInstance() = this
}
