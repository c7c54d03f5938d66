/*
 * A confirmation screen whose text depends on the "from" extra. "id_loadmore" shows a title and
 * counts, "ptt" shows a fixed notice with a hint, and any other value closes the screen at once.
 * OK returns RESULT_OK with the has_reward_ad flag, while cancel finishes without setting a
 * result. Views are bound before setupContent fills them, and onDestroy drops the button
 * listeners.
 */
package com.norderel.imagedownloader.utils.ad

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView
import com.norderel.imagedownloader.R

open class ParseConfirmActivity : Activity(), View.OnClickListener {
    companion object
    private var titleView : TextView? = null
    private var messageView : TextView? = null
    private var hintView : TextView? = null

    private var okView : TextView? = null
    private var cancelView : TextView? = null
    private var fromSource : String? = null
    /**
     * Set only on the load-more path, so OK returns false after the ptt notice.
     */
    private var hasRewardAd = false

    private fun bindViews() {
        titleView = findViewById(R.id.id_parse_confirm_title)
        messageView = findViewById(R.id.id_parse_confirm_message)
        hintView = findViewById(R.id.id_parse_confirm_hint)
        okView = findViewById(R.id.id_parse_confirm_ok)
        cancelView = findViewById(R.id.id_parse_confirm_cancel)
        okView?.setOnClickListener(this)
        cancelView?.setOnClickListener(this)
    }

    private fun setupContent(intent: Intent?) {
        if (intent == null) {
            finish()
            return
        }

        fromSource = intent.getStringExtra("from")
        var title : CharSequence?
        val message : String
        when (fromSource) {
            "id_loadmore" -> {
                hasRewardAd = intent.getBooleanExtra("has_reward_ad", false)
                title = intent.getStringExtra("title")
                // A missing or empty title falls back to the app name.
                if (title.isNullOrEmpty()) {
                    title = getString(R.string.id_app_name)
                }
                // Missing counts read as 0. With a total of 20 and a load of 10, both message
                // strings receive "20" and "10", and hasRewardAd picks which message is used.
                val totalCount = intent.getIntExtra("total_count", 0)
                val loadCount = intent.getIntExtra("load_count", 0)
                message = if (hasRewardAd) {
                    getString(R.string.id_loadmore_message, "$totalCount", "$loadCount")
                } else {
                    getString(R.string.id_loadmore_message_no_ad, "$totalCount", "$loadCount")
                }
            }
            "ptt" -> {
                title = "PTT"
                message = getString(R.string.id_18_notify_message)
                // The hint embeds the platform's own Cancel label and is rendered as HTML.
                val hint = getString(R.string.id_18_notify_hint, getString(android.R.string.cancel))
                hintView?.setText(Html.fromHtml(hint))
            }
            else -> {
                finish()
                return
            }
        }
        titleView?.setText(title)
        // The message is parsed as HTML in both branches.
        messageView?.setText(Html.fromHtml(message))
    }

    override fun onClick(view: View?) {
        if (isFinishing) return
        // A null view, or one without an id, is ignored.
        if (view == null || view.id == 0) return
        if (R.id.id_parse_confirm_ok == (view.id)) {
            val intent = Intent()
            intent.putExtra("has_reward_ad", hasRewardAd)
            setResult(RESULT_OK, intent)
            finish()
        } else if (R.id.id_parse_confirm_cancel == (view.id)) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.id_activity_parse_confirm)
        bindViews()
        setupContent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        okView?.setOnClickListener(null)
        okView = null
        cancelView?.setOnClickListener(null)
        cancelView = null
    }

}
