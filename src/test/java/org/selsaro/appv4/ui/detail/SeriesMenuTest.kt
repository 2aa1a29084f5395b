/*
 * Tests the per-chapter option sheet on the series detail screen for a member and for a guest. The
 * sheet can mark a chapter read or unread, report it, or open its comments. menu opens the sheet
 * for one chapter row and returns the latest dialog. readMarks reads back the chapterRead JSON in
 * the Pedang Langit history row, so the stored marks can be compared as text.
 */
package org.selsaro.appv4.ui.detail

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.selsaro.appv4.R
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.komentar.KomentarActivity
import org.selsaro.appv4.ui.laporan.LaporanActivity
import org.selsaro.appv4.ui.login.LoginActivity

class SeriesMenuTest : DetailBase() {

    /** The menu of the row's chapter (newest first: row 2 is Chapter 3). */
    private fun menu(a: DetailKomikActivity, row: Int): Dialog {
        rows(a.findViewById<RecyclerView>(R.id.rv_chapters))[row].findViewById<View>(R.id.iv_options).performClick()
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.tap(id: Int) = findViewById<TextView>(id).performClick()
    private fun readMarks() = db.sejarahDao().getByName("Pedang Langit").await()!!.chapterRead

    @Test
    fun memberMarksAndUnmarksReadReportsAndOpensComments() {
        signIn()
        // A history row must exist before marking. Without it, the !! in readMarks would fail.
        runBlocking { db.sejarahDao().insert(SejarahData(link = seriesUrl(), name = "Pedang Langit", chapterText = "Chapter 1",
            readerLink = server.baseUrl() + "/pedang-langit-chapter-1/?json=1")) }
        val a = open()
        val sheet = menu(a, 2)
        assertEquals("Chapter 3", sheet.findViewById<TextView>(R.id.tv_title).text)
        assertEquals("Tandai telah dibaca", sheet.findViewById<TextView>(R.id.tv_cancel_reading).text)
        sheet.tap(R.id.tv_cancel_reading)
        idleUntil { snackbar(a) == "Riwayat baca ditambahkan" }
        // A mark made from the menu is stored with pagePosition -2 and pageCount 0.
        assertEquals("""{"data":[{"chapterText":"Chapter 3","pagePosition":-2,"pageCount":0}]}""", readMarks())
        idleUntil { rows(a.findViewById(R.id.rv_chapters))[2].findViewById<View>(R.id.iv_read).visibility == View.VISIBLE }

        val marked = menu(a, 2)
        // Once a chapter is marked, the same item offers to undo the mark, and undoing leaves an
        // empty data array.
        assertEquals("Batalkan telah dibaca", marked.findViewById<TextView>(R.id.tv_cancel_reading).text)
        marked.tap(R.id.tv_cancel_reading)
        idleUntil { snackbar(a) == "Riwayat baca telah dihapus" }
        assertEquals("""{"data":[]}""", readMarks())

        menu(a, 2).tap(R.id.tv_bug_report)
        val report = awaitStarted(LaporanActivity::class.java)
        assertEquals("chapter", report.getStringExtra(LaporanActivity.EXTRA_TYPE_LAPORAN))
        // The signed-in member's id is 2, and 0 is only the fallback used when the extra is
        // absent.
        assertEquals(2, report.getIntExtra(LaporanActivity.EXTRA_MEMBER_ID, 0))
        assertEquals("Pedang Langit Chapter 3", report.getStringExtra(LaporanActivity.EXTRA_REFFERAL))

        menu(a, 2).tap(R.id.tv_goto_komentar)
        val komentar = awaitStarted(KomentarActivity::class.java)
        assertEquals("path.chapter", komentar.getStringExtra("selsaro.intent.extra.EXTRA_PATH"))
        // Chapter 3 of series 101 carries the chapter id 10103, passed as a string.
        assertEquals("10103", komentar.getStringExtra("selsaro.intent.extra.EXTRA_IDCHAPTER"))
        assertEquals(server.baseUrl() + "/pedang-langit-chapter-3/?json=1", komentar.getStringExtra("selsaro.intent.extra.EXTRA_READER_LINK"))
    }

    @Test
    fun guestWithoutHistoryIsToldSoAndSentToLoginToReport() {
        val a = open()
        // Row 0 is the newest chapter. With no history, a guest gets a snackbar instead of a mark,
        // and reporting sends the guest to login.
        menu(a, 0).tap(R.id.tv_cancel_reading)
        idleUntil { snackbar(a) == "Belum ada chapter yang dibaca" }
        menu(a, 0).tap(R.id.tv_bug_report)
        awaitStarted(LoginActivity::class.java)
    }
}
