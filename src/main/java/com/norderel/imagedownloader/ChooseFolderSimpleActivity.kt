/*
 * Lets the user pick a subfolder of a root directory and returns its path to the caller in the
 * "root_dir" extra with RESULT_OK. FolderParser lists the root asynchronously and reports back
 * through onFolderParsed, which fills FolderAdapter and restores the scroll position. Creating,
 * renaming and deleting folders go through input or confirm dialogs from DefaultDialogBuilder;
 * onPositive then starts either a new parse or a FileOperationTask, whose onItemReady callback
 * reparses the root. Only one parse and one file operation run at a time, since parseFolderTask
 * and fileTask each guard their own start. The list stays disabled from the start of a parse until
 * a successful onFolderParsed.
 */
package com.norderel.imagedownloader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppDialogFragment
import app.dialog.BaseDialogManager
import app.dialog.DefaultDialogBuilder
import app.folder.FileOperationTask
import app.folder.ResourceController
import app.folder.FolderParser
import app.media.MediaScanTask
import app.media.MediaStorage
import com.norderel.imagedownloader.ui.WiseImageButton
import java.io.File
import java.util.GregorianCalendar
import java.util.Locale
import util.NumberParser

class ChooseFolderSimpleActivity : BaseAppCompactActivity(),
    FolderParser.ParseListener,
    View.OnClickListener,
    AppDialogFragment.DialogListener,
    ResourceController.ItemListener,
    PopupMenu.OnMenuItemClickListener,
    PopupMenu.OnDismissListener {

    private var rootDir: String? = null
    /**
     * Controls whether the add item stays visible in the options menu.
     */
    private var addAble: Boolean = false          // 新建文件夹
    /**
     * When true, generateNewFolderName adds a numbered suffix until the name is not in the list,
     * and onFolderParsed does not return an existing default folder at once.
     */
    private var renameFolderIfExists = false      // 文件夹重名称重命名
    /**
     * After the next successful parse, either returns the existing default folder or opens the
     * new-folder dialog. It is cleared after the first use.
     */
    private var addFolderIfNone = false           // 创建新文件夹
    private var defaultFolder: String? = null
    /**
     * First fully visible row saved before a delete, restored after the reparse; -1 means there is
     * nothing to restore.
     */
    private var pendingPosition: Int = -1

    // 子view
    private var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    private var folderAdapter: FolderAdapter? = null
    private var dialogHelper: DefaultDialogBuilder? = null
    private var popupMenu: PopupMenu? = null

    private var parseFolderTask: FolderParser? = null   // 解析文件夹
    private var fileTask: ResourceController? = null              // 文件处理类

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.id_activity_choosefolder_simple)
        setupToolbar()

        // Every option comes from the launching intent, and each one has a fallback when it is
        // absent.
        rootDir = intent.getStringExtra("root_dir")
        addAble = intent.getBooleanExtra("add_able", false)
        addFolderIfNone = intent.getBooleanExtra("add_folder_if_none", false)
        renameFolderIfExists = intent.getBooleanExtra("rename_folder_if_exists", false)
        defaultFolder = intent.getStringExtra("default_fodler")?.trim { it <= ' ' }

        if (rootDir.isNullOrEmpty()) {
            // An empty or missing root falls back to a pictures directory named after the app. If
            // that also yields null, the activity cannot list anything and closes.
            rootDir = MediaStorage.getPicturesPath(getString(R.string.id_imagedownloader), null)
        }

        if (null == rootDir) {
            finish()
            return
        }

        dialogHelper = DefaultDialogBuilder(this, this)

        this.recyclerView = findViewById(R.id.id_folder_recycler_view)

        this.layoutManager = LinearLayoutManager(this)
        this.recyclerView?.setLayoutManager(layoutManager)

        this.folderAdapter = FolderAdapter(this, this, null)
        this.recyclerView?.setAdapter(folderAdapter)

        val lastChooseFolder = intent.getStringExtra("last_choose_fodler")
        // The first parse creates nothing; it only preselects the folder the caller last chose.
        parseFolders(null, lastChooseFolder)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.id_choosefolderactivity_menu, menu)
        if (!addAble) {
            val addItem = menu.findItem(R.id.id_menu_add)
            addItem?.isVisible = false
        }

        // Keeps the current selection in view once the menu exists; -1 means no saved position is
        // used.
        val hasSelection = !TextUtils.isEmpty(folderAdapter?.getSelectedPath())
        scrollToFolder(hasSelection, folderAdapter?.getSelectedPath(), -1)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()

        // Dropping the task makes onFolderParsed ignore any callback that arrives after
        // destruction.
        parseFolderTask = null

        recyclerView?.setAdapter(null)
        recyclerView = null

        // Clears the shared folder list and the adapter's references to the context and the
        // listener.
        folderAdapter?.release()
        folderAdapter = null

        dialogHelper?.release()
        dialogHelper = null
    }

    override fun onDismiss(menu: PopupMenu) {
        // Detaches the listeners and forgets the popup, so showItemMenu does not try to dismiss it
        // again.
        if (null != popupMenu) {
            popupMenu?.setOnDismissListener(null)
            popupMenu?.setOnMenuItemClickListener(null)
            popupMenu = null
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // 适配androd11 删除文件夹
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val result = MediaStorage.openFolder(
                this, getString(R.string.id_imagedownloader), 4001
            )

            if (!result) {
                val text = getString(R.string.id_download_file_manager)
                Toast.makeText(this, text, Toast.LENGTH_LONG).show()
            }

            return true
        }

        when (item.itemId) {
            R.id.id_menu_rename -> {
                val path = folderAdapter?.getSelectedPath()
                if (!path.isNullOrEmpty()) {
                    showRenameDialog(path)
                }
                return true
            }
            R.id.id_menu_delete -> {
                val path = folderAdapter?.getSelectedPath()
                if (!path.isNullOrEmpty()) {
                    showDeleteFolderDialog(path);
                }
                return true
            }
        }

        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.id_menu_add -> {
                // Turned off so generateNewFolderName offers defaultFolder unchanged, or a
                // timestamped name when no default is set.
                renameFolderIfExists = false
                val newFolder = generateNewFolderName()
                val title = this.getString(R.string.id_foldername_title)
                showFolderNameDialog(0, title, newFolder)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 4001) {
            // The folder may have been changed outside the app, so the list is rebuilt whatever
            // the result code.
            parseFolders(null, null)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onClick(v: View) {
        val id = v.id
        // The menu button carries its row index through WiseImageButton.getIndex, and the row
        // layout carries it in its Int tag; both values are set in bindIndex.
        if (id == R.id.id_folder_menu_button && v is WiseImageButton) {
            selectFolder(v.getIndex())
            showItemMenu(v)
        } else if (R.id.id_folder_layout == id) {
            // Tapping a row selects it and returns it at once, with no confirmation step.
            val position = v.getTag() as Int
            selectFolder(position)
            folderAdapter?.let {
                returnResult(it.getSelectedPath())
            }
        }
    }

    override fun onFolderParsed(
        success: Boolean,
        parentName: String?,
        currentName: String?,
        folders: MutableList<FolderParser.FolderEntry>?,
        selectedPath: String?,
        startTime: Long
    ) {
        if (isFinishing) {  // 页面已经结束不能绘制
            return
        }

        // A callback whose startTime differs from the current task's comes from an older parser
        // and is dropped, as is any callback after parseFolderTask has been cleared.
        if (null == parseFolderTask || parseFolderTask?.startTime != startTime) {
            return
        }

        // Cleared before anything else because parseFolders refuses to start while a task is set.
        // The dialog flows below depend on this.
        parseFolderTask = null

        if (success) {
            // Covers the "use default folder" flow: if a folder named defaultFolder already
            // exists, its path is returned without showing the list.
            if (addFolderIfNone && !renameFolderIfExists) {
                val path = findPathOfDefaultFolder(folders)
                if (!TextUtils.isEmpty(path)) {
                    returnResult(path)
                    return
                }
            }

            recyclerView?.setEnabled(true)
            folderAdapter?.setFolders(folders, selectedPath)

            val hasSelection = !TextUtils.isEmpty(folderAdapter?.getSelectedPath())

            // The saved position is consumed once, so later parses do not jump back to it.
            val position = pendingPosition
            if (position != -1) {
                pendingPosition = -1;
            }

            scrollToFolder(hasSelection, folderAdapter?.getSelectedPath(), position)

            if (addFolderIfNone) {
                addFolderIfNone = false
                val newFolder = generateNewFolderName()
                val title = this.getString(R.string.id_foldername_title)
                showFolderNameDialog(0, title, newFolder)
            }
        } else {
            // 解析文件夹失败: the root cannot be listed, so the chooser closes without a folder
            // instead of parsing again at once.
            finish()
        }
    }

    override fun onPositive(dialogFragment: AppDialogFragment) {
        if (isFinishing) {  // 页面已经结束不能绘制
            return
        }

        // The request id matches what the show helpers put in the dialog args: 0 creates, 1
        // deletes, 2 renames.
        val id: Int = dialogFragment.getRequestId()

        when (id) {
            0 -> {    // 新建文件夹
                val folder = getInputText(dialogFragment)
                if (folder.isNullOrEmpty()) {
                    return
                }

                // Makes the typed name the target for findPathOfDefaultFolder. FolderParser gets
                // it as newfolder; once the parsed list contains that name, onFolderParsed returns
                // its path and the activity closes.
                defaultFolder = folder
                renameFolderIfExists = false
                addFolderIfNone = true
                parseFolders(folder, folder)
            }
            1 -> {    // 删除文件夹
                val path: String? = folderAdapter?.getSelectedPath()
                if (path == null || path.isEmpty()) {
                    return
                }

                // Without a layout manager the delete is not started. A -1 here simply means the
                // position is not restored later.
                val position: Int = layoutManager?.findFirstCompletelyVisibleItemPosition() ?: return
                pendingPosition = position

                disableList()
                // Only one file operation runs at a time. A confirm that arrives while fileTask is
                // set only disables the list until the running task's onItemReady reparses.
                if (null == fileTask) {
                    fileTask = FileOperationTask(path, null, this)
                    fileTask?.delete()
                }
            }
            2 -> {    // 重命名文件夹
                val newFolderName: String? = getInputText(dialogFragment)
                val path: String = folderAdapter?.getSelectedPath() ?: ""
                if (newFolderName.isNullOrEmpty() || path.isEmpty()) {
                    return
                }

                 // 不能够修改根目录的文件夹
                val parentFolder = File(path).parentFile ?: return
                val newPath: String = File(parentFolder, newFolderName).absolutePath
                disableList()
                if (null == fileTask) {
                    fileTask = FileOperationTask(path, newPath, this)
                    fileTask?.rename()
                }
            }
        }
    }

    override fun onNegative(dialogFragment: AppDialogFragment) {
    }

    override fun onCancel(dialogFragment: AppDialogFragment) {
    }

    override fun onDismiss(dialogFragment: AppDialogFragment) {
    }

    override fun onItemReady(action: String, oldPath: String, newPath: String?) {
        // For a delete, newPath is empty, so the reparse preselects nothing.
        var folderName: String? = newPath
        if (!newPath.isNullOrEmpty()) {
            folderName = File(newPath).name
            MediaScanTask.scanPath(this, newPath)
        }

        parseFolders(null, folderName)

        // Both the old and the new location are rescanned, so media entries follow the renamed or
        // deleted folder.
        MediaScanTask.scanPath(this, oldPath)
        // Clearing the task allows the next rename or delete to start.
        fileTask = null
    }

    private fun returnResult(folder: String?) {
        val data = Intent()
        // The chosen path goes back under the same key the caller uses to pass the root directory
        // in.
        data.putExtra("root_dir", folder)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun showItemMenu(anchor: WiseImageButton?) {
        // Only one popup exists at a time. If dismissing the old one throws, its listeners are
        // detached anyway so it cannot call back into this activity.
        if (null != popupMenu) {
            try {
                popupMenu?.dismiss()
            } catch (e: Exception) {
                popupMenu?.setOnDismissListener(null)
                popupMenu?.setOnMenuItemClickListener(null)
            }
            popupMenu = null
        }
        popupMenu = PopupMenu(this, anchor)

        val inflater = popupMenu?.menuInflater
        inflater?.inflate(R.menu.id_choosefolder_item_menu, popupMenu?.menu)

        popupMenu?.setOnMenuItemClickListener(this)
        popupMenu?.setOnDismissListener(this)
        // An exception from show is swallowed, so the popup simply does not appear.
        try {
            popupMenu?.show()
        } catch (e: Exception) {

        }
    }

    private fun generateNewFolderName(): String {
        val value: String
        // With no default name, the name becomes the "new folder" string followed by the year,
        // then month, day, hour, minute and second, each passed to NumberParser.pad with width 2.
        // The month has 1 added because Calendar months start at 0; January, index 0, becomes 1
        // before padding.
        if (defaultFolder.isNullOrEmpty()) {      // 默认名称为空
            val calendar = GregorianCalendar()
            value = getString(R.string.id_new_folder) +
                    calendar[GregorianCalendar.YEAR] +
                    NumberParser.pad(1 + calendar[GregorianCalendar.MONTH], 2) +
                    NumberParser.pad(calendar[GregorianCalendar.DATE], 2) +
                    NumberParser.pad(calendar[GregorianCalendar.HOUR_OF_DAY], 2) +
                    NumberParser.pad(calendar[GregorianCalendar.MINUTE], 2) +
                    NumberParser.pad(calendar[GregorianCalendar.SECOND], 2)
        } else {
            val defaultName: String? = if (!renameFolderIfExists) {
                defaultFolder
            } else {
                val folders = folderAdapter?.getFolders()
                val sourceName = defaultFolder
                findPathOfDefaultFolder(folders)    // 判断路径是否已经存在
                // Example: defaultFolder "Cats" while "Cats" and "Cats(001)" are listed. The first
                // pass sets "Cats(001)" and count 2; that is found too, so "Cats(002)" and count
                // 3. It is not found, so the result is "Cats(002)". Each suffix is built from
                // sourceName, not from the previous attempt.
                var count = 1
                while (!TextUtils.isEmpty(findPathOfDefaultFolder(folders))) {
                    defaultFolder = "${sourceName}(${String.format(Locale.ENGLISH, "%03d", count)})"
                    count++
                }
                defaultFolder
            }
            value = defaultName ?: ""
        }
        return value
    }

    // 寻找文件，返回文件路径
    private fun findPathOfDefaultFolder(folders: List<FolderParser.FolderEntry>?): String? {
        // Matches names exactly and returns the path of the first match. It returns null when the
        // list is null or empty, or defaultFolder is empty.
        var path: String? = null
        if (!NumberParser.isEmpty(folders) && !TextUtils.isEmpty(defaultFolder)) {
            folders?.forEach {
                if (it.name == defaultFolder) {
                    path = it.path
                    return path
                }
            }
        }
        return path
    }

    private fun scrollToFolder(hasSelection: Boolean, path: String?, scrollToPosition: Int) {
        // With a selection, scrolls only when its row lies outside the visible range or the range
        // is unknown, so a visible row does not jump.
        if (hasSelection) {
            val newPosition = folderAdapter?.indexOfPath(path) ?: -1
            if (newPosition != -1) {
                val firstVisible: Int = layoutManager?.findFirstVisibleItemPosition() ?: -1
                val lastVisible: Int = layoutManager?.findLastVisibleItemPosition() ?: -1
                if (firstVisible == -1 || lastVisible == -1 ||
                    newPosition < firstVisible ||
                    newPosition > lastVisible
                ) {
                    layoutManager?.scrollToPosition(newPosition)
                }
            }
        } else if (scrollToPosition != -1) {
            val count = folderAdapter?.itemCount ?: -1
            // Clamps the saved position to the shortened list. Example: saved row 7 and five
            // folders left after a delete gives row 4.
            val position = if (count != -1 && scrollToPosition >= count) count - 1 else scrollToPosition
            val firstVisible: Int = layoutManager?.findFirstVisibleItemPosition() ?: -1
            val lastVisible: Int = layoutManager?.findLastVisibleItemPosition() ?: -1
            if (firstVisible == -1 || lastVisible == -1 ||
                position < firstVisible ||
                position > lastVisible
            ) {
                layoutManager?.scrollToPosition(position)
            }
        }
    }

    private fun selectFolder(position: Int) {
        if (isFinishing) {
            return
        }

        // 选择文件夹
        val item = folderAdapter?.getItem(position) ?: return

        folderAdapter?.setSelectedPath(item.path)
        val hasSelection = !TextUtils.isEmpty(folderAdapter?.getSelectedPath())
        scrollToFolder(hasSelection, folderAdapter?.getSelectedPath(), -1)
        // Rebinds every row, so the highlight moves from the old selection to the new one.
        folderAdapter?.notifyDataSetChanged()
    }

    /**
     * Builds an input dialog whose text field starts with defaultText. The id comes back through
     * getRequestId in onPositive. Nothing is shown once release has cleared dialogHelper.
     */
    private fun showFolderNameDialog(id: Int, title: String, defaultText: String?) {
        val args: Bundle

        if (null != dialogHelper) {
            args = Bundle()
            args.putInt("id", id)
            args.putString("type", BaseDialogManager.DialogType.inputType())
            args.putString("title", title)
            args.putString("message", getString(R.string.id_foldername_message))
            args.putString("positive_text", getString(android.R.string.ok))
            args.putString("negative_text", getString(android.R.string.cancel))
            args.putString("default_input_text", defaultText)
            args.putBoolean("cancelable", true)
            dialogHelper?.showDialog(args, this)
        }
    }

    private fun showRenameDialog(path: String?) {
        val folderName = File(path).name
        val title = this.getString(R.string.id_rename_folder_title)
        showFolderNameDialog(2, title, folderName)
    }

    private fun showDeleteFolderDialog(path: String) {
        if (null != dialogHelper) {
            val folderName = File(path).name
            val args = Bundle()
            args.putInt("id", 1)
            args.putString("type", BaseDialogManager.DialogType.confirmType())
            args.putBoolean("cancelable", true)
            args.putString("title", getString(R.string.id_delete_folder_title))
            args.putString("message", getString(R.string.id_delete_folder_message, folderName))
            args.putString("positive_text", getString(android.R.string.ok))
            args.putString("negative_text", getString(android.R.string.cancel))
            dialogHelper?.showDialog(args, this)
        }
    }

    /**
     * Returns null for any dialog that is not an AlertDialogFragment; onPositive treats that as
     * empty input and does nothing.
     */
    private fun getInputText(dialog: AppDialogFragment?): String? {
        return (dialog as? AppDialogFragment.AlertDialogFragment)?.getInputText()
    }

    private fun parseFolders(newfolder: String?, selectedPath: String?) {
        // Refuses to start while a parse is running; the request is logged and dropped, not
        // queued.
        if (null != parseFolderTask) {
            Log.e(TAG, "mParseFolderTask is not null;")
            return
        }

        // The list stays disabled until a successful onFolderParsed enables it again.
        disableList()
        rootDir?.let {
            parseFolderTask = FolderParser(this, it, newfolder, selectedPath, false)
            parseFolderTask?.start()
        }
    }

    private fun disableList() {
        recyclerView?.setEnabled(false)
    }

    /**
     * Both colors are resolved by the adapter and passed in, so binding only switches between
     * them.
     */
    class FolderViewHolder(itemView: View, private val mHighlightColor: Int, private val mNormalColor: Int) :
        RecyclerView.ViewHolder(itemView) {
        private val mNameView: TextView?
        private val mMenuButton: WiseImageButton?

        init {
            mNameView = itemView.findViewById(R.id.id_folder_name_textview)
            mMenuButton = itemView.findViewById(R.id.id_folder_menu_button)
        }

        fun setName(name: String?) {
            mNameView?.text = name
        }

        /**
         * Stores the position in both the button's index and the row's tag, where onClick reads it
         * back.
         */
        fun bindIndex(index: Int) {
            mMenuButton?.setIndex(index)
            itemView.tag = index
        }

        fun setSelectedState(selected: Boolean) {
            mNameView?.setTextColor(if (selected) mHighlightColor else mNormalColor)
        }

        fun getMenuButton(): WiseImageButton? {
            return mMenuButton
        }
    }

    class FolderAdapter(
        private var context: Context?,
        private var clickListener: View.OnClickListener?,
        private var folders: MutableList<FolderParser.FolderEntry>?
    ) : RecyclerView.Adapter<FolderViewHolder>() {
        private var selectedPath: String? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
            val inflater = LayoutInflater.from(context)
            val convertView = inflater.inflate(R.layout.id_choose_folder_item, parent, false)
            // Colors are looked up once per holder, not on each bind.
            val highlightColor = ContextCompat.getColor(context!!, R.color.id_highlight)
            val normalColor = ContextCompat.getColor(context!!, R.color.id_normal_button_text)
            return FolderViewHolder(convertView, highlightColor, normalColor)
        }

        override fun onBindViewHolder(viewHolder: FolderViewHolder, position: Int) {
            val entry = getItem(position) ?: return

            viewHolder.bindIndex(position)
            viewHolder.setName(entry.name)
            // One listener serves both the row and its menu button; onClick tells them apart by
            // view id.
            viewHolder.itemView.setOnClickListener(clickListener)
            viewHolder.getMenuButton()?.setOnClickListener(clickListener)
            // Selection is decided by comparing paths, so it survives sorting and reloads as long
            // as the path is still listed.
            val isSelected = (entry.path == selectedPath)
            viewHolder.setSelectedState(isSelected)
        }

        override fun onViewRecycled(viewHolder: FolderViewHolder) {
            super.onViewRecycled(viewHolder)
            // Detaches the listeners so recycled rows do not keep references to the activity.
            viewHolder.itemView.setOnClickListener(null)
            val menuButton = viewHolder.getMenuButton()
            menuButton?.setOnClickListener(null)
        }

        override fun getItemCount(): Int {
            return folders?.size ?: 0
        }

        /**
         * Empties the list object that was handed in by setFolders, not a copy of it.
         */
        fun release() {
            folders?.clear()
            clickListener = null
            folders = null
            context = null
        }

        fun setFolders(
            folders: MutableList<FolderParser.FolderEntry>?,
            pathToSelect: String?
        ) {
            this.folders = folders
            // A selection that is not in the new list, such as a deleted folder, is dropped.
            if (indexOfPath(selectedPath) == -1) {
                selectedPath = null
            }

            folders?.let {
                // The list is sorted in place, so the caller's list is reordered too. The
                // selection changes only if the given path is in the new list; otherwise the
                // previous selectedPath is kept while it is still listed.
                folders.sort()

                if (!TextUtils.isEmpty(pathToSelect)) {
                    folders.forEach {
                        if (pathToSelect == it.path) {
                            selectedPath = pathToSelect
                            notifyDataSetChanged()
                            return
                        }
                    }
                }
            }

            // Reached when no list was given, or pathToSelect is empty or not listed; the
            // selection kept above still applies.
            notifyDataSetChanged()
        }

        /**
         * Scans the list in its current sorted order and returns -1 for an empty path or a path
         * that is not listed.
         */
        fun indexOfPath(path: String?): Int {
            if (TextUtils.isEmpty(path)) {
                return -1
            }

            var index = 0
            folders?.let {
                it.forEach {
                    if (path == it.path) {
                        return index
                    }
                    index++
                }
            }

            return -1
        }

        fun getItem(position: Int): FolderParser.FolderEntry? {
            return folders?.get(position)
        }

        fun setSelectedPath(path: String?) {
            selectedPath = path
        }

        fun getSelectedPath(): String? {
            return selectedPath
        }

        fun getFolders(): MutableList<FolderParser.FolderEntry>? {
            return folders
        }

        override fun getItemId(position: Int): Long {
            return 0L
        }

    }

    companion object {
        /**
         * Tag for the log entry written when a parse is refused.
         */
        private val TAG = ChooseFolderSimpleActivity::class.java.simpleName
    }
}
