/*
 * Shows a list of popular comics fetched page by page, with a filter by country of origin.
 * onCreate builds the first request URL and hands it to PopularPresenter, whose results come back
 * through the MainView methods here. A first page replaces the adapter's data and later pages are
 * appended. A further page is requested from the adapter's load-more click, or by scrolling near
 * the end of the list after a failed fetch. Changing the filter cancels requests still in flight
 * by their shared tag, clears the list and starts again from the first page.
 */
package org.selsaro.appv4.ui.popular

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.AndroidNetworking
import kotlinx.android.synthetic.main.activity_popular.*
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.PopularAdapter
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.mangaku.MangakuResponse
import org.selsaro.appv4.ui.search.SearchActivity
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

class PopularActivity : AppCompatActivity(), PopularView.MainView {

    /**
     * Maps each category_name query value to the label shown in the filter dialog; showDialogType
     * finds the key from the label, so the labels must stay unique.
     */
    private val categoryPopular = mapOf(
        "manga" to "Jepang",
        "manhwa" to "Korea",
        "manhua" to "China",
    )
    /**
     * Both are set in onCreate before any listener or view callback can run, and those callbacks
     * rely on them.
     */
    private lateinit var presenter: PopularPresenter
    private lateinit var popularAdapter: PopularAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        val context = this@PopularActivity
        // The theme is chosen before super.onCreate and setContentView, so the inflated views use
        // it.
        if (PreferencesManager.init(context).isDayNightMode) {
            setTheme(R.style.AppThemeDayNight)
        } else {
            setTheme(R.style.AppTheme)
            // The status bar colour is set to colorPrimary by hand only for the light theme and
            // only below Android M.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Utility.setStatusBarColor(this, ContextCompat.getColor(context, R.color.colorPrimary))
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_popular)
        // The presenter must exist before the adapter callbacks and the first request below, since
        // they all call it.
        presenter = PopularPresenter(context, this)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        iv_search.setOnClickListener {
            val i = Intent(context, SearchActivity::class.java)
            startActivity(i)
        }
        tv_filter_type.setOnClickListener {
            showDialogType()
        }

