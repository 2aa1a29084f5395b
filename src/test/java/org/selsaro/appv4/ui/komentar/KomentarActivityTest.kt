/*
 * Runs the comment screen against the test server and checks paging in both sort orders, the error
 * and empty states, what a guest is refused, writing, editing, copying and deleting, likes and
 * reactions, the share and result extras, and the sticker picker. Each test opens the screen
 * through chapter(), which builds the launch intent. It then waits on loaded() or idleUntil before
 * asserting, because loading runs off the main thread. Server records are read back through
 * social() to confirm that actions reached the backend, not only the UI.
 */
package org.selsaro.appv4.ui.komentar

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import kotlinx.android.synthetic.main.activity_komentar.*
import kotlinx.android.synthetic.main.item_komentar.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.social.chooseInDialog
import org.selsaro.appv4.social.dialogItems
import org.selsaro.appv4.social.latestDialog
import org.selsaro.appv4.social.rows
import org.selsaro.appv4.social.seed
import org.selsaro.appv4.social.signIn
import org.selsaro.appv4.social.social
import org.selsaro.appv4.social.texts
import org.selsaro.appv4.ui.laporan.LaporanActivity
import org.selsaro.appv4.ui.login.LoginActivity
import org.selsaro.appv4.ui.reader.ChapterInfoResponse
import org.selsaro.appv4.ui.sticker.StickerData
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.database.model.KonfigData
import org.selsaro.appv4.database.model.StickerDrive
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.widget.PopupWindow
import kotlinx.android.synthetic.main.sheet_sticker.view.*

class KomentarActivityTest : AppTest() {

    // The path constant follows idChapter: a non-null chapter id opens the chapter thread and null
    // opens the series thread. Both URLs are built on the test server's base URL.
    private fun chapter(idSeries: String, idChapter: String?) = launch(KomentarActivity::class.java,
        KomentarActivity.createIntent(app, if (idChapter != null) KomentarActivity.PATH_CHAPTER else KomentarActivity.PATH_SERIES,
            "${server.baseUrl()}/komik/judul/?json=1", "${server.baseUrl()}/judul-chapter-5/", "Judul Chapter 5", idSeries, idChapter))

    // Collects the comment text of each row currently in rv_komentar, in display order.
    private fun KomentarActivity.texts() = rows(rv_komentar).map { it.tv_text.text.toString() }

    // Waits for an exact row count with the spinner hidden. loaded(15) therefore does not pass
    // early while a larger page is still arriving, and it does not pass late once 20 rows are
    // shown.
    private fun KomentarActivity.loaded(n: Int) = idleUntil { progress_bar.visibility != View.VISIBLE && rows(rv_komentar).size == n }

    @Test
    fun threadPagesInEachOrderWithTotalsAndReactions() {
        // Each index builds one record for chapter 10105. The seconds are zero-padded, so index 5
        // gives "10:00:05". Only index 5 carries likes, from members 1 and 4, which is why c5
        // heads the default order at the next check.
        seed("komentar", 18) { """{"member_id":3,"idseries":101,"idchapter":10105,"text":"c$it","created":"2024-07-01 10:00:${"%02d".format(it)}","likes":${if (it == 5) "[1,4]" else "[]"}}""" }
        signIn(2, "fcm-budi")
        val a = chapter("101", "10105")
        a.loaded(15)
        assertEquals("c5", a.texts().first())
        // The total of 20 is the 18 seeded comments plus the two the server already holds for
        // chapter 10105 (the guest test counts those two).
        assertEquals("20", a.tv_comment.text.toString())
        assertEquals("Anda dan 1 lainnya", a.tv_reaction_info.text.toString())
        assertEquals("super", a.tv_like.text.toString())
        assertEquals(listOf(true, true, false), listOf(a.react_like, a.react_love, a.react_haha).map { it.visibility == View.VISIBLE })
        // The first page holds 15 rows, so the bottom load-more appends the remaining 5 to reach
        // 20, and the button hides once nothing is left.
        a.tv_loadmore_bottom.performClick()
        a.loaded(20)
        assertEquals(View.GONE, a.tv_loadmore_bottom.visibility)

        // In the newest order the first page ends with c18, and older comments are added above it
        // through the top load-more. After that the list spans from the oldest pre-existing
        // comment to c18.
        a.tv_order_new.performClick()
        a.loaded(15)
        assertEquals("c18", a.texts().last())
        a.tv_loadmore.performClick()
        a.loaded(20)
        assertEquals(listOf("Akhirnya update! Pedangnya keren banget.", "c18"), listOf(a.texts().first(), a.texts().last()))

        // Switching order resets the list to a single first page of 15.
        a.tv_order_old.performClick()
        a.loaded(15)
        assertEquals("Akhirnya update! Pedangnya keren banget.", a.texts().first())
    }

