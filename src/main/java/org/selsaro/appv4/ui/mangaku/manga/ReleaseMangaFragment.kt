/*
 * Shows a list of newly released manga. The list is fetched through a MangakuPresenter, which
 * reports back through the MangakuView.MainView callbacks below. takeRelease starts a full load,
 * and its result replaces the adapter's rows. The load-more row requests the next page, and its
 * result is appended. Failures show either a toast or a tap-to-reload panel. Ad objects held in
 * listAd can be placed at the second row of each batch and are destroyed after use. The presenter
 * and adapter are created in onViewCreated, so every callback and onResume depends on that having
 * run first.
 */
package org.selsaro.appv4.ui.mangaku.manga

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.ads.AdView
import com.facebook.ads.NativeAd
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

class ReleaseMangaFragment : Fragment(), MangakuView.MainView {

    private lateinit var mangakuPresenter: MangakuView.MainPresenter
    private lateinit var komikReleaseAdapter: KomikReleaseAdapter
    /**
     * Ad wrappers waiting to be shown. Entries flagged isUsed are destroyed and removed on the
     * next full load.
     */
    private val listAd = mutableListOf<AdUsage>()
    /**
     * Paging bookkeeping. page counts load-more requests, done tells whether the last request
     * finished, and ended holds the adapter's item count just before the latest appended batch.
     */
    private val adState = AdState()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_release_manga, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mangakuPresenter = MangakuPresenter(requireContext(), this)
        // The reader callback needs non-null chapter_text and chapter_reader_link. It strips the
        // arrow from the chapter text to build the history record passed to the reader. The
        // load-more callback sends an empty link when next_link is null.
        komikReleaseAdapter = KomikReleaseAdapter(
            onItemClick = {
                startActivity(
                    DetailKomikActivity.createIntent(
                        requireContext(),
                        it
                    )
                )
            },
            onReaderClick = {
                val historyData = SejarahData(
                    null,
                    it.link,
                    it.chapter_reader_link,
                    it.name,
                    it.img,
                    it.tipe_genre,
                    it.chapter_text?.replace("→", "")!!.trim().trim(),
                )
                startActivity(
                    ReaderActivity.createIntent(
                        requireContext(),
                        it.chapter_reader_link!!,
                        historyData
                    )
                )
            },
            onLoadmoreClick = {
                if (adState.done) {
                    // page advances only after the previous load-more has finished. Repeated taps
                    // while a request is pending therefore leave it unchanged until
                    // onLoadMoreKomikReleaseLoaded sets done back to true.
                    adState.page++
                    adState.done = false
                }
                komikReleaseAdapter.setLoadingLoadMore(true)
                mangakuPresenter.loadMoreKomikRelease(it.pages.next_link ?: "")
            }
        )
        view.findViewById<RecyclerView>(R.id.rv_komik_release).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = komikReleaseAdapter
        }
        // Pull-to-refresh and the reload panel both run a full reload, which replaces the existing
        // rows.
        view.findViewById<SwipeRefreshLayout>(R.id.swipe).setOnRefreshListener {
            takeRelease()
        }
        view.findViewById<LinearLayout>(R.id.ll_reload).setOnClickListener {
            takeRelease()
        }
    }

    private fun takeRelease() {
        onStartProgress()
        mangakuPresenter.getKomikRelease("manga")
    }

    /**
     * Fetches only when the adapter is empty. Returning to this fragment keeps the rows already
     * shown instead of downloading again.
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
     * Hides the reload panel. The centred progress bar is shown only when the swipe spinner is not
     * already active, so the two indicators never appear together.
     */
    override fun onStartProgress() {
        requireView().findViewById<LinearLayout>(R.id.ll_reload).visibility = View.GONE
        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing) {
            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        } else {
            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        }
    }

    override fun onStopProgress() {
        // Presenter callbacks can arrive after the view is gone. Returning early keeps requireView
        // from throwing IllegalStateException.
        if (view == null) return
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
        }
    }

    override fun onKomikReleaseLoaded(mangakuResponse: MangakuResponse) {
        if (view == null) return
        onStopProgress()
        requireView().findViewById<LinearLayout>(R.id.ll_reload).visibility = View.GONE
        komikReleaseAdapter.removeLoadMore()
        mangakuResponse.komik?.let {
            requireView().findViewById<RecyclerView>(R.id.rv_komik_release).visibility =
                View.VISIBLE
            // A full load restarts paging from zero.
            adState.page = 0
            adState.done = true
            adState.ended = 0
            val list = mutableListOf<Any>().apply { addAll(it) }
            // The first unused ad goes at index 1, right after the first item. For example, 10
            // items give the ad as row 2, then the load-more row, for 12 rows in total.
            val indexOfAd = listAd.indexOfFirst { !it.isUsed }
            if (indexOfAd >= 0 && it.isNotEmpty()) {
                listAd[indexOfAd].contentAd?.let { list.add(1, it) }
            }
            mangakuResponse.pages?.let {
                if (!it.next_link.isNullOrEmpty())
                    list.add(LoadMoreData(it))
            }
            komikReleaseAdapter.setData(list)
            //bersihkan iklan sebelumnya
            listAd.filter {
                it.isUsed
            }.forEach {
                val content = it.contentAd
                if (content is AdView) {
                    content.destroy()
                } else if (content is NativeAd) {
                    content.destroy()
                }
            }
            listAd.removeAll {
                it.isUsed
            }
            // Every entry before the one picked above was already used and has just been removed,
            // so index 0 is that entry. Flagging it means the next full load destroys it.
            if (it.isNotEmpty()) listAd.getOrNull(0)?.let {
                it.isUsed = true
            }
        }
    }

    /**
     * If rows are already on screen, they are kept and only a toast is shown. An empty list shows
     * the reload panel instead.
     */
    override fun onFailedLoadedKomikRelease(message: String?) {
        if (view == null) return
        onStopProgress()
        if (komikReleaseAdapter.itemCount > 0) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        } else {
            requireView().findViewById<TextView>(R.id.tv_reload).text =
                "Gagal mengambil data Komik\n Tap untuk reload"
            requireView().findViewById<LinearLayout>(R.id.ll_reload).visibility = View.VISIBLE
        }
    }

    override fun onLoadMoreKomikReleaseLoaded(mangakuResponse: MangakuResponse) {
        if (view == null) return
        onStopProgress()
        requireView().findViewById<LinearLayout>(R.id.ll_reload).visibility = View.GONE
        komikReleaseAdapter.removeLoadMore()
        mangakuResponse.komik?.let {
            requireView().findViewById<RecyclerView>(R.id.rv_komik_release).visibility =
                View.VISIBLE
            adState.done = true
            // Records the item count before appending, so ended marks where this batch begins.
            adState.ended = komikReleaseAdapter.itemCount
            val list = mutableListOf<Any>().apply { addAll(it) }
            val indexOfAd = listAd.indexOfFirst { !it.isUsed }
            if (indexOfAd >= 0 && it.isNotEmpty()) {
                listAd[indexOfAd].contentAd?.let { list.add(1, it) }
                // Here the ad is flagged at once, unlike a full load, which flags it after the
                // cleanup.
                listAd[indexOfAd].isUsed = true
            }
            mangakuResponse.pages?.let {
                if (!it.next_link.isNullOrEmpty())
                    list.add(LoadMoreData(it))
            }
            komikReleaseAdapter.addRangeData(list)
        }
    }

    /**
     * done stays false here, so the next tap retries without advancing page. Re-enabling the
     * load-more row lets the user try again.
     */
    override fun onFailedLoadMoreKomikRelease(message: String?) {
        onStopProgress()
        komikReleaseAdapter.setLoadingLoadMore(false)
    }

    /**
     * Shows the offline panel even when rows are already displayed.
     */
    override fun onOffline() {
        if (view == null) return
        onStopProgress()
        requireView().findViewById<TextView>(R.id.tv_reload).text =
            "Koneksi Internet Offline\n Tap untuk reload"
        requireView().findViewById<LinearLayout>(R.id.ll_reload).visibility = View.VISIBLE
    }

    /**
     * Destroys every held ad, used or not, as the fragment goes away.
     */
    override fun onDestroy() {
        listAd.forEach {
            val content = it.contentAd
            if (content is AdView) {
                content.destroy()
            } else if (content is NativeAd) {
                content.destroy()
            }
        }
        super.onDestroy()
    }
}
