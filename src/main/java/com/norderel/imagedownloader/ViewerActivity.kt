/*
 * Shows a full-screen swipeable pager of media items and places a banner task in a container below
 * it. The items come from one of two sources: a parsed list handed over by key, or a scan of a
 * folder. handleIntent picks the source. A key fills the adapter at once with URL items. A folder
 * path starts a DirectoryTask, and onResult swaps in its FILE items only if the result matches the
 * running task. currentIndex, kept by the page listener, lets the visible fragment decide swipes.
 * Banners come through TaskManager, one at a time, at least ten seconds apart, unless suppressed;
 * onDestroy cancels the scan and tears everything down.
 */
package com.norderel.imagedownloader

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import app.crawler.PageTask
import app.dialog.BaseDialogManager
import app.dialog.DefaultDialogBuilder
import app.download.Download
import app.download.MediaBatch
import app.download.MediaItem
import app.hash.RecordStore
import app.loader.Task
import app.loader.TaskCallback
import app.loader.TaskProgressListener
import app.loader.TaskScheduler
import app.loader.ViewTask
import app.viewer.RevertViewerTask
import app.viewer.ViewerPagerAdapter
import com.norderel.utils.ui.CustomViewPager
import java.io.File
import tasks.TaskManager
import util.NumberParser
import config.IdPref

