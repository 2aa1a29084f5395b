/*
 * Shows one comic's chapters in a RecyclerView, fed by the hosting DetailKomikActivity through the
 * ChaptersListener methods, and may show one Audience Network native or native-banner ad above
 * them. setupView copies the chapters into listChapter and shows blocks of dividerSize (30), the
 * first one at once and the rest through the scroll listener's onLoadMore, which reads and moves
 * pagePosition and isHasMoreItem. Two tabs pick either listChapter's own order (tv_akhir) or its
 * reverse (tv_awal), and stateSort records which one is active. chapterMarker and downloadMarker
 * pass read and download flags to the adapter, with read flags keyed by position in the active
 * order. The fragment registers as the activity's listener in onCreateView, but chapterAdapter is
 * only created in onViewCreated, so setupView and the marker methods need onViewCreated to have
 * run.
 */
package org.selsaro.appv4.ui.detail.komik.chapters

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeBannerAd

import kotlin.random.Random

import kotlinx.android.synthetic.main.fragment_chapters.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.ChapterAdapter
import org.selsaro.appv4.database.ads.AdNativeStatic
import org.selsaro.appv4.database.download.DownloadData
import org.selsaro.appv4.database.model.Chapter
import org.selsaro.appv4.database.model.ChapterRead
import org.selsaro.appv4.database.model.ComicsData
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.detail.komik.DetailKomikResponse
import org.selsaro.appv4.ui.detail.komik.DetailKomikView
import org.selsaro.appv4.ui.detail.unduhan.UnduhanChooserActivity
import org.selsaro.appv4.ui.reader.ReaderActivity
import org.selsaro.appv4.utils.EndlessOnNestedScrollListener
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

class ChaptersFragment : Fragment(), DetailKomikView.ChaptersListener {

    /**
     * Read once in onViewCreated from PreferencesManager; switchListChapters uses it to choose the
     * colour of the inactive tab.
     */
    private var isDayNight: Boolean = false
    /**
     * Set in onAttach by casting the host; read by the chapter callbacks for the link and the
     * options menu.
     */
    private lateinit var tabListener: DetailKomikView.TabListener
    /**
     * At most one of these two ads is created per view. onDestroy releases whichever one exists.
     */
    private var fanNativeAd: NativeAd? = null
    private var fanNativeBannerAd: NativeBannerAd? = null

    private lateinit var chapterAdapter: ChapterAdapter

    /**
     * Holds R.id.tv_awal or R.id.tv_akhir once switchListChapters has run, and 0 before that.
     */
    private var stateSort = 0


    override fun getStateSort(): Int {
        return stateSort
    }

    fun setStateSort(stateSort: Int) {
        this.stateSort = stateSort
    }

