/*
 * A singleton scheduler built from two viewer banner placements; getInstance lets Java callers
 * reach the object statically.
 */
package tasks

import adapter.BannerPlacement
import app.loader.PlacementScheduler

/**
 * Banner at the foot of ViewerActivity.
 */
object TaskManager : PlacementScheduler(
  { BannerPlacement("admob", "viewer", "viewer_banner_h", true) },
  { BannerPlacement("admob", "viewer", "viewer_banner_l", false) }
) {
  @JvmStatic
  fun getInstance() = this
}
