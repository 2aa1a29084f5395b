/*
 * Tests the chapters tab of the comic detail screen against the stub server's Pedang Langit
 * series. The first test seeds one read-history row and two download rows in Room before opening.
 * It then checks the read mark and page text, the download icon for each state, the oldest-first
 * sort, and that taps start the reader, the download chooser and the series menu. The second test
 * raises the series to 65 chapters and checks that reaching the scroll end loads further pages.
 */
package org.selsaro.appv4.ui.detail

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.selsaro.appv4.R
import org.selsaro.appv4.database.download.DownloadData
import org.selsaro.appv4.database.model.ComicsData
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.ui.detail.unduhan.UnduhanChooserActivity
import org.selsaro.appv4.ui.reader.ReaderActivity
import org.selsaro.appv4.widget.SeriesMenuSheet

class ChaptersTest : DetailBase() {

    private fun View.title() = findViewById<TextView>(R.id.tv_chapter_judul).text.toString()
    /**
     * Robolectric's shadow reports the resource id the download icon's drawable came from, so
     * icons can be compared by id.
     */
    private fun View.unduh() = shadowOf(findViewById<ImageView>(R.id.iv_unduh).drawable).createdFromResId

    @Test
    fun chaptersShowReadAndDownloadMarksSortAndOpenTheirScreens() {
        runBlocking {
            // The chapter 2 history has pagePosition 4 and pageCount 10, and the row shows "gambar
            // 5 dari 10": the stored position counts from 0 and is shown plus one.
            db.sejarahDao().insert(SejarahData(link = seriesUrl(), readerLink = server.baseUrl() + "/pedang-langit-chapter-2/?json=1",
                name = "Pedang Langit", chapterText = "Chapter 2", pagePosition = 4,
                chapterRead = """{"data":[{"chapterText":"Chapter 2","pagePosition":4,"pageCount":10}]}"""))
            // Chapter 5 with progress 3 of max 3 gets ic_check, Chapter 4 waiting gets ic_pending,
            // and Chapter 3, with no row, gets ic_download.
            db.downloadDao().bulkInsert(DownloadData(name = "Pedang Langit", chapterText = "Chapter 5", progress = 3, max = 3),
                DownloadData(name = "Pedang Langit", chapterText = "Chapter 4", state = DownloadData.STATE_WAIT))
        }
        val a = open()
        val rv = a.findViewById<RecyclerView>(R.id.rv_chapters)
        // Both marks come from Room after the chapter list arrives, so the test waits for both
        // before asserting.
        idleUntil { rows(rv)[3].findViewById<View>(R.id.iv_read).visibility == View.VISIBLE && rows(rv)[0].unduh() == R.drawable.ic_check }
        assertEquals("Total 5 chapter bagian", a.findViewById<TextView>(R.id.tv_total).text)
        assertEquals(listOf("Chapter 5", "Chapter 4", "Chapter 3", "Chapter 2", "Chapter 1"), rows(rv).map { it.title() })
        assertEquals("gambar 5 dari 10", rows(rv)[3].findViewById<TextView>(R.id.tv_read).text)
        assertEquals(View.GONE, rows(rv)[2].findViewById<View>(R.id.iv_read).visibility)
        assertEquals(listOf(R.drawable.ic_check, R.drawable.ic_pending, R.drawable.ic_download), rows(rv).take(3).map { it.unduh() })
        // The ad container stays empty.
        assertEquals(0, a.findViewById<android.view.ViewGroup>(R.id.ad_container).childCount)

        // tv_awal flips the list to oldest first; Chapter 2, now at index 1, keeps its read mark,
        // so the mark follows the chapter rather than the position.
        a.findViewById<View>(R.id.tv_awal).performClick()
        assertEquals("Chapter 1", rows(rv)[0].title())
        assertEquals(View.VISIBLE, rows(rv)[1].findViewById<View>(R.id.iv_read).visibility)

        // The reader receives the history's readerLink and pagePosition 4, so it resumes where the
        // chapter was left.
        rows(rv)[1].performClick()
        val reader = awaitStarted(ReaderActivity::class.java)
        assertEquals(server.baseUrl() + "/pedang-langit-chapter-2/?json=1", reader.getStringExtra("selsaro.intent.extra.EXTRA_READER_LINK"))
        assertEquals(4, reader.getParcelableExtra<SejarahData>("selsaro.intent.extra.EXTRA_SEJARAH")!!.pagePosition)

        rows(rv)[2].findViewById<View>(R.id.iv_unduh).performClick()
        val chooser = awaitStarted(UnduhanChooserActivity::class.java)
        // The chooser gets the series URL plus ?json=1, and chapter[0] of its comic data is the
        // tapped Chapter 3.
        assertEquals(seriesUrl() + "?json=1", chooser.getStringExtra("selsaro.intent.extra.EXTRA_URL"))
        assertEquals("Chapter 3", chooser.getParcelableExtra<ComicsData>("selsaro.intent.extra.EXTRA_COMICS_DATA")!!.chapter[0].judul)

        rows(rv)[2].findViewById<View>(R.id.iv_options).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is SeriesMenuSheet)
    }

    @Test
    fun longListsComeInPagesOfThirtyAtTheScrollEnd() {
        // serverList returns the stub server's live JSON, so setting 65 chapters here changes the
        // answers that follow.
        serverList("comics")[0].asJsonObject.addProperty("chapters", 65)
        val a = open()
        val rv = a.findViewById<RecyclerView>(R.id.rv_chapters)
        // Loading goes 29, then 59, then 65: each scroll-end load adds up to 30, and the last adds
        // only the 6 left.
        assertEquals(29, rv.adapter!!.itemCount)
        val scroll = a.findViewById<NestedScrollView>(R.id.scroll_view)
        for (expected in listOf(59, 65)) {
            // The activity is laid out again before each scroll, so measuredHeight includes the
            // rows from the previous page; without this the scroll would not reach the new end.
            layout(a)
            scroll.scrollTo(0, scroll.getChildAt(0).measuredHeight)
            idleUntil { rv.adapter!!.itemCount == expected }
        }
        assertEquals((65 downTo 1).map { "Chapter $it" }, rows(rv).map { it.title() })
    }
}
