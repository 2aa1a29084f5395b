/*
 * Shows the newest releases for the user's favorite series. It observes the favorites in
 * FavoritViewModel, collects their idseries values into listIdSeries, and asks MangakuPresenter
 * for releases of those ids, joined with commas and starting from "0". The presenter answers
 * through the MangakuView.MainView callbacks. These stop the progress indicators and then fill
 * KomikReleaseAdapter, show the empty text, or show the reload panel. An entry from listAd may be
 * placed at position 1 of the list, and used ads are destroyed after a full load and when the
 * fragment is destroyed.
 */
package org.selsaro.appv4.ui.mangaku.favorit

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.KomikReleaseAdapter
import org.selsaro.appv4.database.ads.AdUsage
import org.selsaro.appv4.database.favorit.FavoritViewModel
import org.selsaro.appv4.database.model.AdState
import org.selsaro.appv4.database.model.Komik
import org.selsaro.appv4.database.model.KomikShow
import org.selsaro.appv4.database.model.LoadMoreData
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.mangaku.MangakuPresenter
import org.selsaro.appv4.ui.mangaku.MangakuResponse
import org.selsaro.appv4.ui.mangaku.MangakuView
import org.selsaro.appv4.ui.reader.ReaderActivity

class ReleaseFavoritFragment : Fragment(), MangakuView.MainView {
    lateinit var mangakuPresenter: MangakuView.MainPresenter
    private lateinit var komikReleaseAdapter: KomikReleaseAdapter
    private lateinit var favoritVM: FavoritViewModel
    /**
     * Holds the idseries of every favorite that has a non-null id. It is rebuilt on each favorites
     * change, and no request is sent while it is empty.
     */
    val listIdSeries = mutableListOf<Int>()
    /**
     * Each entry carries an isUsed flag that decides whether its ad can still be inserted or is
     * due to be destroyed.
     */
    private val listAd = mutableListOf<AdUsage>()
    /**
     * A full load resets page, done and ended. A load-more sets ended to the item count before the
     * new items are appended.
     */
    private val adState = AdState()
    override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
      return inflater.inflate(R.layout.fragment_release_favorit, container,false)
  }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter is created before the observer and the listeners below, because any of
        // them can start a request straight away.
        mangakuPresenter = MangakuPresenter(requireContext(),this)
        val onDetailClick: (String) -> Unit = { link ->
            startActivity(DetailKomikActivity.createIntent(requireContext(),link))
        }
        // Needs non-null chapter_text and chapter_reader_link. The arrow is stripped from the
        // chapter text, so "Chapter 12 →" is stored in the history record as "Chapter 12".
        val onReadClick: (Komik) -> Unit = { komik ->
            val sejarah = SejarahData(
                null,
                komik.link,
                komik.chapter_reader_link,
                komik.name,
                komik.img,
                komik.tipe_genre,
                komik.chapter_text!!.replace("→","").trim().trim()
            )
            startActivity(ReaderActivity.createIntent(requireContext(),komik.chapter_reader_link!!,sejarah))
        }
        val onLoadMoreClick: (LoadMoreData) -> Unit = {

        }
        komikReleaseAdapter = KomikReleaseAdapter(onDetailClick, onReadClick, onLoadMoreClick)
        requireView().findViewById<RecyclerView>(R.id.rv_komik_release).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.rv_komik_release).adapter = komikReleaseAdapter //set ke adapter
        favoritVM = ViewModelProvider(this).get(FavoritViewModel::class.java)
        // The observer is bound to viewLifecycleOwner, so it stops delivering once the view is
        // gone and requireView() stays valid inside it.
        favoritVM.allFavorit.observe(viewLifecycleOwner) { favorit ->
            if (!favorit.isNullOrEmpty()) {
                listIdSeries.clear()
                // Favorites with idseries 3, null and 7 give [3, 7], which is later sent as "3,7".
                listIdSeries.addAll(favorit.mapNotNull { it.idseries })
                // This only fetches when the adapter is still empty, so a favorites change while
                // items are shown does not reload the list.
                syncRelease()
            } else{
                listIdSeries.clear()
                val emptyList = listOf<KomikShow>()
                // With no favorites the list is cleared and the empty message is shown, without
                // calling the presenter.
                komikReleaseAdapter.setData(emptyList)
                requireView().findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
            }
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).setOnRefreshListener {
            if(listIdSeries.isNotEmpty()){
                onStartProgress()
                mangakuPresenter.getKomikRelease("0",listIdSeries.joinToString(","))//get khusus untuk mangaku
            }else{
                // When there are no ids, no callback will ever stop the spinner, so it is turned
                // off by hand after 500 ms.
                Handler().postDelayed({
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
                }, 500)
            }
        }
        // The reload panel repeats the same full request as pull-to-refresh, and only does so when
        // ids exist.
        requireView().findViewById<LinearLayout>(R.id.ll_reload).setOnClickListener {
            if(listIdSeries.isNotEmpty()){
                onStartProgress()
                mangakuPresenter.getKomikRelease("0",listIdSeries.joinToString(","))//get khusus untuk mangaku
            }
        }



    }
    private fun syncRelease() {
        // Fetches only when nothing is displayed and there is at least one id. This keeps onResume
        // from reloading a list that is already filled.
        if(komikReleaseAdapter.itemCount < 1 && listIdSeries.isNotEmpty()){
            onStartProgress()
            mangakuPresenter.getKomikRelease("0",listIdSeries.joinToString(","))//get khusus untuk mangaku
        }
    }
    override fun onResume() {
        super.onResume()
        syncRelease()
    }


    override fun onStartProgress() {
        requireView().findViewById<LinearLayout>(R.id.ll_reload).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_empty).visibility = View.GONE
        // Shows the center progress bar only when the swipe spinner is not already running, so
        // that just one indicator is visible.
        if(!requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing){
            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        }else{
            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        }
    }

    override fun onStopProgress() {
        // Presenter callbacks can arrive after the view is destroyed. This guard keeps
        // requireView() from throwing.
        if (view == null) return
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        if(requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing){
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
        }
    }

    /**
     * A full load replaces the adapter contents completely, unlike onLoadMoreKomikReleaseLoaded,
     * which appends.
     */
    override fun onKomikReleaseLoaded(mangakuResponse: MangakuResponse) {
        if (view == null) return
        onStopProgress()
        requireView().findViewById<LinearLayout>(R.id.ll_reload).visibility = View.GONE
        komikReleaseAdapter.removeLoadMore()//hilangkan load more
        if(!mangakuResponse.komik.isNullOrEmpty()){ //jika komik tidak kosong
            requireView().findViewById<RecyclerView>(R.id.rv_komik_release).visibility = View.VISIBLE
            adState.page = 0
            adState.done = true
            adState.ended = 0
            // Create a new list to hold all elements including ads
            val combinedList = mutableListOf<Any>()

            // Add komik items to the list
            combinedList.addAll(mangakuResponse.komik!!)

            // Find the first unused ad and add it to the list if available
            val adIndex = listAd.indexOfFirst { !it.isUsed }
            // The ad goes at index 1, right after the first komik. The list is non-empty here, so
            // that index is valid.
            if (adIndex >= 0) {
                listAd[adIndex].contentAd?.let {
                    combinedList.add(1, it)
                }
            }

            // Submit the combined list to the adapter
            komikReleaseAdapter.setData(combinedList)
            // Example: listAd is [used A, unused B, unused C]. B is inserted, then A is destroyed
            // and removed, leaving [B, C], and B is marked used. B is then destroyed on the next
            // full load.
            listAd.filter { it.isUsed }.forEach {
                when (val content = it.contentAd) {
                    is com.facebook.ads.AdView -> {
                        content.destroy()
                    }
                    is com.facebook.ads.NativeAd -> {
                        content.destroy()
                    }
                }
            }
            listAd.removeAll { it.isUsed }
            // After the removal, index 0 is the same entry whose ad was just offered, so this
            // marks it used.
            listAd.getOrNull(0)?.isUsed = true
        }else{
            // An empty or null komik list is shown as the empty message rather than as an error.
            val emptyList = listOf<KomikShow>()
            komikReleaseAdapter.setData(emptyList)
            requireView().findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
        }
    }

    override fun onFailedLoadedKomikRelease(message: String?) {
        if (view == null) return
        onStopProgress()
        // When items are already shown, a toast reports the error and the items stay. Otherwise
        // the reload panel shows the message.
        if(komikReleaseAdapter.itemCount>0){
            Toast.makeText(context,message,Toast.LENGTH_SHORT).show()
        }else{
            requireView().findViewById<TextView>(R.id.tv_reload).text = "Gagal mengambil data Komik\n Tap untuk reload\nError: $message"
            requireView().findViewById<LinearLayout>(R.id.ll_reload).visibility = View.VISIBLE
        }
    }

    /**
     * Appends a further page to the list. Here the inserted ad is marked used at once and no used
     * ads are destroyed.
     */
    override fun onLoadMoreKomikReleaseLoaded(mangakuResponse: MangakuResponse) {
        if (view == null) return
        onStopProgress()
        requireView().findViewById<LinearLayout>(R.id.ll_reload).visibility = View.GONE
        komikReleaseAdapter.removeLoadMore()//hilangkan load more
        if(mangakuResponse.komik != null){ //jika komik tidak null
            requireView().findViewById<RecyclerView>(R.id.rv_komik_release).visibility = View.VISIBLE
            adState.done = true
            // Records the item count after the old load-more row is removed, which is where the
            // new items begin.
            adState.ended = komikReleaseAdapter.itemCount
            // Create a new list to hold all elements including ads
            val combinedList = mutableListOf<Any>()

            // Add komik items to the list
            combinedList.addAll(mangakuResponse.komik!!)

            // Find the first unused ad and add it to the list if available
            val adIndex = listAd.indexOfFirst { !it.isUsed }
            if (adIndex >= 0) {
                listAd[adIndex].contentAd?.let {
                    combinedList.add(1, it)
                }
                listAd[adIndex].isUsed = true
            }
            // A LoadMoreData row is appended only when the response has a non-empty next_link, so
            // the footer vanishes on the last page.
            if(!mangakuResponse.pages?.next_link.isNullOrEmpty()){
                combinedList.add(LoadMoreData(mangakuResponse.pages!!))
            }
            //add load more data
            komikReleaseAdapter.addRangeData(combinedList)
        }

    }

    override fun onFailedLoadMoreKomikRelease(message: String?) {
        onStopProgress()
        // Clears the footer's loading state so the user can tap it again.
        komikReleaseAdapter.setLoadingLoadMore(false)
    }

    override fun onOffline() {
        if (view == null) return
        onStopProgress()
        // Offline is always shown in the reload panel, even when items are already listed.
        requireView().findViewById<TextView>(R.id.tv_reload).text = "Koneksi Internet Offline\n Tap untuk reload"
        requireView().findViewById<LinearLayout>(R.id.ll_reload).visibility = View.VISIBLE
    }

    override fun onDestroy() {
        // Hancurkan semua iklan sebelum fragmen dihancurkan
        listAd.forEach { adUsage ->
            when (val adContent = adUsage.contentAd) {
                is com.facebook.ads.AdView -> {
                    adContent.destroy()
                }
                is com.facebook.ads.NativeAd -> {
                    adContent.destroy()
                }
            }
        }
        super.onDestroy()
    }

}
