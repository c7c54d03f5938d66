package adapter

import android.app.Activity
import app.loader.BaseTask
import app.loader.TaskProgressListener
import i5.a_2
import r4.k_2
import r4.o_2
import r4.r_2

/**
 * Wraps a_2 and its show listener; both are read and written under this holder's lock.
 */
internal class RewardedAdHolder : BaseTask.TaskKindM, r_2 {

  private var rewardedAd: a_2?
  private var listener: TaskProgressListener? = null

  constructor(rewardedAd: a_2?, immediate: Boolean, priority: Float) : super() {
    timestamp = System.currentTimeMillis()
    this.immediate = immediate
    this.priority = priority
    this.rewardedAd = rewardedAd
  }

  override fun destroy() {
    super.destroy()

    // Both references are cleared under the lock so running callbacks see them gone together.
    synchronized(this) {
      rewardedAd?.b(null)
      rewardedAd = null
      listener = null
    }
  }

  override fun c(ad: h5.a_2) {}

  /**
   * False once destroyed, or when built with a null ad as on load failure.
   */
  override fun isValid(): Boolean = synchronized(this) { rewardedAd != null && super.isValid() }

  /**
   * A listener is only taken through show.
   */
  override fun attachListener(listener: TaskProgressListener?) {}

  override fun show(activity: Activity, listener: TaskProgressListener?) {
    o_2.b(true)
    o_2.c(0F)

    synchronized(this) {
      // After destroy the local copy is null and nothing past the o_2 calls runs.
      val rewardedAd = this.rewardedAd
      if (rewardedAd != null) {
        this.listener = listener
        rewardedAd.b(object : k_2() {
          override fun b() {
            // Callbacks take the holder's lock so they cannot race destroy clearing the listener.
            synchronized(this@RewardedAdHolder) {
              this@RewardedAdHolder.listener?.onTaskUpdate(this@RewardedAdHolder)
            }
          }

          override fun c(adError: r4.a_2) {
            // Show failures are not reported to the listener.
          }

          override fun d() {
            synchronized(this@RewardedAdHolder) {
              this@RewardedAdHolder.listener?.onTaskStart(this@RewardedAdHolder)
            }
          }

          override fun e() {
            synchronized(this@RewardedAdHolder) {
              this@RewardedAdHolder.listener?.onTaskStart(this@RewardedAdHolder)
            }
          }
        })
        rewardedAd.c(activity, this)
      }
    }
  }

  companion object {
    private val TAG = RewardedAdHolder::class.java.simpleName
  }
}
