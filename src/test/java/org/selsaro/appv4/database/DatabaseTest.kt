/*
 * Checks the queries of the four DAOs against an in-memory Room database built fresh for each test
 * instance and closed after it. Inserts run as suspend calls inside runBlocking. LiveData results
 * are read through now, which observes until Room posts a value to the main looper.
 */
package org.selsaro.appv4.database

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.selsaro.appv4.database.download.DownloadData
import org.selsaro.appv4.database.favorit.FavoritData
import org.selsaro.appv4.database.playlist.PlaylistData
import org.selsaro.appv4.database.sejarah.SejarahData

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    /**
     * allowMainThreadQueries lets runBlocking call the DAOs on the test thread; being in memory,
     * nothing reaches disk or outlives the test.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    /**
     * Waits up to 100 rounds of idling the main looper, about 2 s with the 20 ms sleeps. Once a
     * value has arrived, later rounds skip the sleep. Returns null if nothing came.
     */
    private fun <T> androidx.lifecycle.LiveData<T>.now(): T? {
        var result: T? = null
        val observer = androidx.lifecycle.Observer<T> { result = it }
        observeForever(observer)
        // Room computes on its own executor, then posts the value to the main looper.
        repeat(100) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            if (result != null) return@repeat
            Thread.sleep(20)
        }
        // Removed so the LiveData is no longer observed after this read.
        removeObserver(observer)
        return result
    }

    @Test
    fun historyIsNewestFirstAndFoundByName() = runBlocking {
        val dao = db.sejarahDao()
        dao.insert(SejarahData(name = "Alpha", chapterText = "1"))
        dao.insert(SejarahData(name = "Beta", chapterText = "7"))
        // Newest first: Beta, inserted second, comes before Alpha.
        assertEquals(listOf("Beta", "Alpha"), dao.getAll().now()!!.map { it.name })
        assertEquals("7", dao.getByName("Beta").now()!!.chapterText)
    }

    @Test
    fun favouritesStayUniqueByIdSeries() = runBlocking {
        val dao = db.favoritDao()
        dao.insert(FavoritData(idseries = 5, name = "First"))
        // A second row with idseries 5 must not replace the first: the test expects "First" and
        // "Other" and no "Again".
        dao.insert(FavoritData(idseries = 5, name = "Again"), FavoritData(idseries = 6, name = "Other"))
        assertEquals(listOf("First", "Other"), dao.getAll().now()!!.map { it.name!! }.sorted())
        assertEquals("First", dao.getByIdSeries(5).name)
    }

    @Test
    fun collectionsAreGroupedByTitleWithCounts() = runBlocking {
        val dao = db.playlistDao()
        dao.insert(
            PlaylistData(playlistTitle = "Main", name = "A", chapterText = "1", seek = 1),
            PlaylistData(playlistTitle = "Main", name = "B", chapterText = "2", seek = 0),
            PlaylistData(playlistTitle = "Later", name = "A", chapterText = "3", seek = 1)
        )
        // Main holds two names, with seeks 1 and 0, so totalName is 2 and totalSeek is 1; Later
        // holds one chapter.
        val titles = dao.getAllTitle().now()!!.associateBy { it.title }
        assertEquals(2, titles["Main"]!!.totalName)
        assertEquals(1, titles["Main"]!!.totalSeek)
        assertEquals(1, titles["Later"]!!.totalChapter)
        // Series A sits in both collections, so both titles come back.
        assertEquals(listOf("Later", "Main"), dao.getAllTitleBySeries("A").now()!!.map { it.title!! }.sorted())
    }

    @Test
    fun downloadsByNameAndState() = runBlocking {
        val dao = db.downloadDao()
        dao.insert(DownloadData(name = "A", chapterText = "2", state = DownloadData.STATE_FINISH))
        dao.insert(DownloadData(name = "A", chapterText = "1", state = 4))
        dao.insert(DownloadData(name = "B", chapterText = "1", state = 1))
        // Chapters of A come back as "1", "2" although they were inserted in the order 2, 1.
        assertEquals(listOf("1", "2"), dao.getByName("A").now()!!.map { it.chapterText })
        // With "1" only the finished chapter 2 is returned, not the state-4 chapter 1, and not B.
        assertEquals(listOf("2"), dao.getAllNameByState("A", "1")!!.map { it.chapterText })
        // The lookup by name and chapter finds the row stored with state 4.
        assertEquals(4, dao.getByNameChapter("A", "1").now()!!.state)
    }
}
