/*
 * Checks the terms and privacy screen. Its accept button appears only after the web page reports
 * that loading finished, and accepting stores the consent and finishes the screen. A next-page
 * code then chooses which screen follows. Page loading is simulated by calling the web view
 * client's onPageFinished directly through the shadow, and accept runs that same sequence for each
 * case.
 */
package org.selsaro.appv4.ui.profile.privacy

import android.content.Intent
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.ui.home.MainActivity
import org.selsaro.appv4.ui.login.LoginActivity
import org.selsaro.appv4.ui.maintenance.MaintenanceActivity
import org.selsaro.appv4.ui.splash.SplashActivity
import org.selsaro.appv4.utils.PreferencesManager

class PrivacyActivityTest : AppTest() {

    private val pref get() = PreferencesManager.init(app)

    /** Shows the page, lets it finish loading and accepts the terms. */
    private fun accept(intent: Intent): PrivacyActivity {
        val privacy = launch(PrivacyActivity::class.java, intent)
        val web = privacy.findViewById<WebView>(R.id.webview)
        val approval = privacy.findViewById<View>(R.id.btn_user_approval)
        // isShown is false when the view or any ancestor is hidden, so this checks the button is
        // not on screen at all before the load finishes.
        assertFalse(approval.isShown)
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        assertTrue(approval.isShown && approval.isEnabled)
        approval.performClick()
        // After accepting, askTermsOfUsage reads true and the screen is finishing.
        assertTrue(pref.askTermsOfUsage && privacy.isFinishing)
        return privacy
    }

    @Test
    fun acceptingTheTermsFromTheStartGoesOnToLogin() {
        // With no consent stored, the splash screen starts the terms page, and that recorded
        // intent is what accept launches.
        launch(SplashActivity::class.java)
        val terms = awaitStarted(PrivacyActivity::class.java)
        val privacy = accept(terms)
        assertEquals("https://man.mangareader.example/tos", shadowOf(privacy.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        // After consent on this path, the login screen comes next.
        assertEquals(LoginActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun nextPageCodesOpenMainMaintenanceOrNothing() {
        // With the home code, an openEcchi value of true leads to MainActivity and null leads to
        // MaintenanceActivity. Without any code, the maintenance screen follows as well.
        pref.openEcchi = true
        accept(PrivacyActivity.createIntent(app, "Syarat", "https://x.example/tos", true, PrivacyActivity.HELPER_HOME))
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
        pref.openEcchi = null
        accept(PrivacyActivity.createIntent(app, "Syarat", "https://x.example/tos", true, PrivacyActivity.HELPER_HOME))
        assertEquals(MaintenanceActivity::class.java.name, nextStarted()?.component?.className)
        accept(PrivacyActivity.createIntent(app, "Syarat", "https://x.example/tos", true))
        assertEquals(MaintenanceActivity::class.java.name, nextStarted()?.component?.className)
        // opened over another screen (the login's privacy link): closing only reveals it
        val controller = Robolectric.buildActivity(PrivacyActivity::class.java, PrivacyActivity.createIntent(app, "", "", false, 0))
        // Task-root status is set before setup so the screen already sees it while it is being
        // created.
        shadowOf(controller.get()).setIsTaskRoot(false)
        val over = controller.setup().get()
        val web = over.findViewById<WebView>(R.id.webview)
        // The empty address falls back to the default privacy page. With the approval flag false,
        // the button stays hidden even after loading.
        assertEquals("https://app-privacy.example/privacy.html", shadowOf(web).lastLoadedUrl)
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        assertFalse(over.findViewById<View>(R.id.btn_user_approval).isShown)
        over.finish()
        // Finishing a screen opened over another one starts nothing new.
        assertNull(nextStarted())
    }
}
