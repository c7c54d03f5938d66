/*
 * Toggles a per-folder revert flag and then asks the activity to reload its images. On Android 11
 * (R) and newer, the flag is a RecordStore entry. On older versions, the flag is the presence of a
 * .igdrevert file in the folder. start runs the toggle on the IO dispatcher and then reloads on
 * the main thread.
 */
package app.viewer

import android.os.Build
import android.util.Log
import androidx.lifecycle.LifecycleCoroutineScope
import app.hash.RecordStore
import com.norderel.imagedownloader.ViewerActivity
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RevertViewerTask(activity: ViewerActivity?, private val scope: LifecycleCoroutineScope, private val folder: String?) {

    /**
     * Held weakly so the task does not keep the activity alive; when it is null or cleared, both
     * the R+ branch and the reload are skipped.
     */
    private var activityRef: WeakReference<ViewerActivity>? = null

    init {
        activity?.let { activityRef = WeakReference(it) }
    }

    private suspend fun revert() {
        withContext(Dispatchers.IO) {
            if (folder.isNullOrEmpty()) return@withContext
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activityRef?.get()?.let {
                    var entry = RecordStore.findFolder(it, folder)
                    // No stored entry means the flag was off, so a new entry is saved with reverse
                    // 1; an existing entry swaps 0 and 1.
                    if (entry == null) {
                        entry = RevertEntry(-1, folder, 1)
                        RecordStore.saveFolder(it, entry)
                    } else {
                        entry.reverse = if (entry.reverse == 0) 1 else 0
                        RecordStore.updateFolder(it, entry)
                    }
                }
            } else {
                val folderObj = File(folder)
                val revertFile = File(folderObj, ".igdrevert")
                // The file's existence is the flag: deleting it turns the flag off and creating it
                // turns it on, and failures are only logged.
                if (revertFile.exists()) {
                    if (!revertFile.delete()) Log.e(TAG, "delete revert file error, folder: $folder")
                } else {
                    try {
                        if (!revertFile.createNewFile()) Log.e(TAG, "create revert file error, folder: $folder")
                    } catch (e: Exception) {
                        Log.e(TAG,"create revert file error: $e, folder: $folder")
                    }
                }
            }
        }
    }

    fun start() {
        scope.launch(Dispatchers.Main) {
            revert()
            activityRef?.get()?.reloadImages()
            // Cleared after use so the activity reference is dropped once the task finishes.
            activityRef = null
        }
    }

    companion object {
        private val TAG = RevertViewerTask::class.java.simpleName
    }
}
