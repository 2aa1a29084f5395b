/*
 * Drives the chapter chooser screen under Robolectric: each test seeds one fully downloaded
 * chapter, opens the chooser either straight from an intent or from the comic detail page, then
 * taps cells and buttons and reads back the selection label. The helpers all reach into the
 * chooser's own views, and open() blocks until the list has rows so later cell lookups can match.
 * The first test follows a selection through the action button into queued download rows, worker
 * entries, the Downloads tab and written page files. The second checks the ten-chapter limit for
 * non-purchased users and how it lifts once pref.purchased is set.
 */
package org.selsaro.appv4.ui.detail.unduhan

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.Chapter
import org.selsaro.appv4.database.model.ComicsData
import org.selsaro.appv4.service.download.Downloads.base
import org.selsaro.appv4.service.download.Downloads.chapter
import org.selsaro.appv4.service.download.Downloads.dialog
import org.selsaro.appv4.service.download.Downloads.insert
import org.selsaro.appv4.service.download.Downloads.items
import org.selsaro.appv4.service.download.Downloads.opensDownloadsTab
import org.selsaro.appv4.service.download.Downloads.pages
import org.selsaro.appv4.service.download.Downloads.pref
import org.selsaro.appv4.service.download.Downloads.rowsOf
import org.selsaro.appv4.service.download.Downloads.stubComic
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.home.MainActivity
import org.selsaro.appv4.utils.Utility

class UnduhanChooserTest : AppTest() {

    private fun open(intent: Intent): UnduhanChooserActivity {
        val chooser = launch(UnduhanChooserActivity::class.java, intent)
        // The list fills after launch; without this wait cell() would search an empty list and
        // first() would throw.
        idleUntil { rv(chooser).adapter!!.itemCount > 0 }
        return chooser
    }

    private fun rv(a: UnduhanChooserActivity) = a.findViewById<RecyclerView>(R.id.rv_unduhan_chooser)
    /**
     * Matches the exact chapter-number text; first() throws NoSuchElementException when no row
     * from items() shows that text, so callers only ask for numbers that are listed.
     */
    private fun cell(a: UnduhanChooserActivity, text: String) =
        rv(a).items().first { it.findViewById<TextView>(R.id.tv_chapter_text).text == text }
    private fun picked(a: UnduhanChooserActivity) = a.findViewById<TextView>(R.id.tv_pilih).text.toString()
    private fun click(a: UnduhanChooserActivity, id: Int) = a.findViewById<View>(id).performClick()

    @Test
    fun chosenChaptersAreQueuedAfterTheAdAndTheAppGoesToDownloads() {
        // progress equal to max (3 of 3) marks chapter 1 as already downloaded, which is why its
        // cell is disabled and shows the downloaded icon below.
        insert(chapter("pedang-langit", "Pedang Langit", 1, 0).copy(progress = 3, max = 3))
        // As the chapters tab opens it: the tapped chapter comes along.
        val third = Chapter("Chapter 3", 10103, "$base/pedang-langit-chapter-3/?json=1", null, null)
        val url = Utility.selsaroToJson("$base/manga/pedang-langit/")
        val chooser = open(UnduhanChooserActivity.createIntent(app, url, ComicsData("Pedang Langit", "", "Manga", listOf(third))))

        assertEquals(listOf("1", "2", "3", "4", "5"), rv(chooser).items().map { it.findViewById<TextView>(R.id.tv_chapter_text).text })
        val downloaded = cell(chooser, "1")
        assertFalse(downloaded.isEnabled)
        assertEquals(View.VISIBLE, downloaded.findViewById<View>(R.id.iv_downloaded).visibility)
        // The one counted here is chapter 3, passed in through ComicsData: tapping it empties the
        // label, so the downloaded chapter 1 never counts toward the selection.
        assertEquals("1 dipilih", picked(chooser))
        cell(chooser, "3").performClick()
        // An empty selection clears the label rather than showing a zero count.
        assertEquals("", picked(chooser))
        cell(chooser, "3").performClick()
        cell(chooser, "2").performClick()
        assertEquals("2 dipilih", picked(chooser))

        // The interstitial's stand-in has no fill: the download starts all the same.
        idleUntil { chooser.findViewById<View>(R.id.tv_action).visibility == View.VISIBLE }
        click(chooser, R.id.tv_action)
        idleUntil { dialog("Download sudah ditambah") != null }
        // The rows after the first are the two new ones, and they come back in chapter order even
        // though chapter 3 was picked before chapter 2.
        val rows = rowsOf("Pedang Langit").drop(1)
        assertEquals(listOf("Chapter 2", "Chapter 3"), rows.map { it.chapterText })
        // Each new row gets exactly one worker entry, matched by id and kept in the same order.
        assertEquals(rows.map { it.id }, pref.downloadWorkers.map { it.downloadId })

        dialog("Download sudah ditambah")!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val main = awaitStarted(MainActivity::class.java)
        assertTrue(opensDownloadsTab(main))
        assertTrue(chooser.isFinishing)
        // The test treats state 0 on every row as finished; the longer 30-second wait leaves time
        // for the page files to be written.
        idleUntil(30_000) { rowsOf("Pedang Langit").all { it.state == 0 } }
        assertEquals(listOf("000.png", "001.png", "002.png"), pages("Pedang Langit", "Chapter 3"))
    }

