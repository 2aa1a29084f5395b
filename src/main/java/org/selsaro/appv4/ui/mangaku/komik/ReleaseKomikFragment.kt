/*
 * Shows a list of newly released comics that the user can pull to refresh, page through and open,
 * with native ads from Facebook Audience Network or AdMob mixed into the list. The presenter
 * fetches pages and calls back into the MainView methods here, which fill the KomikReleaseAdapter
 * and show or hide the progress, reload and error views. Ads are kept in listAd with a used flag,
 * and adState records where the newest page starts so an ad that arrives late can still be placed
 * in it. Which ad network to ask next is stored in PreferencesManager and moves to the next
 * AdNative value after each request. The parent MangakuFragment drives scroll-to-top and refresh
 * through the ParentListener methods.
 */
package org.selsaro.appv4.ui.mangaku.komik

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAdOptions

import kotlinx.android.synthetic.main.fragment_release_komik.view.*

import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.KomikReleaseAdapter
import org.selsaro.appv4.database.ads.AdNative
import org.selsaro.appv4.database.ads.AdUsage
import org.selsaro.appv4.database.model.AdState
import org.selsaro.appv4.database.model.LoadMoreData
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.mangaku.MangakuFragment
import org.selsaro.appv4.ui.mangaku.MangakuPresenter
import org.selsaro.appv4.ui.mangaku.MangakuResponse
import org.selsaro.appv4.ui.mangaku.MangakuView
import org.selsaro.appv4.ui.reader.ReaderActivity
import org.selsaro.appv4.utils.PreferencesManager

class ReleaseKomikFragment : Fragment(), MangakuView.MainView, MangakuView.ParentListener {
    private lateinit var mangakuPresenter: MangakuView.MainPresenter
    private lateinit var komikReleaseAdapter: KomikReleaseAdapter

    /**
     * Pool of loaded ads; an ad is marked used once it has been placed in the list, and used ads
     * are destroyed and dropped on the next full reload.
     */
    private val listAd = arrayListOf<AdUsage>()
    /**
     * Network of the most recent ad request; refreshAd uses it to pick the network stored for the
     * next request.
     */
    private var stepAdNative = AdNative.values()[0]
    private val adState = AdState()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The cast throws if the parent is not a MangakuFragment; registering here lets the parent
        // call computeScrollTop, isRefreshing and refreshRelease.
        parentFragment?.let { (it as MangakuFragment).setParentListener(this) }
        return inflater.inflate(R.layout.fragment_release_komik, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        mangakuPresenter = MangakuPresenter(requireContext(), this)

        komikReleaseAdapter = KomikReleaseAdapter(
            {
                startActivity(DetailKomikActivity.createIntent(requireContext(), it))
            },
            {
                // Builds a SejarahData from the tapped item, removing the arrow character from the
                // chapter text, and hands it to the reader with the chapter link; a null
                // chapter_text or chapter_reader_link throws here.
                val sejarahData = SejarahData(
                    null,
                    it.link,
                    it.chapter_reader_link,
                    it.name,
                    it.img,
                    it.tipe_genre,
                    it.chapter_text?.replace("\u2192", "")!!.trim().trim()
                )
                startActivity(
                    ReaderActivity.createIntent(
                        requireContext(),
                        it.chapter_reader_link!!,
                        sejarahData
                    )
                )
            }, { loadMore ->
                if (adState.done) {
                    // Asks for one new ad per page only once the previous page has loaded, because
                    // the page callbacks set done back to true.
                    adState.page += 1
                    adState.done = false
                    refreshAd()
                }
                // Shows the spinner on the load-more row until a page callback removes the row or
                // onFailedLoadMoreKomikRelease clears the spinner.
                komikReleaseAdapter.setLoadingLoadMore(true)
                mangakuPresenter.loadMoreKomikRelease(loadMore.pages.next_link.orEmpty())
            }
        )

        requireView().rv_komik_release.layoutManager = LinearLayoutManager(requireContext())
        requireView().rv_komik_release.adapter = komikReleaseAdapter

        requireView().swipe.setOnRefreshListener {
            takeRelease()
        }

        requireView().ll_reload.setOnClickListener {
            takeRelease()
        }
    }

    private fun takeRelease() {
        onStartProgress()
        // Asks for an ad along with the data, so an ad that loads first can be placed at position
        // 1 by onKomikReleaseLoaded.
        refreshAd()
        mangakuPresenter.getKomikRelease("all")
    }

    private fun syncRelease() {
        // Runs from onResume, so the list is only fetched when it is empty and coming back to the
        // screen keeps the rows already shown.
        if (komikReleaseAdapter.itemCount < 1) {
            takeRelease()
        }
    }

