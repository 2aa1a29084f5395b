/*
 * Shows a scrolling list of manhwa releases fetched through MangakuPresenter, with ad views mixed
 * into the list. onResume calls syncRelease, which calls takeRelease when the list is empty, and
 * the presenter answers through the MainView callbacks below. The load-more row passes the
 * response's next_link back to the presenter, and each page it returns is appended. Ads wait in
 * listAd, where isUsed marks an ad already placed in the list. Used ads are destroyed on the next
 * full reload, and all ads are destroyed in onDestroy.
 */
package org.selsaro.appv4.ui.mangaku.manhwa

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.facebook.ads.AdView
import com.facebook.ads.NativeAd

import kotlinx.android.synthetic.main.fragment_release_manhwa.*

import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.KomikReleaseAdapter
import org.selsaro.appv4.database.ads.AdUsage
import org.selsaro.appv4.database.model.AdState
import org.selsaro.appv4.database.model.LoadMoreData
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.mangaku.MangakuPresenter
import org.selsaro.appv4.ui.mangaku.MangakuResponse
import org.selsaro.appv4.ui.mangaku.MangakuView
import org.selsaro.appv4.ui.reader.ReaderActivity

class ReleaseManhwaFragment : Fragment(), MangakuView.MainView {
    private lateinit var komikReleaseAdapter: KomikReleaseAdapter
    private lateinit var mangakuPresenter: MangakuView.MainPresenter
    /**
     * Ads waiting to be placed; an entry with isUsed set is already shown in the list.
     */
    private val listAd = mutableListOf<AdUsage>()
    /**
     * Paging state: page counts load-more requests, done says whether the last request finished,
     * and ended holds the adapter size before the latest append.
     */
    private val adState = AdState()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_release_manhwa, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mangakuPresenter = MangakuPresenter(requireContext(), this)
        komikReleaseAdapter = KomikReleaseAdapter({
            val intent = DetailKomikActivity.createIntent(requireContext(), it)
            startActivity(intent)
        }, {
            // Builds the history entry passed to the reader; the arrow is stripped from the
            // chapter label, and a null chapter_text throws here.
            val sejarah = SejarahData(
                null,
                it.link,
                it.chapter_reader_link,
                it.name,
                it.img,
                it.tipe_genre,
                it.chapter_text!!.replace("→", "").trim()
            )
            val intent = ReaderActivity.createIntent(requireContext(), it.chapter_reader_link!!, sejarah)
            startActivity(intent)
        }, {
            // The page only advances when the previous request has finished, so repeated taps
            // before a response do not count twice.
            if (adState.done) {
                adState.page += 1
                adState.done = false
            }
            komikReleaseAdapter.setLoadingLoadMore(true)
            // An empty string is sent when the response had no next link.
            mangakuPresenter.loadMoreKomikRelease(it.pages.next_link ?: "")
        })
        rv_komik_release.layoutManager = LinearLayoutManager(context)
        rv_komik_release.adapter = komikReleaseAdapter

        swipe.setOnRefreshListener {
            takeRelease()
        }