    /**
     * Registering here lets the activity reach this fragment before onViewCreated has built the
     * adapter.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as DetailKomikActivity?)?.chaptersListener = this
        return inflater.inflate(R.layout.fragment_chapters, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val prefManager = PreferencesManager.init(requireContext())
        this.isDayNight = prefManager.isDayNightMode

        chapterAdapter = ChapterAdapter().apply {
            setDayNight(isDayNight)
            activity = requireActivity() as DetailKomikActivity
        }
        requireView().rv_chapters.adapter = chapterAdapter
        requireView().rv_chapters.layoutManager = LinearLayoutManager(requireContext())

        // The slim native ad is loaded only when the setting is FAN and Random.nextBoolean()
        // returns false, so about half the time. Otherwise, including the FAN case where the coin
        // comes up true, the banner ad is loaded if stepAdNativeBanner is not null.
        if (prefManager.stepAdNativeStatic == AdNativeStatic.FAN && !Random.nextBoolean())
            fanNativeAd = NativeAd(requireContext(), "YOUR_NATIVE_PLACEMENT_ID").apply {
                loadAd(buildLoadAdConfig().withAdListener(object : NativeAdListener {
                    override fun onMediaDownloaded(p0: Ad?) {  }
                    override fun onError(p0: Ad?, p1: AdError?) {   }
                    override fun onAdLoaded(ad: Ad?) {
                        // "!= false" also returns when fanNativeAd is null, so the view is only
                        // inflated for a live, valid ad.
                        if (fanNativeAd?.isAdInvalidated != false) {
                            return
                        }
                        inflateAdSlim()
                    }
                    override fun onAdClicked(p0: Ad?) {  }
                    override fun onLoggingImpression(p0: Ad?) {    }
                }).build())
            }
        else if (prefManager.stepAdNativeBanner != null) {
            fanNativeBannerAd = NativeBannerAd(requireContext(), "YOUR_NATIVE_BANNER_PLACEMENT_ID").apply {
                loadAd(buildLoadAdConfig().withAdListener(object : NativeAdListener {
                    override fun onMediaDownloaded(p0: Ad?) {  }
                    override fun onError(p0: Ad?, p1: AdError?) {   }
                    override fun onAdLoaded(ad: Ad?) {
                        // Same guard as the slim ad: returns when the banner is null or
                        // invalidated.
                        if (fanNativeBannerAd?.isAdInvalidated != false) {
                            return
                        }
                        inflateAd()
                    }
                    override fun onAdClicked(p0: Ad?) {  }
                    override fun onLoggingImpression(p0: Ad?) {    }
                }).build())
            }
        }
    }

    /**
     * Builds the slim ad: it detaches any earlier registration, swaps the container's content for
     * a freshly inflated layout, then registers the card and title so the SDK handles clicks on
     * them.
     */
    private fun inflateAdSlim() {
        fanNativeAd?.unregisterView()

        // Add the Ad view into the ad container.
        requireView().ad_container.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        val adView = inflater.inflate(R.layout.ad_native_slim_fbaudience, requireView().ad_container, false) as NativeAdLayout
        val adCardView = adView.findViewById<View>(R.id.cv_ad_unit)
        requireView().ad_container.addView(adView)

        // Create native UI using the ad metadata.
        val adChoicesContainer = adCardView.findViewById<LinearLayout>(R.id.ad_choices_container)
        // Placed at index 0 of a container that was just emptied, so only one options view is ever
        // shown.
        val adOptionsView = AdOptionsView(requireContext(), fanNativeAd, adView)
        adChoicesContainer.removeAllViews()
        adChoicesContainer.addView(adOptionsView, 0)

        // Set the Text.
        val nativeAdTitle = adCardView.findViewById<TextView>(R.id.native_ad_title)
        val sponsoredLabel = adCardView.findViewById<TextView>(R.id.native_ad_sponsored_label)
        val nativeAdMedia = adCardView.findViewById<MediaView>(R.id.native_ad_media)
        val nativeAdIcon = adCardView.findViewById<MediaView>(R.id.native_ad_icon)
        val nativeAdBody = adCardView.findViewById<TextView>(R.id.native_ad_body)
        nativeAdTitle?.text = fanNativeAd?.advertiserName
        nativeAdBody?.text = fanNativeAd?.adBodyText
        sponsoredLabel?.text = fanNativeAd?.sponsoredTranslation

        // Clickable areas of the ad.
        val clickableViews: MutableList<View?> = ArrayList()
        clickableViews.add(nativeAdTitle)
        clickableViews.add(adCardView)
        fanNativeAd?.registerViewForInteraction(adCardView, nativeAdMedia, nativeAdIcon, clickableViews)
    }

