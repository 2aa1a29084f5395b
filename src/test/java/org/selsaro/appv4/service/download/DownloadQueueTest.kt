/*
 * Runs the download queue against the stub server through a synchronous WorkManager. Rows are
 * inserted, setWorker fills the stored worker list, and the tests then wait with awaitRows until
 * no row is in state 3 or 4 and no listed worker names an id. They then check row states, page
 * files, notifications and the worker list. Along the way they cover the thread limit, resuming,
 * fallback pages, cancelling, file-name-unsafe titles and the reset done at launch.
 */
package org.selsaro.appv4.service.download

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.database.download.DownloadData
import org.selsaro.appv4.service.download.Downloads.base
import org.selsaro.appv4.service.download.Downloads.chapter
import org.selsaro.appv4.service.download.Downloads.dir
import org.selsaro.appv4.service.download.Downloads.insert
import org.selsaro.appv4.service.download.Downloads.notifications
import org.selsaro.appv4.service.download.Downloads.opensDownloadsTab
import org.selsaro.appv4.service.download.Downloads.pages
import org.selsaro.appv4.service.download.Downloads.pref
import org.selsaro.appv4.service.download.Downloads.row
import org.selsaro.appv4.service.download.Downloads.tap
import org.selsaro.appv4.service.download.Downloads.text
import org.selsaro.appv4.ui.home.MainActivity
import org.selsaro.appv4.ui.splash.SplashActivity
import java.io.File

class DownloadQueueTest : AppTest() {

    /**
     * Counts the stored worker entries flagged running, the figure compared with
     * pref.downloadThread.
     */
    private fun running() = pref.downloadWorkers.count { it.isRunning }

    /** Runs the looper until every row has left the queue, checking the thread setting all along. */
    /** The notification texts shown while waiting. */
    private val seen = mutableSetOf<String?>()

    /**
     * Thirty seconds, since pages are fetched from the stub server. The thread-limit assertion
     * runs on every poll, not just at the end.
     */
    private fun awaitRows(ids: List<Long>) = idleUntil(30_000) {
        assertTrue("more than the thread setting running", running() <= pref.downloadThread)
        // Gathered on each poll so texts later replaced, such as the "Sedang diunduh" text checked
        // in the fallback test, are still seen.
        seen += notifications().map { it.text() }
        ids.all { row(it)!!.state !in listOf(3, 4) } && pref.downloadWorkers.none { it.downloadId in ids }
    }

    @Test
    fun queueRunsOneAtATimeAndWritesEachChapter() {
        pref.downloadThread = 1
        val ids = insert(*(1..3).map { chapter("pedang-langit", "Pedang Langit", it) }.toTypedArray())
        DownloadProvider.setWorker(ids, app)
        // With one thread, setWorker flags only the first of the three entries running.
        assertEquals(listOf(true, false, false), pref.downloadWorkers.map { it.isRunning })

        awaitRows(ids)
        ids.forEach { assertEquals(DownloadData.STATE_FINISH, row(it)!!.state); assertTrue(row(it)!!.isFinish()) }
        // Pages are saved under a three-digit index with .png, counting from 000.
        assertEquals(listOf("000.png", "001.png", "002.png"), pages("Pedang Langit", "Chapter 3"))
        val done = notifications().single { it.text() == "Chapter 3 Berhasil diunduh" }
        assertEquals(MainActivity::class.java.name, done.tap().component!!.className)
        // The finished notification leads to the main screen and, handed to a running one, selects
        // the downloads tab.
        assertTrue(opensDownloadsTab(done.tap()))
    }

