/*
 * Exports history records as JSON, either to a file path or to a content Uri, and then reports
 * back to the activity. start launches on the main dispatcher and calls save, which serialises and
 * writes on the default dispatcher. The outcome then returns to the main thread and is passed to
 * onExportFinished. The activity is held weakly, so if it is gone a Uri export fails and the final
 * callback is skipped.
 */
package v9

import android.net.Uri
import android.util.Log
import app.hash.RecordStore.HistoryRecord
import app.media.MediaStorage
import com.norderel.imagedownloader.FavoriteItemActivity
import java.io.File
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExportTask(
    private val filePath: String?,
    private val uri: Uri?,
    favoriteItemList: List<HistoryRecord>,
    favoriteItemActivity: FavoriteItemActivity
) {
    companion object {
        private val TAG: String = ExportTask::class.java.simpleName
        fun generateFileName(): String {
            val calendar = Calendar.getInstance(TimeZone.getDefault())
            // Calendar months are zero-based, hence the +1. Every field is zero-padded and there
            // are no separators, so two exports within the same minute get the same name.
            return String.format("id_%04d%02d%02d%02d%02d.txt",
                calendar[Calendar.YEAR], calendar[Calendar.MONTH] + 1, calendar[Calendar.DAY_OF_MONTH],
                calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE])
        }
    }
    private val records: List<HistoryRecord> = favoriteItemList
    private val activityRef = WeakReference(favoriteItemActivity)
    private suspend fun save(): String? = withContext(Dispatchers.Default) {
        // An empty list returns null before any serialising, so the activity receives null just as
        // it does for a failed write.
        if (records.isEmpty()) {
            return@withContext null // no data
        }

        val data = HistoryRecord.toJson(records)
        if (data == null) {
            return@withContext null
        }

        // A file path takes priority over a Uri when both are set; on success only the file's name
        // is returned, not the full path.
        if (filePath != null) { // save to a file
            return@withContext if (MediaStorage.writeTextToFile(filePath, data))
                File(filePath).name else null
        }

        if (uri != null) { // save to uri
            val context = activityRef.get()
            if (context == null) {
                Log.e(TAG, "context is null")
                return@withContext null // cannot get context
            }
            return@withContext if (MediaStorage.writeTextToUri(context, uri, data))
                uri.toString() else null
        }

        // Reached only when neither filePath nor uri is set.
        return@withContext null // escape
    }

    fun start() {
        GlobalScope.launch(Dispatchers.Main) {
            val savedName = save()
            // The boolean tells the activity whether savedName is a file name or a uri string.
            activityRef.get()?.onExportFinished(savedName, filePath != null)
        }
    }
}