    /**
     * Same sequence as inflateAdSlim, for the banner layout, which has a social-context line and a
     * call-to-action label.
     */
    private fun inflateAd() {
        fanNativeBannerAd?.unregisterView()

        // Add the Ad view into the ad container.
        requireView().ad_container.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        // Inflate the Ad view.
        val adView = inflater.inflate(R.layout.ad_native_banner_fbaudience, requireView().ad_container, false) as NativeAdLayout
        val adCardView = adView.findViewById<RelativeLayout>(R.id.ad_card_view)
        requireView().ad_container.addView(adView)

        // Create native UI using the ad metadata.
        val adChoicesContainer = adCardView.findViewById<LinearLayout>(R.id.ad_choices_container)
        val adOptionsView = AdOptionsView(requireContext(), fanNativeBannerAd, adView)
        adChoicesContainer.removeAllViews()
        adChoicesContainer.addView(adOptionsView, 0)

        // Set the Text.
        val nativeAdTitle = adCardView.findViewById<TextView>(R.id.native_ad_title)
        val nativeAdSocialContext = adCardView.findViewById<TextView>(R.id.native_ad_social_context)
        val sponsoredLabel = adCardView.findViewById<TextView>(R.id.native_ad_sponsored_label)
        val nativeAdMedia = adCardView.findViewById<MediaView>(R.id.native_ad_media)
        val nativeAdCallToAction = adCardView.findViewById<AppCompatTextView>(R.id.ad_call_to_action)
        nativeAdCallToAction.text = fanNativeBannerAd?.adCallToAction
        // INVISIBLE instead of GONE, so the label keeps its space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.visibility = if (fanNativeBannerAd?.hasCallToAction() == true) View.VISIBLE else View.INVISIBLE
        nativeAdTitle.text = fanNativeBannerAd?.advertiserName
        nativeAdSocialContext.text = fanNativeBannerAd?.adSocialContext
        sponsoredLabel.text = fanNativeBannerAd?.sponsoredTranslation

        // Clickable areas of the ad.
        val clickableViews: MutableList<View?> = ArrayList()
        clickableViews.add(nativeAdTitle)
        clickableViews.add(nativeAdCallToAction)
        fanNativeBannerAd?.registerViewForInteraction(adCardView, nativeAdMedia, clickableViews)
    }

