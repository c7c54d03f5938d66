/*
 * Lists every entry of one directory on a background thread and delivers them to the listener on
 * the main thread as name and absolute-path pairs, together with the time the task was created.
 * When a filter is given, only names containing it are kept. After delivery, the listener and the
 * inputs are cleared.
 */
package app.folder

import android.os.AsyncTask
import android.text.TextUtils
import java.io.File

class FolderListTask(
    private var listener: TaskListener?,
    private var folderPath: String?,
    private var nameFilter: String?
) : AsyncTask<Void, Void, List<FolderParser.FolderEntry>>() {
    val startTime: Long = System.currentTimeMillis()
    override fun doInBackground(vararg params: Void?): List<FolderParser.FolderEntry> {
        val list = ArrayList<FolderParser.FolderEntry>()
        if (folderPath.isNullOrEmpty()) return list
        val folder = File(folderPath!!)
        if (!folder.exists() || !folder.isDirectory) {
            return list
        }
        // listFiles returns null on an I/O error; the elvis operator then returns the empty list.
        val folderList = when (TextUtils.isEmpty(nameFilter)) {
            true -> folder.listFiles()
            false -> folder.listFiles { file: File, name: String ->
                matchesFilter(nameFilter ?: "", file, name)
            }
        } ?: return list
        for (next in folderList) {
            list.add(FolderParser.FolderEntry(next.name, next.absolutePath))
        }
        return list
    }

    override fun onPostExecute(result: List<FolderParser.FolderEntry>) {
        super.onPostExecute(result)
        listener?.onFoldersLoaded(startTime, result)
        listener = null
        folderPath = null
        nameFilter = null
    }

    companion object {
        /**
         * A case-sensitive substring test on the name, so the filter "log" keeps "catalog" but not
         * "Log".
         */
        fun matchesFilter(filter: String, file: File, name: String): Boolean {
            return name.contains(filter)
        }
    }

}
