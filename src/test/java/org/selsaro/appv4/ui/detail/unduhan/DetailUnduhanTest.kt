/*
 * Tests the per-series download page. It covers listing a series' chapter downloads, pausing and
 * resuming the queue, retrying a failed chapter, sorting, the options menu, and deleting in edit
 * mode. Rows are inserted through the Downloads helpers, and the page is opened for Pedang Langit
 * with open. Each action is checked against three stores: the row states in the database, the
 * queue in pref.downloadWorkers, and the WorkManager state of a delayed request tagged with a row
 * id. Page files live in the folders given by dir, and the reader is checked by building pages
 * from those files.
 */
package org.selsaro.appv4.ui.detail.unduhan

import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.database.AppDatabase
import org.selsaro.appv4.database.download.DownloadData
import org.selsaro.appv4.database.model.ChapterRead
import org.selsaro.appv4.database.model.ChapterReadData
import org.selsaro.appv4.database.model.DownloadComics
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.service.download.DownloadProvider
import org.selsaro.appv4.service.download.DownloadRequestWorker
import org.selsaro.appv4.service.download.DownloadWorker
import org.selsaro.appv4.service.download.Downloads.base
import org.selsaro.appv4.service.download.Downloads.chapter
import org.selsaro.appv4.service.download.Downloads.dialog
import org.selsaro.appv4.service.download.Downloads.dir
import org.selsaro.appv4.service.download.Downloads.insert
import org.selsaro.appv4.service.download.Downloads.items
import org.selsaro.appv4.service.download.Downloads.pages
import org.selsaro.appv4.service.download.Downloads.pref
import org.selsaro.appv4.service.download.Downloads.row
import org.selsaro.appv4.service.download.Downloads.rowsOf
import org.selsaro.appv4.service.download.Downloads.stubComic
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.reader.ReaderActivity
import org.selsaro.appv4.utils.Utility
import java.io.File
import java.util.concurrent.TimeUnit

class DetailUnduhanTest : AppTest() {

    /**
     * The detail and chooser screens must receive this same series link.
     */
    private val link get() = "$base/manga/pedang-langit/?json=1"

    /** A finished chapter with its page files. */
    private fun finished(n: Int, state: Int = 0): DownloadData {
        dir("Pedang Langit", "Chapter $n").mkdirs()
        (0..2).forEach { File(dir("Pedang Langit", "Chapter $n"), "00$it.png").writeText("old") }
        return chapter("pedang-langit", "Pedang Langit", n, state).copy(progress = 3, max = 3)
    }

    private fun open() = launch(DetailUnduhanActivity::class.java,
        DetailUnduhanActivity.createIntent(app, DownloadComics(link, "Pedang Langit", 3, "", false, null)))

    private fun rows(a: DetailUnduhanActivity) = a.findViewById<RecyclerView>(R.id.rv_unduhan_chapter).items()
    private fun texts(a: DetailUnduhanActivity, id: Int) = rows(a).map { it.findViewById<TextView>(id).text.toString() }
    private fun action(a: DetailUnduhanActivity) = a.findViewById<TextView>(R.id.tv_action)
    /**
     * The one-hour delay keeps the request pending while the page acts, so only a cancellation can
     * change its state.
     */
    private fun delayedWork(id: Long): OneTimeWorkRequest = OneTimeWorkRequestBuilder<DownloadRequestWorker>()
        .addTag(id.toString()).setInitialDelay(1, TimeUnit.HOURS).build().also { WorkManager.getInstance(app).enqueue(it) }
    private fun workState(w: OneTimeWorkRequest) = WorkManager.getInstance(app).getWorkInfoById(w.id).get().state

