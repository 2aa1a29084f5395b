/*
 * Covers the profile tab of the main screen, first for a guest and then for a stored member. Each
 * test builds MainActivity through its controller, switches the bottom navigation to the profile
 * tab, clicks rows and inspects the intents Robolectric records instead of starting them. The
 * guest test also drives the login row's activity result. A successful login recreates the
 * activity, so the controller is asked again for the current instance. Preference changes made
 * while the screen is live are expected to update the premium label and the notification badge
 * without a relaunch.
 */
package org.selsaro.appv4.ui.profile

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.database.AppDatabase
import org.selsaro.appv4.database.member.MemberData
import org.selsaro.appv4.ui.detail.member.DetailMemberActivity
import org.selsaro.appv4.ui.home.MainActivity
import org.selsaro.appv4.ui.login.LoginActivity
import org.selsaro.appv4.ui.profile.about.AboutActivity
import org.selsaro.appv4.ui.profile.faq.FAQActivity
import org.selsaro.appv4.ui.profile.komentarsaya.KomentarSayaActivity
import org.selsaro.appv4.ui.profile.releasenotes.ReleaseNotesActivity
import org.selsaro.appv4.ui.profile.setting.SettingActivity
import org.selsaro.appv4.ui.profile.thirdparty.ThirdPartyActivity
import org.selsaro.appv4.ui.purchase.tutorial.PurchaseTutorialActivity
import org.selsaro.appv4.utils.PreferencesManager
import q.rorbin.badgeview.Badge

class ProfileTest : AppTest() {

    /**
     * Each access calls init again rather than keeping one manager instance.
     */
    private val pref get() = PreferencesManager.init(app)

    private fun profileTab(): ActivityController<MainActivity> {
        // setup takes the activity through create, start and resume and makes it visible before
        // the tab is switched.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.nav_profile
        return main
    }

    private fun Activity.view(id: Int): View = findViewById(id)!!
    private fun Activity.text(id: Int) = (view(id) as TextView).text.toString()

    /** The bell's badge text (the badge draws on the bell's overlay, so it is read from the fragment). */
    private fun MainActivity.badge(): String? {
        val tab = supportFragmentManager.fragments.first { it is ProfileFragment }
        // notificationBadge is private, so it is read by reflection. The member test relies on a
        // badge with nothing to show having null text.
        return (ProfileFragment::class.java.getDeclaredField("notificationBadge").apply { isAccessible = true }.get(tab) as Badge).badgeText
    }

    /** Clicks the view and returns the component the app then started. */
    private fun Activity.open(id: Int): Intent {
        view(id).performClick()
        // nextStartedActivity is null when nothing was started, and returning it as a non-null
        // Intent then makes the test fail at this call.
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun guestRowsOpenTheirPagesAndLoginForResultRecreates() {
        val main = profileTab()
        val a = main.get()
        // With no member stored, the login prompt shows while the member card and premium label
        // stay hidden.
        idleUntil { a.view(R.id.tv_login).visibility == View.VISIBLE }
        assertEquals(View.GONE, a.view(R.id.ll_member).visibility)
        assertEquals(View.GONE, a.view(R.id.tv_premium).visibility)

        assertEquals(SettingActivity::class.java.name, a.open(R.id.ll_pengaturan).component!!.className)
        a.open(R.id.ll_panduan_penggunaan).let {
            assertEquals(FAQActivity::class.java.name, it.component!!.className)
            assertEquals("Bantuan", it.getStringExtra("selsaro.intent.extra.EXTRA_TITLE_ACTIVITY"))
            assertEquals(0, it.getIntExtra("selsaro.intent.extra.EXTRA_FAQ_TYPE", -1))
        }
        assertEquals(1, a.open(R.id.ll_terms).getIntExtra("selsaro.intent.extra.EXTRA_FAQ_TYPE", -1))
        assertEquals(ReleaseNotesActivity::class.java.name, a.open(R.id.ll_develop).component!!.className)
        assertEquals(ThirdPartyActivity::class.java.name, a.open(R.id.ll_license).component!!.className)
        assertEquals(AboutActivity::class.java.name, a.open(R.id.ll_tentang_kami).component!!.className)
        // For a guest, rows that need a member open the login screen instead of their page.
        assertEquals(LoginActivity::class.java.name, a.open(R.id.ll_komentar_saya).component!!.className)
        assertEquals(LoginActivity::class.java.name, a.open(R.id.ll_purchase).component!!.className)
        assertEquals(LoginActivity::class.java.name, a.open(R.id.iv_bell).component!!.className)

        // The login row waits for a result: a cancelled login leaves the screen, a done one recreates it.
        val login = a.open(R.id.rl_login)
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // A cancelled result keeps the same activity instance in place.
        shadowOf(a).receiveResult(login, Activity.RESULT_CANCELED, null)
        assertEquals(a, main.get())
        a.view(R.id.rl_login).performClick()
        // The row is clicked again and its request answered with RESULT_OK. The old activity is
        // destroyed and the controller now holds a new instance.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivity, Activity.RESULT_OK, null)
        idleUntil { a.isDestroyed }
        assertNotSame(a, main.get())

        // Premium comes from the purchase preference, on the live screen.
        pref.purchased = true
        idleUntil { main.get().view(R.id.tv_premium).visibility == View.VISIBLE }
    }

    @Test
    fun memberCardBadgeAndMemberRows() {
        runBlocking {
            // insert is a suspend call, so it runs blocking before the screen starts and reads the
            // member.
            AppDatabase.getInstance(app).memberDao()
                .insert(MemberData(id = 2, social_id = "g-1002", name = "Budi", img_color = "#3F51B5"))
        }
        pref.fcmToken = "fcm-budi"
        val a = profileTab().get()
        idleUntil { a.view(R.id.ll_member).visibility == View.VISIBLE }
        assertEquals(View.GONE, a.view(R.id.tv_login).visibility)
        assertEquals("Budi", a.text(R.id.tv_profile_name))
        assertEquals("g-1002", a.text(R.id.tv_profile_email))
        // The letter view shows the first character of the stored name.
        assertEquals("B", a.text(R.id.tv_letter))
        assertEquals(View.VISIBLE, a.view(R.id.tv_letter).visibility)
        // The main config from the server carries Budi's two unread notifications.
        idleUntil { a.badge() == "2" }

        // For a member, the login row opens the member detail screen and the comments row passes
        // member id 2.
        assertEquals(DetailMemberActivity::class.java.name, a.open(R.id.rl_login).component!!.className)
        a.open(R.id.ll_komentar_saya).let {
            assertEquals(KomentarSayaActivity::class.java.name, it.component!!.className)
            assertEquals(2, it.getIntExtra("selsaro.intent.extra.EXTRA_MEMBER_ID", 0))
        }
        assertEquals(PurchaseTutorialActivity::class.java.name, a.open(R.id.ll_purchase).component!!.className)
        // The badge follows the stored count: setting it to 0 on the live screen leaves the badge
        // with no text.
        pref.totalNotifikasi = 0
        idleUntil { a.badge() == null }
    }
}