    /**
     * Replaces listChapter with the response's chapters (a null list gives an empty one), wires
     * the item callbacks and the two sort tabs, and shows the first block in tv_akhir order. With
     * more than dividerSize chapters, the first block and each tab switch show subList(0, 29), the
     * first 29 items, and paging starts again at pagePosition 1.
     */
    override fun setupView(detailKomikResponse: DetailKomikResponse, memberId: Int?) {
        listChapter.clear()
        listChapter.addAll(detailKomikResponse.chapter ?: emptyList())

        chapterAdapter.setChapterCallback(object : ChapterAdapter.ChapterCallback{
            override fun onItemClick(chapterItem: Chapter, position: Int, chapterRead: String?) {
                // The SejarahData record carries the chapter's position and the read marker the
                // adapter passed in, and ReaderActivity receives it as an extra.
                val extra = SejarahData(null, tabListener.getLink, chapterItem.reader_link, detailKomikResponse.komik?.name, detailKomikResponse.komik?.img,
                    detailKomikResponse.komik?.tipe.toString() + " " + detailKomikResponse.komik?.genre, chapterItem.judul, position).copy(chapterRead = chapterRead)
                // reader_link is force-unwrapped, so a chapter with no link throws here.
                val intent = ReaderActivity.createIntent(requireContext(), chapterItem.reader_link!!, extra)
                startActivity(intent)
            }

            override fun onOptionsClick(chapterItem: Chapter, saved: Boolean) {
                tabListener.showOptionsMenu(detailKomikResponse.idseries.toString(), detailKomikResponse.komik?.name.toString(), chapterItem, saved)
            }

            override fun openUnduhanChooser(chapterItem: Chapter) {
                // A null name or image becomes an empty string. The type and genre go into one
                // space-separated string.
                val data = ComicsData(detailKomikResponse.komik?.name ?: "", detailKomikResponse.komik?.img ?: "", "${detailKomikResponse.komik?.tipe} ${detailKomikResponse.komik?.genre}", listOf(chapterItem))
                val intent = UnduhanChooserActivity.createIntent(requireContext(), Utility.selsaroToJson(tabListener.getLink), data)
                startActivity(intent)
            }
        })

        requireView().scroll_view.setOnScrollChangeListener(scrollListener())

        requireView().tv_total.text = "Total ${detailKomikResponse.chapter?.size ?: 0} chapter bagian"

        // When everything fits in one block, each tab shows the whole list and no more pages are
        // loaded. asReversed gives a reversed view of listChapter, not a copy.
        if (listChapter.size <= dividerSize){
            switchListChapters(R.id.tv_akhir, listChapter)

            requireView().tv_awal.setOnClickListener {
                // The stateSort check stops a second tap on the active tab from reloading the list
                // and re-mirroring the read markers.
                if (stateSort != R.id.tv_awal){
                    switchListChapters(R.id.tv_awal, listChapter.asReversed())
                }
            }

            requireView().tv_akhir.setOnClickListener {
                if (stateSort != R.id.tv_akhir){
                    switchListChapters(R.id.tv_akhir, listChapter)
                }
            }

            isHasMoreItem = false
        }
        else {
            // Example with 75 chapters: this shows indices 0..28. onLoadMore then adds 29..58 and
            // then 59..74, 75 in all.
            switchListChapters(R.id.tv_akhir, listChapter.subList(0, dividerSize-1))

            requireView().tv_awal.setOnClickListener {
                if (stateSort != R.id.tv_awal){
                    switchListChapters(R.id.tv_awal, listChapter.asReversed().subList(0, dividerSize-1))
                    isHasMoreItem = true
                    pagePosition = 1
                }
            }

            requireView().tv_akhir.setOnClickListener {
                if (stateSort != R.id.tv_akhir){
                    switchListChapters(R.id.tv_akhir, listChapter.subList(0, dividerSize-1))
                    isHasMoreItem = true
                    pagePosition = 1
                }
            }

            isHasMoreItem = true
        }
    }

    override fun setPenanda(penanda: String?) {
        chapterAdapter.setChapterRead(penanda)
    }


    /**
     * Menandai chapter pada list chapter yang sudah dibaca.
     *
     * @param listChapterRead
     */
    override fun chapterMarker(listChapterRead: List<ChapterRead>) {
        // Each chapter whose judul matches a chapterText is marked at its index in the active
        // order, which covers the whole list and not only the loaded blocks. If several reads
        // share a text, indexOf takes the first. An empty input clears all marks.
        val chaptersRead = listChapterRead.map { it.chapterText }
        val markedPosition = mutableMapOf<Int, ChapterRead>()

        if (listChapterRead.isNotEmpty()) {
            (if (stateSort == R.id.tv_awal) listChapter.asReversed() else listChapter)
                .withIndex()
                .forEach { value ->
                    if (value.value.judul in chaptersRead) {
                        markedPosition[value.index] = listChapterRead[chaptersRead.indexOf(value.value.judul)]
                    }
                }
        }

        chapterAdapter.setMarked(markedPosition)
    }

    override fun downloadMarker(listDownloadData: List<DownloadData>) {
        // Menandai chapter yang sudah diunduh.
        if (listDownloadData.isNotEmpty()) {
            // The map is rebuilt only when the adapter's current value differs from the list of
            // isFinish flags.
            val markedDownload = chapterAdapter.getMarkedDownload()
            if (markedDownload != listDownloadData.map { it.isFinish() }) {
                val newMarkedDownload = mutableMapOf<String, Boolean>().apply {
                    for (data in listDownloadData) {
                        // Keyed by chapter text, with null text stored under "". With duplicate
                        // texts, the last entry wins.
                        this[data.chapterText ?: ""] = data.isFinish()
                    }
                }
                chapterAdapter.setMarkedDownload(newMarkedDownload)
            }
        } else {
            chapterAdapter.setMarkedDownload(mutableMapOf())
        }

    }

