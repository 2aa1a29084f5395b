package org.selsaro.appv4.ui.detail

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.android.synthetic.main.activity_genre_list.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.Genre
import org.selsaro.appv4.database.model.HomeCategory
import org.selsaro.appv4.database.model.TextPoint
import org.selsaro.appv4.ui.detail.genre.GenreListActivity
import org.selsaro.appv4.utils.Utility

class GenreFilterTest : DetailBase() {

    @Test
    fun aFilterPickKeepsTheLinksOtherFilters() {
        val link = Utility.selsaroToJson(server.baseUrl() + "/pustaka/?status=tamat")
        val options = HomeCategory(mutableListOf(), mutableListOf(TextPoint("title", "A-Z")), mutableListOf(), mutableListOf(TextPoint("tamat", "Tamat")))
        val a = launch(GenreListActivity::class.java, GenreListActivity.createIntent(app, Genre("Tamat", link), null, options))
        fun names() = rows(a.rv_komik_genre).mapNotNull { it.findViewById<TextView>(R.id.tv_name)?.text?.toString() }
        idleUntil { names().size == 4 }
        assertEquals("Tamat", a.tv_filter_status.text)
        a.tv_filter_update.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        idleUntil { names() == listOf("Cinta di Musim Hujan", "Dokter Abadi", "Reinkarnasi Pedagang", "Sekolah Kucing") }
        assertEquals("A-Z", a.tv_filter_update.text)
    }
}
