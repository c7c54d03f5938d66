/*
 * Shows whether an IG cookie is stored and offers either the IG login screen or a button that
 * clears the cookie. onResume reads the stored cookie each time the screen returns, so coming back
 * from IGAuthActivity updates the status. Clearing the cookie updates the views directly.
 */
package com.norderel.imagedownloader

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import app.ui.binding.SettingsBinding
import com.norderel.imagedownloader.igauth.IGAuthActivity
import launch.ActivityLauncher
import config.IdPref

class SettingsActivity : BaseAppCompactActivity() {

    private lateinit var binding: SettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar()
        binding.authButton.setOnClickListener { openIgLogin() }
        binding.authDeleteButton.setOnClickListener { clearIgCookie() }
    }

    override fun onResume() {
        super.onResume()
        val cookie = IdPref.getIns().getString(IdPref.KEY_IG_COOKIE, "")
        // An empty stored string counts as unauthorized. Any other value shows the authorized
        // state, with only the delete button visible.
        val noCookie = cookie.isEmpty()
        if (noCookie) {
            binding.authResultText.text = getString(R.string.id_unauthorized)
            binding.authButton.visibility = View.VISIBLE
            binding.authDeleteButton.visibility = View.GONE
        } else {
            binding.authResultText.text = getString(R.string.id_authorized)
            binding.authButton.visibility = View.GONE
            binding.authDeleteButton.visibility = View.VISIBLE
        }
    }

    private fun openIgLogin() = ActivityLauncher.startActivity(this,
        Intent(this, IGAuthActivity::class.java))

    private fun clearIgCookie() {
        // API 21 and above use the asynchronous removal with no callback; older versions use the
        // synchronous call. The stored preference and the application's in-memory copy are both
        // then set to empty, and the views switch without waiting for onResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null)
        } else {
            CookieManager.getInstance().removeAllCookie()
        }
        IdPref.getIns().putString(IdPref.KEY_IG_COOKIE, "")
        IDApplication.getInstance().setIgCookie("")
        binding.authResultText.text = getString(R.string.id_unauthorized)
        binding.authButton.visibility = View.VISIBLE
        binding.authDeleteButton.visibility = View.GONE
    }
}
