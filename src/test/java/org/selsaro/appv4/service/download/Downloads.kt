package org.selsaro.appv4.service.download

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.database.AppDatabase
import org.selsaro.appv4.database.download.DownloadData
import org.selsaro.appv4.ui.home.MainActivity
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.stub.server.StubServer
import java.io.File

/** Helpers of the download tests: rows read off the main thread, the download folder, stub comics. */
object Downloads {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val dao get() = AppDatabase.getInstance(app).downloadDao()
    val pref get() = PreferencesManager.init(app)
    val base get() = AppTest.server.baseUrl()

    fun row(id: Long): DownloadData? = runBlocking(Dispatchers.IO) { dao.getById(id) }

    fun rowsOf(name: String): List<DownloadData> =
        runBlocking(Dispatchers.IO) { dao.getAllNameByState(name, "9").orEmpty().sortedBy { it.id } }

    fun insert(vararg rows: DownloadData): List<Long> = runBlocking(Dispatchers.IO) { rows.map { dao.insert(it) } }

    /** A queued row for chapter n of a stub comic, as the chooser stores it (the server setting sends it to the stub). */
    fun chapter(slug: String, name: String, n: Int, state: Int = 4) = DownloadData(
        link = "$base/manga/$slug/?json=1", readerLink = "https://www.selsaro.example/$slug-chapter-$n/?json=1", name = name,
        img = "$base/img/cover/1.png", tipeGenre = "Manga", chapterText = "Chapter $n", state = state
    )

    /** The rows of a list after a layout, as the user sees them. */
    fun RecyclerView.items(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 5000)
        return children.toList()
    }

    /** The showing dialog with this title, or null. */
    fun dialog(title: String) = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf {
        it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == title
    }

    /** The folder of a chapter under the download root. */
    fun dir(comic: String, chapter: String) = File(File(Uri.parse(pref.downloadFolder).path!!, comic), chapter)

    fun pages(comic: String, chapter: String) = dir(comic, chapter).list().orEmpty().sorted()

    /** The stub server's record of a comic, to change for one test (reset restores it). */
    fun stubComic(slug: String): JsonObject {
        val field = StubServer::class.java.getDeclaredField("comics").apply { isAccessible = true }
        return (field.get(AppTest.server) as JsonArray).map { it.asJsonObject }.first { it["slug"].asString == slug }
    }

    fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    fun Notification.text() = extras.getString(Notification.EXTRA_TEXT)

    /** The intent a notification's tap sends. */
    fun Notification.tap(): Intent = shadowOf(contentIntent).savedIntent

    /** Hands the intent to a running main screen, as the back stack does: does it show the downloads tab? */
    fun opensDownloadsTab(intent: Intent): Boolean {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().newIntent(intent).get()
        ShadowLooper.idleMainLooper()
        return main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId == R.id.nav_rakbuku &&
            main.findViewById<ViewPager>(R.id.vp_rakbuku).currentItem == 3
    }
}
