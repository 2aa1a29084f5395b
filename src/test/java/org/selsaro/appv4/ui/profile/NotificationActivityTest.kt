/*
 * Tests the notification list for a signed-in member against the social store. Loading the list
 * resets the stored unread count and marks the member's notifications as seen. Tapping a reply
 * notification marks it accessed and opens the reply detail. A rejected session shows a retry
 * control that works once the token is valid. The second test also covers deleting one
 * notification through its popup menu and clearing all through a confirmation dialog, and each
 * change is confirmed by reading the store back with social.
 */
package org.selsaro.appv4.ui.profile

import android.view.View
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_detail_komentar.tv_text
import kotlinx.android.synthetic.main.activity_notification.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.social.rows
import org.selsaro.appv4.social.seed
import org.selsaro.appv4.social.signIn
import org.selsaro.appv4.social.social
import org.selsaro.appv4.social.texts
import org.selsaro.appv4.ui.detail.komentar.DetailKomentarActivity
import org.selsaro.appv4.ui.profile.notification.NotificationActivity
import org.selsaro.appv4.utils.PreferencesManager
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface

class NotificationActivityTest : AppTest() {

    /**
     * Gives the message text of every row currently in the list, in list order.
     */
    private fun NotificationActivity.messages() = rows(rv_pemberitahuan).map { it.findViewById<TextView>(R.id.tv_message).text.toString() }

    @Test
    fun notificationsPageClearTheCountAndOpenTheReplies() {
        seed("notifikasi", 14) { """{"member_id":2,"from_id":3,"type":"balasan","refferal":"2","message":"n$it","seen":0,"accessed":0,"created":"2024-07-01 10:00:${"%02d".format(it)}"}""" }
        signIn(2, "fcm-budi")
        PreferencesManager.init(app).totalNotifikasi = 5
        val a = launch(NotificationActivity::class.java, NotificationActivity.createIntent(app))
        // The first page holds 15 rows. After load more there are 17: the 14 seeded plus three
        // from the store's own data.
        idleUntil { rows(a.rv_pemberitahuan).size == 15 }
        // Opening the page clears the unread count kept in preferences, which was set to 5
        // beforehand.
        assertEquals(0, PreferencesManager.init(app).totalNotifikasi)
        a.tv_loadmore.performClick()
        idleUntil { rows(a.rv_pemberitahuan).size == 17 }
        // After both pages are fetched, none of the member's notifications is left unseen in the
        // store.
        assertEquals(0, social("notifikasi").count { it.asJsonObject["member_id"].asInt == 2 && it.asJsonObject["seen"].asInt == 0 })

        val row = rows(a.rv_pemberitahuan).first { it.findViewById<TextView>(R.id.tv_message).text == "Sari membalas komentar kamu" }
        // The indicator marks an unaccessed notification. After the tap it turns INVISIBLE rather
        // than GONE, so the row keeps its layout.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.iv_indicator).visibility)
        row.performClick()
        idleUntil { rows(a.rv_pemberitahuan).any { it.findViewById<TextView>(R.id.tv_message).text == "Sari membalas komentar kamu" && it.findViewById<View>(R.id.iv_indicator).visibility == View.INVISIBLE } }
        val intent = awaitStarted(DetailKomentarActivity::class.java)
        // Both the comment id and the notification id are 1. Once the detail screen launched from
        // this intent shows the comment, notification 1 is stored as accessed.
        assertEquals(listOf(1, 1), listOf("KOMENTAR_ID", "NOTIFIKASI_ID").map { intent.getIntExtra("selsaro.intent.extra.EXTRA_$it", 0) })
        val replies = launch(DetailKomentarActivity::class.java, intent)
        idleUntil { replies.tv_text.text.startsWith("Akhirnya") }
        assertEquals(1, social("notifikasi", 1)!!["accessed"].asInt)
    }

    @Test
    fun failedLoadThenDeleteOneAndClearAll() {
        // This token is rejected, so the first load fails with a session toast and the reload
        // control appears.
        signIn(2, "fcm-lama")
        val a = launch(NotificationActivity::class.java, NotificationActivity.createIntent(app))
        idleUntil { a.ll_reload.visibility == View.VISIBLE }
        assertEquals("Sesi tidak valid, silakan login terlebih dahulu", ShadowToast.getTextOfLatestToast())
        // Swapping in a valid token before tapping reload lets the retry succeed with the store's
        // three notifications for this member.
        PreferencesManager.init(app).fcmToken = "fcm-budi"
        a.ll_reload.performClick()
        idleUntil { rows(a.rv_pemberitahuan).size == 3 }
        rows(a.rv_pemberitahuan)[0].findViewById<View>(R.id.iv_more_option).performClick()
        // The popup menu is found through the application shadow. Its only entry deletes the row,
        // and row 0 is notification 4 in the store.
        val menu = shadowOf(app).latestPopupWindow.contentView
        assertEquals(listOf("Hapus notifikasi ini"), texts(menu))
        (menu as android.view.ViewGroup).getChildAt(0).performClick()
        idleUntil { rows(a.rv_pemberitahuan).size == 2 }
        assertEquals(null, social("notifikasi", 4))

        a.ll_clear.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { a.tv_empty.visibility == View.VISIBLE }
        assertEquals(0, rows(a.rv_pemberitahuan).size)
        assertEquals(0, social("notifikasi").count { it.asJsonObject["member_id"].asInt == 2 })
    }
}
