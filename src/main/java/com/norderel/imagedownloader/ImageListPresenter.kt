/*
 * Drives an image list screen: it turns a typed URL, "@" handle or keyword into one parse task,
 * collects that task's pages of MediaItem into originalItems, can run a filter task into
 * filteredItems, and passes the chosen list to the ImageListView. Parse, filter, download and
 * favorite-database tasks report back through the listener methods, and the parse, filter and
 * download callbacks act only when the id matches the task currently held, so replies from
 * cancelled tasks are dropped. parseStatus, downloadStatus and the released and resumed flags
 * decide what the view is told, and after setReleased(true) the lists are nulled and most entry
 * points return early. A parse counter kept in IdPref drives ad preloads and ad screens alongside
 * parsing and downloading.
 */
package com.norderel.imagedownloader

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE
import app.crawler.MetaImageTask
import app.crawler.MultiPageTask
import app.crawler.PageTask
import app.download.Download
import app.download.MediaBatch
import app.download.MediaItem
import app.folder.FavoriteDbTask
import app.folder.FilterTask
import app.hash.AnalyticsTracker
import app.hash.RecordStore
import app.image.search.ImageSearchTask
import app.instagram.PostFetchTask
import app.instagram.ProfileMediaTask
import app.loader.Task
import app.loader.TaskCallback
import app.loader.TaskScheduler
import app.media.ImageUrlUtils
import app.styleable.ImageListView
import downloader.DownloadListener
import downloader.DownloadTask
import downloader.DownloadTaskImpl
import ads.DownloadAdManager
import ads.DownloadAdPreloader
import ads.ParseAdHelper
import ads.ParseAdManager
import config.AppConfig
import config.IdPref

/**
 * Every call on view goes through ?., so while view is null the presenter keeps its state but
 * skips all screen updates.
 */
