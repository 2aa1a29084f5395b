/*
 * Checks the genre tab of MainActivity. genreTab() launches the activity, switches the bottom
 * navigation to the genre item and waits until a GenreFragment has a view. The first test loads
 * the grid from the test server, checks that it is stored in preferences, opens the list for one
 * cell with the chosen category, and then relaunches against an unreachable address to show that
 * the stored copy alone fills the grid. The second starts against the unreachable address and uses
 * the reload panel to fetch again once the property points back at the test server.
 */
package org.selsaro.appv4.ui.genre

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.Genre
import org.selsaro.appv4.itemAt
import org.selsaro.appv4.rowTexts
import org.selsaro.appv4.ui.detail.genre.GenreListActivity
import org.selsaro.appv4.ui.home.MainActivity
import org.selsaro.appv4.utils.PreferencesManager

class GenreFragmentTest : AppTest() {

    private fun genreTab(): MainActivity {
        val main = launch(MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.nav_genre
        idleUntil { main.supportFragmentManager.fragments.any { it is GenreFragment && it.view != null } }
        return main
    }

    private fun MainActivity.reload() =
        supportFragmentManager.fragments.filterIsInstance<GenreFragment>().single().requireView().findViewById<View>(R.id.ll_reload)

    @Test
    fun gridIsFetchedOnceCachedAndOpensTheListWithTheType() {
        val main = genreTab()
        val rv = main.findViewById<RecyclerView>(R.id.rv_genre)
        idleUntil { rv.adapter!!.itemCount > 3 }
        val names = rowTexts(rv, R.id.tv_komik_genre)
        assertEquals(listOf("Hot", "Rekomendasi", "Berwarna", "Action"), names.take(4))
        assertEquals(listOf("Ongoing", "Tamat", "Rating Tertinggi"), names.takeLast(3))
        assertNotNull(PreferencesManager.init(app).genres)

        // Choosing the manhwa radio button before the tap makes the started intent carry "manhwa"
        // as its category; index 3 is the Action cell checked above.
        main.findViewById<View>(R.id.radio_manhwa).performClick()
        itemAt(rv, 3).findViewById<View>(R.id.ll_item).performClick()
        val intent = awaitStarted(GenreListActivity::class.java)
        assertEquals(Genre("Action", "http://json.mangasite.example/genres/action/?json=1"),
            intent.getParcelableExtra<Genre>("selsaro.intent.extra.EXTRA_GENRE"))
        assertEquals("manhwa", intent.getStringExtra("selsaro.intent.extra.EXTRA_CATEGORY"))

        // The next start reads the cache: no server needed.
        System.setProperty("selsaro.server", "http://127.0.0.1:1")
        val again = genreTab()
        idleUntil { again.findViewById<RecyclerView>(R.id.rv_genre).adapter!!.itemCount == names.size }
        // The reload panel staying gone shows that no failed fetch was reported.
        assertEquals(View.GONE, again.reload().visibility)
    }

    @Test
    fun failedFetchShowsReloadWhichFetchesAgain() {
        System.setProperty("selsaro.server", "http://127.0.0.1:1")
        val main = genreTab()
        val reload = main.reload()
        idleUntil { reload.visibility == View.VISIBLE }
        System.setProperty("selsaro.server", server.baseUrl())
        reload.performClick()
        // Fifteen is the full grid the test server returns once the fetch succeeds.
        idleUntil { main.findViewById<RecyclerView>(R.id.rv_genre).adapter!!.itemCount == 15 }
        assertEquals(View.GONE, reload.visibility)
    }
}
