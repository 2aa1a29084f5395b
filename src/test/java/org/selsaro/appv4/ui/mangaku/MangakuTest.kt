/*
 * Tests the release shelf's tabs on the main screen. The helpers select tabs, reach each page's
 * list, and move the server property between the test server and a closed loopback port, so a test
 * can make a load fail and then succeed. The all-types tab is checked for paging, opening detail
 * and reader, and each failure message. The type tabs show only their type, the favourites tab
 * follows the stored favourites, and the header covers the notification badge, bell, search and
 * scroll-to-top button.
 */
package org.selsaro.appv4.ui.mangaku

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.KomikReleaseAdapter
import org.selsaro.appv4.adapter.ViewPagerAdapter
import org.selsaro.appv4.database.ads.AdNative
import org.selsaro.appv4.database.favorit.FavoritData
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.ui.ShelfTest
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.login.LoginActivity
import org.selsaro.appv4.ui.mangaku.favorit.ReleaseFavoritFragment
import org.selsaro.appv4.ui.mangaku.komik.ReleaseKomikFragment
import org.selsaro.appv4.ui.mangaku.manga.ReleaseMangaFragment
import org.selsaro.appv4.ui.mangaku.manhua.ReleaseManhuaFragment
import org.selsaro.appv4.ui.profile.notification.NotificationActivity
import org.selsaro.appv4.ui.reader.ReaderActivity
import q.rorbin.badgeview.Badge
import org.selsaro.appv4.ui.search.SearchActivity

class MangakuTest : ShelfTest() {

    private fun mangaku() = openMain(R.id.nav_mangaku).page<MangakuFragment>()

    private fun MangakuFragment.select(tab: Int) = requireView().findViewById<TabLayout>(R.id.tab_release).getTabAt(tab)!!.select()

    private val Fragment.rv get() = requireView().findViewById<RecyclerView>(R.id.rv_komik_release)

    /**
     * Port 1 on loopback refuses connections, so every request fails until reachable() restores
     * the test server URL.
     */
    private fun unreachable() = System.setProperty("selsaro.server", "http://127.0.0.1:1")

    private fun reachable() = System.setProperty("selsaro.server", server.baseUrl())

    @Test
    fun semuaListsPagesAndOpensDetailAndReader() {
        val rv = mangaku().child<ReleaseKomikFragment>().rv
        // The first page shows 9 rows, and row 8 holds the load-more control.
        idleUntil { rv.count() == 9 }
        val first = rv.row(0)
        assertEquals(listOf("Penyihir Terakhir", "Up 2", "REKOMENDASI", "Manhwa", "Chapter 5"),
            listOf(R.id.tv_name, R.id.tv_up, R.id.tv_tipe_hot, R.id.tv_tipe_genre, R.id.tv_chp_end).map { first.text(it) })
        first.findViewById<View>(R.id.cv_item).performClick()
        assertEquals("${server.baseUrl()}/manga/penyihir-terakhir/",
            awaitStarted(DetailKomikActivity::class.java).getStringExtra("selsaro.intent.extra.EXTRA_URL"))
        first.findViewById<View>(R.id.tv_chp_end).performClick()
        val reader = awaitStarted(ReaderActivity::class.java)
        // The reader link is the chapter URL with ?json=1 added. The history record passed along
        // keeps the series name, chapter text and series link.
        assertEquals("${server.baseUrl()}/penyihir-terakhir-chapter-5/?json=1", reader.getStringExtra("selsaro.intent.extra.EXTRA_READER_LINK"))
        val sejarah = reader.getParcelableExtra<SejarahData>("selsaro.intent.extra.EXTRA_SEJARAH")!!
        assertEquals(listOf("Penyihir Terakhir", "Chapter 5", "${server.baseUrl()}/manga/penyihir-terakhir/"),
            listOf(sejarah.name, sejarah.chapterText, sejarah.link))
        // The ad network answered no fill: no ad row, and the next refresh asks the other network.
        assertEquals(AdNative.ADMOB, pref.stepAdNative)

        rv.row(8).findViewById<View>(R.id.tv_loadmore).performClick()
        // Load-more brings the list to 12 rows, all of the comic view type, so no ad or load-more
        // row is added.
        idleUntil { rv.count() == 12 }
        assertEquals("Sekolah Kucing", rv.row(11).text(R.id.tv_name))
        assertTrue((0 until 12).all { rv.adapter!!.getItemViewType(it) == KomikReleaseAdapter.COMICS_TYPE })
    }

    @Test
    fun semuaTellsEachFailure() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // With no active network the first load shows the offline reload text.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val page = mangaku().child<ReleaseKomikFragment>().requireView()
        val reload = page.findViewById<View>(R.id.ll_reload)
        idleUntil { reload.isVisible }
        assertEquals("Koneksi Internet Offline\n Tap untuk reload", page.text(R.id.tv_reload))

        shadowOf(connectivity).setActiveNetworkInfo(network)
        unreachable()
        reload.performClick()
        idleUntil { page.text(R.id.tv_reload).startsWith("Gagal") }
        // An unreachable server gives the fetch-failure text with the error message appended after
        // "Error: ".
        assertTrue(page.text(R.id.tv_reload).startsWith("Gagal mengambil data Komik\n Tap untuk reload\nError: "))

        // With the server back, a reload fills the 9 rows and hides the panel.
        reachable()
        reload.performClick()
        val rv = page.findViewById<RecyclerView>(R.id.rv_komik_release)
        idleUntil { rv.count() == 9 }
        assertFalse(reload.isVisible)

