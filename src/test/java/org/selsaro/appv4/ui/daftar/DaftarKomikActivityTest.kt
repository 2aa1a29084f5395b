/*
 * Tests the A to Z comic list: 21 entries load from the stub server, the letter tabs follow the
 * names' first letters, tab and scroll position stay in step both ways, a row opens the detail
 * screen, and the sort dialog's type choice narrows both the list and the tabs.
 */
package org.selsaro.appv4.ui.daftar

import android.content.Intent
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.itemAt
import org.selsaro.appv4.pickDialogItem
import org.selsaro.appv4.rowTexts
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity

class DaftarKomikActivityTest : AppTest() {

    @Test
    fun lettersAsTabsSyncedWithTheListAndTypeFilter() {
        val activity = launch(DaftarKomikActivity::class.java, Intent(app, DaftarKomikActivity::class.java))
        val rv = activity.findViewById<RecyclerView>(R.id.rv_daftar_komik)
        val tabs = activity.findViewById<TabLayout>(R.id.tab_daftar_komik)
        // The tabs are checked only after all 21 rows have arrived, because they are built from
        // the loaded names.
        idleUntil { rv.adapter!!.itemCount == 21 }
        assertEquals("Daftar Komik", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(listOf("B", "C", "D", "H", "K", "N", "P", "R", "S"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Rows 2 and 3 both begin with D, so the "D" tab covers more than one row.
        assertEquals(listOf("Detektif Senja", "Dokter Abadi"), rowTexts(rv, R.id.tv_name).subList(2, 4))

        val manager = rv.layoutManager as LinearLayoutManager
        // Selecting a tab must scroll the list, and scrolling to position 12 must select tab 5
        // ("N"), so each direction is tested.
        tabs.getTabAt(2)!!.select()
        idleUntil { manager.findFirstVisibleItemPosition() == 4 }
        manager.scrollToPositionWithOffset(12, 0)
        idleUntil { tabs.selectedTabPosition == 5 }
        assertEquals(12, manager.findFirstVisibleItemPosition())

        // Row 1 is the second entry; its detail URL is built from the stub server's base URL and
        // the series slug.
        itemAt(rv, 1).performClick()
        assertEquals("${server.baseUrl()}/manga/bunga-istana/",
            awaitStarted(DetailKomikActivity::class.java).getStringExtra("selsaro.intent.extra.EXTRA_URL"))

        activity.findViewById<android.view.View>(R.id.iv_sort).performClick()
        // The fourth dialog item leaves 8 rows, renames the toolbar to "Daftar Manhwa" and
        // rebuilds the tabs from the remaining names.
        pickDialogItem(3)
        idleUntil { rv.adapter!!.itemCount == 8 }
        assertEquals("Daftar Manhwa", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(listOf("C", "K", "P", "R"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
    }
}
