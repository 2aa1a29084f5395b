/*
 * Tests the reply thread screen opened from a comment. It covers paging replies, sending with a
 * sticker or a tag, liking, editing, deleting, reporting, and the guest path to login. Records are
 * put in place with seed and read back with social, so each step is checked against both the rows
 * on screen and the stored records. loaded(n) is the sync point after each action: it waits for
 * the progress bar to go and for the reply list to hold n rows.
 */
package org.selsaro.appv4.ui.detail.komentar

import android.app.Activity
import android.view.View
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_detail_komentar.*
import kotlinx.android.synthetic.main.sheet_sticker.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.social.chooseInDialog
import org.selsaro.appv4.social.dialogItems
import org.selsaro.appv4.social.rows
import org.selsaro.appv4.social.seed
import org.selsaro.appv4.social.signIn
import org.selsaro.appv4.social.social
import org.selsaro.appv4.ui.komentar.KomentarActivity
import org.selsaro.appv4.ui.laporan.LaporanActivity
import org.selsaro.appv4.ui.login.LoginActivity
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_komentar.rv_komentar
import kotlinx.android.synthetic.main.item_komentar.view.tv_reply
import kotlinx.android.synthetic.main.item_komentar.view.tv_text

class DetailKomentarActivityTest : AppTest() {

    private fun DetailKomentarActivity.texts() = rows(rv_reply).map { it.findViewById<TextView>(R.id.tv_text).text.toString() }

    private fun DetailKomentarActivity.loaded(n: Int) = idleUntil { progress_bar.visibility != View.VISIBLE && rows(rv_reply).size == n }

    /**
     * Takes the first row with exactly this text, and throws if no row matches.
     */
    private fun row(a: DetailKomentarActivity, text: String) = rows(a.rv_reply).first { it.findViewById<TextView>(R.id.tv_text).text.toString() == text }

    @Test
    fun repliesPageOlderFirstThenSendWithStickerAndReturnTheComment() {
        // Seeds 18 replies to comment 1, with creation seconds matching their number, so a higher
        // number means a newer reply.
        seed("reply", 18) { """{"komentar_id":1,"member_id":3,"text":"r$it","created":"2024-07-01 10:00:${"%02d".format(it)}","likes":[]}""" }
        signIn(2, "fcm-budi")
        val thread = launch(KomentarActivity::class.java, KomentarActivity.createIntent(app, KomentarActivity.PATH_CHAPTER,
            "${server.baseUrl()}/komik/judul/?json=1", null, "Judul 5", "101", "10105"))
        idleUntil { rows(thread.rv_komentar).size == 2 }
        val parent = rows(thread.rv_komentar).first { it.tv_text.text.startsWith("Akhirnya") }
        parent.performClick()
        val intent = awaitStarted(DetailKomentarActivity::class.java)
        val a = launch(DetailKomentarActivity::class.java, intent)
        // The thread holds 20 replies: 2 already present and 18 seeded. The first page shows the
        // 15 newest with r18 last, and load more puts the remaining 5 in front and hides itself.
        a.loaded(15)
        assertEquals("Akhirnya update! Pedangnya keren banget.", a.tv_text.text.toString())
        assertEquals("r18", a.texts().last())
        assertEquals("Muat balasan sebelumnya...", a.tv_loadmore.text.toString())
        a.tv_loadmore.performClick()
        a.loaded(20)
        assertEquals(listOf("@Budi Setuju, gambarnya makin bagus.", "r18"), listOf(a.texts().first(), a.texts().last()))
        assertEquals(View.GONE, a.tv_loadmore.visibility)

        a.tv_send.performClick()
        idleUntil { shadowOf(app).latestPopupWindow?.isShowing == true }
        val sheet = shadowOf(app).latestPopupWindow.contentView
        // The sticker sheet is ready once it shows 2 tabs and 6 stickers in the first tab's list.
        idleUntil { sheet.tab_sticker.tabCount == 2 && rows(sheet.frame_sticker.getChildAt(0) as RecyclerView).size == 6 }
        rows(sheet.frame_sticker.getChildAt(0) as RecyclerView)[1].findViewById<View>(R.id.iv_sticker).performClick()
        assertEquals(View.VISIBLE, a.ll_text_sticker.visibility)
        a.ed_comment.setText("balasan baru")
        a.tv_send.performClick()
        a.loaded(21)
        assertEquals("balasan baru", a.texts().last())
        val sent = social("reply").last().asJsonObject
        assertEquals("balasan baru", sent["text"].asString)
        // Picking the second sticker stores its image path with the sent reply.
        assertTrue(sent["sticker"].asString.endsWith("/img/sticker/1/2.png"))

        a.finish()
        // Passing the reply screen's result back to the thread raises the parent row's reply count
        // to 21.
        shadowOf(thread).receiveResult(intent, Activity.RESULT_OK, shadowOf(a).resultIntent)
        idleUntil { parent.tv_reply.text == "21" }
    }

