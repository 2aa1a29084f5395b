/*
 * Shows a tutorial web page in a WebView with pull-to-refresh, plus a button that launches a
 * separately installed app or, if that launch fails, opens its store page. onCreate applies the
 * theme, inflates the layout, wires the toolbar and then sets up the page and button, in that
 * order, because setupView needs the inflated views. The WebViewClient callbacks keep the refresh
 * spinner in step with loading and reveal the action row once a load ends.
 */
package org.selsaro.appv4.ui.purchase.tutorial

import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kotlinx.android.synthetic.main.activity_purchase_tutorial.*
import org.selsaro.appv4.R
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

class PurchaseTutorialActivity : AppCompatActivity() {

    companion object{
        /**
         * Package id used to check whether the app is installed, to launch it, and to open its
         * store page.
         */
        private const val PURCHASE_APP_PACKAGE_NAME = "id.selsaro.premiku"
    }

    private lateinit var loading: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it.
        setupTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase_tutorial)
        setupToolbar()
        setupView()
    }

    private fun setupTheme(){
        if (PreferencesManager.init(this).isDayNightMode){
            setTheme(R.style.AppThemeDayNight)
        } else {
            setTheme(R.style.AppTheme)
            // The status bar is tinted by hand only below API 23 and only with the default theme.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                Utility.setStatusBarColor(this, ContextCompat.getColor(this, R.color.colorPrimary))
            }
        }
    }

    private fun setupToolbar(){
        // initial toolbar
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupView(){
        loading = Utility.setProgressDialog(this)
        // initial swiperefresh & load the web page
        swipe.setOnRefreshListener {
            webview.reload()
        }

        // enable javascript on the webview
        webview.settings.javaScriptEnabled = true
        webview.loadUrl("https://man.comicreader.example/premiku/usage_tutorial")
        webview.webViewClient = object: WebViewClient(){
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                swipe.isRefreshing = true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                swipe.isRefreshing = false
                // The action row stays hidden until a load finishes or fails, so the button never
                // shows over a page still loading.
                ll_action.visibility = View.VISIBLE
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                swipe.isRefreshing = false
                ll_action.visibility = View.VISIBLE
            }
        }

        // initial & declared the action function when click the button onwebpage
        if (Utility.appInstalledOrNot(this, PURCHASE_APP_PACKAGE_NAME)){
            btn_action.text = "Buka Premiku"
        } else {
            btn_action.text = "Install Premiku"
        }
        btn_action.setOnClickListener {
            openPurchaseAppOrMarket()
        }
    }

    private fun openPurchaseAppOrMarket(){
        loading.show()
        // Open Purchase App
        try {
            // Any exception while getting or starting the launch intent falls back to the store
            // page for the same package.
            try {
                val launch = packageManager.getLaunchIntentForPackage(PURCHASE_APP_PACKAGE_NAME)
                startActivity(launch)
            } catch (exception: Exception){
                exception.printStackTrace()
                Utility.openAppRating(this, PURCHASE_APP_PACKAGE_NAME)
            }
        } finally {
            loading.dismiss()
        }
    }
}
