package adapter

import android.app.Activity
import android.view.View
import app.loader.BaseTask
import app.loader.TaskProgressListener
import com.google.android.gms.ads.AdView

/**
 * Wraps a loaded AdView as a task whose view the host places in its container.
 */
internal class BannerAdHolder(
  private var adView: AdView?,
  immediate: Boolean,
  priority: Float
) : BaseTask.BannerKind() {

  init {
    timestamp = System.currentTimeMillis()
    this.immediate = immediate
    this.priority = priority
  }

  override fun getView(): View? = synchronized(this) { adView }

  /**
   * False once destroyed, or when built with a null view as on load failure.
   */
  override fun isValid(): Boolean = synchronized(this) { adView != null && super.isValid() }

  override fun attach(listener: TaskProgressListener?) {}

  override fun show(activity: Activity, listener: TaskProgressListener?) {}

  override fun destroy() {
    super.destroy()
    synchronized(this) {
      adView?.destroy()
      adView = null
    }
  }
}
