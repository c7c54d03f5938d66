/*
 * Shows the screen after a download finishes: a message, up to three preview images of the saved
 * folder, and either an ad or a plain OK button. onCreate reads the intent and, when an ad is
 * wanted, asks DownloadAdManager for one. The manager answers through onTaskReady or onTaskDone,
 * and both paths end in refreshAdVisibility, which chooses the layout from the type of currentAd.
 * The task held in currentAd gets pause and resume forwarded and is destroyed in onDestroy. Every
 * exit goes through finish, which reports RESULT_OK.
 */
package com.norderel.imagedownloader.utils.ad

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.Fragment
import ads.NativeAdWrapper
import app.loader.Task
import app.loader.TaskCallback
import app.loader.TaskProgressListener
import app.loader.TaskScheduler
import app.loader.NativeTask
import app.loader.ViewTask
import app.ui.binding.DownloadResultBinding
import com.norderel.imagedownloader.R
import com.norderel.imagedownloader.ViewerActivity
import launch.ActivityLauncher
import ads.DownloadAdManager
import config.AppConfig
import preview.FolderPreviewLoader

class DownloadResultActivity : Activity(), View.OnClickListener, TaskCallback, TaskProgressListener {
    companion object {
        @JvmField
        val tag = DownloadResultActivity::class.java.simpleName

        /**
         * Extras are added only when non-empty, so handleIntent reads null for a missing title or
         * folder. The result returns to the fragment under the given request code. No show_ad
         * extra is set here, so screens opened this way always request an ad.
         */
        @JvmStatic
        fun launch(context: Context, fragment: Fragment, title : String?, folder : String?, code : Int) {
            val intent = Intent(context, DownloadResultActivity::class.java)
            if (!TextUtils.isEmpty(title)) intent.putExtra("title", title)
            if (!TextUtils.isEmpty(folder)) intent.putExtra("folder", folder)
            ActivityLauncher.startForResult(fragment, intent, code)
        }
    }

    private var folderPath : String? = null
    private var showAd = false
    private lateinit var binding: DownloadResultBinding

    /**
     * If the screen is already closing, the ready task goes to DownloadAdManager.addTask instead
     * of being shown.
     */
    override fun onTaskReady(adHelper: TaskScheduler, ad: Task) {
        if (isFinishing) {
            DownloadAdManager.getInstance().addTask(ad)
            return
        }
        currentAd = ad
        refreshAdVisibility()
    }

    /**
     * Clearing currentAd first makes refreshAdVisibility take the no-ad branch and show the OK
     * button.
     */
    override fun onTaskDone(adHelper: TaskScheduler) {
        if (isFinishing) return
        currentAd = null
        refreshAdVisibility()
    }

    override fun onTaskStart(ad: Task) {
    }

    override fun onTaskEnd(ad: Task) {
    }

    override fun onTaskUpdate(ad: Task) {
    }

    /**
     * Set by onTaskReady and cleared by onTaskDone.
     */
    private var currentAd : Task? = null

    /**
     * 原生广告单独绑定方法
     * @param nativeAd 原生广告实例
     */
    private fun bindAdView(nativeAd: NativeAdWrapper) {
        // 创建一个adOptionsView并塞到广告选项容器里
        val adOptionsView = nativeAd.createAdOptionsView(this, binding.resultAdContainer)
        // Clearing the option container first stops a second bind from stacking another options
        // view.
        binding.resultAdOption.removeAllViews()
        binding.resultAdOption.addView(adOptionsView, 0)

        // 填充标签、标题、正文等区域
        val feedTag = nativeAd.sponsoredText.let{
            // A null or empty sponsored text falls back to the label "AD".
            if (TextUtils.isEmpty(it)) "AD" else it
        }
        binding.resultAdTv.text = feedTag
        binding.resultAdSponsored.text = nativeAd.socialContext
        binding.resultAdAction.text = nativeAd.callToAction
        binding.resultAdTitle.text = nativeAd.advertiserName
        binding.resultAdContent.text = nativeAd.bodyText

        // 给区域注册可点击的View响应广告的点击事件
        val clickableViews = ArrayList<View>().also {
            it.add(binding.resultAdTitle)
            it.add(binding.resultAdContent)
            it.add(binding.resultAdIcon)
            it.add(binding.resultAdAction)
        }
        // The icon view is passed on its own, and the last argument holds the four views that
        // respond to clicks: title, body, icon and action button.
        nativeAd.registerView(binding.resultAdContainer, binding.resultAdIcon, null, clickableViews)
    }

    private fun setupClickListeners() {
        // Looked up by id rather than through the binding; the ?. call skips it when no such view
        // exists.
        findViewById<View>(R.id.id_result_image_container)?.visibility = View.VISIBLE
        binding.imageMoreText.setOnClickListener(this)
        binding.okContainer.setOnClickListener(this)
        binding.closeButton.setOnClickListener(this)
    }

    private fun startCountdown() {
        if (isFinishing) return
        // The configured countdown is multiplied by 1000 before the request, so a countdown of 3
        // passes 3000, with this activity as the callback.
        val countdown = AppConfig.getInstance().countdown
        DownloadAdManager.getInstance().request(1000 * countdown.toLong(), this)
    }

