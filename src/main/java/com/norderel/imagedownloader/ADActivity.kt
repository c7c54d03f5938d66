/*
 * Shows a loading screen while an ad of the type given in the launching intent is fetched,
 * defaulting to the download type when no type is given. It starts a request on the matching
 * singleton with itself as the callback. When onTaskReady delivers a task, the handler for the
 * current type stores it in that type's manager, opens NativeADActivity and finishes. When
 * onTaskDone arrives with no task, the activity just closes. If the activity is already finishing,
 * a delivered task is still stored but no screen is opened.
 */
package com.norderel.imagedownloader

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import ads.DownloadAdPreloader
import ads.ParseAdHelper
import ads.ParseAdManager
import app.loader.Task
import app.loader.TaskCallback
import app.loader.TaskScheduler

// Loads an ad of the requested type and hands it over to NativeADActivity.
class ADActivity : Activity(), TaskCallback {

    companion object {

        /**
         * Key of the intent extra that onCreate reads into adType.
         */
        private const val ARG_AD_TYPE = "ad_type"
    }

    /**
     * Chosen once in onCreate, then read by both callbacks to pick which handler and manager
     * receive the result.
     */
    var adType = "ad_type_download"

    /**
     * Passes null to the handler for the current type, which closes the screen; an unknown type
     * does nothing here.
     */
    override fun onTaskDone(adHelper: TaskScheduler) {
        when (adType) {
            "ad_type_download" -> handleDownloadAd(null)
            "ad_type_parsing" -> handleParsingAd(null)
            "ad_type_parsing_reward" -> handleParsingRewardAd(null)
        }
    }

    override fun onTaskReady(adHelper: TaskScheduler, ad: Task) {
        when (adType) {
            "ad_type_parsing_reward" -> handleParsingRewardAd(ad)
            "ad_type_download" -> handleDownloadAd(ad)
            "ad_type_parsing" -> handleParsingAd(ad)
            else -> {
                ad.destroy()
                finish()
            }
        }
    }

    /**
     * Each branch stores a non-null task in DownloadAdPreloader; only an activity that is not
     * finishing goes on to open the next screen, or closes when the task is null.
     */
    fun handleDownloadAd(ad: Task?) {
        if (isFinishing) {
            ad?.let { DownloadAdPreloader.getInstance().addTask(it) }
        } else {
            if (ad != null) {
                DownloadAdPreloader.getInstance().addTask(ad)
                if (!isFinishing) {
                    openNativeAd()
                }
            } else {
                if (!isFinishing) {
                    finish()
                }
            }
        }
    }

    /**
     * Same flow as handleDownloadAd, but tasks go to ParseAdManager.
     */
    fun handleParsingAd(ad: Task?) {
        if (isFinishing) {
            ad?.let { ParseAdManager.getInstance().addTask(it) }
        } else {
            if (ad != null) {
                ParseAdManager.getInstance().addTask(ad)
                if (!isFinishing) {
                    openNativeAd()
                }
            } else {
                if (!isFinishing) {
                    finish()
                }
            }
        }
    }

    /**
     * Same flow as handleDownloadAd, but tasks go to ParseAdHelper.
     */
    fun handleParsingRewardAd(ad: Task?) {
        if (isFinishing) {
            ad?.let { ParseAdHelper.getInstance().addTask(it) }
        } else {
            if (ad != null) {
                ParseAdHelper.getInstance().addTask(ad)
                if (!isFinishing) {
                    openNativeAd()
                }
            } else {
                if (!isFinishing) {
                    finish()
                }
            }
        }
    }

    fun openNativeAd() {
        // The same adType is passed on, and overridePendingTransition(0, 0) turns off the switch
        // animation.
        NativeADActivity.launch(this, adType)
        overridePendingTransition(0, 0)
        if (!isFinishing) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // orEmpty turns a missing extra into "", which the check below replaces, so an intent
        // without the extra ends up calling requestDownloadAd.
        intent?.let { adType = it.getStringExtra(ARG_AD_TYPE).orEmpty() }
        if (TextUtils.isEmpty(adType)) {
            adType = "ad_type_download"
        }
        // Only the download and parsing types start a request; any other value closes the screen
        // at once.
        when (adType) {
            "ad_type_download" -> requestDownloadAd()
            "ad_type_parsing" -> requestParsingAd()
            else -> finish()
        }
    }

    fun requestDownloadAd() {
        // This activity is the callback, so the result comes back through onTaskReady or
        // onTaskDone.
        DownloadAdPreloader.getInstance().request(0, this)
    }

    fun requestParsingAd() {
        ParseAdManager.getInstance().request(0, this)
    }

    override fun onBackPressed() {
        // Back is ignored while the ad is loading.
    }
}
