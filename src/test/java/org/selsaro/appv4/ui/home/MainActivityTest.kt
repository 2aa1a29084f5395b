/*
 * Covers MainActivity's startup and outer shell: the main config fetch, the update dialog, the
 * premium or campaign panel, bottom navigation and back-to-exit, the notification bell,
 * notification extras and the package-name check. Each test stages its state in
 * PreferencesManager, EncryptedPreferencesManager or the Room database before main() launches the
 * activity, then reads the results from preferences, dialogs, toasts and nextStarted(). signIn()
 * and storeWording() seed a member and the wording payload, so any test that needs them must call
 * them before main().
 */
package org.selsaro.appv4.ui.home

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.database.AppDatabase
import org.selsaro.appv4.database.member.MemberData
import org.selsaro.appv4.database.model.AdConfig
import org.selsaro.appv4.database.model.KonfigData
import org.selsaro.appv4.database.model.MainCampaign
import org.selsaro.appv4.database.model.Wording
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.login.LoginActivity
import org.selsaro.appv4.ui.profile.notification.NotificationActivity
import org.selsaro.appv4.ui.profile.privacy.PrivacyActivity
import org.selsaro.appv4.ui.profile.setting.SettingActivity
import org.selsaro.appv4.ui.purchase.tutorial.PurchaseTutorialActivity
import org.selsaro.appv4.ui.splash.SplashResponse
import org.selsaro.appv4.utils.EncryptedPreferencesManager
import org.selsaro.appv4.utils.PreferencesManager
import java.util.concurrent.TimeUnit

class MainActivityTest : AppTest() {

    private val pref get() = PreferencesManager.init(app)

    private fun signIn() {
        // A member row plus an FCM token is the signed-in state; the bell test shows the activity
        // picking up this member after launch.
        runBlocking { AppDatabase.getInstance(app).memberDao().insert(MemberData(2, "g-1002", "Budi", "budi@mail.example", img = "", img_color = "#3F51B5")) }
        pref.fcmToken = "fcm-budi"
    }