    @Test
    fun missingOfflineAndEmptyThreads() {
        // Series 999 is unknown to the server, so the reload panel shows the not-found message
        // instead of a list.
        val failed = chapter("999", null)
        idleUntil { failed.ll_reload.visibility == View.VISIBLE }
        assertTrue(texts(failed.rl_content_comment).contains("Komik tidak ditemukan"))

        val a = chapter("102", null)
        idleUntil { a.tv_empty.visibility == View.VISIBLE }
        assertEquals("Belum ada tanggapan pada Komik ini", a.tv_reaction_info.text.toString())
        // The current network info is kept so it can be restored after the offline step. Setting a
        // null active network is what makes the screen report offline.
        val network = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val info = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        network.setActiveNetworkInfo(null)
        a.tv_order_new.performClick()
        idleUntil { a.ll_reload.visibility == View.VISIBLE }
        assertTrue(texts(a.rl_content_comment).contains("Koneksi Internet Offline"))
        network.setActiveNetworkInfo(info)
        // With the network back, tapping the reload panel refetches; series 102 has no comments,
        // so the empty view returns.
        a.ll_reload.performClick()
        idleUntil { a.ll_reload.visibility == View.GONE && a.tv_empty.visibility == View.VISIBLE }
    }

    @Test
    fun guestIsSentToLogin() {
        // No signIn here, so the screen runs as a guest.
        val a = chapter("101", "10105")
        a.loaded(2)
        a.ed_comment.setText("halo")
        a.tv_send.performClick()
        awaitStarted(LoginActivity::class.java)
        rows(a.rv_komentar)[0].ll_like.performClick()
        awaitStarted(LoginActivity::class.java)
        rows(a.rv_komentar)[0].performLongClick()
        // A guest's menu offers report but no edit or delete entries.
        assertEquals(listOf("Suka", "Balas", "Laporkan Komentar", "Salin"), dialogItems())
        chooseInDialog("Laporkan Komentar")
        awaitStarted(LoginActivity::class.java)
        // The server still holds exactly the two original chapter comments, so the guest's send
        // wrote nothing. takeIf skips records whose idchapter is JSON null.
        assertEquals(2, social("komentar").count { it.asJsonObject["idchapter"]?.takeIf { !it.isJsonNull }?.asInt == 10105 })
    }

