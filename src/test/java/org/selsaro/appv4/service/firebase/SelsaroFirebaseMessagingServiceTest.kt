/*
 * Feeds data messages into the messaging service and checks the notifications it posts, their tap
 * intents, and the stored state each action changes. push builds a RemoteMessage from key-value
 * pairs and delivers it off the main thread. target reads the intent a notification's tap sends.
 * signIn stores a member row and an FCM token before the reply, onedevice and token tests.
 */
package org.selsaro.appv4.service.firebase

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.database.AppDatabase
import org.selsaro.appv4.database.favorit.FavoritData
import org.selsaro.appv4.database.member.MemberData
import org.selsaro.appv4.ui.detail.komentar.DetailKomentarActivity
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.home.MainActivity
import org.selsaro.appv4.utils.EncryptedPreferencesManager
import org.selsaro.appv4.utils.PreferencesManager

class SelsaroFirebaseMessagingServiceTest : AppTest() {

    private val pref get() = PreferencesManager.init(app)
    /**
     * Created lazily once per test instance, so every push in a test reaches the same service.
     */
    private val service by lazy { Robolectric.buildService(SelsaroFirebaseMessagingService::class.java).create().get() }
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** FCM hands messages to the service on a background thread. */
    private fun push(vararg data: Pair<String, String>) = service.let { io { it.onMessageReceived(RemoteMessage(bundleOf(*data))) } }

    private fun Notification.target(): Intent = shadowOf(contentIntent).savedIntent

    private fun signIn() {
        // Member row with id 2, code g-1002 and name Budi.
        runBlocking { AppDatabase.getInstance(app).memberDao().insert(MemberData(2, "g-1002", "Budi")) }
        pref.fcmToken = "fcm-budi"
    }

    @Test
    fun eachActionOpensItsScreen() {
        val img = server.baseUrl() + "/img/avatar/1.png"
        push("aksi" to "series", "judul" to "Update", "pesan" to "Chapter 5", "data" to "https://h.example/manga/a/", "avatar" to img, "gambar" to img)
        push("aksi" to "series", "judul" to "Update", "pesan" to "Chapter 2", "data" to "https://h.example/manga/b/")
        push("aksi" to "browser", "judul" to "Info", "data" to "https://web.example/promo")
        push("aksi" to "info", "judul" to "Halo")
        // Keyed by text, or by title when a notification has no text, as with the info push, which
        // sends no pesan.
        val byText = notifications.associateBy { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: it.extras.getString(Notification.EXTRA_TITLE) }
        assertEquals(4, byText.size)
        val a = byText.getValue("Chapter 5")
        assertEquals("Update", a.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertNotNull(a.getLargeIcon())
        assertEquals(DetailKomikActivity::class.java.name, a.target().component?.className)
        // The series link gets ?json=1 appended before it reaches the detail screen.
        assertEquals("https://h.example/manga/a/?json=1", a.target().getStringExtra("selsaro.intent.extra.EXTRA_URL"))
        assertEquals("https://h.example/manga/b/?json=1", byText.getValue("Chapter 2").target().getStringExtra("selsaro.intent.extra.EXTRA_URL"))
        val web = byText.getValue("Info").target()
        // The browser action yields a VIEW intent for the link rather than an app screen.
        assertEquals(Intent.ACTION_VIEW to "https://web.example/promo", web.action to web.dataString)
        assertEquals(MainActivity::class.java.name, byText.getValue("Halo").target().component?.className)
    }

    @Test
    fun replyNotifiesWhenAllowedAndRefreshesTheUnreadCount() {
        signIn()
        push("aksi" to "balasan", "judul" to "Balasan", "pesan" to "Budi membalas", "data" to "7")
        val target = notifications.single().target()
        assertEquals(DetailKomentarActivity::class.java.name, target.component?.className)
        assertEquals(7, target.getIntExtra("selsaro.intent.extra.EXTRA_KOMENTAR_ID", 0))
        // The unread count is refreshed in the background; the test waits for it to become 2.
        idleUntil { pref.totalNotifikasi == 2 }
        pref.isAllowNotificationReply = false
        pref.totalNotifikasi = 0
        // Replies are now turned off and the count is cleared, so a second 2 can only come from a
        // fresh refresh.
        push("aksi" to "balasan", "judul" to "Balasan", "pesan" to "lagi", "data" to "8")
        // No notification, but the unread count is still refreshed.
        idleUntil { pref.totalNotifikasi == 2 }
        assertEquals(1, notifications.size)
    }

    @Test
    fun chapterNotifiesOnlyForAFavourite() {
        runBlocking { AppDatabase.getInstance(app).favoritDao().insert(FavoritData(idseries = 101, name = "Pedang")) }
        // idseries 999 is not a favourite: nothing is posted, and 999 is not stored in
        // pref_upcomics.
        push("aksi" to "chapter", "judul" to "Lain", "idseries" to "999", "waktu" to "2024-06-12 10:00:00")
        assertTrue(notifications.isEmpty())
        push("aksi" to "chapter", "judul" to "Pedang", "idseries" to "101", "waktu" to "2024-06-12 10:00:00")
        val target = notifications.single().target()
        assertEquals(MainActivity::class.java.name, target.component?.className)
        assertTrue(target.hasExtra("selsaro.intent.extra.EXTRA_NOTIFIKASI_FAVORIT"))
        // The favourite's update is kept as JSON in pref_upcomics.
        assertTrue(pref.prefs.getString("pref_upcomics", "")!!.contains("\"idseries\":101"))
        assertFalse(pref.prefs.getString("pref_upcomics", "")!!.contains("999"))
    }

    @Test
    fun configPurchasedAndOneDeviceChangeTheStoredState() {
        // Config is stored without a notification, and the banner list is parsed from data_v4.
        push("aksi" to "config", "data_v4" to "{\"ads_chapter_repeat\":5,\"banner\":[\"FAN\"]}")
        assertTrue(notifications.isEmpty())
        assertEquals(listOf("FAN"), pref.adConfig.banner)
        push("aksi" to "purchased", "judul" to "Premium aktif")
        // Purchase must be recorded in both the plain and the encrypted preferences.
        assertTrue(pref.purchased && EncryptedPreferencesManager.init(app).purchased)
        assertFalse(pref.lastPurchasedTimestamp.isNullOrEmpty())
        signIn()
        pref.openEcchi = true
        push("aksi" to "onedevice", "judul" to "Akun dipakai di perangkat lain")
        // onedevice must clear the setting, both purchase flags and the member row; the purchased
        // and onedevice notifications make up the 2.
        idleUntil { pref.openEcchi == false && !pref.purchased && !EncryptedPreferencesManager.init(app).purchased }
        assertNull(io { AppDatabase.getInstance(app).memberDao().getDirectData() })
        assertEquals(2, notifications.size)
    }

    @Test
    fun newTokenIsSentToTheServer() {
        signIn()
        service.onNewToken("fcm-baru")
        val unread = Request.Builder().url(server.baseUrl() + "/back-api/member/notifikasi").header("X-Selsaro-Token", "fcm-baru").build()
        // Polls the stub's unread endpoint with the new token until it answers 200; the test takes
        // that as the server having the token.
        idleUntil { OkHttpClient().newCall(unread).execute().use { it.code == 200 } }
        assertEquals("fcm-baru", pref.fcmToken)
    }
}