        // With rows on screen a failed pull keeps them and tells by a toast.
        unreachable()
        val swipe = page.findViewById<SwipeRefreshLayout>(R.id.swipe)
        // A failed pull over loaded rows keeps all 9 rows, shows a toast, and stops the refresh
        // spinner without showing the reload panel.
        pull(swipe)
        idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals(9, rv.count())
        assertFalse(swipe.isRefreshing || reload.isVisible)
    }

    @Test
    fun typeTabsListTheirTypeOnly() {
        // Starting unreachable makes the Manga tab fail, and its text is asserted exactly, without
        // an error suffix.
        unreachable()
        val mangaku = mangaku()
        mangaku.select(2)
        val manga = mangaku.child<ReleaseMangaFragment>().requireView()
        idleUntil { manga.findViewById<View>(R.id.ll_reload).isVisible }
        assertEquals("Gagal mengambil data Komik\n Tap untuk reload", manga.text(R.id.tv_reload))
        reachable()
        manga.findViewById<View>(R.id.ll_reload).performClick()

        // Each triple is tab index, expected type label and expected row count; every row on that
        // tab must show the tab's type.
        for ((tab, type, count) in listOf(Triple(2, "Manga", 5), Triple(3, "Manhua", 3), Triple(4, "Manhwa", 4))) {
            mangaku.select(tab)
            // The fragment is taken from the pager adapter by tab index, so each pass checks the
            // page for the tab just selected.
            val rv = (mangaku.requireView().findViewById<ViewPager>(R.id.vp_release).adapter as ViewPagerAdapter).getItem(tab).rv
            idleUntil { rv.count() == count }
            assertTrue((0 until count).all { rv.row(it).text(R.id.tv_tipe_genre) == type })
        }
        mangaku.child<ReleaseMangaFragment>().rv.row(0).findViewById<View>(R.id.cv_item).performClick()
        assertEquals("${server.baseUrl()}/manga/pedang-langit/",
            awaitStarted(DetailKomikActivity::class.java).getStringExtra("selsaro.intent.extra.EXTRA_URL"))
        val manhua = mangaku.child<ReleaseManhuaFragment>().rv.row(0)
        assertEquals("Bunga Istana", manhua.text(R.id.tv_name))
        manhua.findViewById<View>(R.id.tv_chp_end).performClick()
        val sejarah = awaitStarted(ReaderActivity::class.java).getParcelableExtra<SejarahData>("selsaro.intent.extra.EXTRA_SEJARAH")!!
        assertEquals(listOf("Bunga Istana", "${server.baseUrl()}/manga/bunga-istana/", "${server.baseUrl()}/bunga-istana-chapter-4/?json=1", "Chapter 4"),
            listOf(sejarah.name, sejarah.link, sejarah.readerLink, sejarah.chapterText))
    }

    @Test
    fun favoritTabListsTheReleasesOfTheFavourites() {
        runBlocking {
            // Two favourites are stored before the shelf opens. The favourites page waits until it
            // has collected both series ids and then lists one release for each.
            db.favoritDao().insert(FavoritData(idseries = 103, name = "Cinta di Musim Hujan"), FavoritData(idseries = 105, name = "Naga Emas"))
        }
        val mangaku = mangaku()
        val page = mangaku.child<ReleaseFavoritFragment>().requireView()
        val rv = page.findViewById<RecyclerView>(R.id.rv_komik_release)
        idleUntil { mangaku.child<ReleaseFavoritFragment>().listIdSeries.size == 2 }
        mangaku.select(1)
        idleUntil { rv.count() == 2 }
        assertEquals(setOf("Cinta di Musim Hujan", "Naga Emas"), (0..1).map { rv.row(it).text(R.id.tv_name) }.toSet())
        rv.row(0).findViewById<View>(R.id.cv_item).performClick()
        awaitStarted(DetailKomikActivity::class.java)

        // Clearing the favourites empties the open list and shows the empty view; a pull refresh
        // afterwards still gives no rows.
        runBlocking { db.favoritDao().clear() }
        idleUntil { page.findViewById<View>(R.id.tv_empty).isVisible }
        assertEquals(0, rv.count())
        val swipe = page.findViewById<SwipeRefreshLayout>(R.id.swipe)
        pull(swipe)
        idleUntil { !swipe.isRefreshing }
        assertEquals(0, rv.count())
    }

    @Test
    fun headerBadgeBellSearchAndFab() {
        signIn()
        val mangaku = mangaku()
        val view = mangaku.requireView()
        // The badge is a private field, so reflection is used to read it; it shows "2" for the
        // signed-in member.
        val badge = MangakuFragment::class.java.getDeclaredField("notificationBadge").apply { isAccessible = true }.get(mangaku) as Badge
        idleUntil { badge.badgeText == "2" }
        view.findViewById<View>(R.id.iv_bell).performClick()
        awaitStarted(NotificationActivity::class.java)
        view.findViewById<View>(R.id.iv_search).performClick()
        awaitStarted(SearchActivity::class.java)

        val rv = mangaku.child<ReleaseKomikFragment>().rv
        idleUntil { rv.count() == 9 }
        // Paging to 12 rows first lets the scroll-to-top button show both effects: the list
        // returns to position 0 and reloads to 9 rows.
        rv.row(8).findViewById<View>(R.id.tv_loadmore).performClick()
        idleUntil { rv.count() == 12 }
        rv.row(11)
        view.findViewById<View>(R.id.fab).performClick()
        // Scrolled to the top, then the first page is loaded again.
        idleUntil { rv.count() == 9 }
        idleUntil { (rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == 0 }
    }
}