    @Test
    fun selectionIsCappedAtTenUnlessPurchased() {
        // Raising the stubbed chapter count to 14 leaves thirteen chapters (2 to 14) that are not
        // yet downloaded, more than the limit of ten.
        stubComic("raja-dunia-lain").addProperty("chapters", 14)
        insert(chapter("raja-dunia-lain", "Raja Dunia Lain", 1, 0).copy(progress = 3, max = 3))
        // From the comic's page.
        val detail = launch(DetailKomikActivity::class.java, DetailKomikActivity.createIntent(app, "$base/manga/raja-dunia-lain/"))
        idleUntil { detail.findViewById<View>(R.id.ll_content).visibility == View.VISIBLE }
        detail.findViewById<View>(R.id.ll_download).performClick()
        val chooser = open(awaitStarted(UnduhanChooserActivity::class.java))

        // The first ten not downloaded yet.
        click(chooser, R.id.tv_select_chapter_20)
        idleUntil { picked(chooser) == "10 dipilih" }
        assertTrue((2..11).all { cell(chooser, "$it").findViewById<View>(R.id.tv_chapter_text).isActivated })
        // An eleventh tap is refused with a toast and leaves the count at ten.
        cell(chooser, "12").performClick()
        assertEquals("Upgrade ke Premium untuk pemilihan 10 chapter lebih", ShadowToast.getTextOfLatestToast())
        assertEquals("10 dipilih", picked(chooser))
        // Select-all is refused too, this time with a snackbar found by the Material library's
        // snackbar text id, and the selection is left unchanged.
        click(chooser, R.id.tv_select_chapter)
        idleUntil { chooser.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals(app.getString(R.string.only_premium_notice),
            chooser.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text)
        assertEquals("10 dipilih", picked(chooser))

        // Sorting flips the order, so the highest chapter, 14, comes first.
        click(chooser, R.id.tv_sort)
        assertEquals("14", rv(chooser).items().first().findViewById<TextView>(R.id.tv_chapter_text).text)

        // The flag is set mid-test with no relaunch, so the limit is checked at each tap.
        pref.purchased = true
        cell(chooser, "12").performClick()
        assertEquals("11 dipilih", picked(chooser))
        // After purchase, select-all adds the two chapters still free (13 and 14) to the eleven
        // picked, giving all 13 of chapters 2 to 14; the button then reads pilih_tidak_ada, and
        // pressing it again clears the whole selection.
        click(chooser, R.id.tv_select_chapter)
        idleUntil { picked(chooser) == "13 dipilih" }
        assertEquals(app.getString(R.string.pilih_tidak_ada), chooser.findViewById<TextView>(R.id.tv_select_chapter).text)
        click(chooser, R.id.tv_select_chapter)
        idleUntil { picked(chooser) == "" }
    }
}
