/*
 * Checks the tutorial screen for a companion app. The screen loads a tutorial page in a WebView
 * and keeps the action row hidden until the page finishes, then offers to install or open the app
 * depending on whether its package is installed. open() launches the screen, fires onPageFinished
 * by hand through the shadow WebViewClient and returns the screen. Each test then clicks the
 * button and inspects the next started intent.
 */
package org.selsaro.appv4.ui.purchase.tutorial

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R

class PurchaseTutorialActivityTest : AppTest() {

    /**
     * The companion app's package name: checked in the store link and installed into the shadow
     * package manager.
     */
    private val premiku = "id.selsaro.premiku"

    private fun open(): PurchaseTutorialActivity {
        val screen = launch(PurchaseTutorialActivity::class.java)
        val web = screen.findViewById<WebView>(R.id.webview)
        assertEquals("https://man.comicreader.example/premiku/usage_tutorial", shadowOf(web).lastLoadedUrl)
        assertFalse(screen.findViewById<View>(R.id.ll_action).isShown)
        // Robolectric's WebView does not really load pages, so onPageFinished is invoked directly
        // to reveal the action row.
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        assertTrue(screen.findViewById<View>(R.id.ll_action).isShown)
        return screen
    }

    @Test
    fun actionInstallsTheCompanionApp() {
        val button = open().findViewById<TextView>(R.id.btn_action)
        assertEquals("Install Premiku", button.text.toString())
        button.performClick()
        assertEquals("market://details?id=$premiku", nextStarted()?.dataString)
    }

    @Test
    fun actionOpensTheInstalledCompanionApp() {
        val pm = shadowOf(app.packageManager)
        // Installing the package and registering a launcher activity for it switches the button
        // from installing to opening the app.
        pm.installPackage(PackageInfo().apply { packageName = premiku })
        val main = ComponentName(premiku, "$premiku.MainActivity")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val button = open().findViewById<TextView>(R.id.btn_action)
        assertEquals("Buka Premiku", button.text.toString())
        button.performClick()
        assertEquals(main, nextStarted()?.component)
    }
}
