/*
 * Shows one page of the image viewer pager: a single MediaItem either read from local storage
 * (FILE mode) through a ThumbnailTask or fetched over the network (URL mode) through ImageLoader.
 * In URL mode loading runs in two stages when a thumbnail URL exists: the thumbnail result arrives
 * in showThumbnail, which posts loadFullImage, and the full bitmap lands in applyLoadedBitmap. The
 * host sets item, mode, adapter and page key after newInstance, and onResume starts loading only
 * once these are set. Async callbacks and the pager's scroll hooks all check the shared destroyed
 * flag or null views, because they can arrive after onDestroyView has cleared everything.
 */
package app.viewer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.download.MediaItem
import app.folder.ThumbnailTask
import app.folder.ThumbnailTask.BitmapTask
import app.folder.ThumbnailTask.ThumbnailCallback
import app.folder.ThumbnailTask.VideoThumbnailTask
import app.image.DoubleTapListener
import loader.ImageLoaderHelper as ImageLoader
import launch.ActivityLauncher
import app.util.ScreenUtil
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.norderel.imagedownloader.ParseActivityFragment
import com.norderel.imagedownloader.R
import com.norderel.imagedownloader.VideoViewerActivity
import com.norderel.imagedownloader.ViewerActivity
import com.norderel.imagedownloader.ViewerActivity.ImageSource
import com.norderel.utils.ui.CustomFrameLayout
import com.norderel.utils.ui.CustomImageView
import com.norderel.utils.ui.CustomViewPager
import com.norderel.wiselyui.WiselyProgressWheel
import java.io.File
import kotlin.math.max

/**
 * Serves as the page's ThumbnailTask callback, its image loader RequestListener, its click and
 * double-tap handler, and the pager's ScrollControl, which decides whether a horizontal drag pans
 * the image or turns the page.
 */
