/*
 * Exercises the home tab of MainActivity against the shared test server, plus one local server
 * built inside a test. home() waits until the hot card is visible, which marks a loaded feed. Most
 * tests then tap cards, tabs and buttons and check the intent of the next started activity through
 * awaitStarted, reading its extras with the genre() and sejarah() helpers. Other tests steer
 * failures by changing the selsaro.server system property or the shadow connectivity state between
 * steps, so the order of those changes and the clicks matters. The dark-mode and review tests
 * build the activity through a Robolectric controller so they can control its lifecycle.
 */
package org.selsaro.appv4.ui.home

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.review.testing.FakeReviewManager
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.database.AppDatabase
import org.selsaro.appv4.database.model.Genre
import org.selsaro.appv4.database.model.HomeCategory
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.dialogItems
import org.selsaro.appv4.itemAt
import org.selsaro.appv4.pickDialogItem
import org.selsaro.appv4.text
import org.selsaro.appv4.ui.daftar.DaftarKomikActivity
import org.selsaro.appv4.ui.detail.genre.GenreListActivity
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.popular.PopularActivity
import org.selsaro.appv4.ui.profile.faq.FAQActivity
import org.selsaro.appv4.ui.reader.ReaderActivity
import org.selsaro.appv4.utils.PreferencesManager
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class HomeFragmentTest : AppTest() {

    /**
     * This is a getter, so every access calls PreferencesManager.init(app) again instead of
     * keeping one instance for the whole test.
     */
    private val pm get() = PreferencesManager.init(app)

    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Accepts an activity that is already running, so a test can wait for the home content again
     * after a retry or a recreation.
     */
    private fun home(main: MainActivity = launch(MainActivity::class.java)): MainActivity {
        idleUntil { main.visible(R.id.cv_hot) }
        return main
    }

    private fun MainActivity.rv(id: Int) = findViewById<RecyclerView>(id)

    /**
     * The !! makes the test fail at once when the extra is missing, instead of failing later on a
     * null.
     */
    private fun Intent.genre() = getParcelableExtra<Genre>("selsaro.intent.extra.EXTRA_GENRE")!!

    private fun Intent.sejarah() = getParcelableExtra<SejarahData>("selsaro.intent.extra.EXTRA_SEJARAH")!!

    @Test
    fun feedFillsEverySectionAndOpensDetailAndReader() {
        runBlocking {
            // A history entry inserted before launch is what fills the continue-reading row; the
            // card and its chapter button read tipeGenre, chapterText and readerLink from it.
            AppDatabase.getInstance(app).sejarahDao().insert(
                SejarahData(link = "${server.baseUrl()}/manga/naga-emas/", readerLink = "${server.baseUrl()}/naga-emas-chapter-2/?json=1",
                    name = "Naga Emas", tipeGenre = "manhua Action", chapterText = "Chapter 2")
            )
        }
        val main = home()
        val base = server.baseUrl()
        assertEquals("Penyihir Terakhir 5", main.findViewById<TextView>(R.id.tv_title_once).text.toString())
        val buttons = main.findViewById<LinearLayout>(R.id.ll_trending_button)
        // Each trending button is labelled with a range of five ranks, starting from rank 2.
        assertEquals(listOf("2-6", "7-11"), (0 until buttons.childCount).map { (buttons.getChildAt(it) as TextView).text.toString() })
        // Pages go in at index 0: the first page is the frame's last child.
        val frame = main.findViewById<android.widget.FrameLayout>(R.id.frame_trending)
        assertEquals(listOf(View.GONE, View.VISIBLE), (0..1).map { frame.getChildAt(it).visibility })
        // Tapping the second button swaps which frame child is visible; because pages are inserted
        // at index 0, child 0 is the second page, whose first item is checked next.
        buttons.getChildAt(1).performClick()
        assertEquals(listOf(View.VISIBLE, View.GONE), (0..1).map { frame.getChildAt(it).visibility })
        assertEquals("Bunga Istana 4", itemAt(frame.getChildAt(0) as RecyclerView, 0).text(R.id.tv_trending_name))

        assertEquals("Pedang Langit", itemAt(main.rv(R.id.rv_hot_selsaro), 0).text(R.id.tv_name))
        // The latest-comics list is a two-column grid holding twelve entries from the feed.
        assertEquals(2, (main.rv(R.id.rv_terbaru_selsaro).layoutManager as GridLayoutManager).spanCount)
        assertEquals(12, main.rv(R.id.rv_terbaru_selsaro).adapter!!.itemCount)
        assertEquals("Fantasi", main.findViewById<TextView>(R.id.tv_tab_fantasi).text.toString())
        assertEquals(View.VISIBLE, main.rv(R.id.rv_genre_fantasi).visibility)
        assertEquals(4, main.rv(R.id.rv_status_end).adapter!!.itemCount)
        assertEquals(6, main.rv(R.id.rv_rekomendasi).adapter!!.itemCount)
        assertTrue(main.visible(R.id.cv_library) && main.visible(R.id.rv_rekomendasi))
        assertEquals("Naga Emas", itemAt(main.rv(R.id.rv_lanjutkan), 0).text(R.id.tv_name))
        assertFalse(main.visible(R.id.tv_lanjutkan_empty))

        // The same hot item opens the detail page from a card tap but the reader from its chapter
        // button, which targets chapter 5 and records it in the sejarah extra.
        itemAt(main.rv(R.id.rv_hot_selsaro), 0).performClick()
        assertEquals("$base/manga/pedang-langit/", awaitStarted(DetailKomikActivity::class.java).getStringExtra("selsaro.intent.extra.EXTRA_URL"))
        itemAt(main.rv(R.id.rv_hot_selsaro), 0).findViewById<View>(R.id.tv_button_chapter).performClick()
        val reader = awaitStarted(ReaderActivity::class.java)
        assertEquals("$base/pedang-langit-chapter-5/?json=1", reader.getStringExtra("selsaro.intent.extra.EXTRA_READER_LINK"))
        assertEquals("Chapter 5", reader.sejarah().chapterText)
        itemAt(main.rv(R.id.rv_lanjutkan), 0).findViewById<View>(R.id.tv_button_chapter).performClick()
        assertEquals("$base/naga-emas-chapter-2/?json=1", awaitStarted(ReaderActivity::class.java).sejarah().readerLink)
        // The trending card keeps "type genre" in the history entry, as the continue card reads it.
        main.findViewById<View>(R.id.cv_once).performClick()
        val once = awaitStarted(ReaderActivity::class.java)
        assertEquals("$base/penyihir-terakhir-chapter-5/?json=1", once.getStringExtra("selsaro.intent.extra.EXTRA_READER_LINK"))
        assertEquals("Manhwa", once.sejarah().tipeGenre)
    }

    @Test
    fun parseErrorIsRetriedTwiceOtherErrorsAreToastedAndReloadPanelRetries() {
        // Counts only requests to the root path, so requests the app sends to other paths do not
        // change the number.
        val hits = AtomicInteger()
        val bad = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                if (ex.requestURI.path == "/") hits.incrementAndGet()
                // Every path answers 200 with an HTML body, so the request succeeds but the
                // response cannot be parsed.
                val body = "<html>busy</html>".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            System.setProperty("selsaro.server", "http://127.0.0.1:${bad.address.port}")
            val main = launch(MainActivity::class.java)
            idleUntil { main.visible(R.id.ll_reload) }
            // Three root hits are one attempt plus two retries for a parse error, after which the
            // error name is toasted and the reload panel appears.
            assertEquals(3, hits.get())
            assertEquals("parseError", ShadowToast.getTextOfLatestToast())

            // Pointing at an unreachable address turns the next failure into a connection error;
            // the hit count staying at 3 shows that the local server sees no further requests.
            System.setProperty("selsaro.server", "http://127.0.0.1:1")
            main.findViewById<View>(R.id.ll_reload).performClick()
            idleUntil { main.visible(R.id.ll_reload) }
            assertEquals("connectionError", ShadowToast.getTextOfLatestToast())
            assertEquals(3, hits.get())

            System.setProperty("selsaro.server", server.baseUrl())
            main.findViewById<View>(R.id.ll_reload).performClick()
            home(main)
            assertFalse(main.visible(R.id.ll_reload))
        } finally {
            // Stopping the server in finally releases its port even when an assertion fails.
            bad.stop(0)
        }
    }

    @Test
    fun offlinePanelDownloadButtonAndRetry() {
        // The current network info is kept so it can be restored later; setting it to null makes
        // the app see no active network.
        val cm = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val online = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        cm.setActiveNetworkInfo(null)
        val main = launch(MainActivity::class.java)
        idleUntil { main.visible(R.id.ll_offline) }
        assertFalse(main.visible(R.id.progress_bar))

        // The download button moves the bottom navigation to the library item, which is page 3 of
        // the main pager, and moves the library's own pager to page 3.
        main.findViewById<View>(R.id.btn_download).performClick()
        idleUntil { main.findViewById<ViewPager>(R.id.vp_rakbuku).currentItem == 3 }
        assertEquals(R.id.nav_rakbuku, main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        assertEquals(3, main.findViewById<ViewPager>(R.id.vp_main).currentItem)

        // The network is restored before the retry so that the feed can load, which home() then
        // waits for.
        cm.setActiveNetworkInfo(online)
        main.findViewById<View>(R.id.btn_retry).performClick()
        home(main)
        assertFalse(main.visible(R.id.ll_offline))
    }

    @Test
    fun swipeAndReloadButtonFetchAgainHeaderComesBack() {
        val main = home()
        System.setProperty("selsaro.server", "http://127.0.0.1:1")
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe)
        // The refresh listener is a private field, so reflection on mListener calls it directly
        // instead of simulating a swipe gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idleUntil { ShadowToast.getTextOfLatestToast() == "connectionError" }
        // Resetting clears the old toast, so the next wait matches only a new connectionError.
        ShadowToast.reset()
        // Content already shown: a failure toasts and keeps it, with no reload panel.
        assertFalse(main.visible(R.id.ll_reload))

        // An offset of -50 collapses the header partway; the reload button must set it back to 0
        // and leave the refresh indicator stopped.
        val behavior = (main.findViewById<View>(R.id.app_bar).layoutParams as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior
        behavior.topAndBottomOffset = -50
        main.findViewById<View>(R.id.fab_reload).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "connectionError" }
        assertEquals(0, behavior.topAndBottomOffset)
        assertFalse(swipe.isRefreshing)
        // Tapping Home again brings the header back the same way.
        behavior.topAndBottomOffset = -50
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.nav_home
        idleUntil { behavior.topAndBottomOffset == 0 }
    }

    @Test
    fun shortcutsAndMoreButtonsOpenTheirLists() {
        // Setting openEcchi makes the top_comics shortcut visible; the filter test shows that it
        // is hidden without this setting.
        pm.openEcchi = true
        val main = home()
        val base = server.baseUrl()
        // The shortcuts ignore taps within 500 ms of the clock's start.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        main.findViewById<View>(R.id.terms_shortcut).performClick()
        awaitStarted(FAQActivity::class.java)
        main.findViewById<View>(R.id.top_hots).performClick()
        val hot = awaitStarted(GenreListActivity::class.java).genre()
        // This link is not built from server.baseUrl(), unlike the list links below.
        assertEquals(Genre("Hot", "https://comics.example/other/hot/?json=1&orderby=modified"), hot)
        main.findViewById<View>(R.id.comics_list).performClick()
        awaitStarted(DaftarKomikActivity::class.java)
        assertTrue(main.visible(R.id.top_comics))
        main.findViewById<View>(R.id.top_comics).performClick()
        awaitStarted(PopularActivity::class.java)

        main.findViewById<View>(R.id.tv_crazy_more).performClick()
        assertEquals("$base/pustaka/?json=1&orderby=update", awaitStarted(GenreListActivity::class.java).genre().link)
        main.findViewById<View>(R.id.tv_genre_more).performClick()
        assertEquals(Genre("Fantasi", "$base/genres/fantasi/?json=1"), awaitStarted(GenreListActivity::class.java).genre())
        // A genre tab hides the other tabs' lists as INVISIBLE rather than GONE and points the
        // more button at its own genre.
        main.findViewById<View>(R.id.tv_tab_isekai).performClick()
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.INVISIBLE),
            listOf(R.id.rv_genre_fantasi, R.id.rv_genre_isekai, R.id.rv_genre_romantis).map { main.rv(it).visibility })
        main.findViewById<View>(R.id.tv_genre_more).performClick()
        assertEquals(Genre("Isekai", "$base/genres/isekai/?json=1"), awaitStarted(GenreListActivity::class.java).genre())
        main.findViewById<View>(R.id.tv_status_more).performClick()
        assertEquals(Genre("Komik Tamat", "$base/pustaka/?json=1&status=tamat"), awaitStarted(GenreListActivity::class.java).genre())
        // The status tabs work the same way: after choosing the new tab, the more button opens the
        // ongoing list titled Komik Baru.
        main.findViewById<View>(R.id.tv_tab_new).performClick()
        assertEquals(View.VISIBLE, main.rv(R.id.rv_status_new).visibility)
        main.findViewById<View>(R.id.tv_status_more).performClick()
        assertEquals(Genre("Komik Baru", "$base/pustaka/?json=1&status=ongoing"), awaitStarted(GenreListActivity::class.java).genre())
    }

    @Test
    fun libraryFilterCardBuildsTheLibraryUrl() {
        val main = home()
        assertFalse(main.visible(R.id.top_comics))
        main.findViewById<View>(R.id.tv_filter_update).performClick()
        // pickDialogItem takes a zero-based index into these items, so 3 is A-Z and 2 is Populer.
        assertEquals(listOf("Semua", "Terbaru", "Populer", "A-Z", "Rating"), dialogItems())
        pickDialogItem(3)
        main.findViewById<View>(R.id.tv_filter_type).performClick()
        pickDialogItem(2)
        main.findViewById<View>(R.id.tv_filter_genre1).performClick()
        pickDialogItem(1)
        // Opening the update filter again replaces the earlier A-Z choice; only the last pick
        // reaches the URL, as orderby=meta_value_num, next to category_name=manhwa and
        // genre=action.
        main.findViewById<View>(R.id.tv_filter_update).performClick()
        pickDialogItem(2)
        assertEquals("Populer", main.findViewById<TextView>(R.id.tv_filter_update).text.toString())
        assertEquals("Manhwa", main.findViewById<TextView>(R.id.tv_filter_type).text.toString())
        // The looper clock is moved on by a second before submitting, just as in the shortcut
        // test.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        main.findViewById<View>(R.id.tv_filter_submit).performClick()
        val list = awaitStarted(GenreListActivity::class.java)
        assertEquals(Genre(app.getString(R.string.perpustakaan_selsaro),
            "https://library.example/pustaka/?json=1&category_name=manhwa&genre=action&orderby=meta_value_num"), list.genre())
        assertNotNull(list.getParcelableExtra<HomeCategory>("selsaro.intent.extra.EXTRA_HOME_CATEGORY"))
    }

    @Test
    fun darkModeButtonTogglesNightModeAndRecreates() {
        // AppCompat relaunches for the mode change too; a device folds both into one relaunch,
        // Robolectric would run two. Only the app's own recreate() is left here.
        val info = app.packageManager.getActivityInfo(ComponentName(app, MainActivity::class.java), 0)
        // Declaring uiMode as a handled config change stops the framework relaunch, so the
        // destruction seen below can only come from recreate().
        shadowOf(app.packageManager).addOrUpdateActivity(info.apply { configChanges = configChanges or ActivityInfo.CONFIG_UI_MODE })
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = home(controller.get())
        main.findViewById<View>(R.id.fab_dark_mode).performClick()
        // Destruction shows that recreate() ran; the night-mode flag and AppCompat's default mode
        // are then checked, and home() waits on controller.get() once more.
        idleUntil { main.isDestroyed }
        assertTrue(pm.isDayNightMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        home(controller.get())
    }

    @Test
    fun reviewAfterReadingWhenDueAndStoreFallback() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        // Registered before start, so the fake review manager replaces the real one as soon as
        // HomeFragment attaches and before the fragment can use it.
        controller.get().supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
                if (f is HomeFragment) f.reviewManager = FakeReviewManager(context)
            }
        }, false)
        // The lifecycle is driven step by step after create(), so the callback above is in place
        // when the fragment attaches.
        val main = home(controller.start().postCreate(null).resume().visible().get())
        val fragment = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        assertTrue(pm.shouldLaunchReview)

        itemAt(main.rv(R.id.rv_hot_selsaro), 0).findViewById<View>(R.id.tv_button_chapter).performClick()
        // A cancelled reader result is enough to start the due review: the preference flag clears
        // and the view model records that it asked.
        shadowOf(main).receiveResult(awaitStarted(ReaderActivity::class.java), Activity.RESULT_CANCELED, null)
        idleUntil { !pm.shouldLaunchReview }
        assertTrue(fragment.reviewViewModel.alreadyAskedForReview)

        itemAt(main.rv(R.id.rv_hot_selsaro), 0).findViewById<View>(R.id.tv_button_chapter).performClick()
        // The in-app review result code instead opens the app's Play Store listing, through an
        // ACTION_VIEW intent aimed at the store package.
        shadowOf(main).receiveResult(awaitStarted(ReaderActivity::class.java), StartForResultAppReview.RESULT_CODE_IN_APP_REVIEW, null)
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=org.selsaro.appv4", store.dataString)
        assertEquals("com.android.vending", store.`package`)
    }
}