    /**
     * A null intent closes the screen at once. Otherwise the title extra is rendered as HTML, and
     * the fixed download-done title is always set.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null) {
            finish()
            return
        }
        val title = intent.getStringExtra("title")
        if (!TextUtils.isEmpty(title)){
            // Android N and later take a mode flag; older versions only have the one-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                binding.messageText.text = Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY)
            } else {
                binding.messageText.text = Html.fromHtml(title)
            }
        }
        binding.titleText.text = getString(R.string.id_download_ok_title)

        folderPath = intent.getStringExtra("folder")
        folderPath?.let { FolderPreviewLoader(this, it).start() }

        // Defaults to true when the extra is absent.
        showAd = intent.getBooleanExtra("show_ad", true)
    }

    /**
     * Because RESULT_OK is set here, every exit, including the null-intent case and the More
     * button, reports OK to the caller.
     */
    override fun finish() {
        setResult(RESULT_OK)
        super.finish()
    }

    /**
     * Back is ignored, so the screen closes only through the OK, close or More views.
     */
    override fun onBackPressed() {}

    override fun onClick(v: View) {
        if (isFinishing) return
        if (v.id == 0) return

        if (v.id == R.id.id_download_result_ok_container || v.id == R.id.id_download_result_close) {
            finish()
        } else {
            // More opens ViewerActivity on the folder only when a path is known, and closes this
            // screen either way.
            if (v.id == R.id.id_result_image_more_textview) {
                if (!TextUtils.isEmpty(folderPath)) {
                    val intent = Intent(this, ViewerActivity::class.java)
                    intent.putExtra("folder", folderPath)
                    startActivity(intent)
                }
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before setupClickListeners and handleIntent touch its views.
        // handleIntent must run before the showAd check because it sets that flag.
        binding = DownloadResultBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupClickListeners()
        handleIntent(intent)
        if (showAd) {
            startCountdown()
        } else {
            // With no ad requested, currentAd is still null, so this shows the OK button.
            refreshAdVisibility()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        binding.okContainer.setOnClickListener(null)
        binding.imageMoreText.setOnClickListener(null)
        releaseAds()
    }

    /**
     * Pause and resume are forwarded only when the current task is a ViewTask.
     */
    override fun onPause() {
        super.onPause()
        (currentAd as? ViewTask)?.onPause()
    }

    override fun onResume() {
        super.onResume()
        (currentAd as? ViewTask)?.onResume()
    }

    /**
     * Each non-null bitmap fills its slot and reveals the More text. For example, (a, null, c)
     * shows slots one and three. When all three are null, the status text stays visible with the
     * red empty-folder message; otherwise it is hidden.
     */
    fun showPreviewImages(img1 : Bitmap?, img2 : Bitmap?, img3 : Bitmap?) {
        if (img1 != null) {
            binding.image1.setImageBitmap(img1)
            binding.imageMoreText.visibility = View.VISIBLE
            binding.image1Container.visibility = View.VISIBLE
        }
        if (img2 != null) {
            binding.image2.setImageBitmap(img2)
            binding.imageMoreText.visibility = View.VISIBLE
            binding.image2Container.visibility = View.VISIBLE
        }
        if (img3 != null) {
            binding.image3.setImageBitmap(img3)
            binding.imageMoreText.visibility = View.VISIBLE
            binding.image3Container.visibility = View.VISIBLE
        }
        if (img1 == null && img2 == null && img3 == null) {
            binding.imageLoadStatus.setText(R.string.id_result_empty_folder)
            binding.imageLoadStatus.setTextColor(Color.RED)
        } else {
            binding.imageLoadStatus.visibility = View.GONE
        }

    }
    /**
     * Destroys the native icon view and the current task, if any; called from onDestroy.
     */
    private fun releaseAds() {
        binding.resultAdIcon.destroy()
        currentAd?.destroy()
    }

    /**
     * A ViewTask supplies its own view, which is added to the express container. A NativeAdWrapper
     * is filled field by field through bindAdView.
     */
    private fun showAdContent() {
        val task = currentAd
        if (task is ViewTask) {
            task.attach(this)
            binding.nativeExpressAdContainer.visibility = View.VISIBLE
            binding.nativeExpressAdContainer.addView(task.view)
        } else if (task is NativeAdWrapper) {
            task.attach(this)
            binding.resultAdContainer.visibility = View.VISIBLE
            bindAdView(task)
        }
    }

    private fun refreshAdVisibility() {
        if (isFinishing) return
        binding.progressContainer.visibility = View.GONE
        // Anything that is neither NativeTask nor ViewTask is destroyed, and the plain OK button is
        // shown instead.
        if (!isAdLoaded()) {
            currentAd?.destroy()
            binding.okContainer.visibility = View.VISIBLE
            binding.nativeExpressAdContainer.visibility = View.GONE
        } else {
            // When an ad is loaded, the close button is shown in place of the OK button.
            binding.closeButton.visibility = View.VISIBLE
            showAdContent()
        }
    }

    /**
     * True only for NativeTask or ViewTask instances; null gives false.
     */
    private fun isAdLoaded(): Boolean {
        return currentAd is NativeTask || currentAd is ViewTask
    }
}
