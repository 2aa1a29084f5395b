/*
 * Tests the comic detail screen: the header fields and tab titles, the opening tab, the removal of
 * the opened series from the stored upcomic list, and the floating button that starts chapter 1 or
 * resumes from history. It also tests opening the screen from a web deep link, where reading,
 * downloading and the favourite use the linked series and back leads to MainActivity.
 */
package org.selsaro.appv4.ui.detail

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_detail_komik.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.ui.detail.unduhan.UnduhanChooserActivity
import org.selsaro.appv4.ui.home.MainActivity
import org.selsaro.appv4.ui.reader.ReaderActivity
import org.selsaro.appv4.utils.PreferencesManager

class DetailKomikTest : DetailBase() {

    private fun reader(): Intent = awaitStarted(ReaderActivity::class.java)
    private fun Intent.readerLink() = getStringExtra("selsaro.intent.extra.EXTRA_READER_LINK")

    @Test
    fun detailShowsHeaderTabsAndStartsOrContinuesReading() {
        // Entries 101 and 104 are stored first; after series 101 opens, only 104 is left, so
        // opening a series drops its own entry.
        val pm = PreferencesManager.init(app)
        pm.addUpcomic(101, 1L)
        pm.addUpcomic(104, 1L)
        val a = open()
        assertEquals("Pedang Langit", a.tv_name.text)
        assertEquals("Sky Sword", a.tv_subname.text)
        assertEquals("13+", a.tv_rate.text)
        assertEquals("Manga Action, Fantasi", a.tv_tipe_genre.text)
        // The first child of tab_detail is the tab strip; each tab view holds a TextView with its
        // title.
        val tabs = (a.tab_detail.getChildAt(0) as ViewGroup)
        assertEquals(listOf("Informasi", "Chapters"), (0 until tabs.childCount).map { i ->
            val tab = tabs.getChildAt(i) as ViewGroup
            (0 until tab.childCount).map { tab.getChildAt(it) }.filterIsInstance<TextView>().first().text.toString()
        })
        // The screen opens on index 1, the Chapters tab.
        assertEquals(1, a.vp_detail.currentItem)
        // The idseries values are pulled from the stored JSON string with a regex.
        assertEquals(listOf("104"), Regex("\"idseries\":(\\d+)").findAll(pm.prefs.getString("pref_upcomics", "")!!).map { it.groupValues[1] }.toList())
        idleUntil { a.iv_backdrop_blur.drawable != null }

        // With no history the button reads "Mulai Baca" and starts chapter 1.
        assertEquals("Mulai Baca", a.fab.text)
        a.fab.performClick()
        val first = reader()
        assertEquals(server.baseUrl() + "/pedang-langit-chapter-1/?json=1", first.readerLink())

        // The history row is written while the screen is open; the button changes to "Lanjutkan
        // Chp. 3" without reopening, and the reader resumes at page position 2.
        runBlocking { db.sejarahDao().insert(SejarahData(link = seriesUrl(), readerLink = server.baseUrl() + "/pedang-langit-chapter-3/?json=1",
            name = "Pedang Langit", chapterText = "Chapter 3", pagePosition = 2)) }
        idleUntil { a.fab.text == "Lanjutkan Chp. 3" }
        a.fab.performClick()
        val resumed = reader()
        assertEquals(server.baseUrl() + "/pedang-langit-chapter-3/?json=1", resumed.readerLink())
        assertEquals(2, resumed.getParcelableExtra<SejarahData>("selsaro.intent.extra.EXTRA_SEJARAH")!!.pagePosition)
    }

    @Test
    fun deepLinkOpensTheSeriesAndBackLeadsHome() {
        signIn()
        // The deep link carries the encoded series URL in its url query parameter.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://comicsite.example/open?url=" + Uri.encode(seriesUrl("naga-emas"))))
        val a = open(link)
        assertEquals("Naga Emas", a.tv_name.text)
        // Reading, downloading and the favourite all keep the link's series address.
        a.fab.performClick()
        assertEquals(seriesUrl("naga-emas"), reader().getParcelableExtra<SejarahData>("selsaro.intent.extra.EXTRA_SEJARAH")!!.link)
        a.ll_download.performClick()
        assertEquals(seriesUrl("naga-emas") + "?json=1", awaitStarted(UnduhanChooserActivity::class.java).getStringExtra("selsaro.intent.extra.EXTRA_URL"))
        // The wait for the "Favorit" label comes first, so the tap acts on the loaded favourite
        // state.
        idleUntil { a.tv_favorit.text == "Favorit" }
        a.ll_favorit.performClick()
        // Naga Emas is series 105 on the stub server; the favourite must keep the linked series
        // URL.
        assertEquals(seriesUrl("naga-emas"), db.favoritDao().getByIdSeriesLive(105).await()!!.link)
        // Back from a screen opened by a deep link starts MainActivity and finishes the detail.
        a.onBackPressed()
        assertNotNull(awaitStarted(MainActivity::class.java))
        assertTrue(a.isFinishing)
    }
}
