/*
 * Robolectric tests that drive ReaderActivity against the local test server from AppTest and check
 * its views, the intents it starts, its database rows, its preferences and the server's replies.
 * Helpers build a history entry (SejarahData) for a chapter of a series. open() stores the wording
 * object from the server in preferences, launches the reader the way the detail page does, and
 * waits until the activity has a viewer. Other helpers read the viewer's RecyclerView, query the
 * Room database with raw SQL, call the server with a token header, and switch the shadowed network
 * on or off. Each test sets preferences such as the load mode before it calls open.
 */
package org.selsaro.appv4.ui.reader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.android.synthetic.main.activity_reader.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.database.AppDatabase
import org.selsaro.appv4.database.member.MemberData
import org.selsaro.appv4.database.model.ChapterRead
import org.selsaro.appv4.database.model.ChapterReadData
import org.selsaro.appv4.database.model.Wording
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.ui.login.LoginActivity
import org.selsaro.appv4.ui.reader.viewer.webtoon.WebtoonViewer
import org.selsaro.appv4.ui.reader.viewer.webview.WebViewViewer
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility
import java.net.URL

class ReaderActivityTest : AppTest() {
    /**
     * A getter, so the server's base URL is read each time it is used rather than fixed when the
     * test object is built.
     */
    private val base get() = server.baseUrl()
    /**
     * A getter, so PreferencesManager.init(app) runs on every access to pref.
     */
    private val pref get() = PreferencesManager.init(app)

    /**
     * For example, link(5) gives "$base/pedang-langit-chapter-5/?json=1", the reader link that the
     * started intents are compared against.
     */
    private fun link(n: Int, slug: String = "pedang-langit") = "$base/$slug-chapter-$n/?json=1"
    /**
     * Builds an entry with a null id, so Room can assign one on insert, the series page as its
     * link, link(n) as the reader link and "Chapter n" as its chapter text; the image is always
     * cover 1.
     */
    private fun sejarah(n: Int, slug: String = "pedang-langit", name: String = "Pedang Langit") =
        SejarahData(null, "$base/manga/$slug/", link(n, slug), name, "$base/img/cover/1.png", "Manga Action", "Chapter $n", 0, null)

    /** Opens the reader as the detail page does (wording stored by the splash) and waits for its viewer. */
    private fun open(s: SejarahData): ReaderActivity {
        // Reads the wording endpoint synchronously and keeps only its "data" member, which Gson
        // maps to Wording before the activity starts.
        val wording = JsonParser.parseString(URL("$base/back-api/wording").readText()).asJsonObject["data"]
        pref.wording = Gson().fromJson(wording, Wording::class.java)
        // readerLink is never null here, because sejarah() always sets it.
        val a = launch(ReaderActivity::class.java, ReaderActivity.createIntent(app, s.readerLink!!, s))
        // Later helpers use viewer!! and its view, so they rely on this wait having finished.
        idleUntil { a.viewer != null }
        return a
    }

    private fun open(n: Int) = open(sejarah(n))

    /**
     * Assumes the viewer's view is a ViewGroup whose first child is the page list. In turbo mode
     * the viewer is a WebViewViewer, so tests in that mode use its web view instead of this
     * helper.
     */
    private fun ReaderActivity.list() = (viewer!!.getView() as ViewGroup).getChildAt(0) as RecyclerView

    /** The item view at the position, scrolled into view. */
    private fun ReaderActivity.item(pos: Int): View {
        val rv = list()
        rv.scrollToPosition(pos)
        // Scrolling only requests a layout, so the view holder exists only after the main looper
        // has run that layout pass.
        idleUntil { rv.findViewHolderForAdapterPosition(pos) != null }
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * The footer is the adapter's last position, for example position 5 when a chapter has six
     * items.
     */
    private fun ReaderActivity.footer() = item(list().adapter!!.itemCount - 1)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * commentBadge is private, so it is read through reflection; the cast fails if the field holds
     * anything other than a Badge.
     */
    private fun ReaderActivity.badge() = javaClass.getDeclaredField("commentBadge")
        .apply { isAccessible = true }.get(this).let { it as q.rorbin.badgeview.Badge }.badgeText

    private fun signIn(id: Int, token: String) {
        // The token is stored both as the member's name and as fcmToken; api() later sends the
        // same string to read that member's data from the server.
        runBlocking { AppDatabase.getInstance(app).memberDao().insert(MemberData(id = id, name = token)) }
        pref.fcmToken = token
    }

    /**
     * Returns every row with each column read as a string, or an empty list when nothing matches.
     * The sequence ends when moveToNext returns false, and use closes the cursor afterwards.
     */
    private fun rows(sql: String, vararg args: Any): List<List<String?>> =
        AppDatabase.getInstance(app).openHelper.readableDatabase.query(sql, args).use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
        }

