/*
 * Shows the comic list that DaftarKomikPresenter fetches, grouped under section keys, with one tab
 * per key that follows the scroll position. onCreate sets up the toolbar, tabs, adapter and scroll
 * listener, then asks the presenter for the unfiltered list, and the presenter answers through the
 * MainView callbacks. Each load replaces both the tabs and the adapter's data. The filter index
 * passed to getListKomik comes back in onListKomikLoaded. Scrolling selects the matching tab and
 * selecting a tab scrolls the list, and the shared clickedTab flag stops each path from setting
 * off the other.
 */
package org.selsaro.appv4.ui.daftar

import android.os.Build
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.google.android.material.tabs.TabLayout

import kotlinx.android.synthetic.main.activity_daftar_komik.*

import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.DaftarKomikAdapter
import org.selsaro.appv4.database.model.KomikLess
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

class DaftarKomikActivity : AppCompatActivity(), DaftarKomikView.MainView {
    private lateinit var presenter : DaftarKomikPresenter
    private lateinit var daftarKomikAdapter : DaftarKomikAdapter
    private var linearLayoutManager : LinearLayoutManager? = null
    /**
     * True while the scroll listener is selecting a tab in code; the tab listener skips scrolling
     * while it is set.
     */
    private var clickedTab = false
    /**
     * Index into the dialog's filter labels for the last list that loaded; 0 means all types.
     */
    private var filterKomikPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it; on pre-M devices with the normal theme the status bar is coloured by hand.
        when (PreferencesManager.init(this).isDayNightMode) {
            true -> setTheme(R.style.AppThemeDayNight)
            false -> {
                setTheme(R.style.AppTheme)
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Utility.setStatusBarColor(this, ContextCompat.getColor(this, R.color.colorPrimary))
                }
            }
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_daftar_komik)
        presenter = DaftarKomikPresenter(this, this)
        toolbar.setNavigationOnClickListener { finish() }
        tab_daftar_komik.addOnTabSelectedListener(tabListener)
        daftarKomikAdapter = DaftarKomikAdapter {
            // An item with a null link opens the detail screen with an empty string.
            val intent = DetailKomikActivity.createIntent(this@DaftarKomikActivity, it.link ?: "")
            startActivity(intent)
        }

        linearLayoutManager = LinearLayoutManager(this)
        rv_daftar_komik.layoutManager = linearLayoutManager
        rv_daftar_komik.adapter = daftarKomikAdapter
        rv_daftar_komik.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Falls back to -1 when there is no layout manager, and that value goes to the
                // adapter unchanged.
                val firstVisibleItemPosition = linearLayoutManager?.findFirstVisibleItemPosition() ?: -1
                // The callback's second argument is used directly as a tab index; nothing happens
                // if that tab is missing or already selected.
                daftarKomikAdapter.getClosedChar(firstVisibleItemPosition, { _, position ->
                    val tab = tab_daftar_komik.getTabAt(position)
                    if(tab != null && !tab.isSelected) {
                        // Select the matching tab without letting the listener scroll the list back
                        clickedTab = true
                        tab_daftar_komik.removeOnTabSelectedListener(tabListener)
                        // The posted select runs after the listener has been added back, so the
                        // listener still fires, but clickedTab is cleared only after select(),
                        // which stops it from scrolling.
                        tab_daftar_komik.post { tab_daftar_komik.getTabAt(position)?.select(); clickedTab = false }
                        tab_daftar_komik.addOnTabSelectedListener(tabListener)
                    }
                })
            }
        })

        presenter.getListKomik(Utility.selsaroToJson("https://komik-reader.example/daftar-komik/", this), 0)
        // Taps are ignored while a load is showing the progress bar.
        iv_sort.setOnClickListener { if(!progress_bar.isVisible) { showDialogFilterKomik() } }
    }

    private fun showDialogFilterKomik() {
        val filter = listOf("Semua", "Manga", "Manhua", "Manhwa")
        AlertDialog.Builder(this)
            .setTitle("Filter Komik")
            .setSingleChoiceItems(filter.toTypedArray(), filterKomikPosition) { dialogInterface, position ->
                if(position == filterKomikPosition) return@setSingleChoiceItems
                // Each index matches the label order in filter and is passed along so
                // onListKomikLoaded can set the title and store the filter.
                when(position) {
                    0 -> presenter.getListKomik(Utility.selsaroToJson("https://komik-reader.example/daftar-komik/", this), 0)
                    1 -> presenter.getListKomik(Utility.selsaroToJson("https://komik-reader.example/daftar-komik/?tipe=manga", this), 1)
                    2 -> presenter.getListKomik(Utility.selsaroToJson("https://komik-reader.example/daftar-komik/?tipe=manhua", this), 2)
                    3 -> presenter.getListKomik(Utility.selsaroToJson("https://komik-reader.example/daftar-komik/?tipe=manhwa", this), 3)
                }
                dialogInterface.dismiss()
            }
            .setCancelable(true)
            .create()
            .show()
    }

    private val tabListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab?) {
            // A null tab gives the text "null"; a negative position from the adapter means no
            // scroll.
            val pos = daftarKomikAdapter.getPositionChar(tab?.text.toString())
            if(pos >= 0 && !clickedTab) linearLayoutManager?.scrollToPositionWithOffset(pos, 0)
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) { }

        // Behaves the same as reselection, so tapping the current tab also scrolls back to its
        // position.
        override fun onTabSelected(tab: TabLayout.Tab?) {
            val pos = daftarKomikAdapter.getPositionChar(tab?.text.toString())
            if(pos >= 0 && !clickedTab) linearLayoutManager?.scrollToPositionWithOffset(pos, 0)
        }
    }

    override fun onStartProgress() {
        progress_bar.isVisible = true
    }

    override fun onStopProgress() {
        progress_bar.isGone = true
    }

    override fun onListKomikLoaded(allKomik: Map<String, List<KomikLess>>, positionFilter: Int) {
        onStopProgress()
        // Stored only on success, so after a failed load the dialog still marks the previous
        // filter.
        filterKomikPosition = positionFilter
        when(positionFilter) {
            0 -> toolbar.title = "Daftar Komik"
            1 -> toolbar.title = "Daftar Manga"
            2 -> toolbar.title = "Daftar Manhua"
            3 -> toolbar.title = "Daftar Manhwa"
        }

        tab_daftar_komik.removeAllTabs()
        // Flattens the map into one list where each key is followed by its items, e.g. {A: [x, y],
        // B: [z]} gives [A, x, y, B, z]; tabs follow the same key order.
        val listKomik = ArrayList<Any>()
        for (s in allKomik.keys) {
            listKomik.add(s)
            allKomik[s]?.let { listKomik.addAll(it) }
            tab_daftar_komik.addTab(tab_daftar_komik.newTab().also { it.text = s })
        }

        // Posted, so it runs after setData below and the position lookup uses the new list;
        // clickedTab is false here, so the listener scrolls to that tab's position.
        tab_daftar_komik.post { tab_daftar_komik.getTabAt(0)?.select() }
        daftarKomikAdapter.setData(listKomik)
    }

    override fun onFailedGetListKomik(message: String) {
        onStopProgress()
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun onOffline() {
        onStopProgress()
        Toast.makeText(this, "Koneksi Internet Offline", Toast.LENGTH_LONG).show()
    }

    override fun onDestroy() {
        // Cancels outstanding requests with this tag before the activity is destroyed.
        AndroidNetworking.forceCancel("fan.get.komik.list")
        super.onDestroy()
    }
}
