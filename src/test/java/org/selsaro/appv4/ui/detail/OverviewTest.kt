/*
 * Checks the information tab of the series detail screen for the default series. It covers the
 * text fields, the flag, the genre and preview lists, the cover image and the comment list. It
 * then follows the links out of the tab: "see all comments", a comment row and share are each
 * clicked, and the intent each one starts is checked. A result returned from the comment screen
 * must then update the like and comment counters.
 */
package org.selsaro.appv4.ui.detail

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.selsaro.appv4.R
import org.selsaro.appv4.ui.detail.komentar.DetailKomentarActivity
import org.selsaro.appv4.ui.komentar.KomentarActivity

class OverviewTest : DetailBase() {

    @Test
    fun informasiTabShowsTheSeriesItsCommentsAndLinks() {
        val a = open()
        fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
        val komentar = a.findViewById<RecyclerView>(R.id.rv_komentar)
        // The comment list must hold three rows before the other fields are read.
        idleUntil { rows(komentar).size == 3 }
        assertEquals("Aoki Ren", text(R.id.tv_komikus))
        assertEquals("Ongoing", text(R.id.tv_status))
        assertEquals("8.7", text(R.id.tv_skor))
        assertEquals("Min. 13 Tahun", text(R.id.tv_umur))
        assertEquals(R.drawable.ic_flag_japan, shadowOf(a.findViewById<ImageView>(R.id.iv_flags).drawable).createdFromResId)
        assert(text(R.id.tv_sipnosis).startsWith("Seorang pemuda desa"))
        assertEquals(listOf("Action", "Fantasi"), rows(a.findViewById(R.id.rv_genre)).map { it.findViewById<TextView>(R.id.tv_komik_genre).text.toString() })
        assertEquals(3, rows(a.findViewById(R.id.rv_pratinjau)).size)
        idleUntil { a.findViewById<ImageView>(R.id.iv_komik).drawable is android.graphics.drawable.BitmapDrawable }
        assertEquals("1", text(R.id.tv_like))
        assertEquals("4", text(R.id.tv_comment))
        assertEquals("Lihat semua komentar (3)", text(R.id.tv_all_komentar))
        val first = rows(komentar)[0]
        // The first comment row keeps its badge view hidden.
        assertEquals(View.GONE, first.findViewById<View>(R.id.iv_selsaro_lovely).visibility)

        a.findViewById<View>(R.id.tv_all_komentar).performClick()
        val all = awaitStarted(KomentarActivity::class.java)
        // The comment screen opens on the series path, with the series id passed as a string.
        assertEquals("path.series", all.getStringExtra("selsaro.intent.extra.EXTRA_PATH"))
        assertEquals("101", all.getStringExtra("selsaro.intent.extra.EXTRA_IDSERIES"))
        // The counters take their new values from the result extras: the like count goes from 1 to
        // 2 and the comment count from 4 to 7.
        shadowOf(a).receiveResult(all, Activity.RESULT_OK, Intent()
            .putExtra("selsaro.intent.extra.EXTRA_KOMENTAR_ACTION_COUNT", "2")
            .putExtra("selsaro.intent.extra.EXTRA_KOMENTAR_COUNT", "5"))
        assertEquals("2", text(R.id.tv_like))
        assertEquals("7", text(R.id.tv_comment))

        first.performClick()
        val detail = awaitStarted(DetailKomentarActivity::class.java)
        assertNotNull(detail.getParcelableExtra("selsaro.intent.extra.EXTRA_KOMENTAR"))

        a.findViewById<View>(R.id.ll_action_share).performClick()
        // Share goes through a chooser, so the shared text sits in the wrapped intent under
        // EXTRA_INTENT.
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://share.comicsite.example/manga/pedang-langit/", share.getStringExtra(Intent.EXTRA_TEXT))
    }
}