    @Test
    fun pageListsPausesStartsAndReadsFromTheFiles() {
        stubComic("pedang-langit").addProperty("chapters", 10)
        // The rows are Chapter 10 in state 3 (Mengunduh), finished Chapter 2 (Selesai), and
        // Chapter 3 in state 4 (Menunggu). The queue holds the first and third rows, and the
        // delayed work is tagged with the first.
        val ids = insert(chapter("pedang-langit", "Pedang Langit", 10, 3), finished(2), chapter("pedang-langit", "Pedang Langit", 3, 4))
        pref.downloadWorkers = listOf(DownloadWorker(ids[0], true), DownloadWorker(ids[2]))
        val work = delayedWork(ids[0])
        // The history marks Chapter 2 as read, which colours its label with colorPrimary.
        val read = Utility.penandaBacaHelperToString(ChapterReadData(listOf(ChapterRead("Chapter 2", 0, 3))))
        runBlocking(Dispatchers.IO) {
            AppDatabase.getInstance(app).sejarahDao().insert(SejarahData(name = "Pedang Langit", link = link, chapterRead = read))
        }
        val page = open()
        idleUntil { rows(page).size == 3 }
        // Rows sort by chapter number, so Chapter 10 comes after 3, not after 1 as text order
        // would give.
        assertEquals(listOf("Chapter 2", "Chapter 3", "Chapter 10"), texts(page, R.id.tv_chapter))
        assertEquals(listOf("Selesai", "Menunggu", "Mengunduh"), texts(page, R.id.tv_state))
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), rows(page)[0].findViewById<TextView>(R.id.tv_chapter).currentTextColor)

        // Pause: the work is cancelled, the queue forgets the rows, they show paused.
        assertEquals("Jeda", action(page).text)
        action(page).performClick()
        idleUntil { action(page).text == "Mulai" }
        // Pausing puts both queued rows in state 1 and leaves the finished row at 0.
        assertEquals(listOf(1, 0, 1), ids.map { row(it)!!.state })
        assertTrue(pref.downloadWorkers.isEmpty())
        assertEquals(WorkInfo.State.CANCELLED, workState(work))

        // Start: both are downloaded.
        action(page).performClick()
        idleUntil { action(page).visibility == View.VISIBLE }
        // This wait gets a longer limit, enough for both chapters to finish downloading.
        idleUntil(30_000) { action(page).text == "Selesai" && ids.all { row(it)!!.state == 0 } }
        assertEquals(listOf(0, 0, 0), ids.map { row(it)!!.state })
        assertEquals(listOf("000.png", "001.png", "002.png"), pages("Pedang Langit", "Chapter 10"))

        // A finished row opens in the reader, which finds the row by name and chapter and reads its files.
        rows(page)[0].findViewById<View>(R.id.rl_item).performClick()
        val reader = awaitStarted(ReaderActivity::class.java)
        // The reader receives the chapter's web link and a history row. That row finds the
        // download again by name and chapter text among finished rows, and its 3 files become the
        // pages.
        assertEquals("https://www.selsaro.example/pedang-langit-chapter-2/?json=1", reader.getStringExtra("selsaro.intent.extra.EXTRA_READER_LINK"))
        val sejarah = reader.getParcelableExtra<SejarahData>("selsaro.intent.extra.EXTRA_SEJARAH")!!
        val found = rowsOf(sejarah.name!!).single { it.chapterText == sejarah.chapterText && it.isFinish() }
        assertEquals(3, DownloadProvider.buildReaderFromFile(pref.downloadFolder!!, found).size)
    }

    @Test
    fun retrySortMenuAndDelete() {
        // Chapter 1 is finished but in state 6, the only row here that shows a retry button.
        val ids = insert(finished(1, 6), finished(2), chapter("pedang-langit", "Pedang Langit", 3, 1))
        val page = open()
        idleUntil { rows(page).size == 3 }
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), rows(page).map { it.findViewById<View>(R.id.iv_retry).visibility })

        // Retry of the row whose pages fell back to the placeholder: downloaded afresh.
        rows(page)[0].findViewById<View>(R.id.iv_retry).performClick()
        idleUntil(30_000) { row(ids[0])!!.state == 0 }
        // Bytes 1 to 3 of a PNG file spell "PNG", so the page is now a real image rather than the
        // "old" placeholder.
        assertTrue(File(dir("Pedang Langit", "Chapter 1"), "000.png").readBytes().copyOfRange(1, 4).contentEquals("PNG".toByteArray()))

        page.findViewById<View>(R.id.tv_sort).performClick()
        // Sort flips the list to newest first.
        assertEquals(listOf("Chapter 3", "Chapter 2", "Chapter 1"), texts(page, R.id.tv_chapter))

        page.findViewById<View>(R.id.iv_options).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Dual threads are checked by default, and choosing single stores 1 in
        // pref.downloadThread.
        assertTrue(menu.menu.findItem(R.id.thread_dual).isChecked)
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.thread_single))
        assertEquals(1, pref.downloadThread)
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_detail))
        assertEquals(link, awaitStarted(DetailKomikActivity::class.java).getStringExtra("selsaro.intent.extra.EXTRA_URL"))
        page.findViewById<View>(R.id.tv_more_chapter).performClick()
        assertEquals(link, awaitStarted(UnduhanChooserActivity::class.java).getStringExtra("selsaro.intent.extra.EXTRA_URL"))

        // Edit mode selects all; delete takes the rows, their work and their files.
        val work = delayedWork(ids[2])
        page.findViewById<View>(R.id.tv_sunting).performClick()
        // Edit mode starts with every row selected.
        assertEquals("3 item terpilih", page.findViewById<TextView>(R.id.tv_pilih).text)
        page.findViewById<View>(R.id.ll_delete).performClick()
        dialog("Hapus Unduhan")!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { page.findViewById<View>(R.id.tv_empty).visibility == View.VISIBLE }
        assertTrue(rowsOf("Pedang Langit").isEmpty())
        // Delete removes the rows, their chapter folders and the pending work of the deleted rows.
        assertFalse(dir("Pedang Langit", "Chapter 1").exists() || dir("Pedang Langit", "Chapter 2").exists())
        assertEquals(WorkInfo.State.CANCELLED, workState(work))
    }

    @Test
    fun aChapterLeftOutOfTheSelectionStaysOutWhenTheOrderIsFlipped() {
        insert(finished(1), finished(2), finished(3))
        val page = open()
        val rv = page.findViewById<RecyclerView>(R.id.rv_unduhan_chapter)
        idleUntil { rows(page).size == 3 }
        page.findViewById<View>(R.id.tv_sunting).performClick()
        // A tap on Chapter 1, the first row, takes it out of the selection.
        val first = rows(page)[0]
        // A down and an up event, both at the same time, are sent to a point inside the first row
        // as a tap on the list.
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, first.left + 10f, first.top + 10f, 0))
        assertEquals("2 item terpilih", page.findViewById<TextView>(R.id.tv_pilih).text)
        page.findViewById<View>(R.id.tv_sort).performClick()
        page.findViewById<View>(R.id.ll_delete).performClick()
        dialog("Hapus Unduhan")!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { rows(page).size == 1 }
        // After the order is flipped, the selection still leaves out Chapter 1, so it is the only
        // row to survive the delete.
        assertEquals(listOf("Chapter 1"), texts(page, R.id.tv_chapter))
    }
}
