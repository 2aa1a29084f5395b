/*
 * Exercises the signed-in member's own-comments list. Sixteen extra comments are seeded into the
 * social store, and the first page and a load-more are checked. Rows are then followed to the
 * comment thread and to the reply detail. Finally the member's comments are removed from the store
 * and a refresh is forced to reach the empty state. The fragment's view is looked up once and
 * reused, so every assertion reads the same list.
 */
package org.selsaro.appv4.ui.profile

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.android.synthetic.main.fragment_my_comment.view.*
import kotlinx.android.synthetic.main.item_my_comment.view.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.social.rows
import org.selsaro.appv4.social.seed
import org.selsaro.appv4.social.signIn
import org.selsaro.appv4.social.social
import org.selsaro.appv4.ui.detail.komentar.DetailKomentarActivity
import org.selsaro.appv4.ui.komentar.KomentarActivity
import org.selsaro.appv4.ui.profile.komentarsaya.KomentarSayaActivity
import org.selsaro.appv4.ui.profile.komentarsaya.comment.MyCommentFragment

class KomentarSayaActivityTest : AppTest() {

    @Test
    fun myCommentsPageOpenThreadsAndEmptyAfterSwipe() {
        seed("komentar", 16) { """{"member_id":2,"idseries":104,"text":"k$it","created":"2024-07-01 10:00:${"%02d".format(it)}","likes":[]}""" }
        signIn(2, "fcm-budi")
        val a = launch(KomentarSayaActivity::class.java, KomentarSayaActivity.createIntent(app, 2))
        val v = a.supportFragmentManager.fragments.filterIsInstance<MyCommentFragment>().single().requireView()
        // The first page shows 15 rows, with the seeded comment carrying the largest seconds value
        // on top. After load more there are 18: the 16 seeded plus two already in the store, and
        // the button is hidden.
        idleUntil { rows(v.rv_my_comment).size == 15 }
        assertEquals("k16", rows(v.rv_my_comment)[0].tv_text.text.toString())
        v.tv_loadmore.performClick()
        idleUntil { rows(v.rv_my_comment).size == 18 }
        assertEquals(View.GONE, v.tv_loadmore.visibility)

        rows(v.rv_my_comment).first { it.tv_text.text.startsWith("Akhirnya") }.performClick()
        val thread = awaitStarted(KomentarActivity::class.java)
        // The thread intent carries that comment's path, series id and chapter id as string
        // extras.
        assertEquals(listOf("path.chapter", "101", "10105"), listOf("PATH", "IDSERIES", "IDCHAPTER").map { thread.getStringExtra("selsaro.intent.extra.EXTRA_$it") })
        rows(v.rv_my_comment)[0].ll_reply.performClick()
        // The reply control on the first row opens the detail screen with that row's comment id,
        // 22.
        assertEquals(22, awaitStarted(DetailKomentarActivity::class.java).getIntExtra("selsaro.intent.extra.EXTRA_KOMENTAR_ID", 0))

        social("komentar").removeAll { it.asJsonObject["member_id"].asInt == 2 }
        // No swipe gesture is simulated. The refresh listener is read from SwipeRefreshLayout's
        // private field and called directly.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(v.swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Both conditions are awaited, so the empty view is checked only after the spinner has
        // stopped.
        idleUntil { v.tv_empty.visibility == View.VISIBLE && !v.swipe.isRefreshing }
        assertEquals(View.GONE, v.content_list.visibility)
    }
}