    @Test
    fun writeInEachOrderThenEditCopyDelete() {
        signIn(2, "fcm-budi")
        val a = chapter("101", "10105")
        a.loaded(2)
        a.ed_comment.setText("halo best")
        // With text in the box the send button reads Kirim; with an empty box the same button
        // opens the sticker popup (see openStickers).
        assertEquals("Kirim", a.tv_send.text.toString())
        a.tv_send.performClick()
        a.loaded(3)
        assertEquals("halo best", a.texts().last())
        assertEquals("", a.ed_comment.text.toString())

        a.ed_comment.setText("halo new")
        a.tv_send.performClick()
        a.loaded(4)
        assertEquals("halo new", a.texts().last())
        // Four comments: the two originals plus the two just sent.
        assertEquals("4", a.tv_comment.text.toString())
        // The newest server record is the one just sent; its id is used to look it up directly
        // after the edit and the delete.
        val id = social("komentar").last().asJsonObject["id"].asInt
        assertEquals("halo new", social("komentar", id)!!["text"].asString)

        rows(a.rv_komentar).last().performLongClick()
        // On the member's own comment the menu swaps the report entry for edit and delete.
        assertEquals(listOf("Edit Komentar", "Suka", "Balas", "Hapus Komentar", "Salin"), dialogItems())
        chooseInDialog("Edit Komentar")
        assertEquals("halo new", a.ed_comment.text.toString())
        a.ed_comment.setText("halo diubah")
        // While editing, send updates the existing record with this id rather than adding a new
        // one.
        a.tv_send.performClick()
        idleUntil { a.texts().last() == "halo diubah" }
        assertEquals("halo diubah", social("komentar", id)!!["text"].asString)

        rows(a.rv_komentar).last().performLongClick()
        chooseInDialog("Salin")
        assertEquals("halo diubah", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        rows(a.rv_komentar).last().performLongClick()
        chooseInDialog("Hapus Komentar")
        // Deleting drops the list to 3 rows and removes the record from the server, so the lookup
        // returns null.
        a.loaded(3)
        assertEquals("3", a.tv_comment.text.toString())
        assertEquals(null, social("komentar", id))

        // The comment starting with "Siapa" is not the signed-in member's, so it offers the report
        // entry. The report screen receives the type "komentar" and the referral "2".
        rows(a.rv_komentar).first { it.tv_text.text.startsWith("Siapa") }.performLongClick()
        chooseInDialog("Laporkan Komentar")
        val report = awaitStarted(LaporanActivity::class.java)
        assertEquals(listOf("komentar", "2"), listOf(report.getStringExtra(LaporanActivity.EXTRA_TYPE_LAPORAN), report.getStringExtra(LaporanActivity.EXTRA_REFFERAL)))
    }

    @Test
    fun likeUnlikeAndReact() {
        signIn(2, "fcm-budi")
        // Chapter 10805 has a single comment, record 6, which lets the like checks read it by id.
        val a = chapter("108", "10805")
        a.loaded(1)
        assertEquals("Tekan lama untuk memunculkan pilihan reaksi", a.tv_reaction_info.text.toString())
        rows(a.rv_komentar)[0].ll_like.performClick()
        // A like shows the count "1" with the filled icon and stores member 2 in the record's
        // likes. Liking again clears the count text and the list.
        idleUntil { rows(a.rv_komentar)[0].tv_like.text == "1" }
        assertEquals(R.drawable.selsaro_like_filled, shadowOf(rows(a.rv_komentar)[0].iv_like.drawable).createdFromResId)
        assertEquals("[2]", social("komentar", 6)!!["likes"].toString())
        rows(a.rv_komentar)[0].ll_like.performClick()
        idleUntil { rows(a.rv_komentar)[0].tv_like.text == "" }
        assertEquals("[]", social("komentar", 6)!!["likes"].toString())

        // A long press on the chapter's like action opens the reaction picker. Choosing haha
        // updates the label, the icon and the info text, and adds a reaction record for member 2
        // on chapter 10805.
        a.ll_action_like.performLongClick()
        latestDialog().findViewById<View>(R.id.ibtn_haha)!!.performClick()
        idleUntil { a.tv_like.text == "haha" }
        assertEquals("Anda", a.tv_reaction_info.text.toString())
        assertEquals(R.drawable.reaction_haha, shadowOf(a.react_like.drawable).createdFromResId)
        assertTrue(social("reaction").any { it.asJsonObject.let { r -> r["member_id"].asInt == 2 && r["idchapter"].asInt == 10805 && r["action"].asString == "haha" } })
    }

    @Test
    fun shareAndBackReturnCounts() {
        // Series thread as a guest, showing 3 comments.
        val a = chapter("101", null)
        a.loaded(3)
        a.ll_action_share.performClick()
        val chooser = shadowOf(app).nextStartedActivity
        // Share opens a chooser whose wrapped intent carries the share link built from the series
        // path /komik/judul/.
        assertEquals("https://share.comicreader.example/komik/judul/", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // Finishing sets the result: comment count "3", action count "1", and the chapter info
        // carrying the same like count.
        a.finish()
        val result = shadowOf(a).resultIntent
        assertEquals(listOf("3", "1"), listOf(result.getStringExtra("selsaro.intent.extra.EXTRA_KOMENTAR_COUNT"), result.getStringExtra("selsaro.intent.extra.EXTRA_KOMENTAR_ACTION_COUNT")))
        assertEquals("1", result.getParcelableExtra<ChapterInfoResponse>("selsaro.intent.extra.EXTRA_CHAPTER_INFO")!!.action_like)
    }

    // An empty input makes tv_send open the sticker popup. The helper waits until that popup is
    // showing and returns it.
    private fun openStickers(a: KomentarActivity): PopupWindow {
        a.tv_send.performClick()
        idleUntil { shadowOf(app).latestPopupWindow?.isShowing == true }
        return shadowOf(app).latestPopupWindow
    }

    @Test
    fun stickerPickerLoadsPacksAsTabsThenUsesTheCache() {
        signIn(2, "fcm-budi")
        val pref = PreferencesManager.init(app)
        // Only the last config field is set, and that timestamp is the one the sticker cache is
        // later stamped with.
        pref.konfiguration = KonfigData(null, null, null, null, null, null, null, null, null, "2024-06-01 00:00:00")
        val a = chapter("108", "10805")
        a.loaded(1)
        val sheet = openStickers(a).contentView
        // The server returns two packs, giving two tabs, and each pack gets its own four-column
        // grid inside frame_sticker.
        idleUntil { sheet.tab_sticker.tabCount == 2 }
        val grids = (0 until sheet.frame_sticker.childCount).map { sheet.frame_sticker.getChildAt(it) as RecyclerView }
        assertEquals(listOf(4, 4), grids.map { (it.layoutManager as GridLayoutManager).spanCount })
        // Selecting tab 1 shows only the second pack's grid.
        sheet.tab_sticker.getTabAt(1)!!.select()
        assertEquals(listOf(View.GONE, View.VISIBLE), grids.map { it.visibility })
        assertEquals("2024-06-01 00:00:00", pref.stickerDrive!!.timestamp)
        idleUntil { rows(grids[1]).size == 4 }
        // Tapping a sticker shows the preview strip above the input and dismisses the popup; the
        // close button hides the strip again.
        rows(grids[1])[2].findViewById<View>(R.id.iv_sticker).performClick()
        assertEquals(View.VISIBLE, a.ll_text_sticker.visibility)
        assertFalse(shadowOf(app).latestPopupWindow.isShowing)
        a.iv_close_sticker.performClick()
        assertEquals(View.GONE, a.ll_text_sticker.visibility)
        // The popup is reopened and the grid list captured earlier is reused, so row 3 of the
        // second pack is picked. The sent record's sticker URL ends in pack 2, image 4.
        openStickers(a)
        rows(grids[1])[3].findViewById<View>(R.id.iv_sticker).performClick()
        a.ed_comment.setText("pakai stiker")
        a.tv_send.performClick()
        a.loaded(2)
        assertTrue(social("komentar").last().asJsonObject["sticker"].asString.endsWith("/img/sticker/2/4.png"))

        // A cache stamped with the same timestamp but holding one pack is used as is by the next
        // screen, so only one tab appears instead of the server's two.
        pref.stickerDrive = StickerDrive("2024-06-01 00:00:00", listOf(StickerData(9, "Satu", null, null, listOf("${server.baseUrl()}/img/sticker/1/1.png"))))
        val b = chapter("108", "10805")
        b.loaded(2)
        val cached = openStickers(b).contentView
        idleUntil { cached.tab_sticker.tabCount > 0 }
        assertEquals(1, cached.tab_sticker.tabCount)
    }
}