    /**
     * single() throws unless the sejarah table holds exactly one row. A null chapter_read column
     * is passed on as "".
     */
    private fun marks(): List<ChapterRead> =
        rows("SELECT chapter_read FROM sejarah").single()[0].let { Utility.penandaBacaHelperToObject(it ?: "").data }

    /**
     * A plain GET that sends the token in the X-Selsaro-Token header and returns the response body
     * as text.
     */
    private fun api(path: String, token: String) =
        (URL("$base/back-api/$path").openConnection().apply { setRequestProperty("X-Selsaro-Token", token) })
            .getInputStream().reader().readText()

    /**
     * Sends a down event and an up event 50 ms apart at (x, 100), then calls idleUntil with a
     * condition that already holds.
     */
    private fun tap(v: View, x: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 100f, 0))
        idleUntil { true }
    }

    private val cm get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Lazy, so the first use captures the real network info. setOnline(true) can then restore it
     * even after a test has cleared it.
     */
    private val online by lazy { cm.activeNetworkInfo }

    private fun setOnline(on: Boolean) {
        // online is read before the shadow is cleared; otherwise, a first call with false would
        // capture null and leave nothing to restore.
        val info = online
        shadowOf(cm).setActiveNetworkInfo(if (on) info else null)
    }

    /**
     * When no snackbar view exists, the safe call yields null and toString() turns it into "null".
     * Comparisons against real messages then keep waiting.
     */
    private fun snackbar(a: Activity) = a.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text.toString()

    private fun startedReader(): Intent = awaitStarted(ReaderActivity::class.java)

    @Test
    fun opensChapterInCepatMode() {
        // Default mode. The six items are read here as chapter info at 0, the reading hint at 1, a
        // page at 2 and the footer at 5.
        val a = open(5)
        assertEquals(View.GONE, a.tv_memuat.visibility)
        assertEquals(View.GONE, a.waitProgressBar.visibility)
        assertEquals("Chapter 5", a.customToolbar.title)
        assertEquals(6, a.list().adapter!!.itemCount)
        assertEquals(pref.wording!!.pusat_informasi_chapter, a.item(0).text(R.id.tv_chapter_info))
        assertEquals("Baca dari kanan ke kiri", a.item(1).text(R.id.tv_how_to_read))
        val page = a.item(2) as ViewGroup
        // The page image loads asynchronously, so the test waits for its drawable before it reads
        // the width; compare 720 after switching to HD below.
        idleUntil { (page.getChildAt(1) as? ImageView)?.drawable != null }
        assertEquals(360, (page.getChildAt(1) as ImageView).drawable.intrinsicWidth)
        // The comment count arrives after the page is shown, so the badge is awaited before the
        // footer's counts are checked.
        idleUntil { a.badge() == "2" }
        val footer = a.footer()
        assertEquals("Manga Action Pedang Langit Chapter 5", footer.text(R.id.tv_title_reactions))
        assertEquals("2 Tanggapan", footer.text(R.id.tv_responses_count))
        assertEquals("2 Komentar", footer.text(R.id.tv_title_komentar))
        assertEquals(6, footer.findViewById<RecyclerView>(R.id.rv_reactions).adapter!!.itemCount)
        assertEquals(2, footer.findViewById<RecyclerView>(R.id.rv_komentar).adapter!!.itemCount)
        // Chapter 5 is the last chapter here, which is also why the next-chapter button is
        // disabled in other tests.
        assertEquals("Chapter berikutnya belum tersedia", footer.text(R.id.tv_next_name))
        assertEquals(View.VISIBLE, footer.findViewById<View>(R.id.ll_premium).visibility)
        assertEquals("Keuntungan Premium", footer.text(R.id.tv_title_premium))
    }

    @Test
    fun premiumPromoOpensTutorialAndHidesWhenPurchased() {
        // The promo shows for a user who has not purchased. Its button starts the purchase
        // tutorial.
        open(5).footer().findViewById<View>(R.id.btn_premium).performClick()
        awaitStarted(org.selsaro.appv4.ui.purchase.tutorial.PurchaseTutorialActivity::class.java)
        // The flag is set before a second open, and that new reader hides the promo block.
        pref.purchased = true
        assertEquals(View.GONE, open(5).footer().findViewById<View>(R.id.ll_premium).visibility)
    }

    @Test
    fun opensChapterInTurboMode() {
        // Set before open, so the reader builds a WebViewViewer and renders the chapter as HTML
        // instead of a list.
        pref.loadChapterMode = ReaderActivity.LOAD_MODE_TURBO
        val a = open(5)
        val viewer = a.viewer as WebViewViewer
        val web = shadowOf(viewer.getWebView())
        val page = web.lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/", page.baseUrl)
        // Chapter 5 has id 10105, and its three page images are checked by index.
        for (i in 1..3) assertTrue(page.data.contains("<img class=\"original_img\" src=\"$base/img/page/nor/10105/$i.png\">"))
        for (asset in listOf("css/styles.css", "img/reaction_like.png", "img/reaction_angry.png"))
            assertTrue(page.data.contains("./$asset") && app.assets.open(asset).use { it.read() >= 0 })
        // The page script calls back into the activity through the interface registered under the
        // name "android".
        val js = web.getJavascriptInterface("android") as WebViewViewer.JavaScriptInterface
        assertTrue(js.getFileContents("js/jquery.js").contains("jQuery"))
        assertTrue(js.getFileContents("js/progress.js").isNotEmpty())
        assertEquals("Manga Pedang Langit Chapter 5", js.getTitleChapter())
        assertEquals("Baca dari kanan ke kiri", js.getHowToRead())
        assertEquals(pref.wording!!.pusat_informasi_chapter, js.getChapterInfo())
        // An empty string, not null, tells the page that chapter 5 has no next chapter.
        assertEquals("", js.getNextChapterLink())
        // Footer data such as reactions and comments is injected later as evaluated JavaScript, so
        // the test waits for the script that mentions "Tanggapan".
        idleUntil { web.lastEvaluatedJavascript?.contains("Tanggapan") == true }
        val footer = web.lastEvaluatedJavascript
        assertTrue(footer.contains("getElementById(\"countreact\").innerHTML = '2' + \" Tanggapan\""))
        assertTrue(footer.contains("getElementById(\"numwow\").innerHTML = '1'"))
        assertTrue(footer.contains("Siapa yang nunggu chapter depan?"))
        assertTrue(footer.contains("if (document.getElementById(\"notemarathon\").style.visibility == \"visible\")"))
        js.gotocomment()
        assertEquals("10105", awaitStarted(org.selsaro.appv4.ui.komentar.KomentarActivity::class.java)
            .getStringExtra("selsaro.intent.extra.EXTRA_IDCHAPTER"))
        // No member is stored, so a reaction from the page sends the user to login.
        js.doAction("like")
        awaitStarted(LoginActivity::class.java)
        // Reload hides the web view while it loads, then shows it again.
        a.iv_reload.performClick()
        assertEquals(View.INVISIBLE, viewer.getWebView().visibility)
        idleUntil { viewer.getWebView().visibility == View.VISIBLE }
    }

    @Test
    fun turboBridgeMovesToNextChapter() {
        pref.loadChapterMode = ReaderActivity.LOAD_MODE_TURBO
        val a = open(4)
        val js = shadowOf((a.viewer as WebViewViewer).getWebView()).getJavascriptInterface("android") as WebViewViewer.JavaScriptInterface
        // Chapter 4 has a next chapter, so the bridge returns link(5) and its label; moveChapter
        // starts a new reader for it.
        assertEquals(link(5), js.getNextChapterLink())
        assertEquals("Chapter 5", js.getNextChapterText())
        js.moveChapter()
        assertEquals(link(5), startedReader().getStringExtra("selsaro.intent.extra.EXTRA_READER_LINK"))
    }

    @Test
    fun restoresPositionFromHistoryAndSavesItOnBack() {
        // Seeds a history row whose reading mark for Chapter 5 holds 3 and 3, so the reader should
        // open at position 3.
        val stored = sejarah(5).copy(chapterRead = Utility.penandaBacaHelperToString(ChapterReadData(listOf(ChapterRead("Chapter 5", 3, 3)))))
        runBlocking { AppDatabase.getInstance(app).sejarahDao().insert(stored) }
        // Reads the generated id back, so the opened entry refers to the stored row rather than to
        // a new one.
        val row = rows("SELECT id FROM sejarah").single()[0]!!.toInt()
        val a = open(stored.copy(id = row))
        idleUntil { a.list().childCount > 0 }
        assertEquals(3, (a.list().layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        val lm = a.list().layoutManager as LinearLayoutManager
        // Scrolls 100 px per pass until the footer at position 5 is visible and the list cannot
        // scroll further down.
        idleUntil { a.list().scrollBy(0, 100); lm.findLastVisibleItemPosition() == 5 && !a.list().canScrollVertically(1) }
        a.onBackPressed()
        // Going back saves the position, 2 in this case. The next line checks that the save
        // updated the one row instead of inserting a second.
        idleUntil { marks().single().pagePosition == 2 }
        assertEquals(1, rows("SELECT id FROM sejarah WHERE name = ?", "Pedang Langit").size)
        assertEquals(3, marks().single().pageCount)
    }

    @Test
    fun marathonAppendsNextChapterAndCrossingItsDividerMarksThePreviousRead() {
        val a = open(4)
        // With marathon on, chapter 5 is appended after chapter 4, and the list grows to 12 items.
        // Position 6 is the divider that names the next chapter.
        idleUntil { a.list().adapter!!.itemCount == 12 }
        assertEquals("Chapter 4", a.customToolbar.title)
        assertEquals("Berikut ini adalah Manga Action Pedang Langit Chapter 5", a.item(6).text(R.id.tv_transition_title))
        // The mark for chapter 4 is written with position 2, and chapter 5 gets its own entry with
        // 1 and 3.
        idleUntil { marks().any { it.chapterText == "Chapter 4" && it.pagePosition == 2 } }
        assertEquals(ChapterRead("Chapter 5", 1, 3), marks().single { it.chapterText == "Chapter 5" })
        // Scrolls 20 px per pass until crossing the divider switches the toolbar title to chapter
        // 5.
        idleUntil { a.list().scrollBy(0, 20); a.customToolbar.title == "Chapter 5" }
        assertFalse(a.iv_next_chapter.isEnabled)
    }

    @Test
    fun tapTogglesMenuAndSystemBars() {
        val a = open(5)
        // A tap at x 180 hides both menus and sets the fullscreen flag on the decor view; a second
        // tap at the same spot reverses both.
        tap(a.list(), 180f)
        idleUntil { a.customToolbar.visibility == View.GONE && a.readerMenuBottom.visibility == View.GONE }
        assertTrue(a.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        tap(a.list(), 180f)
        idleUntil { a.customToolbar.visibility == View.VISIBLE }
        assertEquals(0, a.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    @Test
    fun sideTapsScrollInSideAutoScrollMode() {
        // In side mode, taps at x 350 and x 5 scroll the list instead of toggling the menus. The
        // toolbar stays visible until the tap at x 180.
        pref.scrollAutoState = ReaderActivity.SCROLL_AUTO_SIDE
        val a = open(5)
        val rv = a.list()
        idleUntil { rv.childCount > 0 }
        tap(rv, 350f)
        // The scroll is animated, so the test waits for the offset to pass 400 px rather than
        // reading it right after the tap.
        idleUntil { rv.computeVerticalScrollOffset() > 400 }
        assertTrue(a.customToolbar.visibility == View.VISIBLE)
        val down = rv.computeVerticalScrollOffset()
        tap(rv, 5f)
        idleUntil { rv.computeVerticalScrollOffset() < down }
        tap(rv, 180f)
        idleUntil { a.customToolbar.visibility == View.GONE }
    }

    @Test
    fun previousAndNextChapterButtons() {
        val a = open(5)
        assertFalse(a.iv_next_chapter.isEnabled)
        assertTrue(a.iv_prev_chapter.isEnabled)
        // Moving to chapter 4 starts a new reader with the link and the history entry, finishes
        // this activity and records a mark for chapter 5.
        a.iv_prev_chapter.performClick()
        val next = startedReader()
        assertEquals(link(4), next.getStringExtra("selsaro.intent.extra.EXTRA_READER_LINK"))
        assertEquals("Chapter 4", next.getParcelableExtra<SejarahData>("selsaro.intent.extra.EXTRA_SEJARAH")!!.chapterText)
        assertTrue(a.isFinishing)
        idleUntil { marks().any { it.chapterText == "Chapter 5" } }
    }

    @Test
    fun chapterDrawerListsTheSeriesAndReloadsAfterFailure() {
        val a = open(3)
        // Chapter 3 has no comments yet: its footer keeps its own spinner (id progress_bar) turning.
        idleUntil { a.footer().findViewById<View>(R.id.progress_bar).visibility == View.VISIBLE }
        // Going offline before the drawer opens makes the chapter list fail, so the reload row
        // appears.
        setOnline(false)
        a.iv_menu_chapters.performClick()
        // Nothing draws under Robolectric: the drawer's slide advances on computeScroll.
        idleUntil { a.drawer_layout.computeScroll(); a.ll_reload.visibility == View.VISIBLE }
        setOnline(true)
        a.ll_reload.performClick()
        // Waits for both the adapter count and the laid-out children, because the rows are read by
        // child index.
        idleUntil { a.rv_chapters.adapter!!.itemCount == 5 && a.rv_chapters.childCount == 5 }
        val rows = (0 until 5).map { a.rv_chapters.getChildAt(it) }
        assertEquals(listOf("Chapter 1", "Chapter 2", "Chapter 3", "Chapter 4", "Chapter 5"), rows.map { it.text(R.id.tv_chapter_judul).trim() })
        // Only the row of the chapter being read, chapter 3 at index 2, shows the indicator.
        assertEquals(listOf(false, false, true, false, false), rows.map { it.findViewById<View>(R.id.v_indicator).visibility == View.VISIBLE })
        rows[0].findViewById<View>(R.id.ll_item).performClick()
        assertEquals(link(1), startedReader().getStringExtra("selsaro.intent.extra.EXTRA_READER_LINK"))
    }

    @Test
    fun marathonButtonFlipsTheSetting() {
        val a = open(5)
        // The first click turns isMarathon off and the second turns it back on; the snackbar text
        // is checked for the second state.
        a.iv_marathon.performClick()
        assertFalse(pref.isMarathon)
        a.iv_marathon.performClick()
        assertTrue(pref.isMarathon)
        idleUntil { snackbar(a) == "Maraton diaktifkan" }
    }

    @Test
    fun sharesTheChapterPath() {
        open(5).iv_share.performClick()
        // Sharing starts a chooser whose wrapped intent carries the chapter path on a share host,
        // not the test server's base URL.
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Bagikan Chapter Ke", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        assertEquals("https://share.mangareader.example/pedang-langit-chapter-5/",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun commentsOpenForResultAndUpdateBadgeAndFooter() {
        val a = open(5)
        idleUntil { a.badge() == "2" }
        a.iv_komentar.performClick()
        val asked = awaitStarted(org.selsaro.appv4.ui.komentar.KomentarActivity::class.java)
        assertEquals("path.chapter", asked.getStringExtra("selsaro.intent.extra.EXTRA_PATH"))
        assertEquals("Pedang Langit Chapter 5", asked.getStringExtra("selsaro.intent.extra.EXTRA_CHAPTER_TEXT"))
        assertEquals("101", asked.getStringExtra("selsaro.intent.extra.EXTRA_IDSERIES"))
        // Positional values for the result. The counts passed in as text (3 comments) are what the
        // badge and footer should show afterwards.
        val info = ChapterInfoResponse(true, "ok", 3, 2, 0, "", "0", "1", "0", "1", "0", "0")
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent()
            .putExtra("selsaro.intent.extra.EXTRA_KOMENTAR_COUNT", "3")
            .putExtra("selsaro.intent.extra.EXTRA_CHAPTER_INFO", info)
            .putExtra("selsaro.intent.extra.EXTRA_IDCHAPTER", "10105"))
        // The badge is updated while the result is handled, so no wait is needed. The footer text
        // changes only after the looper has run.
        assertEquals("3", a.badge())
        idleUntil { a.footer().text(R.id.tv_title_komentar) == "3 Komentar" }
    }

    @Test
    fun reactionsPostForMembersAndSendGuestsToLogin() {
        signIn(2, "fcm-budi")
        val a = open(5)
        val reactions = a.footer().findViewById<RecyclerView>(R.id.rv_reactions)
        // This member's stored reaction makes item 1 start activated; the test waits for that
        // before it taps item 0.
        idleUntil { reactions.childCount == 6 && reactions.getChildAt(1).findViewById<View>(R.id.ll_selected).isActivated }
        reactions.getChildAt(0).findViewById<View>(R.id.fl_container).performClick()
        idleUntil { a.footer().findViewById<RecyclerView>(R.id.rv_reactions).getChildAt(0).findViewById<View>(R.id.ll_selected).isActivated }
        // The server's preview for this member now records the "like" action, which shows that the
        // tap was posted.
        assertTrue(api("preview/chapter?idseries=101&idchapter=10105", "fcm-budi").contains("\"komik_action\":\"like\""))
        // With no member stored, the next reader treats the user as a guest, and a reaction tap
        // opens login instead.
        runBlocking { AppDatabase.getInstance(app).memberDao().clear() }
        val guest = open(5)
        idleUntil { guest.footer().findViewById<RecyclerView>(R.id.rv_reactions).childCount == 6 }
        guest.footer().findViewById<RecyclerView>(R.id.rv_reactions).getChildAt(3).findViewById<View>(R.id.fl_container).performClick()
        awaitStarted(LoginActivity::class.java)
    }

    @Test
    fun favouriteAddsAndRemovesOnServerAndDevice() {
        signIn(3, "fcm-sari")
        val a = open(5)
        // Adding a favourite is checked in four places: the snackbar, the local favorit table, the
        // heart icon and the server's list for this token.
        a.iv_subscribe.performClick()
        idleUntil { snackbar(a) == "Favorit ditambahkan" }
        idleUntil { rows("SELECT idseries FROM favorit").size == 1 }
        idleUntil { shadowOf(a.iv_subscribe.drawable).createdFromResId == R.drawable.ic_heart_fully }
        assertTrue(api("favorit/list", "fcm-sari").contains("\"idseries\":101"))
        // A second click removes the favourite from the device and the server and shows a message
        // naming the series.
        a.iv_subscribe.performClick()
        idleUntil { snackbar(a) == "Favorit Pedang Langit telah dibatalkan" }
        idleUntil { rows("SELECT idseries FROM favorit").isEmpty() }
        assertFalse(api("favorit/list", "fcm-sari").contains("\"idseries\":101"))
        runBlocking { AppDatabase.getInstance(app).memberDao().clear() }
        open(5).iv_subscribe.performClick()
        awaitStarted(LoginActivity::class.java)
    }

    @Test
    fun downloadOpensTheChooserWithThisChapter() {
        open(5).iv_download.performClick()
        val asked = awaitStarted(org.selsaro.appv4.ui.detail.unduhan.UnduhanChooserActivity::class.java)
        // The chooser gets the series page link and a ComicsData whose chapter list holds only the
        // chapter being read.
        assertEquals("$base/manga/pedang-langit/?json=1", asked.getStringExtra("selsaro.intent.extra.EXTRA_URL"))
        val comic = asked.getParcelableExtra<org.selsaro.appv4.database.model.ComicsData>("selsaro.intent.extra.EXTRA_COMICS_DATA")!!
        assertEquals(listOf(link(5)), comic.chapter.map { it.reader_link })
    }

    @Test
    fun imageQualityReloadsPagesAndIsRefusedInTurbo() {
        val a = open(5)
        a.tv_img_quality.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly with the high-quality item, which sets "HD" and
        // reloads the pages at width 720.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.img_quality_high))
        assertEquals("HD", pref.imageQuality)
        assertEquals("HD", a.tv_img_quality.text)
        val page = a.item(2) as ViewGroup
        idleUntil { (page.getChildAt(1) as? ImageView)?.drawable?.intrinsicWidth == 720 }
        a.tv_load_mode.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 1 in the load-mode dialog is turbo. Confirming it swaps the viewer for a
        // WebViewViewer.
        dialog.listView.setItemChecked(1, true)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { a.viewer is WebViewViewer }
        assertEquals(ReaderActivity.LOAD_MODE_TURBO, pref.loadChapterMode)
        assertEquals("Turbo", a.tv_load_mode.text)
        // In turbo mode the quality button shows a notice instead of a menu.
        a.tv_img_quality.performClick()
        idleUntil { snackbar(a) == a.getString(R.string.image_quality_notice) }
    }

    @Test
    fun autoScrollPlayCyclesItsSpeeds() {
        pref.scrollAutoState = ReaderActivity.SCROLL_AUTO_PLAY
        // Frames run only as the clock moves, so the slow scroll is still going when each label is read.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        val a = open(5)
        for (label in listOf(R.string.scroll_auto_speed_standard, R.string.scroll_auto_speed_fast, R.string.scroll_auto_speed_no)) {
            a.tv_play_auto_scroll.performClick()
            // Each click is followed by 200 ms of idle time so the label can update while paused
            // frames keep the scroll running.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            assertEquals(a.getString(label), a.tv_play_auto_scroll.text)
        }
        // After the third click the speed label reads "no", and the scroller speed is null.
        assertEquals(null, (a.viewer as WebtoonViewer).getScrollerSpeed())
    }

    @Test
    fun settingsSheetSwitchesNightShieldBrightnessAndFullscreen() {
        val a = open(5)
        a.iv_night_shield.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(R.id.rl_set_night_shield).performClick()
        assertTrue(pref.useNightShield)
        assertEquals(View.VISIBLE, a.color_overlay.visibility)
        // Set before the click, so the sheet applies a brightness of 40, which becomes 0.4 in the
        // window attributes.
        pref.brightnessValue = 40
        sheet.findViewById<View>(R.id.rl_set_brightness).performClick()
        assertEquals(0.4f, a.window.attributes.screenBrightness)
        sheet.findViewById<View>(R.id.rl_read_fullscreen).performClick()
        // A click in the sheet toggles the fullscreen preference, leaving it false here.
        assertFalse(pref.isFullscreenMode)
        sheet.findViewById<View>(R.id.rl_read_auto_scroll).performClick()
        (ShadowDialog.getLatestDialog() as org.selsaro.appv4.widget.AutoScrollSheet).findViewById<View>(3)!!.performClick()
        assertEquals(View.VISIBLE, a.tv_play_auto_scroll.visibility)
    }

    @Test
    fun ageGateAsksForRatedSeries() {
        // This series asks for an age check. Declining finishes the reader and leaves is17Age
        // false.
        val a = open(sejarah(5, "penyihir-terakhir", "Penyihir Terakhir"))
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val gate = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(a.getString(R.string.age_notice), gate.findViewById<TextView>(android.R.id.message)!!.text.toString())
        gate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil { a.isFinishing }
        assertFalse(pref.is17Age)
        val b = open(sejarah(5, "penyihir-terakhir", "Penyihir Terakhir"))
        // Waits for a dialog that is not the first gate. Accepting it sets is17Age, and the reader
        // stays open.
        idleUntil { ShadowDialog.getLatestDialog() != gate }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { pref.is17Age }
        assertFalse(b.isFinishing)
    }

    @Test
    fun adsAnswerNoFillRotateAndReadingGoesOn() {
        // With the reader count at 0, opening a chapter sets the interstitial and native steps.
        // Reading still shows all six items.
        pref.adReaderCount = 0
        val a = open(5)
        assertEquals(org.selsaro.appv4.database.ads.AdInterstitial.ADMOB, pref.stepAdInters)
        assertEquals(org.selsaro.appv4.database.ads.AdNativeStatic.FAN, pref.stepAdNativeStatic)
        assertEquals(6, a.list().adapter!!.itemCount)
        pref.loadChapterMode = ReaderActivity.LOAD_MODE_TURBO
        open(5)
        assertEquals(org.selsaro.appv4.database.ads.AdBanner.ADMOB, pref.stepAdBanner)
        // In turbo mode the banner step starts at one value, and within 20 seconds it changes to
        // the other.
        idleUntil(20_000) { pref.stepAdBanner == org.selsaro.appv4.database.ads.AdBanner.FAN }
    }

    @Test
    fun bannerCountdownClosesAndRetries() {
        pref.loadChapterMode = ReaderActivity.LOAD_MODE_TURBO
        val a = open(5)
        // Starts the banner setup by hand. The close label counts down from "Tutup dalam 5" to
        // "Tutup".
        a.mHandlerBanner!!.post(BannerSetupRunnable(a))
        idleUntil { a.tv_ad_close.text == "Tutup dalam 5" && a.tv_ad_close.visibility == View.VISIBLE }
        idleUntil(10_000) { a.tv_ad_close.text == "Tutup" }
        val step = pref.stepAdBanner
        a.tv_ad_close.performClick()
        assertEquals(View.INVISIBLE, a.tv_ad_close.visibility)
        // After the close click, 61 seconds of idle time bring a new banner attempt, with a
        // different step and the countdown reset to 5.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61))
        assertTrue(pref.stepAdBanner != step && a.countdown == 5)
    }

    @Test
    fun readsADownloadedChapterOffline() {
        // Writes two pages for chapter 5 under the download folder and records chapters 4 and 5 as
        // fully downloaded, 2 of 2.
        val dir = java.io.File(app.filesDir, "unduhan/Pedang Langit/Chapter 5").apply { mkdirs() }
        for (i in 1..2) java.io.File(dir, "$i.png").writeBytes(URL("$base/img/page/nor/10105/$i.png").readBytes())
        pref.downloadFolder = android.net.Uri.fromFile(java.io.File(app.filesDir, "unduhan")).toString()
        for (n in 4..5) runBlocking {
            AppDatabase.getInstance(app).downloadDao().insert(org.selsaro.appv4.database.download.DownloadData(
                link = "$base/manga/pedang-langit/?json=1", readerLink = link(n), name = "Pedang Langit", chapterText = "Chapter $n", progress = 2, max = 2))
        }
        setOnline(false)
        // Offline and not purchased, the reader disables the previous-chapter button.
        assertFalse(open(5).iv_prev_chapter.isEnabled)
        pref.purchased = true
        // Once purchased, the reader shows offline mode and loads HTML that points at the local
        // files. It refuses quality changes, and it can still move to downloaded chapter 4.
        val a = open(5)
        assertEquals("Offline", a.tv_load_mode.text)
        val html = shadowOf((a.viewer as WebViewViewer).getWebView()).lastLoadDataWithBaseURL.data
        assertTrue(html.contains(android.net.Uri.fromFile(java.io.File(dir, "2.png")).toString()))
        assertEquals("Anda Sedang Offline", ShadowToast.getTextOfLatestToast())
        a.tv_img_quality.performClick()
        idleUntil { snackbar(a) == a.getString(R.string.image_quality_notice) }
        a.iv_prev_chapter.performClick()
        assertEquals(link(4), startedReader().getStringExtra("selsaro.intent.extra.EXTRA_READER_LINK"))
    }

    @Test
    fun errorsShowTheirMessageAndStopTheSpinner() {
        setOnline(false)
        // Launched without open(), so neither stored wording nor a viewer is awaited. Offline, it
        // shows the offline toast and hides the loading text.
        val offline = launch(ReaderActivity::class.java, ReaderActivity.createIntent(app, link(5), sejarah(5)))
        idleUntil { ShadowToast.getTextOfLatestToast() == "Anda Sedang Offline" }
        assertEquals(View.GONE, offline.tv_memuat.visibility)
        setOnline(true)
        // Using the series page as the reader link makes the load fail with the "Kesalahan" toast,
        // and the loading text still ends up hidden.
        val missing = sejarah(5).copy(readerLink = "$base/manga/pedang-langit/?json=1")
        val a = launch(ReaderActivity::class.java, ReaderActivity.createIntent(app, missing.readerLink!!, missing))
        idleUntil { ShadowToast.getTextOfLatestToast() == "Kesalahan" }
        assertEquals(View.GONE, a.tv_memuat.visibility)
        // Chapter 4 has no comments, so its badge settles at "0".
        val b = open(4)
        idleUntil { b.badge() == "0" }
    }
}
