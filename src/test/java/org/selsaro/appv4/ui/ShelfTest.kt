/*
 * Shared helpers for the tests of MainActivity's pages, built on AppTest's launch and idleUntil:
 * they open the activity on a bottom-nav page, wait for the screen to settle, find fragments and
 * rows, fake pulls and long presses, and read the app's database and the stub server directly.
 * pref and db are getters, so each use asks PreferencesManager and AppDatabase again for the app
 * context. openMain comes first. signIn must run before any step that needs a member, because it
 * writes both the Room row and the token.
 */
package org.selsaro.appv4.ui

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.shadows.ShadowLooper
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.database.AppDatabase
import org.selsaro.appv4.database.member.MemberData
import org.selsaro.appv4.ui.home.MainActivity
import org.selsaro.appv4.utils.PreferencesManager
import java.util.concurrent.TimeUnit

/** Helpers of the tests of MainActivity's Mangaku and Rak Buku pages. */
abstract class ShelfTest : AppTest() {
    val pref get() = PreferencesManager.init(app)
    val db get() = AppDatabase.getInstance(app)

    /**
     * Launches MainActivity with AppTest.launch, then clicks the view with the navItem id so that
     * page is shown; the default intent carries no extras.
     */
    fun openMain(navItem: Int, intent: Intent = Intent(app, MainActivity::class.java)): MainActivity =
        launch(MainActivity::class.java, intent).also { it.findViewById<View>(navItem).performClick() }

    /** Lets the screen settle as it would before a user's next tap: the start-up config stored, no answer on its way. */
    fun settle() = idleUntil { pref.konfiguration != null && inFlight().isEmpty() }

    /**
     * Returns the first attached child fragment of type T; first() throws if none is attached yet,
     * and the cast cannot fail after the `is T` filter.
     */
    inline fun <reified T : Fragment> Fragment.child(): T = childFragmentManager.fragments.first { it is T } as T

    inline fun <reified T : Fragment> MainActivity.page(): T = supportFragmentManager.fragments.first { it is T } as T

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun RecyclerView.count() = adapter?.itemCount ?: 0

    /**
     * RecyclerView binds holders only for positions laid out near the viewport, so the row is
     * scrolled to first, then awaited. A position at or past count() never binds, and the wait
     * ends as idleUntil fails.
     */
    fun RecyclerView.row(i: Int): View {
        scrollToPosition(i)
        idleUntil { findViewHolderForAdapterPosition(i) != null }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** A pull on the list: the spinner shows and the page's refresh listener runs. */
    fun pull(swipe: SwipeRefreshLayout) {
        // Sets the spinner first, as a real drag would, then reads the private mListener field by
        // reflection and calls onRefresh itself; the cast throws if the page never set a listener.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * The touch goes to the row's centre; row.left and row.top are already relative to rv, because
     * the row is its child.
     */
    fun longPress(rv: RecyclerView, row: View) {
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val down = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        // Idling the looper past the long-press timeout, plus a 100 ms margin, lets the long-press
        // callback fire before the UP; the final idle runs whatever the gesture posted.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100L, TimeUnit.MILLISECONDS)
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        ShadowLooper.idleMainLooper()
    }

    /** Budi (stubs/server/data/members.json) signed in on this phone. */
    fun signIn() {
        // Writes the member row and also keeps the same token in preferences; the token is what
        // the stub server knows Budi by.
        runBlocking { db.memberDao().insert(MemberData(2, "g-1002", "Budi", "budi@mail.example", img_color = "#3F51B5", fcm_token = "fcm-budi")) }
        pref.fcmToken = "fcm-budi"
    }

    /** A column of a table of the app's database, in row order. */
    fun stored(table: String, column: String = "name"): List<String?> =
        db.openHelper.readableDatabase.query("SELECT $column FROM $table ORDER BY id").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }

    /**
     * A plain GET with a new OkHttp client and the token header; use closes the response after the
     * body is read.
     */
    fun serverGet(path: String, token: String): String = OkHttpClient().newCall(
        Request.Builder().url(server.baseUrl() + path).header("X-Selsaro-Token", token).build()
    ).execute().use { it.body!!.string() }
}
