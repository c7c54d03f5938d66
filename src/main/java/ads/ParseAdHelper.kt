package ads

import adapter.RewardedPlacement
import app.loader.PlacementScheduler

/**
 * Rewarded ad offered for "load more" (NativeADActivity, ad_type_parsing_reward).
 */
object ParseAdHelper : PlacementScheduler(
  { RewardedPlacement("admob", "parse_reward", "parse_reward_h", true) },
  { RewardedPlacement("admob", "parse_reward", "parse_reward_l", false) }
) {
  @JvmStatic
  fun getInstance() = this
}