    @Test
    fun fromAPushTagLikeEditDeleteAndReportReplies() {
        signIn(2, "fcm-budi")
        // Opening with only the comment id loads comment 1 and its 2 replies.
        val a = launch(DetailKomentarActivity::class.java, DetailKomentarActivity.createIntent(app, 1))
        a.loaded(2)
        assertEquals("Akhirnya update! Pedangnya keren banget.", a.tv_text.text.toString())
        row(a, "@Budi Terima kasih dukungannya!").findViewById<View>(R.id.ll_tag).performClick()
        assertEquals(View.VISIBLE, a.rl_tag.visibility)
        a.ed_comment.setText("sama-sama")
        a.tv_send.performClick()
        a.loaded(3)
        val sent = social("reply").last().asJsonObject
        // Tagging a reply sends the tagged author's id and name with the new reply, and it records
        // a notification for member 4.
        assertEquals(listOf("4", "Tim Penerjemah"), listOf(sent["tag_id"].asString, sent["tag"].asString))
        assertEquals(View.GONE, a.rl_tag.visibility)
        assertTrue(social("notifikasi").any { it.asJsonObject["member_id"].asInt == 4 })

        val liked = row(a, "@Budi Setuju, gambarnya makin bagus.")
        liked.findViewById<View>(R.id.ll_like).performClick()
        // Member 2 had liked this reply, so the click removes the like: the stored likes empty and
        // the count label goes blank.
        idleUntil { social("reply", 1)!!["likes"].toString() == "[]" }
        idleUntil { row(a, "@Budi Setuju, gambarnya makin bagus.").findViewById<TextView>(R.id.tv_like).text == "" }
        a.ll_like.performClick()
        idleUntil { a.tv_like.text == "3" }
        // Liking the parent appends member 2 after 3 and 4, which makes the count 3.
        assertEquals("[3,4,2]", social("komentar", 1)!!["likes"].toString())

        row(a, "@Tim Penerjemah sama-sama").performLongClick()
        // For the member's own reply the long-press menu holds exactly these five items.
        assertEquals(listOf("Edit Komentar", "Suka", "Balas", "Hapus Komentar", "Salin"), dialogItems())
        chooseInDialog("Edit Komentar")
        assertEquals("sama-sama", a.ed_comment.text.toString())
        a.ed_comment.setText("terima kasih juga")
        a.tv_send.performClick()
        idleUntil { a.texts().contains("@Tim Penerjemah terima kasih juga") }
        assertEquals("terima kasih juga", social("reply", sent["id"].asInt)!!["text"].asString)
        row(a, "@Tim Penerjemah terima kasih juga").performLongClick()
        chooseInDialog("Hapus Komentar")
        a.loaded(2)
        // Deleting removes the stored record and leaves the 2 earlier replies on screen.
        assertEquals(null, social("reply", sent["id"].asInt))

        row(a, "@Budi Setuju, gambarnya makin bagus.").performLongClick()
        chooseInDialog("Laporkan Komentar")
        val report = awaitStarted(LaporanActivity::class.java)
        // A reply is reported as type "balasan", with its id 1 as the referral.
        assertEquals(listOf("balasan", "1"), listOf(report.getStringExtra(LaporanActivity.EXTRA_TYPE_LAPORAN), report.getStringExtra(LaporanActivity.EXTRA_REFFERAL)))
    }

    @Test
    fun noRepliesYetAndGuestsGoToLogin() {
        // Comment 2 has no replies, so the empty view shows. As a guest, both sending and liking
        // lead to login.
        val a = launch(DetailKomentarActivity::class.java, DetailKomentarActivity.createIntent(app, 2))
        idleUntil { a.tv_empty.visibility == View.VISIBLE }
        assertEquals("Siapa yang nunggu chapter depan?", a.tv_text.text.toString())
        a.ed_comment.setText("halo")
        a.tv_send.performClick()
        awaitStarted(LoginActivity::class.java)
        a.ll_like.performClick()
        awaitStarted(LoginActivity::class.java)
    }
}
