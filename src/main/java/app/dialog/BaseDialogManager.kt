package app.dialog

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import androidx.fragment.app.FragmentActivity
import java.util.Objects

/**
 * Tracks at most one dialog per request id. After release(), show returns null, dismiss returns
 * false and find returns null.
 */
abstract class BaseDialogManager @JvmOverloads constructor(activity: FragmentActivity, context: Context = activity) {

  private var dialogs: SparseArray<BaseDialogFragment>? = SparseArray()

  private var activity: FragmentActivity? = activity
  protected var context: Context? = context

  init {
    Objects.requireNonNull(
      activity,
      "activity can not be null"
    )
    if (context == null) {
      this.context = activity
    }
  }

  protected abstract fun createDialogFragment(bundle: Bundle): BaseDialogFragment?

  private fun prepareDialog(
    bundle: Bundle,
    listener: BaseDialogFragment.DialogListener?
  ): BaseDialogFragment? {
    // A dialog rebuilt from the bundle takes precedence; the subclass factory is only the
    // fallback.
    var dialog = BaseDialogFragment.fromBundle(bundle)
    if (null == dialog) {
      dialog = this.createDialogFragment(bundle)
    }
    dialog?.listener = listener
    // A missing "cancelable" key defaults to true.
    dialog?.let { it.U2(bundle.getBoolean("cancelable", true)) }

    dialog?.applyBundle(bundle)

    return dialog
  }

  fun dismissDialog(id: Int): Boolean {
    // True only when the id is tracked and L2 did not throw. A throwing entry is dropped from the
    // map; on success the entry stays until removeDialog.
    if ((dialogs?.indexOfKey(id) ?: -1) >= 0) {
      try {
        dialogs?.get(id)?.L2()
      } catch (e: Exception) {
        dialogs?.remove(id)
        Log.d(
          TAG,
          "Dismiss Dialog Failed, id: $id, $e"
        )
        e.printStackTrace()

        return false
      }

      return true
    }

    return false
  }

  fun removeDialog(dialog: BaseDialogFragment?) {
    if (dialog == null || dialogs == null) {
      return
    }

    val id = dialog.requestId
    val record = dialogs?.get(id)
    // Identity check stops a stale dialog from removing a newer one registered under the same id.
    if (record === dialog) {
      dialogs?.remove(id)
    } else {
      Log.d(
        TAG,
        "Remove failed, id: $id"
      )
    }
  }

  fun release() {
    activity = null
    context = null

    dialogs?.clear()
    dialogs = null
  }

  fun showDialog(bundle: Bundle, listener: BaseDialogFragment.DialogListener?): BaseDialogFragment? {
    // Both "id" and "type" keys are required; without either, nothing is shown.
    if (!bundle.containsKey("id") || !bundle.containsKey("type") || dialogs == null) {
      return null
    }

    val id = bundle.getInt("id")
    Log.d(TAG, "Dialog id: $id")

    // Any dialog already under this id is replaced; a failure on the old one is only logged.
    val oldDialog = dialogs?.get(id)
    if (null != oldDialog) {
      try {
        oldDialog.L2()
      } catch (e: Exception) {
        Log.e(
          TAG,
          "Dismiss old dialog failed, id: $id, $e"
        )
      }
    }

    dialogs?.remove(id)

    if (activity == null) {
      return null
    }

    val dialog = prepareDialog(bundle, listener)
    if (null != dialog) {
      dialog.manager = this
      dialog.U2(bundle.getBoolean("cancelable", true))

      // Registered before X2 so the map holds it during that call; on exception the registration
      // is undone and null returned.
      dialogs?.put(id, dialog)

      try {
        activity?.let { dialog.X2(it.supportFragmentManager, id.toString()) }
      } catch (e: Exception) {
        Log.d(TAG, "Create Dialog Failed, id: $id")
        dialog.manager = null
        dialogs?.remove(id)
        return null
      }
    }

    return dialog
  }

  fun findDialog(id: Int): BaseDialogFragment? {
    return dialogs?.get(id)
  }

  companion object DialogClassNames {
    private val TAG = BaseDialogManager::class.java.simpleName

    // Dialog Class Names

    val customDialogClassName: String = BaseDialogFragment.LoadingDialogFragment::class.java.name

    val bottomDialogClassName: String = BaseDialogFragment.AlertDialogFragment::class.java.name

    val alertDialogClassName: String = BaseDialogFragment.ChoiceDialogFragment::class.java.name

    val defaultDialogClassName: String = BaseDialogFragment.ProgressDialogFragment::class.java.name

    val dialogClassName: String = BaseDialogFragment.WarningDialogFragment::class.java.name
  }
}
