/*
 * Builds the list of subdirectories of one folder off the main thread and reports it to the
 * listener on the main thread. Before listing, it creates the folder and an optional new subfolder
 * if they are absent. parseFolder runs on the IO dispatcher and stores loaded, parentName,
 * currentName and the resolved newFolderPath and targetPath as fields. start passes those fields
 * to the callback after parseFolder returns, so they must all be written before it finishes.
 */
package app.folder

import android.text.TextUtils
import android.util.Log
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FolderParser(
    private val listener: ParseListener?,
    private val mFolder: String,
    private var newFolderPath: String?,
    private var targetPath: String?, private val showParent: Boolean
) {
    private var parentName: String? = null
    private var currentName: String? = null

    val startTime: Long = System.currentTimeMillis()
    /**
     * Becomes true only after the folder is confirmed as a directory and listed; every early
     * return leaves it false.
     */
    private var loaded = false


    companion object {
        private val TAG: String = FolderParser::class.java.simpleName
    }


    interface ParseListener {
        fun onFolderParsed(
            loaded: Boolean,
            parentName: String?,
            currentName: String?,
            folders: MutableList<FolderEntry>?,
            targetPath: String?,
            startTime: Long
        )
    }


    class FolderEntry(val name: String, val path: String) : Comparable<FolderEntry> {
        override fun compareTo(other: FolderEntry): Int {
            if (TextUtils.isEmpty(name) && TextUtils.isEmpty(other.name)) {
                return 0
            } else if (TextUtils.isEmpty(other.name)) {
                return -1
            }
            // Compares names after lowercasing them with Locale.ROOT, so "Music" sorts before
            // "photos"; two empty names compare equal.
            return name.lowercase(Locale.ROOT).compareTo(other.name.lowercase(Locale.ROOT))
        }
    }


    /**
     * Returns null when the path is empty, names a file, or cannot be created. Otherwise it
     * returns a list, which may be empty. If the new subfolder cannot be created, the failure is
     * only logged and listing continues.
     */
    private suspend fun parseFolder(): MutableList<FolderEntry>? {
        return withContext(Dispatchers.IO) {
            if (mFolder.isEmpty()) {
                loaded = false
                return@withContext null
            }
            val folder = File(mFolder)
            // 检测路径是否为文件
            if (folder.exists() && folder.isFile) {
                Log.e(TAG, "folder is file")
                loaded = false
                return@withContext null
            } else if (!folder.exists()) {
                // 创建根目录
                if (!folder.mkdirs()) {
                    Log.e(TAG, "mkdirs: failed")
                    loaded = false
                    return@withContext null
                }
            }
            // 创建新文件夹
            if (!newFolderPath.isNullOrEmpty()) {
                // 合成新路径
                val newDir = File(folder, newFolderPath!!)
                // Replaced by its absolute form under folder: for folder /data/x and "new", this
                // gives /data/x/new.
                newFolderPath = newDir.absolutePath
                if (!newDir.exists()) {
                    if (!newDir.mkdirs()) {
                        Log.e(TAG, "mkdirs: newDir failed")
                    }
                }
            }
            if (!targetPath.isNullOrEmpty()) {
                // 合成新路径
                val newDir = File(folder, targetPath!!)
                // Only resolved against folder; this path is neither created nor checked for
                // existence.
                targetPath = newDir.absolutePath
            }


            val list = ArrayList<FolderEntry>()
            // 更新当前目录
            currentName = folder.name
            val parent = folder.parentFile
            // parentFile is null for a root such as "/". In that case the folder's own name goes
            // into parentName and currentName becomes null.
            if (parent != null) {
                // 上一级目录项
                val parentEntry = FolderEntry("..", parent.absolutePath)
                // When shown, ".." is the first entry, ahead of the subdirectories, because this
                // list is never sorted.
                if (showParent) {
                    list.add(parentEntry)
                }
                // 更新上一级目录
                parentName = parent.name
            } else {
                parentName = currentName
                currentName = null
            }
            // 获取所有文件夹
            val files = folder.listFiles()
            // listFiles returns null on an I/O error, which leaves only the optional ".." entry.
            if (!files.isNullOrEmpty()) {
                for (file in files) {
                    // Plain files are skipped, so only subdirectories are listed.
                    if (file.exists() && file.isDirectory) {
                        val folderEntry = FolderEntry(file.name, file.absolutePath)
                        list.add(folderEntry)
                    }
                }
            }
            loaded = true
            list
        }
    }

    fun start() {
        GlobalScope.launch(Dispatchers.Main) {
            val list = parseFolder()
            // withContext has completed before this line, so the fields written on the IO
            // dispatcher are already set when the callback reads them.
            listener?.onFolderParsed(loaded, parentName, currentName, list, targetPath, startTime)
        }
    }
}
