/*
 * Drives the search screen as a user would and checks results, paging, navigation and the stored
 * search history. The search helper types a term, fires the keyboard's search action and then
 * waits for the progress bar to hide, so each assertion after it sees a finished load. The history
 * tests seed PreferencesManager before opening the activity, then compare the screen against the
 * stored list after each action. The expected titles and counts depend on the answers from the
 * AppTest server.
 */
package org.selsaro.appv4.ui.search

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.itemAt
import org.selsaro.appv4.rowTexts
import org.selsaro.appv4.text
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.reader.ReaderActivity
import org.selsaro.appv4.utils.PreferencesManager

class SearchActivityTest : AppTest() {

    /**
     * The getter calls init on every use instead of holding one instance.
     */
    private val pm get() = PreferencesManager.init(app)

    private fun open() = launch(SearchActivity::class.java, Intent(app, SearchActivity::class.java))

    private fun SearchActivity.search(term: String) {
        findViewById<EditText>(R.id.ed_search).setText(term)
        findViewById<EditText>(R.id.ed_search).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idleUntil { findViewById<View>(R.id.progress_bar).visibility == View.GONE }
    }

    private val SearchActivity.results get() = findViewById<RecyclerView>(R.id.rv_komik_genre)
    private val SearchActivity.history get() = findViewById<RecyclerView>(R.id.rv_search_history)

    @Test
    fun resultsPageAndOpenDetailAndReaderEmptyResultShowsMessage() {
        val activity = open()
        activity.search("a")
        val rv = activity.results
        // The first page has nine rows, and row 8 holds the load-more view clicked next; after it
        // the list grows to 12.
        assertEquals(9, rv.adapter!!.itemCount)
        itemAt(rv, 8).findViewById<View>(R.id.tv_loadmore).performClick()
        idleUntil { rv.adapter!!.itemCount == 12 }
        itemAt(rv, 0).findViewById<View>(R.id.cv_item).performClick()
        // A row click must pass the series page URL on the server base, trailing slash included,
        // under this extra key.
        assertEquals("${server.baseUrl()}/manga/penyihir-terakhir/",
            awaitStarted(DetailKomikActivity::class.java).getStringExtra("selsaro.intent.extra.EXTRA_URL"))
        // The chapter view on the same row starts the reader instead of the detail.
        itemAt(rv, 0).findViewById<View>(R.id.tv_chp_end).performClick()
        awaitStarted(ReaderActivity::class.java)

        // A second search on the same activity replaces the earlier rows, leaving exactly one
        // match.
        activity.search("naga emas")
        assertEquals(listOf("Naga Emas"), rowTexts(activity.results, R.id.tv_name))
        activity.search("zzz")
        // A search with no match shows the empty message and leaves no stale rows behind.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_empty).visibility)
        assertEquals(0, activity.results.adapter!!.itemCount)
    }

    @Test
    fun historyIsNewestFirstUniqueAtMostThirtyAndCanBeReusedOrDeleted() {
        pm.searchHistory = (1..30).map { "q$it" }
        val activity = open()
        assertEquals(View.VISIBLE, activity.history.visibility)
        activity.search("naga")
        // A new term goes to the front and the oldest entry, q30, is dropped so the size stays at
        // 30.
        assertEquals(listOf("naga") + (1..29).map { "q$it" }, pm.searchHistory)
        activity.search("q5")
        // Repeating q5 moves it to the front instead of adding a copy, so nothing is dropped and
        // the size stays 30.
        assertEquals(listOf("q5", "naga", "q1"), pm.searchHistory.take(3))
        assertEquals(30, pm.searchHistory.size)

        activity.findViewById<View>(R.id.ed_search).performClick()
        assertEquals(View.VISIBLE, activity.history.visibility)
        // Row 1 is now "naga" (q5, naga, q1, ...); clicking it fills the field, reruns the search
        // and moves it back to the front.
        itemAt(activity.history, 1).performClick()
        idleUntil { activity.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        assertEquals("naga", activity.findViewById<EditText>(R.id.ed_search).text.toString())
        assertEquals(listOf("Naga Emas"), rowTexts(activity.results, R.id.tv_name))
        assertEquals(listOf("naga", "q5"), pm.searchHistory.take(2))

        activity.findViewById<View>(R.id.ed_search).performClick()
        // Row 1 is now q5; confirming the dialog deletes it, leaving naga and then q1.
        itemAt(activity.history, 1).performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The test waits on the stored size rather than asserting right away, because the removal
        // may complete after the click returns.
        idleUntil { pm.searchHistory.size == 29 }
        assertEquals(listOf("naga", "q1"), pm.searchHistory.take(2))
        assertEquals(29, activity.history.adapter!!.itemCount)

        activity.findViewById<View>(R.id.iv_clear).performClick()
        assertEquals("", activity.findViewById<EditText>(R.id.ed_search).text.toString())
        // The clear icon hides as INVISIBLE, not GONE, once the field is empty.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.iv_clear).visibility)
    }

    @Test
    fun aNewTermOnAFullHistoryShownAtItsEndKeepsTheListConsistent() {
        pm.searchHistory = (1..30).map { "q$it" }
        val activity = open()
        // Fetching row 29 first puts the last row on screen, so the top insert and bottom drop
        // happen while the end of the list is bound.
        itemAt(activity.history, 29)
        activity.search("naga")
        activity.findViewById<View>(R.id.ed_search).performClick()
        assertEquals("naga", itemAt(activity.history, 0).text(R.id.tv_search_name))
        // The list still holds 30 rows with the new term first, matching the stored cap.
        assertEquals(30, activity.history.adapter!!.itemCount)
    }
}
