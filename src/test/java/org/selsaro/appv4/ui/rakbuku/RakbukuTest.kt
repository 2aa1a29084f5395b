/*
 * Tests the bookshelf page of MainActivity and its four tabs (history, favourites, collections and
 * downloads) against rows seeded in the database, preferences and the test server. rakbuku() opens
 * the shelf, waits with settle and selects a tab. Tests then read rows from that tab's
 * RecyclerView, select and delete rows through the shared edit menu, and check the intents that
 * clicks start. Each deletion is checked in the view and in the stored table, and for member
 * favourites also on the server.
 */
package org.selsaro.appv4.ui.rakbuku

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.selsaro.appv4.R
import org.selsaro.appv4.database.download.DownloadData
import org.selsaro.appv4.database.favorit.FavoritData
import org.selsaro.appv4.database.model.DownloadComics
import org.selsaro.appv4.database.playlist.PlaylistData
import org.selsaro.appv4.database.playlist.PlaylistTitle
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.ui.ShelfTest
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.detail.playlist.DetailPlaylistActivity
import org.selsaro.appv4.ui.detail.unduhan.DetailUnduhanActivity
import org.selsaro.appv4.ui.home.MainActivity
import org.selsaro.appv4.ui.rakbuku.favorit.FavoritFragment
import org.selsaro.appv4.ui.rakbuku.sejarah.SejarahFragment
import org.selsaro.appv4.ui.rakbuku.unduhan.UnduhanFragment
import org.selsaro.appv4.ui.reader.ReaderActivity

class RakbukuTest : ShelfTest() {
    /**
     * Prefix of the notification extras; a key such as FAVORIT, PLAYLIST or DOWNLOAD is appended
     * to choose the tab.
     */
    private val extra = "selsaro.intent.extra.EXTRA_NOTIFIKASI_"
    /**
     * Builds cover image and series URLs on the test server.
     */
    private fun cover(id: Int) = "${server.baseUrl()}/img/cover/$id.png"
    private fun series(slug: String) = "${server.baseUrl()}/manga/$slug/"

    /**
     * Opens the shelf page, waits for it to settle, then selects a tab by index. In these tests 0
     * is history, 1 favourites, 2 collections and 3 downloads.
     */
    private fun rakbuku(tab: Int = 0): RakbukuFragment =
        openMain(R.id.nav_rakbuku).page<RakbukuFragment>().also {
            settle()
            it.requireView().findViewById<TabLayout>(R.id.tab_rakbuku).getTabAt(tab)!!.select()
        }

    private fun RakbukuFragment.click(id: Int) = requireView().findViewById<View>(id).performClick()

    private fun RakbukuFragment.list(id: Int) = requireView().findViewById<RecyclerView>(id)

