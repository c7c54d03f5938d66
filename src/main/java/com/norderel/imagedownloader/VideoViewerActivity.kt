/*
 * Full-screen player for one video whose address arrives as an intent extra. start checks the
 * context and url before launching. onCreate finishes at once if it cannot build a Uri, and any
 * playback error shows a toast and closes the screen. Lifecycle calls are forwarded to the player:
 * the position is saved on pause, loading state is refreshed on resume, and playback is stopped
 * and released on destroy.
 */
package com.norderel.imagedownloader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import app.ui.binding.VideoViewerBinding
import com.norderel.wiselyui.VideoPlayer
import launch.ActivityLauncher

/**
 * Key shared by start, which writes the url, and onCreate, which reads it.
 */
private const val EXTRA_URL = "url"

class VideoViewerActivity : Activity(), View.OnClickListener, VideoPlayer.PlayErrorCallback {

    private lateinit var binding: VideoViewerBinding

    companion object {
        private val TAG = VideoViewerActivity::class.java.simpleName

        fun start(context: Context?, url: String) {
            if (context == null || TextUtils.isEmpty(url)) return
            val intent = Intent(context, VideoViewerActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            ActivityLauncher.startActivity(context, intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = VideoViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.player.setOnClickListener(this)
        // A missing or empty extra, or a parse that throws, gives null and ends the activity
        // before the player receives a url.
        val url = intent
            ?.getStringExtra(EXTRA_URL)
            ?.takeIf { !it.isNullOrEmpty() }
            ?.let {
                try {
                    Uri.parse(it)
                } catch (e: Exception) {
                    null
                }
            }
        if (url == null) {
            finish()
            return
        }
        binding.player.setPlayErrorCallback(this)
        binding.player.setUrl(url)
    }

    override fun onPlayError() {
        // Ignored once the activity is finishing, so an error during close adds no toast or second
        // finish.
        if (isFinishing) return
        Toast.makeText(this, "Can not play this video", Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onClick(v: View) {
        if (v.id == R.id.viewerVideoPlayer) {
            binding.player.showControllerBriefly()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        binding.player.stopPlayback()
        binding.player.release()
    }

    override fun onPause() {
        super.onPause()
        binding.player.savePosition()
    }

    override fun onResume() {
        super.onResume()
        binding.player.updateLoadingState()
    }
}
