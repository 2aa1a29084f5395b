/*
 * Drives the popular-comics screen against the test server. It waits for the first ranked page,
 * then checks that scrolling to the footer fetches the second page and that the list is told about
 * it consistently. Next it narrows the list by origin through the filter dialog and follows a row
 * into the comic detail screen. Every step reads the same RecyclerView, so later assertions depend
 * on the adapter state that earlier steps leave behind.
 */
package org.selsaro.appv4.ui.popular

import android.content.Intent
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.dialogItems
import org.selsaro.appv4.itemAt
import org.selsaro.appv4.pickDialogItem
import org.selsaro.appv4.rowTexts
import org.selsaro.appv4.text
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity

class PopularActivityTest : AppTest() {

    @Test
    fun rankedListPagesAndFiltersByOrigin() {
        val activity = launch(PopularActivity::class.java, Intent(app, PopularActivity::class.java))
        val rv = activity.findViewById<RecyclerView>(R.id.rv_komik_popular)
        idleUntil { rv.adapter!!.itemCount > 0 }
        val first = itemAt(rv, 0)
        assertEquals(listOf("1", "Penyihir Terakhir", "30.500 pembaca"), listOf(first.text(R.id.tv_rank), first.text(R.id.tv_name), first.text(R.id.tv_read)))
        // Reaching the footer while scrolling brings the second page in place of the footer; the
        // list is told exactly that.
        val adapter = rv.adapter!!
        // The first page is eight ranked rows plus the footer at position 8. The second page
        // replaces the footer with four rows: 9 - 1 + 4 = 12, ranked 1 to 12 with no footer left.
        assertEquals(9, adapter.itemCount)
        var told = adapter.itemCount
        // The observer keeps its own running count. An insert starting past the counted end fails
        // at once, and a full change resets the counter to the real count, so ending at 12 means
        // the notifications add up.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { told = adapter.itemCount }
            override fun onItemRangeInserted(start: Int, count: Int) { assertTrue(start <= told); told += count }
            override fun onItemRangeRemoved(start: Int, count: Int) { told -= count }
        })
        // Reaching position 8, the footer, is what starts the second page load.
        itemAt(rv, 8)
        idleUntil { adapter.itemCount == 12 }
        assertEquals(12, told)
        val row = itemAt(rv, 8)
        assertEquals(listOf("9", "Detektif Senja"), listOf(row.text(R.id.tv_rank), row.text(R.id.tv_name)))
        assertEquals((1..12).map { "$it" }, rowTexts(rv, R.id.tv_rank))

        activity.findViewById<View>(R.id.tv_filter_type).performClick()
        assertEquals(listOf("Jepang", "Korea", "China", "Semua"), dialogItems())
        // Index 1 is the second dialog entry. The list then shrinks to four rows and the toolbar
        // title names the chosen origin.
        pickDialogItem(1)
        idleUntil { rv.adapter!!.itemCount == 4 }
        assertEquals("Korea Terpopuler", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(listOf("Penyihir Terakhir", "Ksatria Bayangan", "Reinkarnasi Pedagang", "Cinta di Musim Hujan"), rowTexts(rv, R.id.tv_name))

        // The detail screen receives the row's page address, built on the test server's base URL.
        itemAt(rv, 1).performClick()
        assertEquals("${server.baseUrl()}/manga/ksatria-bayangan/",
            awaitStarted(DetailKomikActivity::class.java).getStringExtra("selsaro.intent.extra.EXTRA_URL"))
    }
}