class ViewerActivity : BaseFragmentActivity(),
    ViewPager.OnPageChangeListener,
    CustomViewPager.ScrollControl,
    PageTask.SortOrderListener,
    TaskCallback,
    TaskProgressListener {
    /**
     * Tags the adapter's items: FILE for folder scan results, URL for items taken from a parse
     * fragment key.
     */
    enum class ImageSource {
        FILE, URL
    }

    private var viewPager: CustomViewPager? = null
    private var adContainer: ViewGroup? = null
    private var pagerAdapter: ViewerPagerAdapter? = null
    /**
     * True while items come from a folder scan; back then reopens the middle viewer.
     */
    private var fromFolder = false
    private var folder: String? = null
    /**
     * Wall-clock millis of the last banner shown; scheduleAd waits ten seconds past it.
     */
    private var lastAdShownTime: Long = 0
    /**
     * Pager position last reported by the page listener, -1 until the first callback.
     */
    private var currentIndex = -1
    private var dialogHelper: DefaultDialogBuilder? = null
    /**
     * The folder scan in flight; non-null blocks a second scan and decides which result onResult
     * accepts.
     */
    private var parseTask: Download? = null
    /**
     * The banner attached to adContainer, or null when none is shown.
     */
    private var currentAd: Task? = null
    private var adSuppressed = false

    override fun onBackPressed() {
        super.onBackPressed()
        // Leaving a folder view reopens the middle viewer with that folder's name.
        if (fromFolder) {
            openMiddleViewer()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate and setContentView so the window is full-screen from its first
        // layout.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.id_activity_viewer)
        viewPager = findViewById<View>(R.id.id_viewer_pager) as CustomViewPager
        adContainer = findViewById<View>(R.id.id_viewer_ad_container) as ViewGroup

        // Starts empty; handleIntent fills it.
        pagerAdapter = ViewerPagerAdapter(supportFragmentManager, null)
        viewPager?.adapter = pagerAdapter
        viewPager?.addOnPageChangeListener(this)
        viewPager?.setViewPagerScrollControl(this)

        dialogHelper = DefaultDialogBuilder(this)

        handleIntent(intent)

        // scheduleAd applies its own gates, so calling it here may request nothing.
        scheduleAd()
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Nulling the task makes any late onResult fail its id check and return.
        parseTask?.cancel()
        parseTask = null

        clearAd()

        dialogHelper?.release()
        dialogHelper = null

        viewPager?.removeOnPageChangeListener(this)
        viewPager?.setViewPagerScrollControl(null)
        viewPager = null

        pagerAdapter?.clear()
        pagerAdapter = null
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // A new intent re-runs source selection and replaces the current items.
        handleIntent(intent)
    }

    /**
     * A non-empty parse key wins over a folder, and an intent with neither closes the screen.
     * current_index defaults to 0 and is only applied on the key path; the folder path jumps to
     * page 0 in onResult.
     */
    private fun handleIntent(intent: Intent) {
        val currentIndex = intent.getIntExtra("current_index", 0)
        val folder = intent.getStringExtra("folder")
        val parseFragmentKey = intent.getStringExtra("parse_fragment_key")
        if (!TextUtils.isEmpty(parseFragmentKey)) {
            // 跳转过来的时候，设置参数
            // A folder scan still running would replace these items with its result.
            parseTask?.cancel()
            parseTask = null
            fromFolder = false
            val items = ParseActivityFragment.getParsedItems(parseFragmentKey)
            // Null entries are dropped. The adapter's selectedCount is the count of selected items,
            // so 5 items with 2 selected gives 2.
            val validItems: MutableList<MediaItem> = ArrayList()
            var selectedCount = 0
            if (items != null) {
                for (item in items) {
                    if (item != null) {
                        validItems.add(item)
                        if (item.isSelected) {
                            selectedCount++
                        }
                    }
                }
            }
            pagerAdapter?.selectedCount = selectedCount
            pagerAdapter?.update(validItems, ImageSource.URL, parseFragmentKey)
            viewPager?.setCurrentItem(currentIndex)
        } else if (!TextUtils.isEmpty(folder)) {
            // Empties the pager while the scan runs.
            pagerAdapter?.update(null, null, null)
            this.folder = folder
            fromFolder = true
            startParseTask()
        } else {
            this.finish()
        }
    }

    /**
     * Results from a cancelled or replaced task, or arriving while the screen closes, are dropped.
     */
    override fun onResult(
        success: Boolean,
        parseImageResult: MediaBatch,
        errorCode: String
    ) {
        if (isFinishing) {
            return
        }

        if (parseTask?.let { parseImageResult.matchesId(it.id) } != true) {
            return
        }

        // A failed or empty scan leaves an empty pager rather than stale items.
        if (success && !NumberParser.isEmpty(parseImageResult.items)) {
            pagerAdapter?.update(parseImageResult.items.toMutableList(), ImageSource.FILE, null)
            viewPager?.setCurrentItem(0)
        } else {
            pagerAdapter?.update(null, null, null)
        }
        // Clearing the task lets reloadImages start a new scan.
        parseTask = null
    }

    override fun onPageScrollStateChanged(newState: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Kept current during scrolling too, so swipe decisions use the latest position.
        currentIndex = position
    }

    override fun onPageSelected(position: Int) {
        currentIndex = position

        // Each page change is another chance to request a banner.
        scheduleAd()
    }

    /**
     * Lets the visible fragment veto a swipe; with no adapter or no fragment at currentIndex,
     * scrolling is allowed.
     */
    override fun canStartScroll(): Boolean {
        if (viewPager == null || pagerAdapter == null) {
            return true
        }
        return pagerAdapter?.findFragment(currentIndex)?.canStartScroll() ?: true
    }

    /**
     * Same delegation for move interception, defaulting to true.
     */
    override fun shouldInterceptMove(ev: MotionEvent): Boolean {
        if (viewPager == null || pagerAdapter == null) {
            return true
        }
        return pagerAdapter?.findFragment(currentIndex)?.shouldInterceptMove(ev) ?: true
    }

    /**
     * A task arriving while the screen closes, or while a banner is shown, goes back to
     * TaskManager instead of being displayed.
     */
    override fun onTaskReady(adHelper: TaskScheduler, ad: Task) {
        if (isFinishing()) {
            TaskManager.getInstance().addTask(ad)
            return
        }

        if (currentAd != null) {
            // 避免重复填充广告
            TaskManager.getInstance().addTask(ad)
            return
        }

        // currentAd is null here, so this only empties and hides the container before the new view
        // is added.
        clearAd()

        showAd(ad)
    }

    override fun onTaskStart(ad: Task) {
    }

    override fun onTaskDone(adHelper: TaskScheduler) {
    }

    /**
     * Stores the current time under that preference key only while a banner is attached.
     */
    override fun onTaskEnd(ad: Task) {
        if (isFinishing) {
            return
        }

        if (currentAd != null) {
            IdPref.getIns().putLong("key_last_click_viewer_banner_ad_time", System.currentTimeMillis())
        }
    }

    override fun onTaskUpdate(ad: Task) {
    }

    /**
     * Only a ViewTask has a view to place; any other task is destroyed. Setting lastAdShownTime
     * starts the ten-second gap.
     */
    fun showAd(ad: Task?) {
        if (ad == null) {
            return
        }

        if (isFinishing()) {
            TaskManager.getInstance().addTask(ad)
            return
        }

        if (ad is ViewTask) {
            lastAdShownTime = System.currentTimeMillis()
            currentAd = ad
            ad.attach(this)

            adContainer?.addView(ad.getView())

            adContainer?.visibility = View.VISIBLE
        } else {
            ad.destroy()
        }
    }

    private fun hideAdContainer() {
        if (isFinishing()) {
            return
        }

        adContainer?.visibility = View.GONE
    }

    /**
     * With no banner attached, this only empties and hides the container.
     */
    fun clearAd() {
        currentAd?.destroy()
        currentAd = null
        adContainer?.removeAllViews()
        adContainer?.visibility = View.GONE
    }

    /**
     * Gates run in order: closing, banner shown, under ten seconds since the last show, then
     * suppression. For example, a banner shown at 100000 ms makes a call at 107000 ms return. Only
     * then is TaskManager asked, with the argument 5000, to deliver through onTaskReady.
     */
    fun scheduleAd() {
        if (isFinishing()) {
            return
        }

        if (currentAd != null) {
            return
        }

        if ((System.currentTimeMillis() - lastAdShownTime) < (10 * 1000L)) {
            // too fast
            return
        }

        if (adSuppressed) {
            return
        }

        TaskManager.getInstance().request(5000, this)
    }

    /**
     * Suppression only hides the container and keeps currentAd. Lifting it shows that banner again
     * or schedules a new one.
     */
    fun setAdSuppressed(suppressed: Boolean) {
        this.adSuppressed = suppressed
        if (this.adSuppressed) {
            hideAdContainer()
        } else {
            resumeAd()
        }
    }

    fun resumeAd() {
        if (isFinishing()) {
            return
        }

        if (currentAd != null) {
            adContainer?.visibility = View.VISIBLE
        }
        scheduleAd()
    }

    /**
     * Hides the loading dialog, empties the pager and rescans folder. startParseTask skips the
     * scan if one is pending or folder is empty.
     */
    fun reloadImages() {
        showLoading(false)

        pagerAdapter?.update(null, null, null)

        fromFolder = true
        startParseTask()
    }

    /**
     * Only the last path segment is passed, so folder /a/b/Pics sends Pics.
     */
    private fun openMiddleViewer() {
        val intent = Intent(this, MiddleViewerActivity::class.java)
        // 返回到上次查看的相册
        if (!TextUtils.isEmpty(folder)) {
            var folderName: String? = null
            if (!TextUtils.isEmpty(folder)) {
                val folderFile = File(folder!!)
                folderName = folderFile.name
            }
            if (!TextUtils.isEmpty(folderName)) {
                intent.putExtra("last_choose_folder", folderName)
            }
        }
        this@ViewerActivity.startActivity(intent)
    }

    /**
     * Cancelable warning dialog with id 1001 and no listener.
     */
    fun showVideoLoadFailed() {
        val dialogHelper = this.dialogHelper
        if (dialogHelper != null) {
            val args = Bundle()
            args.putInt("id", 1001)
            args.putString(
                "type",
                BaseDialogManager.getWarningDialogType()
            )
            args.putBoolean("cancelable", true)
            args.putString(
                "title",
                getString(R.string.id_ig_video_load_failed)
            )
            args.putString("positive_text", getString(android.R.string.ok))
            dialogHelper.showDialog(args, null)
        }
    }

    /**
     * The loading dialog uses id 1000, so hiding dismisses that same id. It is not cancelable, so
     * it stays until showLoading(false).
     */
    fun showLoading(show: Boolean) {
        val dialogHelper = this.dialogHelper
        if (dialogHelper != null) {
            if (show) {
                val args = Bundle()
                args.putInt("id", 1000)
                args.putString(
                    "type",
                    BaseDialogManager.getLoadingDialogType()
                )
                args.putBoolean("cancelable", false)
                args.putString("message", getString(R.string.id_loading_message))
                dialogHelper.showDialog(args, null)
            } else {
                dialogHelper.dismissDialog(1000)
            }
        }
    }

    /**
     * The dialog shown here is hidden by reloadImages through showLoading(false).
     */
    fun startLoader() {
        showLoading(true)
        RevertViewerTask(this, lifecycleScope, folder).start()
    }

    /**
     * The task is tagged with the current time at start, and onResult matches results against the
     * task's id.
     */
    private fun startParseTask() {
        if (parseTask != null) {
            Log.e(TAG, "parseImageTask != null, can't start parse task")
            return
        }
        if (TextUtils.isEmpty(folder)) {
            Log.e(TAG, "this Url == null, can't start parse task")
            return
        }
        parseTask = PageTask.DirectoryTask(this, folder!!, System.currentTimeMillis())
        parseTask?.start()
    }

    /**
     * On Android 11 and newer, the stored folder record decides: reverse == 1 means reversed, and
     * a missing record means not reversed. Older versions keep the caller's default. A closing
     * screen always answers false.
     */
    override fun isReverseOrder(filePath: String, defaultReverse: Boolean): Boolean {
        if (isFinishing) {
            return false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val folderInfo = RecordStore.findFolder(this, filePath) ?: return false
            return folderInfo.reverse == 1
        }
        return defaultReverse
    }

    companion object {
        private val TAG: String = ViewerActivity::class.java.getSimpleName()
    }
}