        ll_reload.setOnClickListener {
            takeRelease()
        }
    }

    private fun takeRelease() {
        onStartProgress()
        mangakuPresenter.getKomikRelease("manhwa")
    }

    private fun syncRelease() {
        // The adapter count includes ad and load-more rows, so any content at all skips the fetch
        // when the user returns to this screen.
        if (komikReleaseAdapter.itemCount < 1)
            takeRelease()
    }

    override fun onResume() {
        super.onResume()
        syncRelease()
    }

    override fun onStartProgress() {
        ll_reload.visibility = View.GONE
        // A pull-to-refresh already shows its own spinner, so the centre progress bar stays hidden
        // then.
        if (swipe.isRefreshing)
            progress_bar.visibility = View.GONE
        else progress_bar.visibility = View.VISIBLE
    }

    override fun onStopProgress() {
        // Presenter callbacks can arrive after the view is gone, and the synthetic view lookups
        // below need a live view.
        if (view == null) return
        progress_bar.visibility = View.GONE
        if (swipe.isRefreshing)
            swipe.isRefreshing = false
    }

    override fun onKomikReleaseLoaded(mangakuResponse: MangakuResponse) {
        if (view == null) return
        onStopProgress()
        ll_reload.visibility = View.GONE
        komikReleaseAdapter.removeLoadMore()
        // A full reload restarts paging from zero.
        adState.page = 0
        adState.done = true
        adState.ended = 0
        mangakuResponse.komik?.let { komik ->
            rv_komik_release.visibility = View.VISIBLE
            val listData = mutableListOf<Any>()
            listData.addAll(komik)

            val firstUnUsedAd = listAd.indexOfFirst { !it.isUsed }
            // The ad goes at index 1, after the first item; for 10 items the list becomes item 0,
            // the ad, items 1 to 9, then the load-more row.
            if (firstUnUsedAd >= 0 && komik.isNotEmpty()) listAd[firstUnUsedAd].contentAd?.let { listData.add(1, it) }

            mangakuResponse.pages?.let {
                if (!it.next_link.isNullOrEmpty()) listData.add(LoadMoreData(it))
            }
            komikReleaseAdapter.setData(listData)
            // release the ads that were already used
            listAd.filter { it.isUsed }.forEach {
                when (val contentAd = it.contentAd) {
                    is AdView -> contentAd.destroy()
                    is NativeAd -> contentAd.destroy()
                    else -> {}
                }
            }
            listAd.removeAll { it.isUsed }

            // the next ad becomes the used one
            if (komik.isNotEmpty()) listAd.getOrNull(0)?.isUsed = true
        }
    }

    override fun onFailedLoadedKomikRelease(message: String?) {
        if (view == null) return
        onStopProgress()
        if (komikReleaseAdapter.itemCount > 0) Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        else {
            tv_reload.text = "Gagal mengambil data Komik\n Tap untuk reload"
            ll_reload.visibility = View.VISIBLE
        }
    }

    override fun onLoadMoreKomikReleaseLoaded(mangakuResponse: MangakuResponse) {
        if (view == null) return
        onStopProgress()
        ll_reload.visibility = View.GONE
        komikReleaseAdapter.removeLoadMore()
        mangakuResponse.komik?.let { komik ->
            rv_komik_release.visibility = View.VISIBLE
            adState.done = true
            // Records the item count before this page is appended.
            adState.ended = komikReleaseAdapter.itemCount
            val listData = mutableListOf<Any>()
            listData.addAll(komik)

            val firstUnUsedAd = listAd.indexOfFirst { !it.isUsed }
            // On load-more the placed ad is marked used at once, because nothing is removed from
            // listAd here.
            if (firstUnUsedAd >= 0 && komik.isNotEmpty()) {
                listAd[firstUnUsedAd].contentAd?.let { listData.add(1, it) }
                listAd[firstUnUsedAd].isUsed = true
            }

            mangakuResponse.pages?.let {
                if (!it.next_link.isNullOrEmpty()) listData.add(LoadMoreData(it))
            }
            // Appends this page instead of replacing the list.
            komikReleaseAdapter.addRangeData(listData)
        }
    }

    override fun onFailedLoadMoreKomikRelease(message: String?) {
        onStopProgress()
        // Clears the loading row so the user can retry; done stays false, so the retry does not
        // advance the page.
        komikReleaseAdapter.setLoadingLoadMore(false)
    }

    override fun onOffline() {
        if (view == null) return
        onStopProgress()
        tv_reload.text = "Koneksi Internet Offline\n Tap untuk reload"
        ll_reload.visibility = View.VISIBLE
    }

    /**
     * Destroys every remaining ad, used or not, before the fragment goes away.
     */
    override fun onDestroy() {
        listAd.forEach {
            when (val contentAd = it.contentAd) {
                is AdView -> contentAd.destroy()
                is NativeAd -> contentAd.destroy()
                else -> {}
            }
        }
        super.onDestroy()
    }
}