    /** The wording as the splash screen stores it. */
    private fun storeWording() {
        // Calls the wording endpoint synchronously and stores its data field, so the panel texts
        // come from the same JSON the test server serves.
        val body = OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + "/back-api/wording").build()).execute().body!!.string()
        pref.wording = Gson().fromJson(body, SplashResponse::class.java).data
    }

    private fun main(intent: Intent = Intent(app, MainActivity::class.java)) = launch(MainActivity::class.java, intent)

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun startLoadsTheMainConfigAndClearsTheCache() {
        signIn()
        pref.purchased = true
        EncryptedPreferencesManager.init(app).purchased = true
        // Each value set here differs from what the config brings, so the asserts below prove the
        // config overwrote them: purchase flags cleared and the ad config reset to its default.
        pref.adConfig = AdConfig(banner = listOf("FAN"))
        PreferencesManager.initCache(app).edit().putString("cached", "x").commit()
        main()
        // The encrypted flag is the config's last write.
        idleUntil { pref.konfiguration != null && !EncryptedPreferencesManager.init(app).purchased && pref.isInstallReferrer }
        assertEquals("4.0.25", pref.konfiguration?.app_version)
        assertEquals(2, pref.totalNotifikasi)
        assertEquals(AdConfig(), pref.adConfig)
        assertFalse(pref.purchased)
        assertNull(ShadowDialog.getLatestDialog())
        // Clearing the cache is awaited on its own, and shouldClearCache must be false once it has
        // happened.
        idleUntil { PreferencesManager.initCache(app).all.isEmpty() }
        assertFalse(pref.shouldClearCache)
    }

    @Test
    fun updateDialogFollowsTheForceMode() {
        fun dialogFor(force: Int): AlertDialog {
            // Each call stores a config with version 4.1.0 and the given force mode, launches a
            // fresh activity and returns the latest dialog.
            pref.konfiguration = KonfigData(null, "4.1.0", 26, "Versi baru", "https://play.example/app", force, null, null, null, null)
            main()
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        // A button counts only if it is shown, so null means the dialog hides that button for the
        // given mode.
        fun AlertDialog.label(which: Int) = getButton(which)?.takeIf { it.isShown }?.text?.toString()
        // Force mode 1 gives a non-cancelable dialog with close, backup and update buttons; update
        // starts an intent whose data is the store link from the config.
        val forced = dialogFor(1)
        assertFalse(shadowOf(forced).isCancelable)
        assertEquals(listOf("Tutup Aplikasi", "Backup", "Update"), listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE).map { forced.label(it) })
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("https://play.example/app", nextStarted()?.dataString)
        // Mode 2 drops the close button and its backup button opens SettingActivity; mode 0 is
        // cancelable and offers a "later" button instead.
        val closing = dialogFor(2)
        assertFalse(shadowOf(closing).isCancelable)
        assertNull(closing.label(DialogInterface.BUTTON_NEGATIVE))
        closing.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(SettingActivity::class.java.name, nextStarted()?.component?.className)
        val later = dialogFor(0)
        assertTrue(shadowOf(later).isCancelable)
        assertEquals("Lain Kali", later.label(DialogInterface.BUTTON_NEGATIVE))
    }

    @Test
    fun premiumBannerOrCampaignPanel() {
        storeWording()
        // offline, so no main config resets the purchase state the test sets
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With campaigns off, an unpurchased user sees the premium panel without a snooze button;
        // its action opens the purchase tutorial and closes the panel.
        pref.shouldShowCampaign = false
        val unpaid = main()
        assertTrue(unpaid.findViewById<View>(R.id.rl_dialog_premium).isShown)
        assertEquals("Selsaro Premium", unpaid.text(R.id.tv_dialog_title))
        assertFalse(unpaid.findViewById<View>(R.id.tv_snooze).isShown)
        unpaid.findViewById<View>(R.id.tv_dialog_action).performClick()
        assertEquals(PurchaseTutorialActivity::class.java.name, nextStarted()?.component?.className)
        assertFalse(unpaid.findViewById<View>(R.id.rl_dialog_premium).isShown)

        pref.purchased = true
        // A purchased user with campaigns on sees the campaign from the stored wording, and its
        // action opens that comic's detail page.
        pref.shouldShowCampaign = true
        val campaign = main()
        assertEquals("Komik Pilihan" to "Baca", campaign.text(R.id.tv_dialog_title) to campaign.text(R.id.tv_dialog_action))
        campaign.findViewById<View>(R.id.tv_dialog_action).performClick()
        val detail = nextStarted()!!
        assertEquals(DetailKomikActivity::class.java.name, detail.component?.className)
        assertTrue(detail.getStringExtra("selsaro.intent.extra.EXTRA_URL")!!.endsWith("/manga/penyihir-terakhir/"))
        val snooze = main()
        // Snooze hides the panel and clears shouldShowCampaign, so the next launch shows no panel
        // at all.
        snooze.findViewById<View>(R.id.tv_snooze).performClick()
        assertFalse(snooze.findViewById<View>(R.id.rl_dialog_premium).isShown || pref.shouldShowCampaign)
        assertFalse(main().findViewById<View>(R.id.rl_dialog_premium).isShown)

        pref.shouldShowCampaign = true
        // A webview campaign opens PrivacyActivity with the URL as an extra, while a browser one
        // starts an intent with no component and the URL as its data; the check accepts the URL in
        // either place.
        for ((type, opened) in listOf("webview" to PrivacyActivity::class.java.name, "browser" to null)) {
            pref.wording = Wording(main_campaign_list = listOf(MainCampaign("Info", "Baru", null, type, "Buka", "https://x.example/info")))
            main().findViewById<View>(R.id.tv_dialog_action).performClick()
            val started = nextStarted()!!
            assertEquals(opened, started.component?.className)
            assertEquals("https://x.example/info", started.dataString ?: started.getStringExtra("selsaro.intent.extra.EXTRA_URL"))
        }
    }

    @Test
    fun bottomNavigationPagesAndBackTwiceToExit() {
        val main = main()
        val pager = main.findViewById<ViewPager>(R.id.vp_main)
        // Each bottom item maps to one main pager page in this order, ending back on home at page
        // 0.
        listOf(R.id.nav_mangaku to 1, R.id.nav_genre to 2, R.id.nav_rakbuku to 3, R.id.nav_profile to 4, R.id.nav_home to 0).forEach { (item, page) ->
            main.findViewById<View>(item).performClick()
            assertEquals(page, pager.currentItem)
        }
        val scroll = main.findViewById<NestedScrollView>(R.id.scroll_view)
        // Waits until the content is more than 300 px taller than the scroll view, so scrolling to
        // 300 really moves it.
        idleUntil { scroll.getChildAt(0).height > scroll.height + 300 }
        scroll.scrollTo(0, 300)
        // Tapping home while it is already selected scrolls the content back to the top.
        main.findViewById<View>(R.id.nav_home).performClick()
        idleUntil { scroll.computeScroll(); scroll.scrollY == 0 } // a frame's draw step moves the smooth scroll
        assertEquals(0, pager.currentItem)

        main.onBackPressed() // closes the premium panel
        assertFalse(main.findViewById<View>(R.id.rl_dialog_premium).isShown)
        // The first back shows the exit toast. After two seconds the window has passed, so the
        // next back only starts it again, and only a second back inside the window finishes the
        // activity.
        main.onBackPressed()
        assertEquals("Klik sekali lagi untuk keluar", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun bellOpensLoginOrNotifications() {
        // Without a member the bell opens login; once getMemberData() is non-null after signIn(),
        // it opens notifications.
        main().findViewById<View>(R.id.iv_bell).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted()?.component?.className)
        signIn()
        val member = main()
        idleUntil { member.getMemberData() != null }
        member.findViewById<View>(R.id.iv_bell).performClick()
        assertEquals(NotificationActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun notificationExtrasOpenTheLibraryTabs() {
        // The favourite extra opens the library tab (main page 3) at its inner page 1; later
        // intents with the download or playlist extra move only the inner pager, to 3 or 2.
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("selsaro.intent.extra.EXTRA_NOTIFIKASI_FAVORIT", "helper")).setup()
        val main = controller.get()
        val library = main.findViewById<ViewPager>(R.id.vp_rakbuku)
        assertEquals(3 to 1, main.findViewById<ViewPager>(R.id.vp_main).currentItem to library.currentItem)
        controller.newIntent(Intent().putExtra("selsaro.intent.extra.EXTRA_NOTIFIKASI_DOWNLOAD", "helper"))
        assertEquals(3, library.currentItem)
        controller.newIntent(Intent().putExtra("selsaro.intent.extra.EXTRA_NOTIFIKASI_PLAYLIST", "helper"))
        assertEquals(2, library.currentItem)
    }

    @Test
    fun aRepackagedAppIsBlocked() {
        // Changes the package name the app context reports, so it no longer matches the app's own;
        // the result is a non-cancelable dialog whose positive button finishes the activity.
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(app.baseContext, "mPackageInfo"), "mPackageName", "com.copy.reader")
        val main = main()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(main.isFinishing)
    }
}
