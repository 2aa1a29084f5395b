/*
 * Checks the splash launch sequence: the wording fetch and stored cover host, then the terms
 * screen, whose approval leads to login. Without a network, or with a server that cannot be
 * reached, the splash still moves on to the terms screen and stores no wording. A stored splash
 * image replaces the logo, and a series deep link reaches the detail screen only when the
 * openEcchi preference is on.
 */
package org.selsaro.appv4.ui.splash

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.KonfigData
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.login.LoginActivity
import org.selsaro.appv4.ui.profile.privacy.PrivacyActivity
import org.selsaro.appv4.utils.PreferencesManager

class LaunchTest : AppTest() {

    private val pref get() = PreferencesManager.init(app)

    @Test
    fun launchFetchesTheWordingThenTermsThenLogin() {
        launch(SplashActivity::class.java)
        val terms = awaitStarted(PrivacyActivity::class.java)
        assertNotNull(pref.wording)
        // After the launch, the stored cover host equals the test server's base URL.
        assertEquals(server.baseUrl(), pref.hostCoverLocal)

        val privacy = launch(PrivacyActivity::class.java, terms)
        val web = privacy.findViewById<WebView>(R.id.webview)
        // Robolectric's shadow WebView does not fire page callbacks by itself, so the test calls
        // onPageFinished by hand before pressing approval.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        privacy.findViewById<Button>(R.id.btn_user_approval).performClick()
        awaitStarted(LoginActivity::class.java)
        // Approval is recorded as askTermsOfUsage being true.
        assertTrue(pref.askTermsOfUsage)
    }

    @Test
    fun launchMovesOnWithoutTheWording() {
        // Offline: the splash waits 3 s, then goes on.
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The current network is saved so it can be restored for the second half.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        launch(SplashActivity::class.java)
        awaitStarted(PrivacyActivity::class.java)
        assertNull(pref.wording)

        // A server that can't be reached: the failure is passed over too.
        shadowOf(connectivity).setActiveNetworkInfo(network)
        // Port 1 on loopback gives a connection failure instead of an answer.
        System.setProperty("selsaro.server", "http://127.0.0.1:1")
        launch(SplashActivity::class.java)
        awaitStarted(PrivacyActivity::class.java)
        assertNull(pref.wording)
    }

    @Test
    fun storedSplashImageReplacesTheLogo() {
        val logo = launch(SplashActivity::class.java).findViewById<ImageView>(R.id.iv_logo)
        assertEquals(View.VISIBLE, logo.visibility)
        // Only the first of the ten fields is set, an image path on the test server; with it
        // stored, the next launch hides the logo.
        pref.konfiguration = KonfigData("${server.baseUrl()}/img/banner/splash.png", null, null, null, null, null, null, null, null, null)
        val splash = launch(SplashActivity::class.java)
        assertEquals(View.GONE, splash.findViewById<ImageView>(R.id.iv_logo).visibility)
    }

    @Test
    fun seriesLinkOpensTheDetailOnlyWithTheContentFlag() {
        val series = "${server.baseUrl()}/manga/pedang-langit/"
        // The series URL is percent-encoded into the url parameter, and the detail must receive it
        // back decoded and unchanged.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("selsaro://series?url=" + Uri.encode(series)))
        pref.openEcchi = true
        // Each launch gets its own copy of the link intent.
        launch(SplashActivity::class.java, Intent(link))
        val detail = awaitStarted(DetailKomikActivity::class.java)
        assertEquals(series, detail.getStringExtra("selsaro.intent.extra.EXTRA_URL"))

        pref.openEcchi = false
        launch(SplashActivity::class.java, Intent(link))
        awaitStarted(PrivacyActivity::class.java)
        // This drains the started activities until nextStarted gives null, and checks that none of
        // them was the detail screen.
        assertNull(generateSequence { nextStarted() }.firstOrNull { it.component?.className == DetailKomikActivity::class.java.name })
    }
}