    @Test
    fun anEndStartsOnlyAsManyAsTheThreadSettingLeavesFree() {
        // Two running (one of them a real row), two waiting; ids without a row end without a trace.
        pref.downloadThread = 2
        // The last argument stores the row in state 3.
        val id = insert(chapter("naga-emas", "Naga Emas", 1, 3)).single()
        pref.downloadWorkers = listOf(DownloadWorker(id, true), DownloadWorker(900, true), DownloadWorker(901), DownloadWorker(902))
        val work = OneTimeWorkRequestBuilder<DownloadRequestWorker>().setInputData(workDataOf("work_download_data" to id)).build()
        WorkManager.getInstance(app).enqueue(work)
        idleUntil { WorkManager.getInstance(app).getWorkInfoById(work.id).get().state.isFinished }
        assertEquals(0, row(id)!!.state)
        // When the row's work ends, its entry leaves the list and one waiting entry, 901, starts.
        // With 900 and 901 running the two threads are used, so 902 stays waiting.
        assertEquals(listOf(DownloadWorker(900, true), DownloadWorker(901, true), DownloadWorker(902, false)), pref.downloadWorkers)
        // Nothing was enqueued for 902, checked through its id tag.
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("902").get().isEmpty())
    }

    @Test
    fun workerReadsTheStoredListOrTheChapterDataAndResumes() {
        pref.downloadThread = 2
        // Page 000 is already there and 001 was cut off: 000 stays, 001 is fetched again.
        val resumed = chapter("naga-emas", "Naga Emas", 2)
        dir("Naga Emas", "Chapter 2").mkdirs()
        File(dir("Naga Emas", "Chapter 2"), "000.png").writeText("kept")
        File(dir("Naga Emas", "Chapter 2"), "001.tmp").writeText("cut")
        // A stored image list is used as it is: the chapter link is never asked.
        val stored = chapter("naga-emas", "Naga Emas", 3).copy(
            readerLink = "$base/nowhere/", imageList = "[\"$base/img/page/nor/1/1.png\",\"$base/img/page/nor/1/2.png\"]"
        )
        val ids = insert(resumed, stored)
        DownloadProvider.setWorker(ids, app)
        awaitRows(ids)

        assertEquals(listOf("000.png", "001.png", "002.png"), pages("Naga Emas", "Chapter 2"))
        assertEquals("kept", File(dir("Naga Emas", "Chapter 2"), "000.png").readText())
        // Bytes 1 to 3 of a PNG file spell PNG, so 001.png now holds an image, not the cut-off
        // text.
        assertTrue(File(dir("Naga Emas", "Chapter 2"), "001.png").readBytes().copyOfRange(1, 4).contentEquals("PNG".toByteArray()))
        // The image list read from the chapter data is written back into the row.
        assertTrue(row(ids[0])!!.imageList!!.contains("/img/page/nor/10502/3.png"))
        assertEquals(listOf("000.png", "001.png"), pages("Naga Emas", "Chapter 3"))
        // max comes from the stored list's two entries.
        assertEquals(2, row(ids[1])!!.max)
    }

    @Test
    fun failedPagesFallBackAndFailedChaptersFail() {
        pref.downloadThread = 2
        // The second page is missing twice, then the fallback image takes its place (state 6).
        val fallback = chapter("dokter-abadi", "Dokter Abadi", 1).copy(imageList = "[\"$base/img/page/nor/1/1.png\",\"$base/missing/2.png\"]")
        // A chapter the server doesn't have fails at once (state 5); the queue goes on.
        val missing = chapter("hati-baja", "Hati Baja", 99)
        val next = chapter("dokter-abadi", "Dokter Abadi", 2)
        val ids = insert(fallback, missing, next)
        DownloadProvider.setWorker(ids, app)
        awaitRows(ids)
        // 6 for the chapter saved with a fallback page, 5 for the failed one, 0 for the finished
        // chapter after them.
        assertEquals(listOf(6, 5, 0), ids.map { row(it)!!.state })
        assertEquals(listOf("000.png", "001.png"), pages("Dokter Abadi", "Chapter 1"))
        assertTrue("Chapter 1 Sedang diunduh" in seen)
        val failed = notifications().single { it.text() == "Chapter 99 Gagal diunduh" }
        assertTrue(failed.tap().hasExtra("selsaro.intent.extra.EXTRA_NOTIFIKASI_DOWNLOAD"))

        // Every try fails, the fallback too: state 5.
        System.setProperty("selsaro.server", "http://127.0.0.1:1")
        val unreachable = insert(chapter("dokter-abadi", "Dokter Abadi", 3).copy(imageList = "[\"$base/img/page/nor/1/1.png\"]"))
        DownloadProvider.setWorker(unreachable, app)
        awaitRows(unreachable)
        assertEquals(5, row(unreachable.single())!!.state)
        // The failed chapter leaves no page file behind.
        assertTrue(pages("Dokter Abadi", "Chapter 3").isEmpty())
    }

    @Test
    fun aChapterWhosePagesAreAllThereEndsAndTheQueueGoesOn() {
        pref.downloadThread = 1
        val list = "[\"$base/img/page/nor/1/1.png\"]"
        // progress 1 of a one-page list leaves nothing to fetch; the row must still end in state 0
        // and the next chapter must run.
        val ids = insert(chapter("hati-baja", "Hati Baja", 1).copy(imageList = list, progress = 1),
            chapter("hati-baja", "Hati Baja", 2))
        DownloadProvider.setWorker(ids, app)
        awaitRows(ids)
        assertEquals(listOf(0, 0), ids.map { row(it)!!.state })
        assertEquals(1, row(ids[0])!!.max)
    }

    @Test
    fun aChapterCancelledWhileWaitingToRetryIsNotMarkedFailed() {
        val id = insert(chapter("dokter-abadi", "Dokter Abadi", 4).copy(imageList = "[\"$base/missing/1.png\"]")).single()
        DownloadProvider.setWorker(listOf(id), app)
        // Waits until the row is in state 3, one of the states awaitRows counts as still queued.
        idleUntil { row(id)!!.state == 3 }
        // What pausing does: the chapter's work is cancelled by its tag while it waits to try again.
        WorkManager.getInstance(app).cancelAllWorkByTag(id.toString())
        // Real time for a retry or a failure write that cancelling should have stopped.
        Thread.sleep(1500)
        assertEquals(3, row(id)!!.state)
        assertTrue(notifications().none { it.text() == "Chapter 4 Gagal diunduh" })
    }

    @Test
    fun workersEndingTogetherKeepTheSharedQueue() {
        pref.downloadThread = 2
        // Forty-one chapters, 100 to 140, that all end in state 5, so workers finish close
        // together; any id dropped from the shared list would leave its row queued and fail the
        // wait.
        val ids = insert(*(100..140).map { chapter("hati-baja", "Hati Baja", it) }.toTypedArray())
        DownloadProvider.setWorker(ids, app)
        awaitRows(ids)
        assertTrue(ids.all { row(it)!!.state == 5 })
    }

    @Test
    fun aTitleUnsafeForFileNamesIsFoundAgainToReadAndDelete() {
        val id = insert(chapter("sekolah-kucing", "Sekolah: Kucing?", 1)).single()
        DownloadProvider.setWorker(listOf(id), app)
        awaitRows(listOf(id))
        val data = row(id)!!
        // The title "Sekolah: Kucing?" is stored under the folder "Sekolah_ Kucing_", and reading
        // finds its three pages there.
        assertEquals(3, DownloadProvider.buildReaderFromFile(pref.downloadFolder!!, data).size)
        DownloadProvider.deleteChapterDirectory(pref.downloadFolder!!, data)
        assertTrue(DownloadProvider.buildReaderFromFile(pref.downloadFolder!!, data).isEmpty())
        // Deleting the chapter leaves the comic's folder empty.
        assertTrue(dir("Sekolah_ Kucing_", "Chapter 1").parentFile!!.list()!!.isEmpty())
    }

    @Test
    fun launchEmptiesTheQueueCancelsWorkAndPausesUnfinishedRows() {
        // States 0, 3 and 4: one finished, one running, one waiting.
        val done = chapter("bunga-istana", "Bunga Istana", 1, 0).copy(progress = 3, max = 3)
        val ids = insert(done, chapter("bunga-istana", "Bunga Istana", 2, 3).copy(progress = 1, max = 3),
            chapter("bunga-istana", "Bunga Istana", 3, 4))
        pref.downloadWorkers = listOf(DownloadWorker(ids[1], true), DownloadWorker(ids[2]))
        // Delayed an hour and tagged with the third row's id, so it is still pending when the
        // launch cancels it.
        val later = OneTimeWorkRequestBuilder<DownloadRequestWorker>().addTag(ids[2].toString())
            .setInitialDelay(1, java.util.concurrent.TimeUnit.HOURS).build()
        WorkManager.getInstance(app).enqueue(later)

        // Launching the splash screen must leave the finished row at 0, set the unfinished ones to
        // 1, empty the worker list and cancel the tagged work.
        launch(SplashActivity::class.java)
        idleUntil { row(ids[2])!!.state == 1 }
        assertEquals(listOf(0, 1, 1), ids.map { row(it)!!.state })
        assertTrue(pref.downloadWorkers.isEmpty())
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfoById(later.id).get().state)
    }
}
