/*
 * Shows a web page, either the given address or a default privacy page, in a WebView with
 * pull-to-refresh, and decides where the user goes when the screen closes. Callers build the
 * launch Intent with createIntent, and the lazy fields read those extras back on first use in
 * onCreate and finish. The WebViewClient drives the refresh spinner and, once a page finishes, can
 * reveal an approval bar. Every exit, from the toolbar or the approval button, runs through the
 * overridden finish, which uses nextPageHelper and stored preferences to pick a follow-up screen.
 */
package org.selsaro.appv4.ui.profile.privacy

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import kotlinx.android.synthetic.main.activity_privacy.*

import org.selsaro.appv4.R
import org.selsaro.appv4.ui.home.MainActivity
import org.selsaro.appv4.ui.login.LoginActivity
import org.selsaro.appv4.ui.maintenance.MaintenanceActivity
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

class PrivacyActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_TITLE_ACTIVITY =
            "selsaro.intent.extra.EXTRA_TITLE_ACTIVITY"
        private const val EXTRA_URL =
            "selsaro.intent.extra.EXTRA_URL"

        private const val EXTRA_SHOW_ACTION_BUTTON =
            "selsaro.intent.extra.EXTRA_SHOW_ACTION_BUTTON"
        private const val EXTRA_NEXT_PAGE_HELPER =
            "selsaro.intent.extra.EXTRA_NEXT_PAGE_HELPER"

        // Page loaded when no address is passed in
        private const val DEFAULT_PRIVACY_URL = "https://app-privacy.example/privacy.html"

        /**
         * Values that finish switches on for nextPageHelper; any other value just closes the
         * screen.
         */
        const val HELPER_FINISH = 0
        const val HELPER_HOME = 1
        const val HELPER_LOGIN = 2


        /**
         * Packs the arguments as extras under the keys above. The defaults give a screen with no
         * approval button that uses HELPER_FINISH. A null nextPageHelper reads back as 0, which is
         * HELPER_FINISH.
         */
        fun createIntent(
            context: Context,
            titleActivity: String,
            siteAddress: String,
            showActionButton:Boolean=false,
            nextPageHelper:Int?=HELPER_FINISH
        ): Intent {
            val intent = Intent(context, PrivacyActivity::class.java)
            intent.putExtra(EXTRA_TITLE_ACTIVITY, titleActivity)
            intent.putExtra(EXTRA_URL, siteAddress)
            intent.putExtra(EXTRA_SHOW_ACTION_BUTTON, showActionButton)
            intent.putExtra(EXTRA_NEXT_PAGE_HELPER, nextPageHelper)
            return intent
        }
    }

    /**
     * Missing extras fall back to empty strings, which onCreate reads as: keep the toolbar title
     * as it is, and load DEFAULT_PRIVACY_URL.
     */
    private val titleActivity: String by lazy {
        intent.getStringExtra(EXTRA_TITLE_ACTIVITY) ?: ""
    }
    private val siteAddress: String by lazy {
        intent.getStringExtra(EXTRA_URL) ?: ""
    }

    private val showActionButton: Boolean by lazy {
        intent.getBooleanExtra(EXTRA_SHOW_ACTION_BUTTON, false)
    }
    private val nextPageHelper: Int by lazy {
        // The default 0 is the same as HELPER_FINISH.
        intent.getIntExtra(EXTRA_NEXT_PAGE_HELPER, 0)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // use it.
        val manager = PreferencesManager.init(this)
        if (manager.isDayNightMode) {
            this.setTheme(R.style.AppThemeDayNight)
        } else {
            this.setTheme(R.style.AppTheme)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                Utility.setStatusBarColor(
                    this,
                    ContextCompat.getColor(this, R.color.colorPrimary)
                )
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)

        //SETTING UP TOOLBAR
        if (titleActivity.isNotEmpty()) {
            toolbar.title = titleActivity
        }
        // When this is the only activity in its task, a close icon replaces back, since no earlier
        // screen lies behind it.
        if(isTaskRoot)
            toolbar.setNavigationIcon(R.drawable.ic_baseline_close)

        toolbar.setNavigationOnClickListener {
            finish()
        }

        // Pull-to-refresh reloads the current page, and the client callbacks below stop the
        // spinner.
        swipe.setOnRefreshListener {
            webview.reload()
        }

        val webSettings: WebSettings = webview.settings
        webSettings.javaScriptEnabled = true

        webview.loadUrl(
            if (siteAddress.isEmpty())
                DEFAULT_PRIVACY_URL
            else
                siteAddress
        )
        // Keeps the spinner in step with loading: it turns on when a page starts and turns off
        // when the page finishes or a request reports an error.
        webview.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                swipe.isRefreshing = true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                swipe.isRefreshing = false

                // The approval bar appears only after a page has finished loading.
                if(showActionButton) {
                    btn_user_approval.isEnabled = true
                    llAction.visibility = View.VISIBLE
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                swipe.isRefreshing = false
            }


        }

        // Stores that the terms were accepted, then leaves through finish, which applies the
        // nextPageHelper routing.
        btn_user_approval.setOnClickListener {
            PreferencesManager.init(this).askTermsOfUsage = true
            finish()
        }


    }

    /**
     * Every close path ends here, so the next screen is started before the activity is torn down.
     */
    override fun finish() {
        val manager = PreferencesManager.init(this)

        when(nextPageHelper){
            HELPER_FINISH ->{
                // For HELPER_FINISH, a new screen opens only when this is the task root, so
                // closing doesn't leave an empty task. Otherwise the previous activity shows
                // again.
                if(isTaskRoot) {
                    // Any value other than true, including null, sends the user to
                    // MaintenanceActivity.
                    if (manager.openEcchi != true) {
                        startActivity(Intent(this,
                            MaintenanceActivity::class.java))
                    } else {
                        startActivity(Intent(this,
                            MainActivity::class.java))
                    }
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                }
            }
            HELPER_HOME ->{
                if (manager.openEcchi != true) {
                    startActivity(Intent(this,
                        MaintenanceActivity::class.java))
                } else {
                    startActivity(Intent(this,
                        MainActivity::class.java))
                }
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
            HELPER_LOGIN ->{
                // HELPER_LOGIN goes to LoginActivity whatever the preferences say.
                startActivity(Intent(this, LoginActivity::class.java))
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }

        // super.finish runs after any new activity has been started, in every branch.
        super.finish()
    }


}
