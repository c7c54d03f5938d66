/*
 * Shows the about screen: a version label, two labels with clickable HTML links, and an icon that
 * counts quick taps. On the tenth tap, each less than a second after the one before, an input
 * dialog opens showing a four-character code taken from the creation time. If the user enters the
 * last four characters of Md5Hash.md5 of that code, a flag is set in IdPref and the process is
 * killed 2.5 seconds later. dialogBuilder is created in onCreate and released in onDestroy, and it
 * sends button presses back to this activity.
 */
package com.norderel.imagedownloader

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.dialog.AppDialogFragment
import app.dialog.BaseDialogManager
import app.dialog.DefaultDialogBuilder
import app.hash.Md5Hash
import config.IdPref

class AboutActivity : BaseAppCompactActivity(), AppDialogFragment.DialogListener {

    companion object {
        val TAG = AboutActivity::class.java.simpleName
    }

    var versionText: TextView? = null
    var fbLink: TextView? = null
    var privacyLink: TextView? = null
    var iconView: ImageView? = null

    /**
     * Tap counter and time of the last tap in milliseconds, both updated by the icon click
     * listener.
     */
    var tapCount = 0
    var lastTapTime: Long = 0

    var dialogBuilder: DefaultDialogBuilder? = null
    /**
     * Creation time in milliseconds as text; onCreate keeps only its last four digits, so
     * "1700000012345" becomes "2345".
     */
    var code:String = System.currentTimeMillis().toString()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.id_activity_about)
        setupToolbar()
        if (code.length > 4) {
            code = code.substring(code.length -4, code.length)
        }
        versionText = findViewById<TextView>(R.id.id_about_version_text)
        fbLink = findViewById<TextView>(R.id.id_about_fb_link)
        privacyLink = findViewById<TextView>(R.id.id_about_privacy_link)
        iconView = findViewById<ImageView>(R.id.id_about_icon_view)

        versionText?.text = "1723.5.20221.0602.1"
        val fbtext = String.format("<a href=\"https://www.facebook.com/exampleapppage/\">%s</a>",
                getString(R.string.id_about_fb))
        val privacyText = String.format("<a href=\"https://docs.example/privacy.html\">%s</a>",
                getString(R.string.id_about_privacy))
        // From API 24 on, the overload that takes flags is used; older releases use the
        // one-argument form.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            fbLink?.text = Html.fromHtml(fbtext, Html.FROM_HTML_MODE_LEGACY)
            privacyLink?.text = Html.fromHtml(privacyText, Html.FROM_HTML_MODE_LEGACY)
        } else {
            fbLink?.text = Html.fromHtml(fbtext)
            privacyLink?.text = Html.fromHtml(privacyText)
        }
        // LinkMovementMethod makes the anchors in the spanned text open when tapped.
        fbLink?.movementMethod = LinkMovementMethod.getInstance()
        privacyLink?.movementMethod = LinkMovementMethod.getInstance()

        // Ten quick taps on the icon open the unlock dialog.
        iconView?.setOnClickListener {
            val now = System.currentTimeMillis()
            // A gap over one second starts the count again at 1, so taps at 0, 500 and 1700 ms
            // give counts 1, 2 and 1.
            if (now - lastTapTime > 1000) {
                tapCount =1
            } else {
                tapCount ++
            }
            lastTapTime = now
            // Equality rather than at-least means taps after the tenth, while the count keeps
            // rising, do not open the dialog again.
            if (tapCount == 10) {
                showSecretDialog()
            }
        }

        // This activity is both the context and the listener, so dialog results arrive in
        // onPositive and the other callbacks.
        dialogBuilder = DefaultDialogBuilder(this,this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Setting the field to null makes the safe call in showSecretDialog do nothing after
        // destroy.
        dialogBuilder?.release()
        dialogBuilder = null
    }

    fun showSecretDialog() {
        dialogBuilder?.apply {
            val args = Bundle()
            // onPositive checks this id through getRequestId; the message shows the user the
            // trimmed code.
            args.putInt("id", 0)
            args.putString("type", BaseDialogManager.getInputDialogType())
            args.putString("title", getString(R.string.id_app_name))
            args.putString("message", code)
            args.putString("positive_text", getString(android.R.string.ok))
            args.putString("negative_text", getString(android.R.string.cancel))
            args.putBoolean("cancelable", true)
            showDialog(args, this@AboutActivity)
        }
    }

    override fun onPositive(baseDialogFragment: AppDialogFragment) {
        // A tap that arrives after finishing has started is ignored.
        if (isFinishing) {
            return
        }
        if (baseDialogFragment.getRequestId() == 0){
            val text = readInputText(baseDialogFragment)
            // Empty input gives the failure toast before any hashing is done.
            if (text.isEmpty()){
                Toast.makeText(this,getString(R.string.id_ptt_enable_failed), Toast.LENGTH_SHORT).show()
                return
            }
            // The input must match the last four characters of the code's hash.
            var value = Md5Hash.md5(code)
            // The hash is trimmed the same way as the code, and the match below is exact and
            // case-sensitive.
            if (value.length > 4) {
                value = value.substring(value.length - 4, value.length)
            }
            if (value == text) {
                IdPref.getInstance().putBoolean("key_enable_ptt_beauty", true)
                Toast.makeText(this,getString(R.string.id_ptt_enable_ok), Toast.LENGTH_SHORT).show()
                // The 2500 ms delay on the main looper leaves time for the success toast to show
                // before the process ends.
                Handler(Looper.getMainLooper()).postDelayed({
                    restartApp()
                },2500)
            } else{
                Toast.makeText(this,getString(R.string.id_ptt_enable_failed), Toast.LENGTH_SHORT).show()
            }

        }
    }

    fun readInputText(baseDialogFragment: AppDialogFragment):String {
        var text = ""
        // Only AlertDialogFragment exposes input text; any other fragment, or a null input, gives
        // "", which onPositive treats as a failure.
        if (baseDialogFragment is AppDialogFragment.AlertDialogFragment) {
            text = baseDialogFragment.getInputText()?:""
        }
        return text
    }

    private fun restartApp(){
        // Ends the current process; nothing in this method starts the app again.
        Process.killProcess(Process.myPid())
    }

    override fun onNegative(baseDialogFragment: AppDialogFragment) {
    }

    override fun onCancel(baseDialogFragment: AppDialogFragment) {
    }

    override fun onDismiss(baseDialogFragment: AppDialogFragment) {
    }
}