class ImageListPresenter constructor(private var view: ImageListView?) : FilterTask.ResultCallback,
    DownloadListener, PageTask.ResultListener, TaskCallback, FavoriteDbTask.FavoriteListener {

    /**
     * Holds the list last handed to showItems, which is filteredItems or originalItems itself;
     * getVisibleCount reads its size, so the count reflects the last refreshView, not later list
     * changes.
     */
    private var visibleItems: List<MediaItem>? = null

    /**
     * Holds the number of entries queued by the last startDownload; setResumed shows it again
     * while the status is DOWNLOADING.
     */
    private var downloadTotal: Int = 0
    /**
     * Set on every startDownload call, even one that returns early, and shown with the finish
     * message.
     */
    private var downloadFolder: String? = null
    private var parseTask: Download? = null
    private var filterTask: FilterTask? = null
    private var downloadTask: DownloadTask? = null
    /**
     * Kept by updateSelectedCount; selectAll compares it with the list size to choose between
     * select and deselect.
     */
    private var selectedCount: Int = 0
    /**
     * Paging cursor from the last result; while it is null onScroll never loads more, and a new
     * parse resets it so the task starts from the first page.
     */
    private var nextPageKey: String? = null
    /**
     * Keeps the previous scroll state so onScroll reacts only to the change into idle, not to
     * repeated idle events.
     */
    private var lastScrollState: Int = SCROLL_STATE_IDLE
    private var released: Boolean = false
    private var resumed: Boolean = false
    private var url: String? = null
    private var title: String? = null
    private var sourceType: String? = null
    private var folderName: String? = null

    /**
     * True only after a filter run succeeded; every PARSING status resets it, and the useFiltered
     * setter checks it to choose between a redraw and a new filter run.
     */
    private var filterDone: Boolean = false
    /**
     * Copied from the parse task's isFinished when the task is created; onResult and the
     * useFiltered setter start filtering only when it is true.
     */
    private var parseFinished: Boolean = false
    /**
     * Copied from the parse task; passed to showItems and to the download task.
     */
    private var sortable: Boolean = false
    /**
     * True only for ProfileMediaTask parses; while false, setGridCount is ignored and refreshView
     * uses two columns.
     */
    private var gridEnabled: Boolean = false
    /**
     * -1 until a result supplies a total.
     */
    private var reportedTotal: Int = -1
    /**
     * Stored in IdPref under the key shown, so the choice outlives the presenter; read once at
     * construction.
     */
    private var sortByName: Boolean =
        IdPref.getIns().getBoolean("key_short_by_name", false)
    /**
     * Defaults to 2 columns and is stored back by setGridCount.
     */
    private var gridCount: Int = IdPref.getIns().getInt("key_grid_count", 2)

    /**
     * Number of held-back Instagram continuations that may still run without the load-more prompt;
     * startParseDelayed sets it to initialDelay and each continuation let through by it lowers it
     * by one.
     */
    private var delayCounter: Int = -1
    /**
     * Every new parse sets it back to 2. Example: after startParseDelayed delayCounter is 2, so
     * the next two continuations run without the prompt and the third is gated again if the gap is
     * still above 60.
     */
    private var initialDelay: Int = 2

    /**
     * Chooses which list is shown, counted for selection and downloaded.
     */
    var useFiltered: Boolean = true
        set(value) {
            field = value
            // A finished filter only needs a redraw. Otherwise, switching on starts a filter only
            // if the parse task was finished at creation and no parse is running; switching off in
            // that state leaves the screen as it is until the next refreshView.
            if (filterDone) {
                refreshView()
            } else if (value && parseFinished && parseStatus != ParseStatus.PARSING) {
                startFilter()
            }
        }

    /**
     * Everything the parse tasks returned, in order; continuations append to it and its size is
     * the offset passed to the next page's task. It is null after release, so every use goes
     * through ?..
     */
    private var originalItems: MutableList<MediaItem>? = ArrayList()
    /**
     * Filter output, or the very list held in originalItems when filtering is skipped or fails.
     */
    private var filteredItems: MutableList<MediaItem>? = ArrayList()
    private var parseStatus: ParseStatus = ParseStatus.UNPARSE
    private var downloadStatus: DownloadStatus = DownloadStatus.NOTDOWNLOAD

    /**
     * Starts the held task only if no start method has marked it with "is_executed", and re-arms
     * delayCounter so the following continuations skip the prompt.
     */
    fun startParseDelayed() {
        if (released) return
        delayCounter = initialDelay
        parseTask?.let { task ->
            if (!task.getBoolean("is_executed", false)) {
                task.putBoolean("is_executed", true)
                task.start()
            }
        }
    }


    /**
     * Starts the held task with load_image_count 600, the same figure that caps the gap shown in
     * the prompt. With notify, the stored parse counter is set to -1, so the next startParse
     * brings it back to 0, and the reward ad is shown.
     */
    fun startParseAndNotify(notify: Boolean) {
        if (released) return
        parseTask?.let { task ->
            if (!task.getBoolean("is_executed", false)) {
                task.putInt("load_image_count", 600)
                task.putBoolean("is_executed", true)
                task.start()
                if (notify) {
                    IdPref.getIns().putInt("key_parse_image_count", -1)
                    view?.showParsingRewardAd()
                }
            }
        }
    }

    /**
     * Starts the held task as it is, without changing delayCounter or the stored parse counter.
     */
    fun startParseNow() {
        if (released) return
        parseTask?.let { task ->
            if (!task.getBoolean("is_executed", false)) {
                task.putBoolean("is_executed", true)
                task.start()
            }
        }
    }

    /**
     * The load-more prompt's answer: with a reward ad on offer, a long load and the ad; without
     * one, the delay is re-armed.
     */
    fun onRewardResult(hasRewardAd: Boolean) = if (hasRewardAd) startParseAndNotify(true) else startParseDelayed()

    /**
     * Declining drops the held-back task and keeps the items shown.
     */
    fun onRewardCancelled() {
        cancelParse()
        setParseStatus(ParseStatus.PARSEOK, null)
    }

    /**
     * The agreement is stored even when the presenter is released, so later PTT parses skip the
     * prompt; the held task gets the same over18 cookie that startParse adds when agreement
     * already exists.
     */
    fun acceptOver18() {
        IdPref.getIns().putBoolean("key_ptt_18_agree", true)
        if (released) return
        parseTask?.let { task ->
            if (!task.getBoolean("is_executed", false)) {
                task.putBoolean("is_executed", true)
                task.putString("cookie", "over18=1")
                task.start()
            }
        }
    }

    /**
     * With applyLogic the call toggles: it selects all unless the selected count already equals
     * the size of the list in use, and a null or empty list selects. Example: 5 filtered items
     * with 5 selected gives deselect, with 3 selected gives select. The flag is set on every item
     * of originalItems, while the count reported is the size of the list in use.
     */
    fun selectAll(selected: Boolean, applyLogic: Boolean) {
        var select = selected
        if (applyLogic) {
            val totalCount = if (useFiltered) filteredItems?.size else originalItems?.size
            select = totalCount == null || selectedCount != totalCount || totalCount == 0
        }
        originalItems?.forEach { it.setSelected(select) }
        val count: Int? = when {
            !select -> 0
            useFiltered -> filteredItems?.size
            else -> originalItems?.size
        }
        updateSelectedCount(count ?: 0)
    }

    /**
     * The task is always queued on the scheduler first. Then, for any scheduler but the
     * ParseAdHelper, the parsing ad is shown once the stored parse counter is above IMAGE_LIMIT,
     * and the counter restarts at 0.
     */
    override fun onTaskReady(adHelper: TaskScheduler, ad: Task) {
        adHelper.addTask(ad)
        if (released) return
        if (adHelper is ParseAdHelper) return
        if (IdPref.getIns().getInt("key_parse_image_count", 0) > IMAGE_LIMIT) {
            IdPref.getIns().putInt("key_parse_image_count", 0)
            view?.showParsingAd()
        }
    }

    /**
     * Releasing nulls both lists and cancels the parse, filter and download tasks, and later
     * callbacks stop at their released check. Setting false only clears the flag; the lists stay
     * null.
     */
    fun setReleased(value: Boolean) {
        released = value
        if (released) {
            originalItems?.clear()
            originalItems = null
            filteredItems?.clear()
            filteredItems = null
            visibleItems = null
            cancelParse()
            cancelFilter()
            cancelDownload()
        }
    }

    /**
     * Ignored unless the current parse enabled the grid; the value is stored for later sessions.
     */
    fun setGridCount(count: Int) {
        if (!gridEnabled) return
        gridCount = count
        IdPref.getIns().putInt("key_grid_count", gridCount)
        view?.setColumnCount(gridCount)
    }

    fun setGridEnabled(enabled: Boolean) {
        gridEnabled = enabled
        view?.showGridCountToggle(enabled)
    }

    /**
     * On resume the favorite star is queried again and the download state is replayed, unless the
     * view's refreshOnResume returns false. A FINISHED download is reported once here and then set
     * back to NOTDOWNLOAD.
     */
    fun setResumed(value: Boolean) {
        resumed = value
        if (resumed) {
            val v = view
            if (v != null && !v.refreshOnResume()) return
            queryFavorite(false)
            when (downloadStatus) {
                DownloadStatus.DOWNLOADING -> view?.showDownloadProgress(downloadTotal)
                DownloadStatus.FINISHED -> {
                    view?.onDownloadFinished(title, downloadFolder)
                    downloadStatus = DownloadStatus.NOTDOWNLOAD
                }
                else -> view?.onDownloadFailed()
            }
        }
    }

    /**
     * UNPARSE only records the status. Every other status redraws the list and tells the view
     * whether parsing started or ended, and PARSING also marks the filter result as stale. The
     * dialog flag is true when the bundle or its key is missing.
     */
    fun setParseStatus(parseStatus: ParseStatus, bundle: Bundle?) {
        if (released) return
        val showDialog = bundle?.getBoolean("key_show_parsing_dialog", true) ?: true
        this.parseStatus = parseStatus
        if (parseStatus == ParseStatus.UNPARSE) return
        refreshView()
        if (this.parseStatus == ParseStatus.PARSING) {
            filterDone = false
            view?.onParseStarted(showDialog)
        } else {
            view?.onParseFinished(getVisibleCount())
        }
        // A successful parse requests the parse ad, with this presenter passed as the callback.
        if (this.parseStatus == ParseStatus.PARSEOK) {
            ParseAdManager.getInstance().request(0L, this)
        }
        // An Instagram id parse that produced no items while no Instagram cookie is stored shows
        // the quota-limit dialog. Type and count come from onResult's bundle, so calls with a null
        // bundle never reach this check.
        if ((this.parseStatus == ParseStatus.PARSEOK
                    || this.parseStatus == ParseStatus.PASESEFAILED)
            && bundle != null
            && bundle.getString("key_parse_type") == "ig_id"
            && bundle.getInt("key_parse_item_count", 0) == 0
        ) {
            val cookie = IdPref.getIns().getString(IdPref.KEY_IG_COOKIE, "")
            if (cookie.isEmpty()) {
                view?.showQuotaLimitDialog()
            }
        }
    }

    fun updateSelectedCount(count: Int) {
        selectedCount = count
        if (count > 0) {
            // Any positive count posts the download ad preloads to the main looper, ahead of a
            // possible download.
            Handler(Looper.getMainLooper()).post {
                preloadAdsLater()
            }
        }
        view?.showSelectedCount(getVisibleCount(), selectedCount)
    }

    fun setSortByName(value: Boolean) {
        sortByName = value
        IdPref.getIns().putBoolean("key_short_by_name", sortByName)
        refreshView()
    }

    /**
     * Columns follow gridCount only when the grid is enabled, otherwise 2. The selected count is
     * recounted from the shown items, so it follows a switch of useFiltered.
     */
    fun refreshView() {
        view?.setColumnCount(if (gridEnabled) gridCount else 2)
        val source = if (useFiltered) filteredItems else originalItems
        visibleItems = source
        view?.showItems(source, sortable, sortByName)
        var selected = 0
        visibleItems?.forEach { if (it.isSelected()) selected++ }
        updateSelectedCount(selected)
    }

    fun saveFavorite() {
        // Needs both url and sourceType; a missing title falls back to the url, and
        // onFavoriteResult queries again after the insert.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(sourceType)) return
        if (TextUtils.isEmpty(title)) title = url
        val task = FavoriteDbTask(this, FavoriteDbTask.FavoriteOperation.INSERT)
        task.setInsertParams(title, url, sourceType)
        task.execute()
    }

    fun queryFavorite(updateQuery: Boolean) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(sourceType)) return
        val task = FavoriteDbTask(this, FavoriteDbTask.FavoriteOperation.QUERY_SINGLE)
        task.setQueryParams(sourceType, url, null)
        // The "update_query" extra makes a matching reply refresh that record's query time in
        // onFavoriteResult.
        if (updateQuery) {
            task.setExtras(Bundle().apply { putBoolean("update_query", true) })
        }
        task.execute()
    }

    fun startDownload(folderPath: String, activity: Activity?) {
        downloadFolder = folderPath
        if (activity == null) return
        // Only one download task may exist at a time; an empty folder also stops the start.
        if (downloadTask != null) {
            Log.e(TAG, "this.downloadImageRunnable != null, can't start download image")
            return
        }
        if (TextUtils.isEmpty(downloadFolder)) {
            Log.e(TAG, "folderName= null, can't start download image")
            return
        }
        Handler(Looper.getMainLooper()).post {
            preloadDownloadAd()
        }
        // Set before the task starts, so setResumed can show progress for it.
        downloadStatus = DownloadStatus.DOWNLOADING
        val selected = collectSelectedItems()
        // Selected videos are expanded into their variants, so this total counts those
        // entries, not the selected rows.
        downloadTotal = selected.size
        downloadTask = DownloadTaskImpl(this, activity, selected, downloadFolder, sortable)
        downloadTask?.start()
        view?.showDownloadAd()
    }

    /**
     * If the view is not resumed, FINISHED is kept so that setResumed can show the result later.
     */
    override fun onDownloadDone(success: Boolean, failedCount: Int, writtenCount: Int, id: Long) {
        if (released) return
        // Callbacks carrying another task's id, from an older or cancelled download, are ignored.
        if (downloadTask?.getId() == id) {
            downloadTask = null
            downloadStatus = DownloadStatus.FINISHED
            if (resumed) {
                view?.onDownloadFinished(title, downloadFolder)
                downloadStatus = DownloadStatus.NOTDOWNLOAD
            }
        }
    }

    /**
     * Only one parse task may exist at a time. A new parse wipes the lists, title, source type and
     * reportedTotal. A continuation keeps them, and tasks that take originalItems.size use it as the
     * starting offset.
     */
    fun startParse(isNewParse: Boolean) {
        if (parseTask != null) {
            Log.e(TAG, "parseImageTask != null, can't start parse task")
            return
        }
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "this Url == null, can't start parse task")
            return
        }
        if (isNewParse) {
            initialDelay = 2
            originalItems?.clear()
            filteredItems?.clear()
            nextPageKey = null
            sourceType = null
            title = null
            view?.showTitle(null)
            reportedTotal = -1
        }
        // The parsing dialog is asked for only on new parses; continuations load without it.
        val bundle = Bundle().apply { putBoolean("key_show_parsing_dialog", isNewParse) }
        setParseStatus(ParseStatus.PARSING, bundle)
        setParseStatus(ParseStatus.PARSING, bundle)

        // The trimmed input picks the task: a URL is matched by its host text, an "@" prefix is a
        // profile handle, and anything else is a keyword search.
        val raw = url?.trim().orEmpty()
        when {
            ImageUrlUtils.looksLikeUrl(raw) -> {
                when {
                    // Checked before the general instagram.com case, because post links contain
                    // that text too.
                    raw.contains("instagram.com/p/") -> {
                        parseTask = PostFetchTask(this, raw, System.currentTimeMillis())
                    }
                    raw.contains("instagram.com/") || raw.contains("i.instagram.com/") -> {
                        // Profile by URL: the offset is the loaded item count and nextPageKey
                        // continues the paging.
                        parseTask = ProfileMediaTask(
                            originalItems?.size ?: 0,
                            this,
                            raw,
                            null,
                            System.currentTimeMillis(),
                            nextPageKey
                        )
                    }
                    raw.contains("www.meinvmeizi.com") -> {
                        parseTask = MultiPageTask(this, raw, System.currentTimeMillis())
                    }
                    raw.contains("500px.com") -> {
                        parseTask = MetaImageTask(this, raw, System.currentTimeMillis())
                    }
                    else -> {
                        // ptt and moptt links are rewritten first; fixPttUrl shows an example.
                        val fixed = fixPttUrl(raw)
                        parseTask = PageTask(this, fixed, System.currentTimeMillis())
                        if (fixed?.contains("youthwant.com") == true) {
                            parseTask?.putString("referer", "https://www.facebook.com/")
                        }
                    }
                }
            }
            raw.startsWith("@") -> {
                // Profile by handle: the URL slot is null, the handle goes in its place, and each
                // page asks for 24 items.
                parseTask = ProfileMediaTask(
                    originalItems?.size ?: 0,
                    this,
                    null,
                    raw,
                    System.currentTimeMillis(),
                    nextPageKey
                )
                parseTask?.putInt("load_image_count", 24)
            }
            else -> {
                // Keyword search, paged by the loaded count and nextPageKey like the profile
                // tasks.
                parseTask = ImageSearchTask(
                    originalItems?.size ?: 0,
                    this,
                    raw,
                    System.currentTimeMillis(),
                    nextPageKey
                )
            }
        }
        // Read from the new task before it starts; sourceType is what the favorite calls use as
        // their key.
        parseFinished = parseTask?.isFinished ?: false
        sortable = parseTask?.isSortable ?: false
        setGridEnabled(parseTask is ProfileMediaTask)
        sourceType = RecordStore.getSourceType(parseTask)
        view?.showSortToggle(sortable)

        val parseType = parseTask?.parseType
        // Every parse adds one to the stored counter; from IMAGE_LIMIT - 2 on, the parse ad is
        // preloaded ahead of onTaskReady's check for a count above IMAGE_LIMIT. With a limit of
        // 10, preloads begin at a count of 8 and the ad is shown from 11.
        if (IdPref.getIns().addAndGet("key_parse_image_count", 1) >= IMAGE_LIMIT - 2) {
            Handler(Looper.getMainLooper()).post {
                preloadParseAd()
            }
        }

        // For Instagram id parses, a continuation may be held back. It runs only when the loaded
        // count has reached the stored total, when the gap is 60 or less, or while delayCounter
        // is positive, and each such run uses up one delayCounter step. Otherwise the delay screen
        // is shown and the method returns with the task assigned but not started.
        // startParseDelayed, startParseNow or startParseAndNotify start it later, since each
        // starts only a task without "is_executed".
        if ("ig_id" == parseType) {
            Handler(Looper.getMainLooper()).post {
                preloadParseHelperAd()
            }
            if (isNewParse) {
                // A new profile parse starts at once and zeroes delayCounter, so its first
                // continuation meets the gate.
                view?.onPageChanged(parseTask?.url, true)
                delayCounter = 0
            } else {
                view?.onPageChanged(parseTask?.url, false)
                // Example: a total of 500 with 450 visible leaves 50, which is within 60, so the
                // page loads. While reportedTotal is still -1 the first test is always true, as
                // the visible count is never negative.
                if (getVisibleCount() >= reportedTotal
                    || reportedTotal - getVisibleCount() <= 60
                    || delayCounter > 0
                ) {
                    if (delayCounter > 0) {
                        delayCounter--
                    }
                } else {
                    // The request's return value reaches the prompt as adPreloaded.
                    val adPreloaded = ParseAdHelper.getInstance().request(0L, this)
                    // The gap shown is capped at 600. A total of 1000 with 100 visible gives
                    // min(900, 600) = 600.
                    val remaining = minOf(reportedTotal - getVisibleCount(), 600)
                    view?.confirmLoadMore(title, reportedTotal, remaining, adPreloaded)
                    return
                }
            }
        } else if ("ptt_gossiping" == parseType
            || "ptt_sex" == parseType
            || "ptt_beauty" == parseType
        ) {
            // These PTT boards need the stored over-18 agreement; without it the task stays
            // unstarted until acceptOver18 runs.
            val over18 = IdPref.getIns().getBoolean("key_ptt_18_agree", false)
            if (!over18) {
                view?.confirmPtt()
                return
            }
            parseTask?.putString("cookie", "over18=1")
        }
        parseTask?.start()
    }

    override fun onFiltered(success: Boolean, result: MutableList<MediaItem>?, id: Long) {
        if (released) return
        // Only the current filter task's reply counts. On failure the original list itself is
        // shown, and either way the status becomes PARSEOK, which redraws.
        if (filterTask != null && id == filterTask?.getId()) {
            filterTask = null
            filterDone = success
            filteredItems = if (success) result else originalItems
            setParseStatus(ParseStatus.PARSEOK, null)
        }
    }

    override fun onDownloadProgress(progress: Int, id: Long) {
        if (released) return
        if (downloadTask?.getId() == id) {
            view?.updateDownloadProgress(progress)
        }
    }

    fun deleteFavorite() {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(sourceType)) return
        val task = FavoriteDbTask(this, FavoriteDbTask.FavoriteOperation.DELETE_SINGLE)
        task.setQueryParams(sourceType, url, null)
        task.execute()
    }

    fun updateFavoriteQueryTime(record: RecordStore.HistoryRecord?) {
        // Only instagram_id records with a non-negative id get their query time set, stamped with
        // the current time.
        if (record == null || record.getId() < 0) return
        if (record.getType() != "instagram_id") return
        val task = FavoriteDbTask(this, FavoriteDbTask.FavoriteOperation.UPDATE_FAVORITE_QUERY_TIME)
        task.setUpdateParams(
            record.getId(),
            record.getTitle(),
            record.getData(),
            record.getType(),
            System.currentTimeMillis()
        )
        task.execute()
    }

    fun updateUrl(url: String) {
        this.url = stripScheme(url)
        view?.showUrl(this.url)
    }

    /**
     * A FINISHED status is kept, so setResumed can still report it.
     */
    fun cancelDownload() {
        downloadTask?.cancel()
        downloadTask = null
        if (downloadStatus == DownloadStatus.DOWNLOADING) {
            downloadStatus = DownloadStatus.NOTDOWNLOAD
        }
    }

    fun cancelFilter() {
        filterTask?.let {
            it.cancel()
            filterTask = null
        }
    }

    fun cancelParse() {
        parseTask?.let {
            it.cancel()
            parseTask = null
        }
    }

    /**
     * Lists are reset and PASESEFAILED reported only when a parse or filter task was held; with
     * none held the screen is left as it is.
     */
    fun cancelAll() {
        var isBusy = false
        if (parseTask != null) isBusy = true
        if (filterTask != null) isBusy = true
        cancelParse()
        cancelFilter()
        if (isBusy) {
            originalItems = ArrayList()
            filteredItems = ArrayList()
            filterDone = false
            setParseStatus(ParseStatus.PASESEFAILED, null)
        }
    }

    /**
     * More is loaded when scrolling comes to rest with the last row visible. This applies only
     * after a result has set nextPageKey, and only below 4000 items.
     */
    fun onScroll(scrollState: Int, itemCount: Int, lastVisiblePosition: Int) {
        if (nextPageKey != null) {
            val size = originalItems?.size ?: 0
            // Example: with 30 rows, last visible position 29 and a fling that comes to rest,
            // startParse(false) runs; a further idle event without scrolling does not repeat it.
            if (scrollState == SCROLL_STATE_IDLE && lastScrollState != SCROLL_STATE_IDLE && size < 4000 && lastVisiblePosition >= itemCount - 1) {
                startParse(false)
            }
        }
        lastScrollState = scrollState
    }

    fun fixPttUrl(input: String?): String? {
        if (input != null) {
            if (input.startsWith("http://www.ptt.cc/bbs")) {
                return input.replaceFirst("http://www.ptt.cc/bbs", "https://www.ptt.cc/bbs")
            } else if (input.startsWith("https://moptt.tw/p/")) {
                val mainUrl = input.replaceFirst("https://moptt.tw/p/", "")
                    .replaceFirst(".", "/") + ".html"
                return "https://www.ptt.cc/bbs/$mainUrl"
            }
        }
        return input
    }

    fun startFilter() {
        Log.d(TAG, "start filterImage")
        // A running filter or an empty parse result stops the start; PARSEOK is then reported with
        // filterDone false, which redraws the current lists.
        if (filterTask != null) {
            Log.e(TAG, "filterImageTask != null, can't start filter image")
            filterDone = false
            setParseStatus(ParseStatus.PARSEOK, null)
            return
        }
        if ((originalItems?.size ?: 0) == 0) {
            Log.e(TAG, "OriginalImageItemList is empty")
            filterDone = false
            setParseStatus(ParseStatus.PARSEOK, null)
            return
        }
        // Otherwise the status goes to PARSING and the result arrives in onFiltered.
        if (ParseStatus.PARSING != parseStatus) {
            setParseStatus(ParseStatus.PARSING, null)
        }
        filterTask = FilterTask.ImageFilter(this, originalItems, url)
        filterTask?.start()
    }

    fun parseKeyword(): String? {
        // For ptt_beauty titles the text after the first "]" is kept, cut at its first space.
        // Example: "[tag] word more" has "]" at index 4, keeps "word more", then "word".
        var keyword: String? = if ("ptt_beauty" == sourceType) {
            val bracketIndex = title?.indexOf("]") ?: -1
            val titleLength = title?.length ?: 0
            var cleaned = if (bracketIndex != -1 && bracketIndex < titleLength - 1) {
                title?.substring(bracketIndex + 1)?.trim()
            } else {
                title?.trim()
            }
            val spaceIndex = cleaned?.indexOf(" ") ?: -1
            if (spaceIndex != -1) {
                cleaned = cleaned?.substring(0, spaceIndex)
            }
            cleaned
        } else {
            title?.trim()
        }
        // The 10-character cut comes before "#" is removed, so the result can be shorter than 10
        // characters.
        if ((keyword?.length ?: 0) > 10) {
            keyword = keyword?.substring(0, 10)
        }
        return keyword?.replace("#", "")?.trim()
    }

    /**
     * Inserts and deletes re-query so the favorite state stays current. A query reply shows the
     * star on only when its first record matches the current url and source type; otherwise off.
     */
    override fun onFavoriteResult(
        success: Boolean,
        records: List<RecordStore.HistoryRecord>?,
        operation: FavoriteDbTask.FavoriteOperation?,
        id: Long,
        data: Bundle?
    ) {
        if (released) return
        if (FavoriteDbTask.FavoriteOperation.INSERT == operation) {
            queryFavorite(false)
            if (success) {
                view?.showFavoriteAdded()
            }
        } else if (FavoriteDbTask.FavoriteOperation.QUERY_SINGLE == operation) {
            if (records != null && records.isNotEmpty()) {
                val first = records[0]
                val matches = first.getData() == url
                        && first.getType() == sourceType
                if (matches) {
                    view?.showFavorite(success)
                    if (success && data != null && data.containsKey("update_query")) {
                        updateFavoriteQueryTime(first)
                    }
                    return
                }
            }
            view?.showFavorite(false)
        } else if (FavoriteDbTask.FavoriteOperation.DELETE_SINGLE == operation) {
            queryFavorite(false)
        }
    }

    /**
     * A result where isContinuation() is false replaces everything: both lists are cleared, and title,
     * folderName and reportedTotal are taken from it. When isContinuation() is true, its items are appended
     * to originalItems.
     */
    override fun onResult(success: Boolean, parseImageResult: MediaBatch, errorCode: String) {
        if (released) return
        // Results from any task other than the current one are ignored; with no task held, the id
        // compared is -99.
        if (parseImageResult.matchesId(parseTask?.id ?: -99L)) {
            Handler(Looper.getMainLooper()).post {
                preloadAds()
            }
            // Cleared on every matched result and set again only for first pages, so after a
            // continuation it stays null.
            folderName = null
            if (!parseImageResult.isContinuation()) {
                // A post with a title uses that title as folder name; other tasks use their
                // directory.
                if (parseTask is PostFetchTask && !TextUtils.isEmpty(parseImageResult.getTitle())) {
                    folderName = parseImageResult.getTitle()
                    AnalyticsTracker.getInstance().logParse(
                        parseTask?.parseType,
                        parseImageResult.getTitle()
                    )
                } else {
                    folderName = parseTask?.directory
                    AnalyticsTracker.getInstance().logParse(
                        parseTask?.parseType,
                        parseTask?.directory
                    )
                }
                // The first page's position is kept as the total that gates Instagram
                // continuations in startParse.
                reportedTotal = parseImageResult.getPosition()
            }
            val parseType = parseTask?.parseType
            // Clearing the task here lets startParse create the next page's task.
            parseTask = null
            nextPageKey = parseImageResult.getNextPageKey()
            if (!parseImageResult.isContinuation()) {
                originalItems?.clear()
                filteredItems?.clear()
            }
            if (!parseImageResult.isContinuation()) {
                title = parseImageResult.getTitle()
                view?.showTitle(title)
            }
            if (success) {
                // A successful first page queries the favorite with the update flag, so a saved
                // profile gets its query time refreshed.
                if (!parseImageResult.isContinuation()) queryFavorite(true)
                if (parseImageResult.items != null) {
                    if (!parseImageResult.isContinuation()) {
                        // A first page takes over the result's list; when the task was finished at
                        // creation and filtering is on, the filter runs and PARSEOK comes later
                        // from onFiltered.
                        originalItems = parseImageResult.items
                        if (useFiltered && parseFinished) {
                            startFilter()
                            return
                        }
                        filteredItems = parseImageResult.items
                    } else {
                        originalItems?.addAll(parseImageResult.items)
                    }
                }
                // The type and item count feed the quota check in setParseStatus.
                setParseStatus(ParseStatus.PARSEOK, Bundle().apply {
                    putString("key_parse_type", parseType)
                    putInt("key_parse_item_count", parseImageResult.items?.size ?: 0)
                })
                return
            }
            // A failed parse reports zero items along with the error code, so an Instagram id
            // failure also reaches the quota check.
            setParseStatus(ParseStatus.PASESEFAILED, Bundle().apply {
                putString("key_parse_type", parseType)
                putString("key_parse_error_code", errorCode)
                putInt("key_parse_item_count", 0)
            })
        }
    }

    /**
     * A selected video is replaced by its variants.
     */
    fun collectSelectedItems(): List<MediaItem> {
        val result = ArrayList<MediaItem>()
        // Reads the list in use, so hidden items that are selected in originalItems are left out
        // while useFiltered is on.
        val source = if (useFiltered) filteredItems else originalItems
        source?.forEach { imageItem ->
            if (imageItem.isSelected()) {
                if (imageItem is MediaItem.VideoItem) {
                    result.addAll(imageItem.expandVariants())
                } else {
                    result.add(imageItem)
                }
            }
        }
        return result
    }

    fun getSourceType(): String? = sourceType

    /**
     * A profile's downloads go on in its folder; other sources get a new folder when it exists.
     */
    fun shouldRenameFolder(): Boolean = "instagram_id" != sourceType

    fun getUrl(): String? = url

    fun isReleased(): Boolean = released

    fun isSortByName(): Boolean = sortByName

    fun isSortable(): Boolean = sortable

    /**
     * Returns 0 before any refresh and after release.
     */
    fun getVisibleCount(): Int = visibleItems?.size ?: 0

    fun getFolderName(): String? = folderName

    fun getGridCount(): Int = gridCount

    fun getParseTask(): Download? = parseTask

    fun getSelectedCount(): Int = selectedCount

    override fun onTaskDone(adHelper: TaskScheduler) {
    }

    companion object {
        private val TAG = ImageListPresenter::class.java.simpleName
        /**
         * Read once, when the companion is first used.
         */
        private val IMAGE_LIMIT = AppConfig.getInstance().getImageLimit()

        // Drops any text in front of the first "http://" (or else "https://") in the input.
        private fun stripScheme(input: String): String {
            if (input.isEmpty()) return input
            val httpIndex = input.indexOf("http://")
            if (httpIndex > 0) {
                return input.substring(httpIndex)
            }
            var result = input
            val httpsIndex = input.indexOf("https://")
            if (httpsIndex > 0) {
                result = input.substring(httpsIndex)
            }
            return result
        }

        private fun preloadAds() {
            DownloadAdPreloader.getInstance().maybeStart()
            DownloadAdManager.getInstance().maybeStart()
        }

        private fun preloadAdsLater() {
            DownloadAdPreloader.getInstance().maybeStart()
            DownloadAdManager.getInstance().maybeStart()
        }

        private fun preloadDownloadAd() {
            DownloadAdManager.getInstance().maybeStart()
        }

        private fun preloadParseAd() {
            ParseAdManager.getInstance().maybeStart()
        }

        private fun preloadParseHelperAd() {
            ParseAdHelper.getInstance().maybeStart()
        }
    }

    /**
     * UNPARSE is the starting state and is recorded without a redraw; PASESEFAILED is set for
     * failed parses and by cancelAll.
     */
    enum class ParseStatus {
        UNPARSE,
        PARSING,
        PARSEOK,
        PASESEFAILED
    }

    /**
     * FINISHED lasts only until the result is shown to a resumed view.
     */
    enum class DownloadStatus {
        NOTDOWNLOAD,
        DOWNLOADING,
        FINISHED
    }
}
