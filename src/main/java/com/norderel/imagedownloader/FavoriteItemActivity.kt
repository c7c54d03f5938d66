/*
 * Shows the saved favorite records in a list and lets the user return one to the caller, delete
 * one after confirming, change the sort order, or import and export the whole list as a file.
 * Database work goes through FavoriteDbTask, and its results come back in onFavoriteResult, which
 * passes them to a query handler or a delete handler. ImportTask and ExportTask report back
 * through onImportFinished and onExportFinished. Each background step shows a non-cancelable
 * loading dialog with its own id (2 delete, 3 query, 4 import, 5 export) before it starts, and the
 * matching callback dismisses it by that id. On API 30 and above the file is chosen through
 * document requests whose result arrives in onActivityResult; older versions use paths under the
 * app's storage folder.
 */
package com.norderel.imagedownloader

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppDialogFragment
import app.dialog.BaseDialogManager
import app.dialog.DefaultDialogBuilder
import v9.ExportTask
import v9.FavoriteAdapter
import v9.ImportTask
import app.folder.FavoriteDbTask
import app.hash.RecordStore.HistoryRecord
import launch.StorageHelper
import app.media.MediaStorage
import config.IdPref
import shapes.IndexedLayout

class FavoriteItemActivity : BaseAppCompactActivity(), AppDialogFragment.DialogListener,
    FavoriteDbTask.FavoriteListener, View.OnClickListener {

    companion object {
        private val TAG = FavoriteItemActivity::class.java.simpleName

        /**
         * Resolved once, through the application instance, when the companion is first
         * initialized. It names the folder used for legacy-path export and appears in the detailed
         * export message.
         */
        private val FAVORITE_FOLDER: String =
            IDApplication.getInstance().getString(R.string.id_imagedownloader)
    }

    /**
     * Set only by a successful query. After a failed query or no query at all, onResume loads
     * again; once the list has been shown, it does not.
     */
    private var hasLoaded = false
    private var recyclerView: RecyclerView? = null
    private var adapter: FavoriteAdapter? = null
    private var dialogManager: DefaultDialogBuilder? = null
    /**
     * Non-null only while a query is in flight. queryFavorites refuses to start a second one, and
     * onQueryResult compares its taskId to drop results from any other task.
     */
    private var queryTask: FavoriteDbTask? = null
    /**
     * Record waiting to be deleted. It is set when the delete button is tapped, read by onPositive
     * for its id and by onDeleteFinished to remove it from the adapter, then cleared.
     */
    private var pendingItem: HistoryRecord? = null
    private var exportMenuItem: MenuItem? = null
    private var sortMenuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.id_activity_favorite)
        setupToolbar()
        dialogManager = DefaultDialogBuilder(this, this)
        recyclerView = findViewById(R.id.id_favorite_listview)
        val layoutManager = LinearLayoutManager(this)
        adapter = FavoriteAdapter(this, this, null)
        val rv = findViewById<RecyclerView>(R.id.id_favorite_listview)!!
        // Tells RecyclerView that adapter changes never alter its own size, so it can skip
        // re-measuring itself on each change.
        rv.setHasFixedSize(true)
        rv.layoutManager = layoutManager
        rv.adapter = adapter
        recyclerView = rv
    }

    override fun onResume() {
        super.onResume()
        // The first resume after creation starts the load. Later resumes reload only while no
        // query has succeeded.
        if (!hasLoaded) {
            queryFavorites()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.id_favorite_activity_menu, menu)
        exportMenuItem = menu?.findItem(R.id.id_menu_favorite_export)
        // Export starts disabled. onPrepareOptionsMenu enables it from the adapter's item count
        // whenever the menu is prepared.
        exportMenuItem?.isEnabled = false
        sortMenuItem = menu?.findItem(R.id.id_menu_favorite_sort)
        updateSortMenuTitle()
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        exportMenuItem?.isEnabled = (adapter?.itemCount ?: 0) > 0
        return super.onPrepareOptionsMenu(menu)
    }

    private fun updateSortMenuTitle() {
        // The sort type is stored in preferences with 0 as the default. The same key drives
        // queryFavorites and is advanced by the sort menu item. A value that fromValue maps to
        // none of the three cases leaves the title unchanged.
        val sortType = IdPref.getIns().getInt("key_current_favorite_sort_type", 0)
        when (FavoriteDbTask.SortType.fromValue(sortType)) {
            FavoriteDbTask.SortType.NAME -> sortMenuItem?.setTitle(R.string.id_menu_name)
            FavoriteDbTask.SortType.TIME -> sortMenuItem?.setTitle(R.string.id_menu_time)
            FavoriteDbTask.SortType.TYPE -> sortMenuItem?.setTitle(R.string.id_menu_type)
            else -> {}
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The query task and pending record are dropped so late callbacks find neither. The
        // adapter is detached from the list before it is released.
        queryTask = null
        pendingItem = null
        recyclerView?.adapter = null
        recyclerView = null
        adapter?.release()
        adapter = null
        dialogManager?.release()
        dialogManager = null
    }

    override fun onClick(v: View?) {
        if (isFinishing || v == null) return
        // Only IndexedLayout rows carry an item position. An index of -1, or a null item from the
        // adapter, ends the click with no action.
        if (v !is IndexedLayout) return
        val index = v.index
        if (index == -1) return
        val item = adapter?.getItem(index) ?: return
        // Tapping the row returns the record's data under selected_data with RESULT_OK and closes
        // the screen. The delete button only records the item and asks for confirmation.
        if (v.id == R.id.id_favorite_item_root) {
            val data = Intent()
            data.putExtra("selected_data", item.data)
            setResult(RESULT_OK, data)
            finish()
        } else if (v.id == R.id.id_favorite_item_delete_button) {
            pendingItem = item
            showDeleteConfirm(item.title)
        }
    }

    private fun showDeleteConfirm(name: String?) {
        // A record with no title gets no dialog. Id 1 is what onPositive checks to recognize this
        // confirmation.
        if (name == null) return
        val args = Bundle()
        args.putInt("id", 1)
        args.putString("type", BaseDialogManager.DialogType.defaultType())
        args.putBoolean("cancelable", true)
        args.putString("title", getString(R.string.id_delete_favorite_title))
        args.putString("message", getString(R.string.id_delete_favorite_message, name))
        args.putString("positive_text", getString(android.R.string.ok))
        args.putString("negative_text", getString(android.R.string.cancel))
        dialogManager?.showDialog(args, this)
    }

    override fun onPositive(fragment: AppDialogFragment) {
        if (isFinishing) return
        // Only the delete confirmation (id 1) acts on OK; the export result dialog (id 6) does
        // nothing. A missing pending record maps to -1, which clears the state instead of
        // deleting.
        if (fragment.requestId == 1) {
            val id = pendingItem?.id ?: -1L
            if (id == -1L) {
                pendingItem = null
                return
            }
            deleteFavorite(id)
        }
    }

    override fun onNegative(fragment: AppDialogFragment) {}
    override fun onCancel(fragment: AppDialogFragment) {}
    override fun onDismiss(fragment: AppDialogFragment) {}

    private fun queryFavorites() {
        // Only one query may run at a time. A request made while one is in flight, such as a sort
        // change, is logged and dropped.
        if (queryTask != null) {
            Log.e(TAG, "mGetFavoriteItemTask is not null;")
            return
        }
        showLoadingDialog(3)
        queryTask = FavoriteDbTask(this, FavoriteDbTask.FavoriteOperation.QUERY)
        val sortType = IdPref.getIns()
            .getInt("key_current_favorite_sort_type", 0)
        queryTask?.setQuery(null, null, FavoriteDbTask.SortType.fromValue(sortType))
        queryTask?.execute()
    }

    private fun deleteFavorite(id: Long) {
        // Deletion always sends a one-element id list. The list is updated in onDeleteFinished
        // rather than by querying again.
        showLoadingDialog(2)
        val deleteTask = FavoriteDbTask(this, FavoriteDbTask.FavoriteOperation.DELETE)
        val ids = ArrayList<Long>()
        ids.add(id)
        deleteTask.setIds(ids)
        deleteTask.execute()
    }

    private fun importFavorites(path: String?, uri: Uri?) {
        // Callers set exactly one of the two: a chosen file path on older versions, or a document
        // uri on API 30 and above.
        showLoadingDialog(4)
        ImportTask(path, uri, this).start()
    }

    fun onImportFinished() {
        dismissLoadingDialog(4)
        // Reloads the whole list after import, in the stored sort order.
        queryFavorites()
    }

    private fun exportFavorites(path: String?, uri: Uri?) {
        val items = adapter?.items
        // Export needs the adapter's current items. With none, the failure toast is shown and no
        // task or loading dialog is started.
        if (items == null || items.isEmpty()) {
            val msg = getString(R.string.id_export_favorite_failed)
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            return
        }
        showLoadingDialog(5)
        ExportTask(path, uri, items, this).start()
    }

    fun onExportFinished(name: String?, showDetail: Boolean) {
        if (isFinishing) return
        dismissLoadingDialog(5)
        // An empty name means the export failed. Without detail, only an OK toast appears. With
        // detail, the count from addAndGet decides: at 1, 2 or 3 a dialog shows the file name and
        // folder. At 4 or more a shorter toast is shown and the stored count is set back to 3, so
        // every later detailed export gets the toast.
        if (TextUtils.isEmpty(name)) {
            val msg = getString(R.string.id_export_favorite_failed)
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        } else if (!showDetail) {
            val msg = getString(android.R.string.ok)
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        } else {
            val pref = IdPref.getIns()
            val count = pref.addAndGet("key_export_favorite_count", 1)
            if (count <= 3) {
                val msg = getString(R.string.id_export_favorite_detail, name, FAVORITE_FOLDER)
                showExportResult(msg)
            } else {
                pref.putInt("key_export_favorite_count", 3)
                val msg = getString(R.string.id_export_favorite_message, name)
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun showExportResult(message: String?) {
        val args = Bundle()
        // Alert dialog with only a positive button. onPositive ignores id 6, so OK simply closes
        // it.
        args.putInt("id", 6)
        args.putString("type", BaseDialogManager.DialogType.alertType())
        args.putBoolean("cancelable", true)
        args.putString("title", getString(R.string.id_menu_export))
        args.putString("message", message)
        args.putString("positive_text", getString(android.R.string.ok))
        dialogManager?.showDialog(args, this)
    }

    /**
     * The user cannot cancel a loading dialog. The id given here must match the one passed to
     * dismissLoadingDialog when the task reports back.
     */
    private fun showLoadingDialog(id: Int) {
        val args = Bundle()
        args.putInt("id", id)
        args.putString("type", BaseDialogManager.DialogType.loadingType())
        args.putBoolean("cancelable", false)
        dialogManager?.showDialog(args, this)
    }

    private fun dismissLoadingDialog(id: Int) {
        dialogManager?.dismissDialog(id)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled or failed picker goes straight to the superclass, and nothing is imported or
        // exported.
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        when (requestCode) {
            // 1001 comes from ChooseFileActivity with a file path, 1003 from the document picker
            // with a uri to import, and 1002 from document creation with the uri to export to. An
            // export result without a uri is skipped.
            1001 -> {
                val importFilePath = data?.getStringExtra("selected_path")
                importFavorites(importFilePath, null)
            }
            1003 -> {
                val importFileUri = data?.data
                importFavorites(null, importFileUri)
            }
            1002 -> {
                val fileUri = data?.data
                if (fileUri != null) {
                    exportFavorites(null, fileUri)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.id_menu_favorite_export) {
            // Both branches name the file with ExportTask.generateFileName. On API 30 and above,
            // export resumes in onActivityResult after the user creates the document; older
            // versions export at once to a path in FAVORITE_FOLDER.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30+: 使用SAF导出
                val defaultFileName = ExportTask.generateFileName()
                StorageHelper.requestCreateDocument(this, 1002, defaultFileName)
            } else {
                // API 29-: 使用传统文件路径导出
                val exportFileName = ExportTask.generateFileName()
                val filePath = MediaStorage.getStorageDirPath(FAVORITE_FOLDER, exportFileName)
                // A null path from MediaStorage ends the export with the failure toast, and the
                // menu event still counts as handled.
                if (filePath == null) {
                    Log.e(TAG, "get favorite path null")
                    val msg = getString(R.string.id_export_favorite_failed)
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    return true
                }
                exportFavorites(filePath, null)
            }
            return true
        } else if (item.itemId == R.id.id_menu_favorite_import) {
            // Import follows the same split: a document open request on API 30 and above,
            // otherwise a file chooser rooted at the app's storage folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30+: 使用SAF导入
                StorageHelper.requestOpenDocument(this, 1003)
            } else {
                // API 29-: 使用传统文件路径导入
                val folder = getString(R.string.id_imagedownloader)
                val filePath = MediaStorage.getStorageDirPath(folder, null)
                if (filePath == null) {
                    Log.e(TAG, "get favorite dir null")
                    return true
                }
                ChooseFileActivity.start(
                    this,
                    1001,
                    getString(R.string.id_menu_import),
                    filePath,
                    "",
                    getString(R.string.id_export_favorite_empty, getString(R.string.id_imagedownloader)),
                    true
                )
            }
            return true
        } else if (item.itemId == R.id.id_menu_favorite_sort) {
            // Advances the stored sort type, then refreshes the menu title and queries again so
            // the store returns the list in the new order.
            IdPref.getIns().cycleInt("key_current_favorite_sort_type", 1, 2)
            updateSortMenuTitle()
            queryFavorites()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onQueryResult(
        success: Boolean,
        items: List<HistoryRecord>?,
        queryId: Long
    ) {
        // The dialog is dismissed before the staleness check, so even a result from another task
        // clears it.
        dismissLoadingDialog(3)
        if (queryTask == null || queryTask?.taskId != queryId) return
        queryTask = null
        // A failed query leaves hasLoaded false, so the next onResume tries again. On failure the
        // adapter keeps its previous items.
        hasLoaded = success
        if (success) {
            adapter?.setItems(items?.toMutableList())
        }
    }

    private fun onDeleteFinished(success: Boolean) {
        dismissLoadingDialog(2)
        // pendingItem is cleared whether or not the delete succeeded, so a failed delete needs a
        // new tap and confirmation.
        val item = pendingItem
        if (item == null) return
        // The confirmed record is removed locally instead of re-querying the whole list, and only
        // once the store has deleted it.
        if (success) adapter?.removeItem(item)
        pendingItem = null
    }

    override fun onFavoriteResult(
        success: Boolean,
        items: List<HistoryRecord>?,
        operation: FavoriteDbTask.FavoriteOperation?,
        queryId: Long,
        extra: Bundle?
    ) {
        // Results are dropped once the activity is finishing. Operations other than QUERY and
        // DELETE are not handled here.
        if (isFinishing) return
        when (operation) {
            FavoriteDbTask.FavoriteOperation.QUERY -> {
                onQueryResult(success, items, queryId)
            }
            FavoriteDbTask.FavoriteOperation.DELETE -> {
                onDeleteFinished(success)
            }
            else -> {}
        }
    }
}