    /**
     * Reads the latest AlertDialog's title through AppCompat's alertTitle view.
     */
    private fun dialogTitle() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun opensOnFavoritFromANotificationAndSwitchesTabsFromMainActivity() {
        // Launching with the FAVORIT extra opens main page 3, the shelf, on its tab 1.
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(extra + "FAVORIT", "1")).setup()
        val main = controller.get()
        assertEquals(3, main.findViewById<ViewPager>(R.id.vp_main).currentItem)
        val tabs = main.page<RakbukuFragment>().requireView().findViewById<ViewPager>(R.id.vp_rakbuku)
        assertEquals(1, tabs.currentItem)
        // Each extra is sent through newIntent while main sits on page 0. It must bring back page
        // 3 and the mapped tab, and FAVORIT, sent last, checks the move from tab 3 back to 1.
        for ((key, tab) in listOf("PLAYLIST" to 2, "DOWNLOAD" to 3, "FAVORIT" to 1)) {
            main.findViewById<ViewPager>(R.id.vp_main).currentItem = 0
            controller.newIntent(Intent(app, MainActivity::class.java).putExtra(extra + key, "1"))
            assertEquals(3, main.findViewById<ViewPager>(R.id.vp_main).currentItem)
            assertEquals(tab, tabs.currentItem)
        }
    }

    @Test
    fun historyResumesReadingAndDeletesInEditMode() {
        runBlocking {
            // Pedang Langit is saved at page position 4 and Naga Emas at 0.
            db.sejarahDao().insert(SejarahData(null, series("pedang-langit"), "${server.baseUrl()}/pedang-langit-chapter-3/?json=1",
                "Pedang Langit", cover(101), "Manga, Action", "Chapter 3", 4))
            db.sejarahDao().insert(SejarahData(null, series("naga-emas"), "${server.baseUrl()}/naga-emas-chapter-2/?json=1",
                "Naga Emas", cover(105), "Manhua, Fantasi", "Chapter 2", 0))
        }
        val rak = rakbuku(0)
        val rv = rak.list(R.id.rv_sejarah)
        idleUntil { rv.count() == 2 }
        val first = rv.row(0)
        // Page position 4 is shown as gambar ke 5, one more than the stored value.
        assertEquals(listOf("Pedang Langit", "Baca chapter 3 gambar ke 5"), listOf(first.text(R.id.tv_name), first.text(R.id.tv_chapter_text)))
        // Tapping the row resumes in ReaderActivity with the stored link and position; tapping the
        // cover instead opens the series detail.
        first.findViewById<View>(R.id.rl_item).performClick()
        val reader = awaitStarted(ReaderActivity::class.java)
        assertEquals("${server.baseUrl()}/pedang-langit-chapter-3/?json=1", reader.getStringExtra("selsaro.intent.extra.EXTRA_READER_LINK"))
        assertEquals(4, reader.getParcelableExtra<SejarahData>("selsaro.intent.extra.EXTRA_SEJARAH")!!.pagePosition)
        first.findViewById<View>(R.id.iv_komik).performClick()
        assertEquals(series("pedang-langit"), awaitStarted(DetailKomikActivity::class.java).getStringExtra("selsaro.intent.extra.EXTRA_URL"))

        val notice = rak.child<SejarahFragment>().requireView().findViewById<TextView>(R.id.tv_information)
        assertEquals(app.getString(R.string.history_notice), notice.text.toString())
        // Tapping the notice hides it and stores history_tip in the tooltip pref.
        notice.performClick()
        assertFalse(notice.isVisible)
        assertTrue(pref.tooltip!!.history_tip)

        val menu = rak.requireView().findViewById<View>(R.id.rl_menu)
        // Edit mode selects every row, 2 here; cancelling clears the selection and hides the menu.
        rak.click(R.id.tv_sunting)
        assertTrue(menu.isVisible)
        assertEquals("2 item terpilih", rak.requireView().text(R.id.tv_pilih))
        rak.click(R.id.tv_batalkan)
        assertFalse(menu.isVisible)

        // A long press enters edit mode with only that row selected, so the delete removes Naga
        // Emas alone.
        longPress(rv, rv.row(1))
        assertEquals("1 item terpilih", rak.requireView().text(R.id.tv_pilih))
        rak.click(R.id.ll_delete)
        assertEquals("Hapus Sejarah", dialogTitle())
        confirm()
        idleUntil { rv.count() == 1 }
        assertEquals(listOf("Pedang Langit"), stored("sejarah"))
        assertFalse(menu.isVisible)
    }

    @Test
    fun memberFavouritesSyncSortSwitchAndDeleteOnTheServer() {
        // As a member, favourites come from the server. Two upcomic entries for series 104 make
        // its badge read 2 Up.
        signIn()
        pref.addUpcomic(104, 1000)
        pref.addUpcomic(104, 2000)
        val rak = rakbuku(1)
        val rv = rak.list(R.id.rv_favorit)
        idleUntil { rv.count() == 2 }
        assertEquals(listOf("Pedang Langit", "Penyihir Terakhir"), stored("favorit").sortedBy { it })
        assertEquals(app.getString(R.string.tooltip_hold_favorite), rak.child<FavoritFragment>().requireView().text(R.id.tv_information))
        // Grid by default; the series with new chapters first, with its badge.
        assertEquals(3, (rv.layoutManager as GridLayoutManager).spanCount)
        // Series 104, Penyihir Terakhir, has new chapters, so it is first and carries the 2 Up
        // badge; the second row shows no badge.
        assertEquals(listOf("Penyihir Terakhir", "2 Up"), listOf(rv.row(0).text(R.id.tv_name_grid), rv.row(0).text(R.id.tv_up_grid)))
        assertFalse(rv.row(1).findViewById<View>(R.id.tv_up_grid).isVisible)

        // Sort choices 1 and 2 change which series comes first, and each choice is stored in
        // sortFavorite. Ending on 1 leaves Pedang Langit first for the list view.
        for ((choice, first) in listOf(1 to "Pedang Langit", 2 to "Penyihir Terakhir", 1 to "Pedang Langit")) {
            rak.click(R.id.fab_filter)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Urutkan favorit berdasarkan", dialogTitle())
            dialog.listView.performItemClick(null, choice, choice.toLong())
            idleUntil { rv.row(0).text(R.id.tv_name_grid) == first }
            assertEquals(choice, pref.sortFavorite)
        }
        // The view-type toggle drops the span count to 1 and stores 1. List rows then use tv_name
        // and tv_tipe_genre instead of the grid ids.
        rak.click(R.id.fab_view_type)
        idleUntil { (rv.layoutManager as GridLayoutManager).spanCount == 1 }
        assertEquals(1, pref.viewTypeFavorite)
        assertEquals(listOf("Pedang Langit", "Manga, Action"), listOf(rv.row(0).text(R.id.tv_name), rv.row(0).text(R.id.tv_tipe_genre)))

        longPress(rv, rv.row(0))
        assertEquals("1 item terpilih", rak.requireView().text(R.id.tv_pilih))
        rak.click(R.id.ll_delete)
        assertEquals("Hapus Favorit", dialogTitle())
        confirm()
        idleUntil { rv.count() == 1 }
        assertEquals(listOf("Penyihir Terakhir"), stored("favorit"))
        // The list fetched with token fcm-budi still has series 104 but no longer has 101.
        val onServer = serverGet("/back-api/favorit/list", "fcm-budi")
        assertTrue(onServer.contains("\"idseries\":104") && !onServer.contains("\"idseries\":101"))
        rv.row(0).performClick()
        assertEquals(series("penyihir-terakhir"), awaitStarted(DetailKomikActivity::class.java).getStringExtra("selsaro.intent.extra.EXTRA_URL"))
    }

    @Test
    fun memberFavouritesFailuresOfferReloadAndKeepTheRows() {
        signIn()
        // With the old token, loading fails and shows reload with no rows; after switching to the
        // right token, reload fills the list.
        pref.fcmToken = "fcm-lama"
        val rak = rakbuku(1)
        val reload = rak.child<FavoritFragment>().requireView().findViewById<View>(R.id.ll_reload)
        val rv = rak.list(R.id.rv_favorit)
        idleUntil { reload.isVisible }
        assertEquals(0, rv.count())
        pref.fcmToken = "fcm-budi"
        reload.performClick()
        idleUntil { rv.count() == 2 }

        // The old token makes the server delete fail, so a session toast appears and both rows
        // stay stored and shown.
        pref.fcmToken = "fcm-lama"
        rak.click(R.id.tv_sunting)
        rak.click(R.id.ll_delete)
        confirm()
        idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals("Sesi tidak valid, silakan login terlebih dahulu", ShadowToast.getTextOfLatestToast())
        assertEquals(2, stored("favorit").size)
        assertEquals(2, rv.count())
    }

    /** A guest's shelf with two favourites, the one with new chapters first. */
    private fun guestFavourites(): Pair<RakbukuFragment, RecyclerView> {
        runBlocking {
            db.favoritDao().insert(FavoritData(idseries = 103, name = "Cinta di Musim Hujan", tipeGenre = "Manhwa, Romance"),
                FavoritData(idseries = 105, name = "Naga Emas", tipeGenre = "Manhua, Fantasi"))
        }
        // Only series 105 gets an upcomic entry, which puts Naga Emas first.
        pref.addUpcomic(105, 1000)
        val rak = rakbuku(1)
        val rv = rak.list(R.id.rv_favorit)
        idleUntil { rv.count() == 2 }
        return rak to rv
    }

    @Test
    fun guestFavouritesStayOnThePhone() {
        val rak = guestFavourites().first
        assertEquals(app.getString(R.string.favorite_notice), rak.child<FavoritFragment>().requireView().text(R.id.tv_information))
        rak.click(R.id.tv_sunting)
        assertEquals("2 item terpilih", rak.requireView().text(R.id.tv_pilih))
        rak.click(R.id.ll_delete)
        confirm()
        idleUntil { rak.child<FavoritFragment>().requireView().findViewById<View>(R.id.tv_empty).isVisible }
        assertEquals(emptyList<String>(), stored("favorit"))
        // Deleting a favourite also removes its id from the pref_upcomics string.
        assertFalse(pref.prefs.getString("pref_upcomics", "")!!.contains("105"))
    }

    @Test
    fun aSelectedFavouriteStaysSelectedWhenNewChaptersReorderTheList() {
        val (rak, rv) = guestFavourites()
        assertEquals("Naga Emas", rv.row(0).text(R.id.tv_name_grid))
        longPress(rv, rv.row(0))
        // An upcomic for 103 moves Cinta di Musim Hujan to the top. The selection follows the
        // series, not its position, so the delete still removes Naga Emas.
        pref.addUpcomic(103, 2000)
        idleUntil { rv.row(0).text(R.id.tv_name_grid) == "Cinta di Musim Hujan" }
        rak.click(R.id.ll_delete)
        confirm()
        idleUntil { stored("favorit").size == 1 }
        assertEquals(listOf("Cinta di Musim Hujan"), stored("favorit"))
    }

    @Test
    fun collectionsPinShareDeleteAndOpen() {
        runBlocking {
            // Aksi gets three series, one of them with a chapter text, and Santai gets one.
            db.playlistDao().insert(
                PlaylistData(null, "Aksi", series("pedang-langit"), null, "Pedang Langit", cover(101), "Manga", "Chapter 1", 1),
                // Whole series in the collection, already read: more reads than chapters.
                PlaylistData(null, "Aksi", series("naga-emas"), null, "Naga Emas", cover(105), "Manhua", null, 1),
                PlaylistData(null, "Aksi", series("hati-baja"), null, "Hati Baja", cover(112), "Manga", null, 1),
                PlaylistData(null, "Santai", series("sekolah-kucing"), null, "Sekolah Kucing", cover(107), "Manga", "Chapter 1", 0))
        }
        val rak = rakbuku(2)
        val rv = rak.list(R.id.rv_playlist)
        idleUntil { rv.count() == 2 }
        // Aksi counts 3 series and 1 chapter, matching the single Aksi row that has a chapter
        // text.
        assertEquals(listOf("Aksi", "3 series · 1 chapter"), listOf(rv.row(0).text(R.id.tv_title), rv.row(0).text(R.id.tv_describe)))

        // Opens a row's popup and records the pin item's title (Pasang pin or Lepaskan pin) before
        // running the chosen item through the shadow listener.
        fun menu(row: Int, item: Int): String {
            rv.row(row).findViewById<View>(R.id.iv_options).performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            val title = popup.menu.findItem(R.id.pin_playlist).title.toString()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
            return title
        }
        // Pinning Santai moves it above Aksi, shows its pin icon and stores it in
        // pinnedPlaylistTitle.
        assertEquals("Pasang pin", menu(1, R.id.pin_playlist))
        idleUntil { rv.row(0).text(R.id.tv_title) == "Santai" }
        assertTrue(rv.row(0).findViewById<View>(R.id.iv_pin).isVisible)
        assertEquals(listOf("Santai"), pref.pinnedPlaylistTitle)
        assertEquals("Lepaskan pin", menu(0, R.id.pin_playlist))
        // Unpinned, it heads the unpinned titles.
        idleUntil { !rv.row(0).findViewById<View>(R.id.iv_pin).isVisible }
        assertEquals(emptyList<String>(), pref.pinnedPlaylistTitle)

        // Sharing starts a chooser. The wrapped intent's text numbers Aksi's series in the order
        // they were inserted.
        menu(1, R.id.share_playlist)
        var chooser: Intent? = null
        idleUntil { nextStarted()?.takeIf { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
        val text = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("1. Pedang Langit\n2. Naga Emas\n3. Hati Baja\n"))

        menu(1, R.id.delete_playlist)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Hapus koleksi Aksi", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { rv.count() == 1 }
        // After deleting Aksi, only Santai's title remains in the playlist_title column of the
        // playlist table.
        assertEquals(listOf("Santai"), stored("playlist", "playlist_title"))
        rv.row(0).performClick()
        assertEquals("Santai", awaitStarted(DetailPlaylistActivity::class.java)
            .getParcelableExtra<PlaylistTitle>("selsaro.intent.extra.EXTRA_PLAYLIST_TITLE")!!.title)
    }

    @Test
    fun downloadsShowOneCardPerComicWithItsProgress() {
        runBlocking {
            // Naga Emas has two chapters at state 0 with full progress. Pedang Langit has one such
            // chapter and one at state 3 with progress 30 of 120.
            for ((name, chapter, state) in listOf(Triple("Naga Emas", 1, 0), Triple("Naga Emas", 2, 0),
                    Triple("Pedang Langit", 1, 0), Triple("Pedang Langit", 2, 3)))
                db.downloadDao().insert(DownloadData(0, series(name.lowercase().replace(' ', '-')), null, name, cover(101), "Manga",
                    "Chapter $chapter", progress = if (state == 3) 30 else 120, max = 120, state = state))
        }
        val rak = rakbuku(3)
        val rv = rak.list(R.id.rv_unduhan)
        idleUntil { rv.count() == 2 }
        // Every Naga Emas chapter is at state 0 with full progress, so its card reads as finished
        // with 2 chapters.
        assertEquals(listOf("Naga Emas", "Selesai mengunduh 2 bab chapter"), listOf(rv.row(0).text(R.id.tv_title), rv.row(0).text(R.id.tv_progress)))
        val downloading = rv.row(1)
        // 30 of 120 gives 25%. The progress text is green on the downloading card but not on the
        // finished one.
        assertEquals("Mengunduh Chapter 2 [25%]", downloading.text(R.id.tv_progress))
        assertEquals(ContextCompat.getColor(app, R.color.green), downloading.findViewById<TextView>(R.id.tv_progress).currentTextColor)
        assertTrue(rv.row(0).findViewById<TextView>(R.id.tv_progress).currentTextColor != ContextCompat.getColor(app, R.color.green))
        downloading.performClick()
        val comics = awaitStarted(DetailUnduhanActivity::class.java).getParcelableExtra<DownloadComics>("selsaro.intent.extra.EXTRA_DOWNLOAD_COMICS")!!
        // The detail screen receives the comic name, a chapter count of 2 and downloading set to
        // true.
        assertEquals(listOf<Any>("Pedang Langit", 2, true), listOf(comics.name, comics.jumlah, comics.downloading))

        val notice = rak.child<UnduhanFragment>().requireView().findViewById<TextView>(R.id.tv_information)
        assertEquals(app.getString(R.string.download_backup_notice), notice.text.toString())
        notice.performClick()
        assertTrue(pref.tooltip!!.download_tip)

        // A comic whose first chapter failed is not reported as finished.
        runBlocking {
            // Hati Baja gets chapter 1 at state 5 and chapter 2 at state 0, both with full
            // progress, so its card shows only the chapter count.
            for ((chapter, state) in listOf(1 to 5, 2 to 0))
                db.downloadDao().insert(DownloadData(0, series("hati-baja"), null, "Hati Baja", cover(101), "Manga",
                    "Chapter $chapter", progress = 120, max = 120, state = state))
        }
        idleUntil { rv.count() == 3 }
        assertEquals("2 Bab chapter", (0 until 3).map { rv.row(it) }.single { it.text(R.id.tv_title) == "Hati Baja" }.text(R.id.tv_progress))
    }
}