    private fun refreshAd() {
        val sp = PreferencesManager
            .init(requireContext())

        // Returns without loading anything when no network is stored in preferences.
        if (sp.stepAdNative == null) return

        // only load a new ad once every loaded ad has been used
        if (listAd.none { adUsage -> !adUsage.isUsed }) {
            sp.stepAdNative?.let {
                when (it) {
                    AdNative.FAN -> {
                        stepAdNative = AdNative.FAN
                        val nativeAd =
                            NativeAd(requireContext(), "YOUR_FAN_PLACEMENT_ID")

                        nativeAd.loadAd(
                            nativeAd.buildLoadAdConfig()
                                .withAdListener(object : NativeAdListener {
                                    override fun onAdLoaded(p0: Ad?) {
                                        // Places an ad that loads after the page only when the
                                        // list reaches past adState.ended; position ended + 1 is
                                        // the second row of the newest page, for example 1 after a
                                        // full reload. If addDataAdNative returns false, the ad
                                        // stays unused for a later page.
                                        if (komikReleaseAdapter.itemCount > adState.ended) {
                                            try {
                                                if (komikReleaseAdapter.addDataAdNative(
                                                        nativeAd,
                                                        adState.ended + 1
                                                    )
                                                )
                                                    listAd.add(AdUsage(nativeAd, true))
                                                else
                                                    listAd.add(AdUsage(nativeAd))
                                            } catch (e: Exception) {
                                            }
                                        } else {
                                            listAd.add(AdUsage(nativeAd))
                                        }
                                    }

                                    override fun onAdClicked(p0: Ad?) {}
                                    override fun onError(p0: Ad?, p1: AdError?) {}
                                    override fun onLoggingImpression(p0: Ad?) {}
                                    override fun onMediaDownloaded(p0: Ad?) {}
                                })
                                .build()
                        )
                    }
                    AdNative.ADMOB -> {
                        stepAdNative = AdNative.ADMOB
                        MobileAds.initialize(requireContext())
                        // AdMob follows the same placement rule as the FAN listener above.
                        val builder = AdLoader.Builder(requireContext(), "")
                        builder.forNativeAd {
                            if (komikReleaseAdapter.itemCount > adState.ended)
                                try {
                                    if (komikReleaseAdapter.addDataAdNative(
                                            it,
                                            adState.ended + 1
                                        )
                                    )
                                        listAd.add(AdUsage(it, true))
                                    else
                                        listAd.add(AdUsage(it))
                                } catch (e: Exception) {
                                }
                            else {
                                listAd.add(AdUsage(it))
                            }
                        }

                        val videoOptions = VideoOptions.Builder()
                            .setStartMuted(true)
                            .build()

                        val adOptions = NativeAdOptions.Builder()
                            .setVideoOptions(videoOptions)
                            .build()

                        builder.withNativeAdOptions(adOptions)

                        val adLoader = builder.build()
                        adLoader.loadAd(AdRequest.Builder().build())
                    }
                }
            }
            // Stores the network after the one just requested and wraps to the first AdNative
            // value when the next ordinal is past lastIndex, so requests cycle through the
            // networks.
            sp.stepAdNative = AdNative.values()[(stepAdNative.ordinal + 1).let { i ->
                    if (i in 0..AdNative.values().lastIndex) i else AdNative.values()[0].ordinal
                }]
        }
    }

    override fun onResume() {
        super.onResume()
        syncRelease()
    }

    override fun onStartProgress() {
        requireView().ll_reload.visibility = View.GONE
        // Hides the centre progress bar while the swipe spinner is already showing, so only one
        // indicator is visible.
        if (!requireView().swipe.isRefreshing) {
            requireView().progress_bar.visibility = View.VISIBLE
        } else {
            requireView().progress_bar.visibility = View.GONE
        }
    }

    override fun onStopProgress() {
        // Returns when the view is gone, since a presenter callback can arrive after the view has
        // been destroyed.
        if (view == null) return
        requireView().progress_bar.visibility = View.GONE
        if (requireView().swipe.isRefreshing) {
            requireView().swipe.isRefreshing = false
        }
    }

