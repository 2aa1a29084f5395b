/*
 * Exercises the collection checklist sheet on the series detail screen: listing, ticking or
 * unticking this series, saving, and creating a collection from the sheet. The helpers assume an
 * order. checklist opens the sheet and returns its check boxes, so it must run before save or
 * newCollection, which act on the latest dialog. titlesOf reads the playlist table back for each
 * known title to show which collections hold a series.
 */
package org.selsaro.appv4.ui.detail

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_detail_komik.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.selsaro.appv4.R
import org.selsaro.appv4.database.playlist.PlaylistData
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.home.MainActivity

class PlaylistSheetTest : DetailBase() {

    private fun checklist(a: DetailKomikActivity, size: Int = 1): List<CheckBox> {
        a.ll_playlist.performClick()
        val rv = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_playlist_check)
        // The rows are read only once the sheet shows the expected count of collections.
        idleUntil { rows(rv).size == size }
        return rows(rv).map { it.findViewById(R.id.checkbox_title) }
    }

    private fun titlesOf(name: String) =
        listOf("Aksi", "Baca nanti", "Favoritku").filter { t -> db.playlistDao().getByTitle(t).await()!!.any { it.name == name } }

    private fun newCollection(a: DetailKomikActivity, title: String) {
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.tv_new_playlist).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        ((shadowOf(dialog).view as FrameLayout).getChildAt(0) as EditText).setText(title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun save(box: CheckBox) {
        (box.parent as android.view.View).performClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.tv_save_changes).performClick()
    }

    @Test
    fun checklistSavesThisSeriesCollectionsAndMakesNewOnes() {
        // A Naga Emas row in "Aksi" belongs to another series, so it must be neither listed nor
        // changed.
        runBlocking { db.playlistDao().insert(PlaylistData(playlistTitle = "Aksi", name = "Naga Emas", link = seriesUrl("naga-emas"))) }
        val a = open()
        idleUntil { a.tv_playlist.text == "Simpan" }
        // Only this series' collections are listed (none yet), "Baca nanti" added unchecked.
        val boxes = checklist(a)
        assertEquals(listOf("Baca nanti" to false), boxes.map { it.text.toString() to it.isChecked })
        save(boxes[0])
        idleUntil { snackbar(a) == "Berhasil menyimpan koleksi" && a.tv_playlist.text == "Batal Simpan" }
        assertEquals(listOf("Baca nanti"), titlesOf("Pedang Langit"))
        // Saving for Pedang Langit leaves the other series' collection as it was.
        assertEquals(listOf("Aksi"), titlesOf("Naga Emas"))

        val again = checklist(a)
        assertEquals(listOf("Baca nanti" to true), again.map { it.text.toString() to it.isChecked })
        save(again[0])
        idleUntil { titlesOf("Pedang Langit").isEmpty() && a.tv_playlist.text == "Simpan" }

        checklist(a)
        // A title of only spaces is rejected with a snackbar.
        newCollection(a, "  ")
        idleUntil { snackbar(a) == "Judul koleksi kosong" }
        checklist(a)
        newCollection(a, "Favoritku")
        idleUntil { snackbar(a) == "Ditambahkan ke Favoritku" }
        assertEquals(listOf("Favoritku"), titlesOf("Pedang Langit"))
        // The new collection is listed after the existing one, already ticked for this series.
        assertEquals(listOf("Baca nanti" to false, "Favoritku" to true), checklist(a, 2).map { it.text.toString() to it.isChecked })
        ShadowDialog.getLatestDialog().dismiss()

        // The snackbar action opens the main screen with the playlist extra and
        // FLAG_ACTIVITY_CLEAR_TOP, and it finishes the detail screen.
        a.findViewById<android.view.View>(com.google.android.material.R.id.snackbar_action).performClick()
        val main = awaitStarted(MainActivity::class.java)
        assertEquals("helper", main.getStringExtra("selsaro.intent.extra.EXTRA_NOTIFIKASI_PLAYLIST"))
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(a.isFinishing)
    }
}
