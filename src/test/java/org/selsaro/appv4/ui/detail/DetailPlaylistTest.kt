/*
 * Tests the collection screen on two seeded entries under the title "Aksi". Opening an entry
 * raises its seek count; sharing one entry or the whole list produces the expected text; removal
 * can be undone from the snackbar; renaming moves every row to the new title. It also checks that
 * reset sets the counts back to 0 and that deleting empties the list.
 */
package org.selsaro.appv4.ui.detail

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.android.synthetic.main.activity_detail_playlist.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.PlaylistSeriesAdapter
import org.selsaro.appv4.database.playlist.PlaylistData
import org.selsaro.appv4.database.playlist.PlaylistTitle
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.detail.playlist.DetailPlaylistActivity

class DetailPlaylistTest : DetailBase() {

    /**
     * Each entry is paired with its seek count; opening Naga Emas once takes it from 0 to 1.
     */
    private fun names(title: String) = db.playlistDao().getByTitle(title).await()!!.map { it.name to it.seek }
    /**
     * Sharing starts a chooser, and the real share intent sits inside it as EXTRA_INTENT.
     */
    private fun shared(a: DetailPlaylistActivity) = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!

    /**
     * Optionally types into the dialog's first EditText, then presses the positive button.
     */
    private fun confirm(text: String? = null) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue("no dialog is showing", dialog.isShowing)
        text?.let { dialog.window!!.decorView.find<EditText>()!!.setText(it) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun collectionPageOpensRemovesSharesRenamesResetsAndDeletes() {
        runBlocking {
            db.playlistDao().insert(PlaylistData(playlistTitle = "Aksi", name = "Naga Emas", img = "a", link = seriesUrl("naga-emas")),
                PlaylistData(playlistTitle = "Aksi", name = "Pedang Langit", img = "b", link = seriesUrl(), tipeGenre = "Manga Action"))
        }
        val a = launch(DetailPlaylistActivity::class.java, DetailPlaylistActivity.createIntent(app, PlaylistTitle("Aksi")))
        idleUntil { rows(a.rv_playlist_chapter).size == 2 }
        assertEquals("Aksi", a.toolbar.title)
        rows(a.rv_playlist_chapter)[0].performClick()
        assertEquals(seriesUrl("naga-emas"), awaitStarted(DetailKomikActivity::class.java).getStringExtra("selsaro.intent.extra.EXTRA_URL"))
        idleUntil { names("Aksi") == listOf("Naga Emas" to 1, "Pedang Langit" to 0) }

        rows(a.rv_playlist_chapter)[1].findViewById<View>(R.id.iv_options).performClick()
        tapPopup("Bagikan")
        // One entry is shared as its link on the share host, not as the stub server's address.
        assertEquals("https://share.layarkita.example/manga/pedang-langit/", shared(a))
        rows(a.rv_playlist_chapter)[1].findViewById<View>(R.id.iv_options).performClick()
        tapPopup("Hapus dari Aksi")
        // The row disappears as soon as it is removed, and the snackbar's action brings it back.
        idleUntil { snackbar(a) == "Dihapus dari Aksi" && rows(a.rv_playlist_chapter).size == 1 }
        a.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        idleUntil { rows(a.rv_playlist_chapter).size == 2 }

        a.iv_options.performClick()
        tapPopup("Bagikan")
        // The whole collection is shared as a numbered list in row order.
        assertTrue(shared(a).contains("1. Naga Emas\n2. Pedang Langit\n"))
        a.iv_options.performClick()
        tapPopup("Edit judul")
        confirm("Aksi Seru")
        // Renaming moves both rows to "Aksi Seru", so no rows are left under "Aksi".
        idleUntil { a.toolbar.title == "Aksi Seru" && (a.rv_playlist_chapter.adapter as PlaylistSeriesAdapter).getData().map { it.playlistTitle } == listOf("Aksi Seru", "Aksi Seru") }
        assertEquals(2, rows(a.rv_playlist_chapter).size)
        assertEquals(0, names("Aksi").size)

        a.iv_reload.performClick()
        confirm()
        idleUntil { snackbar(a) == "Koleksi direset" }
        // Reset sets each entry's seek back to 0.
        assertEquals(listOf("Naga Emas" to 0, "Pedang Langit" to 0), names("Aksi Seru"))

        a.iv_options.performClick()
        tapPopup("Hapus koleksi")
        confirm()
        // Deleting the collection removes every entry and shows the empty view.
        idleUntil { a.tv_empty.visibility == View.VISIBLE }
        assertEquals(0, names("Aksi Seru").size)
    }
}