    /**
     * Loads the given list, then mirrors every read-marker key across the full list so the marks
     * follow their chapters into the other order. With 75 chapters, key 0 becomes 74 and 74
     * becomes 0. Doing it twice restores the keys. It runs on every switch, including the first
     * one in setupView.
     */
    private fun orderChaptersUp(chapterList: List<Chapter>) {
        chapterAdapter.setData(chapterList)
        val newMarked: MutableMap<Int, ChapterRead> = mutableMapOf()
        for (it in chapterAdapter.getMarked()) {
            newMarked[(listChapter.size - 1) - it.key] = it.value
        }
        chapterAdapter.setMarked(newMarked)
    }

    /**
     * Records the target tab, highlights it with colorPrimary, greys the other one and hands the
     * list to orderChaptersUp. Any id other than the two tabs does nothing.
     */
    private fun switchListChapters(targetState: Int, chapterList: List<Chapter>) {
        when (targetState) {
            R.id.tv_akhir -> {
                stateSort = targetState
                requireView().tv_awal.setTextColor(ContextCompat.getColor(requireContext(), if (!isDayNight) R.color.grey_dark else R.color.white_light))
                requireView().tv_akhir.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))

                orderChaptersUp(chapterList)

            }
            R.id.tv_awal -> {
                stateSort = targetState
                requireView().tv_awal.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                requireView().tv_akhir.setTextColor(ContextCompat.getColor(requireContext(), if (!isDayNight) R.color.grey_dark else R.color.white_light))

                orderChaptersUp(chapterList)

            }
        }
    }

    internal val listChapter: MutableList<Chapter> = mutableListOf()
    /**
     * Block size for paging. The first block holds dividerSize - 1 items, and each later one
     * starts at pagePosition * dividerSize - 1.
     */
    internal val dividerSize = 30
    /**
     * Number of the next block to add. It is reset to 1 on a tab switch and raised after each
     * load.
     */
    internal var pagePosition = 1
    /**
     * True while listChapter holds chapters beyond the last loaded block. It is false from the
     * start in the single-block case.
     */
    internal var isHasMoreItem = false

    private fun scrollListener() = object : EndlessOnNestedScrollListener() {
        override fun onScrollUp() {
        }

        override fun onScrollDown() {
        }

        override fun onLoadMore() {
            // Runs on the main thread, so the paging fields are read and changed there only.
            GlobalScope.launch(Dispatchers.Main) {
                if (isHasMoreItem) {
                    // With 75 chapters and pagePosition 1: 60 < 75 keeps it true and toIndex is
                    // 59, so indices 29..58 are added. At pagePosition 2: 90 < 75 is false,
                    // toIndex is 75, and 59..74 end the list.
                    isHasMoreItem = (pagePosition * dividerSize) + dividerSize < listChapter.size
                    val toIndex = (if (isHasMoreItem) (pagePosition * dividerSize) + (dividerSize - 1) else listChapter.size)
                    // The block comes from the same order as the active tab. With stateSort still
                    // 0 nothing is added, but pagePosition still moves.
                    if (stateSort == R.id.tv_awal) {
                        chapterAdapter.addAllData(listChapter.asReversed().subList(pagePosition * dividerSize - 1, toIndex))
                    } else if (stateSort == R.id.tv_akhir) {
                        chapterAdapter.addAllData(listChapter.subList(pagePosition * dividerSize - 1, toIndex))
                    }
                    pagePosition++
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement TabListener.
        tabListener = context as DetailKomikView.TabListener
    }

    /**
     * Clears the activity's reference to this fragment before the ads are destroyed and the
     * fragment goes away.
     */
    override fun onDestroy() {
        (activity as DetailKomikActivity?)?.chaptersListener = null

        fanNativeBannerAd?.destroy()
        fanNativeAd?.destroy()

        super.onDestroy()
    }


}
