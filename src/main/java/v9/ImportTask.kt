/*
 * Reads exported records from a file path or a Uri on the default dispatcher, parses them and
 * saves them through RecordStore, then calls onImportFinished on the main thread if the activity
 * still exists. The activity is held weakly and also serves as the Context for reading and saving.
 */
package v9

import android.net.Uri
import app.hash.RecordStore
import app.hash.RecordStore.HistoryRecord
import app.media.MediaStorage
import com.norderel.imagedownloader.FavoriteItemActivity
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImportTask(
    private val filePath: String?,
    private val uri: Uri?,
    activity: FavoriteItemActivity?
) {
    private companion object {
        private val TAG: String = ImportTask::class.java.simpleName
    }
    private val activityRef = WeakReference(activity)
    private suspend fun insert() = withContext(Dispatchers.Default) {
        val context = activityRef.get()
        // With no activity nothing is read and false is returned; the finish callback is then
        // skipped as well.
        if (context == null) {
            return@withContext false
        }
        var content: String? = null
        if (filePath != null) { // read from a file
            content = MediaStorage.readTextFromFile(filePath)
        }
        // When both are set, the Uri is read second and its content replaces whatever the file
        // read produced.
        if (uri != null) { // read from uri
            content = MediaStorage.readTextFromUri(context, uri)
        }

        if (content == null) {
            return@withContext false
        }

        val records = HistoryRecord.parseList(content)
        RecordStore.saveRecords(context, records)
    }

    fun start() {
        GlobalScope.launch(Dispatchers.Main) {
            // The result of insert is discarded, so onImportFinished runs whether or not any
            // records were saved.
            insert()
            activityRef.get()?.onImportFinished()
        }
    }
}
