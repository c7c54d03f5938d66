/*
 * Runs a sign-in flow in a WebView and finishes once the web client reports a result. Only one
 * screen lives at a time: a new one finishes the previous through the static instance, and
 * onDestroy clears that field only if it still points at itself. If a cookie is already stored,
 * the screen finishes at once. Otherwise a non-cancelable agreement dialog appears. Its positive
 * button reveals the WebView and loads the login page, while negative or cancel closes the screen.
 */
package com.norderel.imagedownloader.igauth

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.Toast
import app.dialog.AppDialogFragment
import app.dialog.BaseDialogManager
import app.dialog.DefaultDialogBuilder
import app.ui.binding.IgAuthBinding
import com.norderel.imagedownloader.BaseAppCompactActivity
import com.norderel.imagedownloader.R
import web.IgWebViewClient
import config.IdPref

class IGAuthActivity : BaseAppCompactActivity(), IgWebViewClient.AuthCallback,
    AppDialogFragment.DialogListener {

    private var dialogHelper: DefaultDialogBuilder? = null

    /**
     * Called by IgWebViewClient; either outcome shows a toast and closes the screen.
     */
    override fun onAuthResult(authorized: Boolean) {
        if (authorized) {
            Toast.makeText(this@IGAuthActivity, R.string.id_authorized, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this@IGAuthActivity, R.string.id_unauthorized, Toast.LENGTH_SHORT).show()
        }
        this@IGAuthActivity.finish()
    }

    @SuppressLint("SetJavaScriptEnabled")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ins = instance
        if (ins != null) {
            ins.finish()
        }
        instance = this
        binding = IgAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 检测是否已认证
        val cookie = IdPref.getIns().getString(IdPref.KEY_IG_COOKIE, "")
        // Any non-empty stored cookie counts as signed in.
        if (cookie.length > 0) {
            // 已认证，返回
            Toast.makeText(this@IGAuthActivity, R.string.id_authorized, Toast.LENGTH_SHORT).show()
            this@IGAuthActivity.finish()
            return
        }
        // JavaScript and the client are set only on the unauthenticated path, before the dialog
        // lets the page load.
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.setWebViewClient(IgWebViewClient(this))

        dialogHelper = DefaultDialogBuilder(this@IGAuthActivity)
        showLegalDialog()
    }

    public override fun onDestroy() {
        super.onDestroy()
        dialogHelper?.release()
        dialogHelper = null
        // binding is assigned before the early return in onCreate, so it is initialised on every
        // path that reaches here.
        binding.webView.destroy()
        if (instance == this@IGAuthActivity) {
            instance = null
        }
    }

    /**
     * Does nothing when dialogHelper is null, as on the already-signed-in path. Id 301 is what
     * onPositive matches, and the dialog cannot be cancelled, so a button must be chosen.
     */
    fun showLegalDialog() {
        dialogHelper?.let {
            val args = Bundle()
            args.putInt("id", 301)
            args.putString(
                "type",
                BaseDialogManager.getWarningDialogType()
            )
            args.putBoolean("cancelable", false)
            args.putString(
                "title",
                getString(R.string.id_legal_title)
            )
            args.putString(
                "message",
                getString(R.string.id_ig_auth_warning_message)
            )
            args.putString(
                "positive_text",
                getString(R.string.id_legal_agree)
            )
            args.putString(
                "negative_text",
                getString(android.R.string.cancel)
            )
            it.showDialog(args, this)
        }
    }

    override fun onPositive(dialogFragment: AppDialogFragment) {
        if (isFinishing) {
            return
        }

        // Only the agreement dialog's id loads the page; other ids are ignored.
        when (dialogFragment.requestId) {
            301 -> {
                binding.webView.visibility = View.VISIBLE
                binding.webView.loadUrl("https://www.instagram.com/accounts/login/")
            }
        }
    }

    override fun onNegative(dialogFragment: AppDialogFragment) {
        this@IGAuthActivity.finish()
    }

    override fun onCancel(dialogFragment: AppDialogFragment) {
        this@IGAuthActivity.finish()
    }

    /**
     * Closing is handled by onNegative and onCancel, so dismissal alone does nothing.
     */
    override fun onDismiss(dialogFragment: AppDialogFragment) {
    }

    /**
     * Set in onCreate; reading it earlier throws.
     */
    lateinit var binding: IgAuthBinding

    companion object {
        /**
         * The newest screen, held statically so a later one can finish it.
         */
        var instance: IGAuthActivity? = null
    }
}