        // onClickItem opens the detail screen with the comic's link, or with an empty string when
        // link is null; onClickLoadMore fetches the given page URL as a further page, so its
        // result is appended rather than replacing the list.
        popularAdapter = PopularAdapter(
            onClickItem = {
                val sourceUrl = it.link ?: ""
                val i = DetailKomikActivity.createIntent(context, sourceUrl)
                startActivity(i)
            },
            onClickLoadMore = { sourceUrl ->
                presenter.getMorePopularManga(Utility.selsaroToJson(sourceUrl, context))
            }
        )
        rv_komik_popular.layoutManager = LinearLayoutManager(context)
        rv_komik_popular.adapter = popularAdapter
        rv_komik_popular.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                // With 20 items, the check below passes once position 18 or 19 is visible, which
                // are the last two rows.
                val itemCount = popularAdapter.itemCount
                // Retry the next page near the end of the list after a failed fetch
                if (lastVisibleItem > itemCount - 3 && popularAdapter.getStateFetchFailed()) {
                    // Clearing the failed flag before the request keeps later scroll events from
                    // starting duplicate retries; onFailedLoadMore sets the flag again if this
                    // retry also fails.
                    popularAdapter.getLastSourceUrl()?.let { sourceUrl ->
                        popularAdapter.setStateFetchFailed(false)
                        presenter.getMorePopularManga(Utility.selsaroToJson(sourceUrl, this@PopularActivity))
                    }
                }
            }
        })
        // The first page is ordered by meta_value_num and has no category, which is the same
        // request the "Semua" choice sends.
        val sourceUrl = Uri.parse("https://library.example/pustaka/").buildUpon()
        sourceUrl.appendQueryParameter("orderby", "meta_value_num")
        presenter.getPopularManga(Utility.selsaroToJson(sourceUrl.toString(), context))
    }

    private fun showDialogType() {
        // The options are the three category labels in map order plus "Semua", which has no key in
        // categoryPopular and so means no category filter.
        val options = categoryPopular.values.toMutableList()
        options.add("Semua")
        AlertDialog.Builder(this)
            .setTitle("Asal Komik")
            .setItems(options.toTypedArray()) { dialog, which ->
                dialog.dismiss()
                val result: String? = options.getOrNull(which)
                result?.let {
                    tv_filter_type.text = it
                    val sourceUrl = Uri.parse("https://library.example/pustaka/").buildUpon()
                    sourceUrl.appendQueryParameter("orderby", "meta_value_num")
                    // Reverse lookup from label to key: picking "Korea" (index 1) gives "manhwa"
                    // and adds category_name=manhwa, while "Semua" gives null, so only the
                    // ordering parameter is sent.
                    val categoryName = categoryPopular.filter { it.value == result }
                        .keys.firstOrNull()
                    if (categoryName != null) {
                        toolbar.title = "$result Terpopuler"
                        sourceUrl.appendQueryParameter("category_name", categoryName)
                    } else {
                        toolbar.title = "Komik Terpopuler"
                    }
                    // Cancelling by the tag that both presenter requests use stops any page still
                    // loading for the old filter; its cancellation error is ignored in onFailed
                    // and onFailedLoadMore.
                    AndroidNetworking.forceCancel("fan.get.popular.list")
                    // Clearing first brings itemCount to 0, so onStartProgress shows the progress
                    // bar for the new first page.
                    popularAdapter.clearData()
                    presenter.getPopularManga(Utility.selsaroToJson(sourceUrl.toString(), this))
                }
            }
            .setCancelable(true)
            .create()
            .show()
    }

    /**
     * The bar is shown only while the list is empty, so load-more requests on a filled list leave
     * it hidden.
     */
    override fun onStartProgress() {
        if (popularAdapter.itemCount < 1)
            progress_bar.visibility = View.VISIBLE
    }

    override fun onStopProgress() {
        progress_bar.visibility = View.GONE
    }

    /**
     * A first page replaces the adapter's contents. The next link is added as a String entry after
     * the comic objects, but only when the link contains "http".
     */
    override fun onPopularMangaLoaded(response: MangakuResponse) {
        onStopProgress()
        val items = ArrayList<Any>()
        items.addAll(response.komik.orEmpty())
        response.pages?.next_link?.let {
            if (it.contains("http")) items.add(response.pages.next_link)
        }
        popularAdapter.setData(items)
    }

    /**
     * Builds the list the same way as onPopularMangaLoaded, but appends it to the existing data as
     * a further page.
     */
    override fun onMorePopularMangaLoaded(response: MangakuResponse) {
        onStopProgress()
        val items = ArrayList<Any>()
        items.addAll(response.komik.orEmpty())
        response.pages?.next_link?.let {
            if (it.contains("http")) items.add(response.pages.next_link)
        }
        popularAdapter.addRangeData(items)
    }

    override fun onFailed(message: String) {
        // This is the error detail of a request cancelled by forceCancel, on a category change or
        // in onDestroy, so it leaves the progress of the next request alone and shows no toast.
        if (message == "requestCancelledError") return
        onStopProgress()
        Toast.makeText(this@PopularActivity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Setting the failed flag is what lets the scroll listener retry once the user scrolls near
     * the end. The presenter also calls this with an empty message when offline.
     */
    override fun onFailedLoadMore(message: String) {
        if (message == "requestCancelledError") return
        onStopProgress()
        popularAdapter.setStateFetchFailed(true)
    }

    /**
     * Only first-page requests report being offline here; an offline load-more goes to
     * onFailedLoadMore instead.
     */
    override fun onOffline() {
        onStopProgress()
        Toast.makeText(this@PopularActivity, "Koneksi Internet Offline", Toast.LENGTH_SHORT).show()
    }

    /**
     * Cancelling before super.onDestroy drops pending page requests, and the cancellation error
     * they report is ignored by the failure callbacks.
     */
    override fun onDestroy() {
        AndroidNetworking.forceCancel("fan.get.popular.list")
        super.onDestroy()
    }
}