    override fun onKomikReleaseLoaded(mangakuResponse: MangakuResponse) {
        if (view == null) return
        onStopProgress()

        requireView().ll_reload.visibility = View.GONE
        // Removes the old load-more row before setData; a new one is only appended when the
        // response has a next_link.
        komikReleaseAdapter.removeLoadMore()
        mangakuResponse.komik?.let { komik ->
            requireView().rv_komik_release.visibility = View.VISIBLE

            // A full reload starts ad tracking over, with ended at 0, so an ad that loads later
            // goes into position 1.
            adState.page = 0
            adState.done = true
            adState.ended = 0
            komikReleaseAdapter.setData(arrayListOf<Any>().apply {
                addAll(komik)
                //insert the first unused ad at position 1 of the komik release list
                listAd.indexOfFirst { adUsage -> !adUsage.isUsed }.let { idx ->
                    if (idx >= 0 && komik.isNotEmpty())
                        // Only puts the ad in the new list when there is at least one comic, so
                        // index 1 always exists.
                        listAd[idx].contentAd?.let { nativeAd ->
                            add(1, nativeAd)
                        }
                }
                mangakuResponse.pages?.let { pages ->
                    if (!pages.next_link.isNullOrEmpty())
                        add(LoadMoreData(pages))
                }
            })

            //hancurkan iklan lama yang sudah digunakan
            listAd.filter { adUsage -> adUsage.isUsed }
                .forEach { adUsage ->
                    when (val contentAd = adUsage.contentAd) {
                        is NativeAd -> {
                            contentAd.destroy()
                        }
                        is com.google.android.gms.ads.nativead.NativeAd -> {
                            contentAd.destroy()
                        }
                    }
                }
            // After used ads are removed, the first remaining entry is the unused ad that was just
            // inserted, so it is marked used here; with no comics nothing was inserted and every
            // ad stays unused.
            listAd.removeAll { it.isUsed }
            if (komik.isNotEmpty()) listAd.getOrNull(0)?.apply { isUsed = true }
        }
    }

    override fun onFailedLoadedKomikRelease(message: String?) {
        if (view == null) return
        onStopProgress()
        // A list that already has rows keeps them and only shows a toast; an empty list gets the
        // tap-to-reload panel with the error text.
        if (komikReleaseAdapter.itemCount > 0) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        } else {
            requireView().tv_reload.text =
                "Gagal mengambil data Komik\n Tap untuk reload\nError: $message"
            requireView().ll_reload.visibility = View.VISIBLE
        }
    }

    override fun onLoadMoreKomikReleaseLoaded(mangakuResponse: MangakuResponse) {
        if (view == null) return
        onStopProgress()

        requireView().ll_reload.visibility = View.GONE
        komikReleaseAdapter.removeLoadMore()
        mangakuResponse.komik?.let { komik ->
            requireView().rv_komik_release.visibility = View.VISIBLE
            // ended is the row count after the load-more row is removed, so it is the index where
            // this page starts; for example, with 21 rows a late ad goes to 22.
            adState.done = true
            adState.ended = komikReleaseAdapter.itemCount

            komikReleaseAdapter.addRangeData(arrayListOf<Any>().apply {
                addAll(komik)
                listAd.indexOfFirst { adUsage -> !adUsage.isUsed }.let { idx ->
                    if (idx >= 0 && komik.isNotEmpty()) {
                        listAd[idx].contentAd?.let { nativeAd ->
                            add(1, nativeAd)
                        }
                        // Marked used here because this path does not remove and re-index the pool
                        // the way a full reload does.
                        listAd[idx].isUsed = true
                    }
                }
                mangakuResponse.pages?.let { pages ->
                    if (!pages.next_link.isNullOrEmpty())
                        add(LoadMoreData(pages))
                }
            })
        }
    }

    override fun onFailedLoadMoreKomikRelease(message: String?) {
        // Clearing the spinner lets the load-more row try again on the next trigger.
        onStopProgress()
        komikReleaseAdapter.setLoadingLoadMore(false)
    }

    override fun onOffline() {
        if (view == null) return
        onStopProgress()
        requireView().tv_reload.text = "Koneksi Internet Offline\n Tap untuk reload"
        requireView().ll_reload.visibility = View.VISIBLE
    }

    override fun onDestroy() {

        // Destroys every ad object from either SDK, whether or not it was shown; entries of other
        // types are skipped.
        listAd.forEach { adUsage ->
            when (val contentAd = adUsage.contentAd) {
                is NativeAd -> {
                    contentAd.destroy()
                }
                is com.google.android.gms.ads.nativead.NativeAd -> {
                    contentAd.destroy()
                }
            }
        }
        super.onDestroy()
    }

    override fun computeScrollTop() {
        // Callers must only use this while the view exists, because requireView throws otherwise.
        requireView().rv_komik_release?.smoothScrollToPosition(0)
    }

    override fun isRefreshing() = requireView().swipe.isRefreshing

    override fun refreshRelease() {
        // Setting the swipe state before takeRelease makes onStartProgress keep the centre
        // progress bar hidden.
        requireView().swipe.isRefreshing = true
        takeRelease()
    }
}