class ImagePageFragment : Fragment(), ThumbnailCallback,
    RequestListener<Bitmap>, View.OnClickListener, DoubleTapListener, CustomViewPager.ScrollControl {
    private var hostActivity: FragmentActivity? = null
    /**
     * Passed unchanged to ParseActivityFragment.adjustSelectedCount whenever the selection is
     * toggled.
     */
    private var pageKey: String? = null
    private var viewerActivity: ViewerActivity? = null
    var progressWheel: WiselyProgressWheel? = null
    private var imageView: CustomImageView? = null
    private var imageContainer: CustomFrameLayout? = null
    private var filePanel: View? = null
    private var shareButton: ImageView? = null
    private var revertButton: ImageView? = null
    private var selectPanel: LinearLayout? = null
    private var selectCheckBox: CheckBox? = null
    private var selectCountText: TextView? = null
    private var panel: RelativeLayout? = null
    private var videoIcon: ImageView? = null
    /**
     * Bitmap delivered by the FILE-mode task; onDestroyView recycles it only in FILE mode.
     */
    private var currentBitmap: Bitmap? = null
    private var adapter: ViewerPagerAdapter? = null
    var item: MediaItem? = null
    var mode: ImageSource = ImageSource.FILE
    /**
     * Non-null while a FILE-mode task runs. onResume starts no second task while it is set, and
     * onThumbnail accepts a result only when the task id matches this task's id.
     */
    var loader: ThumbnailTask? = null
    var index: Int = 0
    var total: Int = 0
    var destroyed: Boolean = false
    var selectedCount: Int = 0
    /**
     * Takes "none", "loading", "complete" or "failed". onResume reloads unless it is "loading" or
     * "complete", and zooming in requires "complete".
     */
    private var loadState: String = "none"
    /**
     * Stay -1 until a full bitmap arrives; applyZoom passes them to setZoomed.
     */
    private var imageWidth = -1
    private var imageHeight = -1
    private var thumbnailShown: Boolean = false

    // Thumbnail result: shown first, then the full image is loaded
    private val THUMBNAIL_CALLBACK = ThumbnailTarget { res -> showThumbnail(res) }

    /**
     * Full-size bitmap goes to applyLoadedBitmap, which records its dimensions for zooming.
     */
    private val FULL_IMAGE_CALLBACK = ThumbnailTarget { res -> applyLoadedBitmap(res) }

    /**
     * initScreenSize fills the shared companion screenSize only once across all pages. Missing
     * arguments leave index and total at 0, since Bundle.getInt defaults to 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hostActivity = activity
        initScreenSize(hostActivity)
        if (hostActivity is ViewerActivity) {
            viewerActivity = hostActivity as ViewerActivity?
        }
        val arguments = arguments
        if (arguments != null) {
            index = arguments.getInt("index")
            total = arguments.getInt("total")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The page label reads "index / total", for example "3 / 10". The layout must contain the
        // page text view, because the !! throws otherwise.
        val inflate = inflater.inflate(R.layout.id_fragment_viewer, container, false)
        imageView = inflate.findViewById(R.id.id_viewer_imageviewer)
        imageContainer = inflate.findViewById(R.id.id_viewer_image_container)
        val pageText: TextView = inflate.findViewById<TextView>(R.id.id_viewer_page_text)!!
        filePanel = inflate.findViewById(R.id.id_viewer_file_panel)
        shareButton = inflate.findViewById(R.id.id_viewer_page_share)
        revertButton = inflate.findViewById(R.id.id_viewer_page_revert)
        selectPanel = inflate.findViewById(R.id.id_viewer_select_panel)
        selectCheckBox = inflate.findViewById(R.id.id_viewer_item_selectcheckbox)
        panel = inflate.findViewById(R.id.id_viewer_panel)
        selectCountText = inflate.findViewById(R.id.id_viewer_select_count_textview)
        progressWheel = inflate.findViewById(R.id.id_viewer_progress)
        videoIcon = inflate.findViewById(R.id.id_viewer_video_icon)
        imageView?.setDoubleClickListener(this)
        pageText.text = "$index / $total"
        shareButton?.setOnClickListener(this)
        revertButton?.setOnClickListener(this)
        selectPanel?.setOnClickListener(this)
        videoIcon?.setOnClickListener(this)
        return inflate
    }

    /**
     * Cancelling and then nulling loader means a late onThumbnail fails its id check and recycles
     * its bitmap instead of showing it. Only FILE-mode bitmaps are recycled here; URL-mode bitmaps
     * are left alone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        loader?.cancel()
        loader = null
        imageView?.setImageBitmap(null)
        imageView?.setDoubleClickListener(null)
        imageView?.release()
        if (mode == ImageSource.FILE && currentBitmap != null && !currentBitmap!!.isRecycled) {
            currentBitmap!!.recycle()
        }
        currentBitmap = null
        shareButton?.setOnClickListener(null)
        selectPanel?.setOnClickListener(null)
        revertButton?.setOnClickListener(null)
        shareButton = null
        revertButton = null
        filePanel = null
        // destroyed makes the async callbacks (showThumbnail, applyLoadedBitmap, onLoadFailed,
        // onThumbnail, openVideo) return without touching views.
        destroyed = true
        hostActivity = null
        imageView = null
        selectPanel = null
        selectCheckBox = null
        panel = null
        selectCountText = null
        // Unregisters the page that setAdapter registered.
        if (adapter != null) {
            adapter!!.removeFragment(this)
        }
        adapter = null
    }

    /**
     * Runs on every resume, so a page left at "none" or "failed" is retried each time it becomes
     * visible. FILE mode does not set loadState to "loading"; a non-null loader blocks repeats
     * instead.
     */
    override fun onResume() {
        super.onResume()
        if (this.loadState != "complete" && this.loadState != "loading" && loader == null && item != null && hostActivity != null
        ) {
            if (mode == ImageSource.FILE) {
                filePanel?.visibility = View.VISIBLE
                val url = item!!.url
                // The check ignores case, so "clip.MP4" counts as a video. Copying the path into
                // altUrl is what lets a tap open the file in VideoViewerActivity.
                val isVideo = url != null && url.lowercase().endsWith(".mp4")
                if (isVideo) {
                    item!!.altUrl = url
                    videoIcon?.visibility = View.VISIBLE
                    loader = VideoThumbnailTask(
                        hostActivity,
                        item!!.altUrl,
                        System.currentTimeMillis(),
                        this
                    )
                } else {
                    videoIcon?.visibility = View.GONE
                    loader = BitmapTask(
                        hostActivity,
                        item!!.url,
                        System.currentTimeMillis(),
                        this
                    )
                }
                loader?.start()
            } else if (mode == ImageSource.URL) {
                selectPanel?.visibility = View.VISIBLE
                setSelectCount(selectedCount)
                setSelected(item!!.isSelected)
                videoIcon?.visibility = if (TextUtils.isEmpty(item!!.altUrl)) View.GONE else View.VISIBLE
                loadState = "loading"
                // With a thumbnail URL, loading has two stages: the thumbnail through
                // THUMBNAIL_CALLBACK, then the full image through FULL_IMAGE_CALLBACK.
                if (!TextUtils.isEmpty(item!!.thumbUrl)) {
                    loadThumbnail()
                } else {
                    loadFullImage()
                }
            } else {
                // Any mode other than FILE or URL shows only the error icon.
                imageView?.setImageResource(R.drawable.id_icon_error)
            }
        }
    }

    /**
     * Leaves zoom after a configuration change; applyZoom(false) also re-reads the container size,
     * which has usually changed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyZoom(false)
    }

    /**
     * With count 3, the adapter's count becomes 3. With -1 and an adapter holding 4, the 4 is
     * written back. Without an adapter nothing is stored.
     */
    fun updateSelectedCount(count: Int) {
        // A negative count re-applies the adapter's current count.
        val newCount =
            if (count < 0 && adapter != null) adapter!!.selectedCount
            else if (count < 0) 0 else count
        if (adapter != null) {
            adapter!!.selectedCount = newCount
        }
    }

    /**
     * Must pair with onDestroyView, which removes this page from the same adapter.
     */
    fun setAdapter(adapter: ViewerPagerAdapter) {
        this.adapter = adapter
        adapter.addFragment(this)
    }

    fun setPageKey(key: String?) {
        pageKey = key
    }

    /**
     * Acts only in URL mode and only between onCreate and onDestroyView, while hostActivity is
     * set. A selected page gets the highlight border drawable, and an unselected one gets the
     * plain viewer background color.
     */
    fun setSelected(selected: Boolean) {
        if (hostActivity == null) {
            return
        }
        if (mode == ImageSource.URL) {
            item?.isSelected = selected
            selectCheckBox?.isChecked = selected
            if (selected) {
                if (hostActivity is Context) {
                    panel?.background = ContextCompat.getDrawable(
                        hostActivity as Context,
                        R.drawable.id_bg_border_fill_highlight_viewer
                    )
                }
            } else if (hostActivity is Context) {
                panel?.setBackgroundColor(
                    ContextCompat.getColor(
                        hostActivity as Context,
                        R.color.id_viewer_background
                    )
                )
            }
        }
    }

    /**
     * Keeps the count in selectedCount so that onResume can show it again after the views are
     * recreated.
     */
    fun setSelectCount(count: Int) {
        selectedCount = count
        selectCountText?.text = "($count)"
    }

    /**
     * An item with a null or empty url makes every button on the page inert.
     */
    override fun onClick(view: View?) {
        if (destroyed || item == null || view == null || item!!.url.isNullOrEmpty()) {
            return
        }
        when (view.id) {
            // In URL mode a tap toggles selection and syncs the count with the adapter. In FILE
            // mode it opens the video player, but only for items whose altUrl was set, which
            // onResume does for .mp4 files.
            R.id.id_viewer_imageviewer, R.id.id_viewer_select_panel -> if (mode == ImageSource.URL) {
                setSelected(!item!!.isSelected)
                updateSelectedCount(ParseActivityFragment.adjustSelectedCount(pageKey, item))
            } else if (mode == ImageSource.FILE && activity != null) {
                if (item!!.altUrl != null) {
                    VideoViewerActivity.start(
                        context,
                        "file://" + item!!.altUrl
                    )
                }
            }

            // Reloading is delegated entirely to the hosting ViewerActivity.
            R.id.id_viewer_page_revert -> viewerActivity?.startLoader()
            R.id.id_viewer_page_share -> {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "image/*"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (hostActivity == null) {
                        return
                    }
                    val uriForFile = FileProvider.getUriForFile(
                        hostActivity!!,
                        context
                            ?.applicationContext?.packageName + ".fileprovider",
                        File(item!!.url)
                    )
                    // The receiving app may read the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.putExtra(Intent.EXTRA_STREAM, uriForFile)
                    ActivityLauncher.launch(hostActivity, intent)
                } else {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(item!!.url)))
                    ActivityLauncher.launch(hostActivity, intent)
                }
            }

            // In URL mode, an altUrl ending in ".mp4" or containing "mp4?" (for example
            // "v.mp4?sig=1") opens the player directly. Any other altUrl shows the loading
            // indicator and hands this fragment to GetVideoUrlTask to resolve it.
            R.id.id_viewer_video_icon -> if (mode == ImageSource.URL) {
                val altUrl = item?.altUrl
                if (altUrl.isNullOrEmpty()) {
                    return
                }
                val lowerCase = altUrl.lowercase()
                if (lowerCase.contains("mp4?") || lowerCase.endsWith(".mp4")) {
                    VideoViewerActivity.start(activity, altUrl)
                } else if (activity is ViewerActivity) {
                    (activity as ViewerActivity).showLoading(true)
                    GetVideoUrlTask(this, lifecycleScope, altUrl).start()
                }
            } else if (mode == ImageSource.FILE && activity != null) {
                if (item!!.altUrl != null) {
                    VideoViewerActivity.start(
                        context,
                        "file://" + item!!.altUrl
                    )
                }
            }
        }
    }

    /**
     * The thumbnail uses item.requestHeaders, whereas loadFullImage builds headers with
     * buildHeaders().
     */
    fun loadThumbnail() {
        loadImage(
            item?.thumbUrl,
            item?.requestHeaders,
            THUMBNAIL_CALLBACK
        )
    }

    /**
     * Returning false in every branch leaves Glide to pass the failure on to the target as well.
     */
    override fun onLoadFailed(
        e: GlideException?,
        model: Any,
        target: Target<Bitmap>,
        isFirstResource: Boolean
    ): Boolean {
        if (destroyed || item == null) {
            return false
        }
        progressWheel?.visibility = View.GONE
        var failedUrl: String? = null
        if (model is GlideUrl) {
            failedUrl = model.toStringUrl()
        }
        // Thumbnail failed: fall back to the full image
        if (failedUrl != null &&
            failedUrl == item?.thumbUrl &&
            failedUrl != item?.url
        ) {
            thumbnailShown = false
            Handler(Looper.getMainLooper()).post { loadFullImage() }
            return false
        }
        // When a thumbnail is already on screen it stays, and only loadState records the failure.
        if (!thumbnailShown) {
            imageView?.setImageResource(R.drawable.id_icon_error)
        }
        loadState = "failed"
        return false
    }

    /**
     * The destroyed check matters because this method runs from posted Runnables that can fire
     * after onDestroyView.
     */
    fun loadFullImage() {
        if (destroyed) return
        loadImage(
            item?.url,
            item?.buildHeaders(),
            FULL_IMAGE_CALLBACK
        )
    }

    /**
     * Passes the shared screenSize as both width and height, with this fragment as the request
     * listener.
     */
    fun loadImage(url: String?, headers: Map<String, String>?, thumbnailTarget: ThumbnailTarget) {
        progressWheel?.visibility = View.VISIBLE
        ImageLoader.load(this, url, headers, screenSize, screenSize, thumbnailTarget, this)
    }

    /**
     * A null imageView here means the view is gone, so it records "failed" and lets a later
     * onResume try again.
     */
    private fun showThumbnail(bitmap: Bitmap) {
        if (destroyed || item == null) {
            return
        }
        progressWheel?.visibility = View.GONE
        if (imageView != null) {
            // thumbnailShown marks that a thumbnail is on screen. If the full image then fails,
            // onLoadFailed keeps the thumbnail instead of showing the error icon.
            thumbnailShown = true
            imageView!!.setImageBitmap(bitmap)
            Handler(Looper.getMainLooper()).post { loadFullImage() }
            return
        }
        loadState = "failed"
    }

    /**
     * Setting "complete" stops onResume from reloading and allows zooming in.
     */
    private fun applyLoadedBitmap(bitmap: Bitmap) {
        if (destroyed || item == null) {
            return
        }
        progressWheel?.visibility = View.GONE
        if (imageView != null) {
            imageView!!.setImageBitmap(bitmap)
            imageWidth = bitmap.width
            imageHeight = bitmap.height
            loadState = "complete"
            return
        }
        loadState = "failed"
    }

    /**
     * Returning false leaves the resource to reach the target, and so the ThumbnailTarget
     * callbacks.
     */
    override fun onResourceReady(
        resource: Bitmap,
        model: Any,
        target: Target<Bitmap>,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        return false
    }

    /**
     * Refreshes the container size first. The pager may start a page swipe only when the image
     * sits at a horizontal edge, and never when imageView is null.
     */
    override fun canStartScroll(): Boolean {
        updateImageSize()
        return imageView?.isAtHorizontalEdge == true
    }

    /**
     * Same size refresh; this reports whether the image view can still pan horizontally for this
     * motion event.
     */
    override fun shouldInterceptMove(motionEvent: MotionEvent): Boolean {
        updateImageSize()
        return imageView?.canDragHorizontally(motionEvent) == true
    }

    /**
     * Zooming in needs the full image loaded and a measured container, while zooming out only
     * needs the measurement. The activity's ads are suppressed or restored only when setZoomed
     * returns true.
     */
    fun applyZoom(zoomed: Boolean) {
        if (destroyed || imageContainer == null || imageView == null) return
        if (zoomed && loadState != "complete") return
        if (!updateImageSize()) return
        if (imageView?.setZoomed(zoomed, imageWidth, imageHeight) == true) {
            viewerActivity?.setAdSuppressed(zoomed)
        }
    }

    /**
     * Toggles zoom: it zooms in unless the image view reports that it is already zoomed.
     */
    override fun onDoubleClick(view: View?) {
        applyZoom(imageView == null || imageView?.isZoomed != true)
    }

    /**
     * Always hides the activity's loading indicator first. A null URL shows the activity's video
     * failure message instead of opening the player.
     */
    fun openVideo(videoUrl: String?) {
        if (destroyed) return
        val activity = activity
        if (activity is ViewerActivity) activity.showLoading(false)
        if (videoUrl != null) {
            VideoViewerActivity.start(activity, videoUrl)
        } else if (activity is ViewerActivity) {
            activity.showVideoLoadFailed()
        }
    }

    /**
     * Any result from a stale task, or one arriving after destroy, is never shown. Its bitmap is
     * recycled and the image cleared. A matching task clears loader even when the bitmap is null,
     * so loadState stays below "complete" and onResume can retry.
     */
    override fun onThumbnail(result: Boolean, bitmap: Bitmap?, taskId: Long) {
        var shown = false
        if (!destroyed && loader != null && loader!!.id == taskId) {
            if (imageView != null && bitmap != null && !bitmap.isRecycled) {
                currentBitmap = bitmap
                imageWidth = bitmap.width
                imageHeight = currentBitmap?.height ?: 0
                imageView?.setImageBitmap(currentBitmap)
                loadState = "complete"
                shown = true
            }
            loader = null
        }
        if (!shown) {
            imageView?.setImageBitmap(null)
            if (bitmap != null && !bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
    }

    /**
     * Returns false before layout, when the container still measures 0 in either dimension.
     * Callers then skip zoom and scroll decisions.
     */
    fun updateImageSize(): Boolean {
        if (imageContainer == null || imageView == null) {
            return false
        }
        val width = imageContainer!!.width
        val height = imageContainer!!.height
        if (width > 0 && height > 0) {
            imageView!!.setContainerSize(width, height)
            return true
        }
        Log.e(TAG, "ch or cw <= 0")
        return false
    }

    companion object {
        private val TAG = ImagePageFragment::class.java.simpleName
        /**
         * Shared by every page and set once, to the larger screen side (1080 by 2340 gives 2340).
         * It stays 0 while the size is unknown and is retried on the next onCreate.
         */
        var screenSize: Int = 0

        private fun initScreenSize(activity: Activity?) {
            if (activity != null && screenSize == 0) {
                val size = ScreenUtil.getSize(activity)
                if (size != null && size.size == 2 && size[0] != 0 && size[1] != 0) {
                    screenSize = max(size[0], size[1])
                }
            }
        }

        /**
         * Storing index and total in the arguments lets the framework restore them when the
         * fragment is recreated, where onCreate reads them back.
         */
        fun newInstance(index: Int, total: Int): ImagePageFragment {
            val fragment = ImagePageFragment()
            val bundle = Bundle()
            bundle.putInt("index", index)
            bundle.putInt("total", total)
            fragment.arguments = bundle
            return fragment
        }
    }
}
