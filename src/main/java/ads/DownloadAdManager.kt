/*
 * Schedules the download-result placements: a native ad in the active slot, a banner in the queued
 * slot.
 */
package ads

import adapter.BannerPlacement
import app.loader.PlacementScheduler

/**
 * Native card, else a banner, on DownloadResultActivity.
 */
object DownloadAdManager : PlacementScheduler(
  { NativePlacement("fan", "download_result", "download_result_native", true) },
  { BannerPlacement("admob", "download_result", "download_result_banner", false) }
) {
  @JvmStatic
  fun getInstance() = this
}
