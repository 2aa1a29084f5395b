/*
 * Checks the report screen: the toolbar and note differ between a chapter report and a comment
 * report, and both list five problem chips. The chips allow at most one choice: tapping another
 * chip replaces the selection, and tapping the chosen chip clears it. Submitting with nothing
 * chosen only shows a toast. With one chip chosen the report is sent, the screen finishes, and a
 * single laporan record holds the category, referral, problem and member id.
 */
package org.selsaro.appv4.ui.laporan

import android.view.View
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_laporan.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.social.rows
import org.selsaro.appv4.social.signIn
import org.selsaro.appv4.social.social

class LaporanActivityTest : AppTest() {

    @Test
    fun reportNeedsOneChosenProblem() {
        signIn(2, "fcm-budi")
        val chapter = launch(LaporanActivity::class.java, LaporanActivity.createIntent(app, LaporanActivity.TYPE_CHAPTER, 2, "Pedang Langit Chapter 3"))
        idleUntil { rows(chapter.rv_problems).size == 5 }
        assertEquals(listOf("Laporkan Chapter", "Pilih masalah pada chapter ini."), listOf(chapter.toolbar.title.toString(), chapter.tv_note.text.toString()))
        val a = launch(LaporanActivity::class.java, LaporanActivity.createIntent(app, LaporanActivity.TYPE_KOMENTAR, 2, "2"))
        idleUntil { rows(a.rv_problems).size == 5 }
        assertEquals("Laporkan Komentar", a.toolbar.title.toString())
        // Finds a chip by its label; selected() lists the labels whose ll_selected view is
        // activated.
        fun chip(name: String) = rows(a.rv_problems).first { it.findViewById<TextView>(R.id.tv_problem).text.toString() == name }
        fun selected() = rows(a.rv_problems).filter { it.findViewById<View>(R.id.ll_selected).isActivated }.map { it.findViewById<TextView>(R.id.tv_problem).text.toString() }
        a.btn_submit.performClick()
        assertEquals("Harap pilih permasalahan.", ShadowToast.getTextOfLatestToast())
        chip("Spam").performClick()
        idleUntil { selected() == listOf("Spam") }
        chip("Spoiler").performClick()
        idleUntil { selected() == listOf("Spoiler") }
        chip("Spoiler").performClick()
        idleUntil { selected().isEmpty() }
        // The toast is reset so the next assertion reads a toast from this submit rather than the
        // earlier one.
        ShadowToast.reset()
        a.btn_submit.performClick()
        assertEquals("Harap pilih permasalahan.", ShadowToast.getTextOfLatestToast())
        chip("Spoiler").performClick()
        idleUntil { selected() == listOf("Spoiler") }
        a.btn_submit.performClick()
        idleUntil { a.isFinishing }
        assertEquals("Laporan terkirim.", ShadowToast.getTextOfLatestToast())
        val sent = social("laporan").single().asJsonObject
        // Every field is read as a string, so the numeric member id 2 compares as "2".
        assertEquals(listOf("komentar", "2", "Spoiler", "2"), listOf("kategori", "refferal", "problem", "member_id").map { sent[it].asString })
    }
}
