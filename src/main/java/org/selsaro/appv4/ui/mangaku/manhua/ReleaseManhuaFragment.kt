/*
 * Shows newly released manhua in a RecyclerView, fetched through MangakuPresenter and returned via
 * the MangakuView.MainView callbacks. A full load runs on resume when the adapter is empty, on
 * swipe-to-refresh, or on a tap on the reload panel, and it replaces the adapter data. Load-more
 * rows request further pages, and those results are appended. Both paths build a mixed list of
 * comics, at most one ad from listAd at position 1, and a trailing LoadMoreData row when the
 * response carries a next link. adState tracks paging, and ads are destroyed once flagged used on
 * a full reload, or all at once in onDestroy.
 */
package org.selsaro.appv4.ui.mangaku.manhua

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.facebook.ads.NativeAd

import kotlinx.android.synthetic.main.fragment_release_manhua.*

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

class ReleaseManhuaFragment : Fragment(), MangakuView.MainView {

    private lateinit var mangakuPresenter: MangakuView.MainPresenter
    private lateinit var komikReleaseAdapter: KomikReleaseAdapter

    // for Ad
    private val listAd: MutableList<AdUsage> = mutableListOf()
    /**
     * page is reset to 0 on a full load and advanced per load-more request, done marks that the
     * last result arrived, and ended holds the adapter item count when a load-more result came in.
     */
    private val adState = AdState()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_release_manhua, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mangakuPresenter = MangakuPresenter(requireContext(), this)

        // The callbacks open the detail screen for a link, open the reader with a history entry,
        // and request the next page. chapter_reader_link and chapter_text must be non-null or the
        // !! throws; chapter_text loses its arrow and is trimmed, so "Chapter 12 →" becomes
        // "Chapter 12".
        komikReleaseAdapter = KomikReleaseAdapter(
            { link ->
                startActivity(DetailKomikActivity.createIntent(requireContext(), link))
            },
            { komik ->
                startActivity(
                    ReaderActivity.createIntent(
                        requireContext(),
                        readerLink = komik.chapter_reader_link!!,
                        sejarahData = SejarahData(
                            name = komik.name,
                            img = komik.img,
                            tipeGenre = komik.tipe_genre,
                            link = komik.link,
                            readerLink = komik.chapter_reader_link,
                            chapterText = komik.chapter_text?.replace("→", "")!!.trim()
                        )
                    )
                )
            },
            { loadMoreData ->

                if (this.adState.done) {
                    // The page only advances when the previous result has arrived, so repeated
                    // load-more taps during a pending request count once.
                    this.adState.page += 1
                    this.adState.done = false
                }

                komikReleaseAdapter.setLoadingLoadMore(true)
                this.mangakuPresenter.loadMoreKomikRelease(url = loadMoreData.pages.next_link ?: "")
            }
        )

        rv_komik_release.layoutManager = LinearLayoutManager(requireContext())
        rv_komik_release.adapter = komikReleaseAdapter

