/*
 * Covers the genre list screen: paging with a load-more row, opening the detail or reader screen
 * from a row, narrowing by category, the empty and reload states, and the filter chips. open
 * builds a Genre from a link and launches the screen through createIntent. It returns only once
 * the progress bar is gone, so each test starts from a loaded list. The backend address comes from
 * a system property, which the reload test points away and back.
 */
package org.selsaro.appv4.ui.detail.genre

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.Genre
import org.selsaro.appv4.database.model.HomeCategory
import org.selsaro.appv4.database.model.TextPoint
import org.selsaro.appv4.itemAt
import org.selsaro.appv4.pickDialogItem
import org.selsaro.appv4.rowTexts
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.reader.ReaderActivity
import org.selsaro.appv4.utils.Utility

class GenreListActivityTest : AppTest() {

    private fun open(link: String, category: String? = null, homeCategory: HomeCategory? = null): GenreListActivity {
        // For a link ending in /genres/fantasi/ the genre name becomes fantasi, and the link
        // itself is converted with selsaroToJson.
        val genre = Genre(link.substringAfterLast("/genres/").substringBefore("/").ifEmpty { "Semua" }, Utility.selsaroToJson(link))
        val activity = launch(GenreListActivity::class.java, GenreListActivity.createIntent(app, genre, category, homeCategory))
        idleUntil { activity.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        return activity
    }

    private val GenreListActivity.list get() = findViewById<RecyclerView>(R.id.rv_komik_genre)

    @Test
    fun listPagesByNextLinkAndOpensDetailAndReader() {
        val activity = open("https://site.example/pustaka/")
        val rv = activity.list
        // The first page has 9 adapter items, and the last of them is the load-more row clicked
        // next. Following the next link brings the count to 12.
        assertEquals(9, rv.adapter!!.itemCount)
        itemAt(rv, 8).findViewById<View>(R.id.tv_loadmore).performClick()
        idleUntil { rv.adapter!!.itemCount == 12 }
        assertEquals("Sekolah Kucing", itemAt(rv, 11).findViewById<TextView>(R.id.tv_name).text.toString())

        itemAt(rv, 0).findViewById<View>(R.id.cv_item).performClick()
        assertEquals("${server.baseUrl()}/manga/penyihir-terakhir/",
            awaitStarted(DetailKomikActivity::class.java).getStringExtra("selsaro.intent.extra.EXTRA_URL"))
        // A row's chapter button opens the reader at the last chapter's link rather than the
        // detail screen.
        itemAt(rv, 0).findViewById<View>(R.id.tv_chp_end).performClick()
        assertEquals("${server.baseUrl()}/penyihir-terakhir-chapter-5/?json=1",
            awaitStarted(ReaderActivity::class.java).getStringExtra("selsaro.intent.extra.EXTRA_READER_LINK"))
    }

    @Test
    fun categoryNarrowsTheGenreAndNamesTheTitle() {
        val activity = open("https://site.example/genres/fantasi/", "manga")
        // The category is capitalised and placed before the genre name in the toolbar title.
        assertEquals("Manga fantasi", activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title)
        assertEquals(listOf("Pedang Langit", "Raja Dunia Lain"), rowTexts(activity.list, R.id.tv_name))
    }

    @Test
    fun emptyAndReloadStates() {
        val empty = open("https://site.example/genres/horor/")
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.tv_empty).visibility)

        // Pointing the server property at an unreachable port makes the load fail and shows the
        // reload view. The property is set back before the reload click, so the retry loads 9
        // items and hides the view.
        System.setProperty("selsaro.server", "http://127.0.0.1:1")
        val failed = open("https://site.example/pustaka/")
        val reload = failed.findViewById<View>(R.id.ll_reload)
        assertEquals(View.VISIBLE, reload.visibility)
        System.setProperty("selsaro.server", server.baseUrl())
        reload.performClick()
        idleUntil { failed.list.adapter!!.itemCount == 9 }
        assertEquals(View.GONE, reload.visibility)
    }

    @Test
    fun filterChipsKeepTheLinksFiltersAndChangeOne() {
        val category = HomeCategory(mutableListOf(TextPoint("manga", "Manga"), TextPoint("manhwa", "Manhwa")),
            mutableListOf(TextPoint("update", "Terbaru"), TextPoint("title", "A-Z")), mutableListOf(TextPoint("action", "Action")),
            mutableListOf(TextPoint("ongoing", "Ongoing"), TextPoint("tamat", "Tamat"))).apply { setupDefaultOption() }
        // The link's orderby=title and category_name=manga preselect the A-Z and Manga chips.
        val activity = open("https://library.example/pustaka/?orderby=title&category_name=manga", null, category)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.scroll_view_filter).visibility)
        assertEquals("A-Z", activity.findViewById<TextView>(R.id.tv_filter_update).text.toString())
        assertEquals("Manga", activity.findViewById<TextView>(R.id.tv_filter_type).text.toString())

        activity.findViewById<View>(R.id.tv_filter_status).performClick()
        // Item 1 of the status dialog is the one shown afterwards as Ongoing. The list reloads
        // with that status while the link's other filters stay.
        pickDialogItem(1)
        idleUntil { activity.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        assertEquals("Ongoing", activity.findViewById<TextView>(R.id.tv_filter_status).text.toString())
        assertEquals(listOf("Detektif Senja", "Hati Baja", "Pedang Langit", "Raja Dunia Lain"), rowTexts(activity.list, R.id.tv_name))
    }
}
