/*
 * Checks the informational screens reached from the profile: the about page's outgoing links, the
 * expandable help and terms lists, and the release-note and licence lists. Clicks are observed
 * through Robolectric's activity shadow, which records the next started intent instead of starting
 * it. The shadow package manager is taught which intents have a handler, so the about page's
 * choice between an installed app and a fallback can be exercised both ways. One preference change
 * is followed by a fresh launch, so the second about screen is built with it.
 */
package org.selsaro.appv4.ui.profile

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.Wording
import org.selsaro.appv4.ui.profile.about.AboutActivity
import org.selsaro.appv4.ui.profile.faq.FAQActivity
import org.selsaro.appv4.ui.profile.privacy.PrivacyActivity
import org.selsaro.appv4.ui.profile.releasenotes.ReleaseNotesActivity
import org.selsaro.appv4.ui.profile.thirdparty.ThirdPartyActivity
import org.selsaro.appv4.utils.PreferencesManager

class InfoPagesTest : AppTest() {

    /**
     * Returns the intent this click started, or null when it started nothing. Each call takes that
     * recorded intent off the shadow, so two clicks need two calls.
     */
    private fun Activity.click(id: Int): Intent? {
        findViewById<View>(id)!!.performClick()
        return shadowOf(this).nextStartedActivity
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Registers a resolve entry so that package manager queries for exactly this intent report one
     * handler in the given package.
     */
    private fun handles(intent: Intent, pkg: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        intent, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } }
    )

    @Test
    fun aboutRowsOpenMailInstagramStoreFeedbackAndPages() {
        var about = launch(AboutActivity::class.java)
        assertEquals("Versi terinstal v4.0.25", about.text(R.id.tv_app_version))
        // The feedback row stays hidden while the stored wording carries no feedback link.
        assertEquals(View.GONE, about.findViewById<View>(R.id.ll_feedback)!!.visibility)
        // No mail app: nothing opens; with one, a chooser of the feedback mail.
        assertEquals(null, about.click(R.id.ll_sendmail))
        handles(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), "mail.app")
        about.click(R.id.ll_sendmail)!!.let {
            assertEquals(Intent.ACTION_CHOOSER, it.action)
            // The chooser wraps the real mail intent as its extra, so the recipient and subject
            // are read from that inner intent.
            val mail = it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
            assertEquals("Umpan Balik", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        }
        // Instagram: the web page without the app, the app when installed.
        assertEquals("https://instagram.com/exampleapp", about.click(R.id.ll_instagram)!!.dataString)
        // The handler is registered for the app deep link with its package set. Once that
        // resolves, the same row targets the app instead of the web page.
        handles(Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/exampleapp")).setPackage("com.instagram.android"), "com.instagram.android")
        about.click(R.id.ll_instagram)!!.let {
            assertEquals("com.instagram.android", it.`package`)
            assertEquals("http://instagram.com/_u/exampleapp", it.dataString)
        }
        // Rating and checking for updates both open the same store details page for the app's own
        // package id.
        assertEquals("market://details?id=org.selsaro.appv4", about.click(R.id.ll_give_rate)!!.dataString)
        assertEquals("market://details?id=org.selsaro.appv4", about.click(R.id.ll_cek_update)!!.dataString)
        assertEquals(ThirdPartyActivity::class.java.name, about.click(R.id.tv_lisensi)!!.component!!.className)
        about.click(R.id.tv_privacy)!!.let {
            assertEquals(PrivacyActivity::class.java.name, it.component!!.className)
            // The terms link passes an empty page address. PrivacyActivityTest shows that an empty
            // address makes that screen load its default privacy page.
            assertEquals("", it.getStringExtra("selsaro.intent.extra.EXTRA_URL"))
        }

        // The wording is stored before the second launch, so the rebuilt about page is the one
        // that sees the link.
        PreferencesManager.init(app).wording = Wording(feedback_link = "https://forms.example/feedback")
        about = launch(AboutActivity::class.java)
        assertEquals(View.VISIBLE, about.findViewById<View>(R.id.ll_feedback)!!.visibility)
        assertEquals("https://forms.example/feedback", about.click(R.id.ll_feedback)!!.dataString)
    }

    @Test
    fun faqRowsExpandAndTermsLoadTheirAsset() {
        // Type 0 builds the help list. Type 1, used below, builds the terms list with its own
        // intro text and entries.
        val faq = launch(FAQActivity::class.java, FAQActivity.createIntent(app, "Bantuan", 0))
        val list = faq.findViewById<RecyclerView>(R.id.rv_faq)!!
        idleUntil { list.adapter!!.itemCount == 4 }
        assertEquals("Bantuan", faq.findViewById<Toolbar>(R.id.toolbar)!!.title)
        assertEquals("Pertanyaan yang sering diajukan tentang Selsaro.", faq.text(R.id.tv_main_info))
        // The progress bar is hidden once the four entries are shown.
        assertEquals(View.GONE, faq.findViewById<View>(R.id.progress_bar)!!.visibility)
        // Rows are looked up again after each click instead of reusing these views, so the checks
        // read whatever views the list holds after it redraws.
        val row = list.rows()[1]
        val answer = row.findViewById<TextView>(R.id.tv_answer)
        assertEquals("Bagaimana cara mengunduh chapter?", row.findViewById<TextView>(R.id.tv_question).text.toString())
        assertEquals(View.GONE, answer.visibility)
        // Tapping a question expands only that row's answer while row 0 stays collapsed. A second
        // tap on the same row collapses it again.
        row.performClick()
        assertEquals(View.VISIBLE, list.rows()[1].findViewById<View>(R.id.tv_answer).visibility)
        assertEquals(View.GONE, list.rows()[0].findViewById<View>(R.id.tv_answer).visibility)
        list.rows()[1].performClick()
        assertEquals(View.GONE, list.rows()[1].findViewById<View>(R.id.tv_answer).visibility)

        val tos = launch(FAQActivity::class.java, FAQActivity.createIntent(app, "Terms of Service", 1))
        // The intro text fills in asynchronously, so the test waits until it is non-empty before
        // comparing.
        idleUntil { tos.text(R.id.tv_main_info).isNotEmpty() }
        assertEquals("Dengan memakai Selsaro kamu menyetujui ketentuan berikut.", tos.text(R.id.tv_main_info))
        assertEquals("Akun", tos.findViewById<RecyclerView>(R.id.rv_faq)!!.rows()[0].findViewById<TextView>(R.id.tv_question).text.toString())
    }

    @Test
    fun releaseNotesAndLicencesListTheirAssets() {
        val notes = launch(ReleaseNotesActivity::class.java)
        val releases = notes.findViewById<RecyclerView>(R.id.rv_development)!!
        idleUntil { releases.adapter!!.itemCount == 3 }
        assertEquals("Versi terinstall v4.0.25", notes.text(R.id.tv_current_app_version))
        val first = releases.rows()[0]
        assertEquals("Target API Name : Android 11", first.findViewById<TextView>(R.id.tv_target_name).text.toString())
        assertEquals("- Perbaikan unduhan 2 thread\n- Tema gelap di semua halaman", first.findViewById<TextView>(R.id.tv_notes).text.toString())

        val licences = launch(ThirdPartyActivity::class.java)
        // The licence screen has two lists: four product titles in one and the two distinct
        // licence texts in the other.
        val titles = licences.findViewById<RecyclerView>(R.id.rv_title_licenses)!!
        idleUntil { titles.adapter!!.itemCount == 4 }
        assertEquals("Selsaro dibangun dengan perangkat lunak sumber terbuka berikut.", licences.text(R.id.tv_main_info))
        assertEquals("OkHttp", titles.rows()[0].findViewById<TextView>(R.id.tv_license_product).text.toString())
        val texts = licences.findViewById<RecyclerView>(R.id.rv_licenses)!!.rows()
        assertEquals(listOf("Apache License 2.0", "MIT License"), texts.map { it.findViewById<TextView>(R.id.tv_license_name).text.toString() })
    }
}