        // Swipe and the reload panel both run the same full reload.
        swipe.setOnRefreshListener {
            takeRelease()
        }
        ll_reload.setOnClickListener {
            takeRelease()
        }
    }

    private fun takeRelease() {
        onStartProgress()
        this.mangakuPresenter.getKomikRelease(category = "manhua")
    }

    /**
     * Only refetches when the adapter is empty, so coming back to the fragment keeps the list
     * already shown.
     */
    private fun syncRelease() {
        if (komikReleaseAdapter.itemCount < 1) {
            takeRelease()
        }
    }

    override fun onResume() {
        super.onResume()
        syncRelease()
    }

    /**
     * The centre progress bar is hidden during a swipe refresh, so only one spinner shows.
     */
    override fun onStartProgress() {
        ll_reload.visibility = View.GONE
        if (!swipe.isRefreshing) {
            progress_bar.visibility = View.VISIBLE
        } else {
            progress_bar.visibility = View.GONE
        }
    }


    override fun onStopProgress() {
        // Results can arrive after the view is gone, when the synthetic view references would be
        // null.
        if (view == null) return
        progress_bar.visibility = View.GONE
        if (swipe.isRefreshing) {
            swipe.isRefreshing = false
        }
    }

    override fun onKomikReleaseLoaded(mangakuResponse: MangakuResponse) {
        if (view == null) return
        onStopProgress()
        ll_reload.visibility = View.GONE

        // Drops the old load-more row before the data is replaced.
        komikReleaseAdapter.removeLoadMore()

        val list = mangakuResponse.komik
        if (list != null) {
            rv_komik_release.visibility = View.VISIBLE

            this.adState.page = 0
            this.adState.done = true
            this.adState.ended = 0

            val infoData = ArrayList<Any>()
            infoData.addAll(list)

            val indexAd = this.listAd.indices.firstOrNull { i -> !this.listAd[i].isUsed }
            // The non-empty check keeps add(1) in range; on an empty list it would throw.
            if (indexAd != null && list.isNotEmpty()) {
                this.listAd[indexAd].contentAd?.let { infoData.add(1, it) }
            }

            mangakuResponse.pages?.let {
                if (!it.next_link.isNullOrEmpty()) {
                    infoData.add(LoadMoreData(it))
                }
            }
            this.komikReleaseAdapter.setData(infoData)

            // The ad just inserted is not flagged yet, so it is not destroyed here.
            this.listAd.filter { adUsage -> adUsage.isUsed }.forEach { adUsage ->
                when (adUsage.contentAd) {
                    is com.facebook.ads.AdView -> (adUsage.contentAd as com.facebook.ads.AdView).destroy()
                    is NativeAd -> (adUsage.contentAd as NativeAd).destroy()
                }
            }

            // then remove finished ad
            this.listAd.removeAll { adUsage -> adUsage.isUsed }
            // The ad just shown was the first unused entry, so after the used ones are removed it
            // sits at index 0 and is flagged here.
            if (list.isNotEmpty()) this.listAd.getOrNull(0)?.isUsed = true
        }
    }

    override fun onFailedLoadedKomikRelease(message: String?) {
        if (view == null) return
        onStopProgress()
        // With items already on screen a toast is enough; otherwise the reload panel replaces the
        // empty list.
        if (komikReleaseAdapter.itemCount > 0) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        } else {
            tv_reload.text = "Gagal mengambil data Komik\n Tap untuk reload"
            ll_reload.visibility = View.VISIBLE
        }
    }

    override fun onLoadMoreKomikReleaseLoaded(mangakuResponse: MangakuResponse) {
        if (view == null) return
        onStopProgress()
        ll_reload.visibility = View.GONE

        komikReleaseAdapter.removeLoadMore()

        val list = mangakuResponse.komik
        if (list != null) {
            rv_komik_release.visibility = View.VISIBLE

            this.adState.done = true
            // Recorded before addRangeData, so it is the count prior to appending this page.
            this.adState.ended = komikReleaseAdapter.itemCount

            val infoData = ArrayList<Any>()
            infoData.addAll(list)

            val indexAd = this.listAd.indices.firstOrNull { i -> !this.listAd[i].isUsed }
            if (indexAd != null && list.isNotEmpty()) {
                this.listAd[indexAd].contentAd?.let { infoData.add(1, it) }
                // Unlike a full load, the ad is flagged used as soon as it is inserted.
                this.listAd[indexAd].isUsed = true
            }

            mangakuResponse.pages?.let {
                if (!it.next_link.isNullOrEmpty()) {
                    infoData.add(LoadMoreData(it))
                }
            }
            this.komikReleaseAdapter.addRangeData(infoData)
        }
    }

    override fun onFailedLoadMoreKomikRelease(message: String?) {
        onStopProgress()
        // Clears the loading state set on the load-more row when the request began.
        komikReleaseAdapter.setLoadingLoadMore(false)
    }

    /**
     * The reload panel is shown even when items are already listed.
     */
    override fun onOffline() {
        if (view == null) return
        onStopProgress()
        tv_reload.text = "Koneksi Internet Offline\n Tap untuk reload"
        ll_reload.visibility = View.VISIBLE
    }

    override fun onDestroy() {

        // Every ad still held is destroyed, whether shown or not, before the fragment goes.
        this.listAd.forEach { adUsage ->
            when (adUsage.contentAd) {
                is com.facebook.ads.AdView -> (adUsage.contentAd as com.facebook.ads.AdView).destroy()
                is NativeAd -> (adUsage.contentAd as NativeAd).destroy()
            }
        }

        super.onDestroy()
    }
}
