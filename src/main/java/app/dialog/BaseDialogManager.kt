/*
 * Tracks dialog fragments by integer id and shows them from a FragmentActivity, one fragment per
 * id. showDialog reads id, type and cancelable from a Bundle and dismisses and forgets any dialog
 * already under that id. It then builds the new fragment through AppDialogFragment.fromBundle or
 * the subclass's createDialogFragment, registers it and shows it with the id as its fragment tag.
 * Each shown fragment gets this manager as its manager, and removeDialog drops an entry only if
 * that same instance is still tracked. After release the map is null, so later lookups find
 * nothing and showDialog returns null.
 */
package app.dialog

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import androidx.fragment.app.FragmentActivity
import java.util.Objects

abstract class BaseDialogManager @JvmOverloads constructor(activity: FragmentActivity, context: Context = activity) {

  /**
   * Nulled by release; each method checks for that.
   */
  private var dialogs: SparseArray<AppDialogFragment>? = SparseArray()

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

  protected abstract fun createDialogFragment(bundle: Bundle): AppDialogFragment?

  private fun prepareDialog(
    bundle: Bundle,
    listener: AppDialogFragment.DialogListener?
  ): AppDialogFragment? {
    // fromBundle is tried first; the subclass factory runs only when it returns null, and a null
    // from both makes showDialog return null.
    var dialog = AppDialogFragment.fromBundle(bundle)
    if (null == dialog) {
      dialog = this.createDialogFragment(bundle)
    }
    dialog?.listener = listener
    // Cancelable defaults to true when the bundle has no such key.
    dialog?.let { it.setCancelable(bundle.getBoolean("cancelable", true)) }

    dialog?.setArguments(bundle)

    return dialog
  }

  fun dismissDialog(id: Int): Boolean {
    // True only when the id is tracked and dismiss did not throw. A throwing entry is dropped from the
    // map; on success the entry stays until removeDialog.
    if ((dialogs?.indexOfKey(id) ?: -1) >= 0) {
      try {
        dialogs?.get(id)?.dismiss()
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

  fun removeDialog(dialog: AppDialogFragment?) {
    if (dialog == null || dialogs == null) {
      return
    }

    val id = dialog.requestId
    val tracked = dialogs?.get(id)
    // Identity check: a dialog whose id has since been reused by a newer showDialog must not evict
    // the newer entry.
    if (tracked === dialog) {
      dialogs?.remove(id)
    } else {
      Log.d(
        TAG,
        "Remove failed, id: $id"
      )
    }
  }

  /**
   * Tracked fragments are forgotten, not dismissed.
   */
  fun release() {
    activity = null
    context = null

    dialogs?.clear()
    dialogs = null
  }

  fun showDialog(bundle: Bundle, listener: AppDialogFragment.DialogListener?): AppDialogFragment? {
    // Both id and type must be present; a missing key or a released manager yields null.
    if (!bundle.containsKey("id") || !bundle.containsKey("type") || dialogs == null) {
      return null
    }

    val id = bundle.getInt("id")
    Log.d(TAG, "Dialog id: $id")

    // Example: showing id 7 twice dismisses the first fragment (errors only logged) and replaces
    // its entry with the second.
    val oldDialog = dialogs?.get(id)
    if (null != oldDialog) {
      try {
        oldDialog.dismiss()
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
      dialog.setCancelable(bundle.getBoolean("cancelable", true))

      // Registered before show so the map holds it during that call; on exception the registration
      // is undone and null returned.
      dialogs?.put(id, dialog)

      try {
        // The id doubles as the fragment tag, so id 7 is shown under tag "7".
        activity?.let { dialog.show(it.supportFragmentManager, id.toString()) }
      } catch (e: Exception) {
        Log.d(TAG, "Create Dialog Failed, id: $id")
        dialog.manager = null
        dialogs?.remove(id)
        return null
      }
    }

    return dialog
  }

  fun findDialog(id: Int): AppDialogFragment? {
    return dialogs?.get(id)
  }

  companion object {
    private val TAG = BaseDialogManager::class.java.simpleName

    // Dialog types: the "type" values that AppDialogFragment.fromBundle maps to its fragments

    fun getWarningDialogType(): String = AppDialogFragment.LoadingDialogFragment::class.java.name

    fun getInputDialogType(): String = AppDialogFragment.AlertDialogFragment::class.java.name

    fun getChoiceDialogType(): String = AppDialogFragment.ChoiceDialogFragment::class.java.name

    fun getProgressDialogType(): String = AppDialogFragment.ProgressDialogFragment::class.java.name

    fun getLoadingDialogType(): String = AppDialogFragment.WarningDialogFragment::class.java.name
  }

  /** The dialog each caller's bundle asks for: input text, a loading message, progress or OK/Cancel. */
  object DialogType {
    @JvmStatic fun input() = getInputDialogType()
    @JvmStatic fun loading() = getLoadingDialogType()
    @JvmStatic fun progress() = getProgressDialogType()
    @JvmStatic fun alert() = getChoiceDialogType()
    @JvmStatic fun update() = alert()
    fun inputType() = input()
    fun loadingType() = loading()
    fun alertType() = alert()
    fun confirmType() = alert()
    fun defaultType() = alert()
  }
}
