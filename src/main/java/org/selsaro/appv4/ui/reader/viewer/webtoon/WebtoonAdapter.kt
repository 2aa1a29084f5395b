/*
 * Shows a mixed scrolling list of reader items in one RecyclerView: page images given as String
 * URLs or UniFile files, chapter headers, info blocks, footers, transition markers, and two kinds
 * of native ads. getItemViewType picks the view type from each item's runtime class,
 * onCreateViewHolder builds the matching holder, and both bind overloads dispatch to that holder's
 * bindItem. Every change to the list, whether through setData, addRangeData, addData or an ad
 * close button, edits listItem first, then sends the matching notify call, then invokes
 * onDataSizeChangeListener. Footer and position helpers search listItem by chapterId and use
 * TransitionData items as chapter boundaries.
 */
package org.selsaro.appv4.ui.reader.viewer.webtoon

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAdView
import com.hippo.unifile.UniFile
import kotlinx.android.extensions.LayoutContainer
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.ReactionAdapter
import org.selsaro.appv4.database.model.TextLink
import org.selsaro.appv4.utils.Utility

class WebtoonAdapter(
    private val screenHeight: Int,
    private var isDayNight: Boolean = false,
    private val onClickAction: (ReactionAdapter.Reaction, Int?) -> Unit,
    private val onClickNext: (TextLink) -> Unit,
    private val onClickGotoKomentar: (Int?, String?, String?) -> Unit,
    private val onReadCompleted: (TransitionData) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val PAYLOAD_UPDATE = "payload_update"
        const val PAGE_URL_TYPE = 0
        const val PAGE_FILE_TYPE = 1
        const val FOOTER_TYPE = 2
        const val FAN_TYPE = 3
        const val TRANSITION_TYPE = 4
        const val HEADER_TYPE = 5
        const val INFO_TYPE = 6
        const val AMB_TYPE = 7
        const val UNKNOWN_TYPE = -1
    }

    /**
     * Called after every change that alters the item count, and always after the RecyclerView
     * notify call for that change.
     */
    var onDataSizeChangeListener: (() -> Unit)? = null

    /**
     * Display order of every row; each element's class alone decides its view type, and an element
     * of any unlisted class becomes an empty UNKNOWN_TYPE row.
     */
    private val listItem = mutableListOf<Any>()

    init {
        // Stable ids come from getItemId, which returns the position, so an item's id shifts
        // whenever items are inserted or removed before it.
        setHasStableIds(true)
    }

    /**
     * Replaces the whole list and redraws everything, since no finer change range is known.
     */
    fun setData(list: List<Any>) {
        listItem.clear()
        listItem.addAll(list)
        notifyDataSetChanged()
        onDataSizeChangeListener?.invoke()
    }

    /**
     * Appends after the current end; with 10 items and a 3-item list this notifies an insert of 3
     * rows starting at position 10.
     */
    fun addRangeData(list: List<Any>) {
        val positionStart = listItem.size
        listItem.addAll(list)
        notifyItemRangeInserted(positionStart, list.size)
        onDataSizeChangeListener?.invoke()
    }

    fun addData(item: Any, itemPosition: Int = listItem.size) {
        // A position past the end is clamped to the end; with 5 items, a requested position of 9
        // inserts at 5.
        val pos = if (itemPosition > listItem.size) listItem.size else itemPosition
        listItem.add(pos, item)
        notifyItemInserted(pos)
        onDataSizeChangeListener?.invoke()
    }

    fun confirmNextChapter() {
        // Acts only on the footer that comes last in list order; if the list has no footer,
        // nothing is changed or notified.
        getLastFooterData()?.let {
            it.confirmNextChapter()
            // Notifies the slot of the last footer, so that footer is refreshed wherever it
            // sits in the list.
            notifyItemChanged(getIndexLastFooterData(), PAYLOAD_UPDATE)
        }
    }

    fun getFooterData(idchapter: Int): FooterData? {
        // Returns the first footer with that chapter id, or null when no footer matches.
        return listItem.filterIsInstance<FooterData>().firstOrNull { it.chapterId == idchapter }
    }

    fun setFooterData(footerData: FooterData, idchapter: Int) {
        // Replaces only a footer that is already in the list; an unknown chapter id leaves the
        // list untouched and sends no notify.
        val pos = listItem.indexOfFirst { it is FooterData && it.chapterId == idchapter }
        if (pos >= 0) {
            listItem[pos] = footerData
            notifyItemChanged(pos, PAYLOAD_UPDATE)
        }
    }

    fun getLastFooterData(): FooterData? {
        // Last footer in list order, which is not always the footer with the highest chapter id.
        return listItem.filterIsInstance<FooterData>().lastOrNull()
    }

    fun getIndexLastFooterData(): Int {
        // Returns -1 when the list holds no footer.
        return listItem.indexOfLast { it is FooterData }
    }

    fun getTransitionCount(): Int {
        return listItem.filterIsInstance<TransitionData>().size
    }

    // Converts an adapter position into a page index inside the given chapter,
    // counting from the last transition item before that chapter's footer
    fun getPageChapterLastPosition(idchapter: Int?, position : Int) : Int {
        // If the chapter has no footer, the adapter position is returned unchanged.
        val posFooter = listItem.indexOfFirst { it is FooterData && (it as FooterData).chapterId == idchapter }

        if (posFooter < 0) {
            return position
        }
        // trpos is the index of the nearest TransitionData before that footer, or 0 when there is
        // none, as in the first chapter.
        val trdata = listItem.subList(0, posFooter).findLast { it is TransitionData }
        val trpos = if (trdata != null) {
            listItem.indexOf(trdata)
        } else {
            0
        }
        // Example list: 0 header, 1 and 2 pages, 3 footer A, 4 transition, 5 to 7 pages, 8 footer
        // B. For chapter B with position 6, trpos is 4 and the result is 2. Position 5 gives 1.
        // Position 8, at the footer, gives pageCount minus 1, or 0 when pageCount is null.
        val pos = if (position >= posFooter) {
            (getPageChapterCount(idchapter) ?: 1) -1
        } else {
            if (position > trpos) {
                position - trpos
            } else {
                0
            }
        }
        return pos
    }

    fun getPageChapterCount(idchapter: Int?): Int? {

        // Null when the chapter has no footer, and also when the footer's pageCount is null.
        return listItem.filterIsInstance<FooterData>()
            .firstOrNull { it.chapterId == idchapter }?.pageCount
    }

    // Returns the footer of the chapter adjoining a transition item next to the position
    fun isOnTransition(position: Int): FooterData? {
        val pos = position
        // getOrNull treats neighbours outside the list as non-transitions. When a transition sits
        // just before the position, the nearest footer at or after it is returned. That check wins
        // over the transition-after case, which returns the nearest footer at or before the
        // position.
        return if (listItem.getOrNull(pos - 1) is TransitionData) {
            listItem.filterIndexed { i, _ -> i >= pos }.filterIsInstance<FooterData>().firstOrNull()
        } else {
            if(listItem.getOrNull(pos + 1) is TransitionData) {
                listItem.filterIndexed { i, _ -> i <= pos }.filterIsInstance<FooterData>().lastOrNull()
            } else {
                null
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Two different NativeAd classes are told apart here: the imported one from
        // com.facebook.ads maps to FAN_TYPE, and the fully qualified gms class maps to AMB_TYPE.
        return when (listItem[position]) {
            is String -> return PAGE_URL_TYPE
            is UniFile -> return PAGE_FILE_TYPE
            is FooterData -> return FOOTER_TYPE
            is NativeAd -> return FAN_TYPE
            is TransitionData -> return TRANSITION_TYPE
            is InformationData -> return INFO_TYPE
            is HeaderData -> return HEADER_TYPE
            is  com.google.android.gms.ads.nativead.NativeAd -> return  AMB_TYPE
            else -> return UNKNOWN_TYPE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every value getItemViewType can return has a branch here, so the throwing else branch is
        // reached only for a view type this adapter never produces.
        return when (viewType) {
            // Page holders get a bare FrameLayout, and they take screenHeight and isDayNight as
            // they are when the holder is created, not when it is bound.
            PAGE_URL_TYPE -> {
                val layout =  FrameLayout(parent.context)
                WebtoonPageUrlHolder(layout, screenHeight, isDayNight)
            }
            PAGE_FILE_TYPE -> {
                val layout =  FrameLayout(parent.context)
                WebtoonPageFileHolder(layout, screenHeight, isDayNight)
            }
            FOOTER_TYPE -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_reader_footer, parent, false)
                WebtoonFooterHolder(itemView)
            }
            FAN_TYPE -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.ad_native_fbaudience, parent, false)
                FanViewHolder(itemView)
            }
            TRANSITION_TYPE -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_reader_transition, parent, false)
                TransitionViewHolder(itemView)
            }
            HEADER_TYPE -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_reader_header, parent, false)
                HeaderViewHolder(itemView)
            }
            INFO_TYPE -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_reader_info, parent, false)
                InfoViewHolder(itemView)
            }
            AMB_TYPE -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.ad_native_admob, parent, false)
                AmbViewHolder(itemView)
            }
            UNKNOWN_TYPE -> {
                // Placeholder row for items of unknown class; neither bind method has a case for
                // them, so nothing is ever bound into it.
                object : RecyclerView.ViewHolder(FrameLayout(parent.context)) {}
            }
            else -> {
                throw IllegalStateException("Tipe View tidak diketahui")
            }
        }
    }

    override fun getItemCount(): Int {
        return listItem.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // A non-empty payload list without PAYLOAD_UPDATE binds nothing. An empty list goes to
        // super, which performs the ordinary full bind below.
        if (payloads.isNotEmpty()) {
            if (payloads.contains(PAYLOAD_UPDATE)) {
                when(val data = listItem[position]) {
                    is String -> (holder as WebtoonPageUrlHolder).bindItem(data)
                    is UniFile -> (holder as WebtoonPageFileHolder).bindItem(data, position)
                    is FooterData -> (holder as WebtoonFooterHolder).bindItem(data, onClickAction, onClickNext, onClickGotoKomentar)
                    is NativeAd -> (holder as FanViewHolder).bindItem(data)
                    is TransitionData -> (holder as TransitionViewHolder).bindItem(data)
                    is InformationData -> (holder as InfoViewHolder).bindItem(data)
                    is HeaderData -> (holder as HeaderViewHolder).bindItem(data)
                    is  com.google.android.gms.ads.nativead.NativeAd -> (holder as AmbViewHolder).bindItem(data)
                }
            }
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each cast assumes the holder was created for the view type that getItemViewType gives
        // for this same position.
        when(val data = listItem[position]) {
            is String -> (holder as WebtoonPageUrlHolder).bindItem(data)
            is UniFile -> (holder as WebtoonPageFileHolder).bindItem(data, position)
            is FooterData -> (holder as WebtoonFooterHolder).bindItem(data, onClickAction, onClickNext, onClickGotoKomentar)
            is NativeAd -> (holder as FanViewHolder).bindItem(data)
            is TransitionData -> (holder as TransitionViewHolder).bindItem(data)
            is InformationData -> (holder as InfoViewHolder).bindItem(data)
            is HeaderData -> (holder as HeaderViewHolder).bindItem(data)
            is  com.google.android.gms.ads.nativead.NativeAd -> (holder as AmbViewHolder).bindItem(data)
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Only the page holders and the com.facebook.ads holder release anything on recycle; the
        // other holders need no cleanup here.
        when(holder) {
            is WebtoonPageUrlHolder -> holder.recycle()
            is WebtoonPageFileHolder -> holder.recycle()
            is FanViewHolder -> holder.recycle()
            else -> {

            }
        }
    }

    /**
     * Uses the position as the id, which is what the stable-id setting above relies on.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Keeps the last ad it bound, so that recycle can unregister that ad from this row's views.
     */
    inner class FanViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {

        private var nativeAdBase : NativeAd? = null
        private var adOptionsView: AdOptionsView? = null

        private fun initAdOptionsView(nativeAd: NativeAd): AdOptionsView {
            // Reuses the stored options view only when one exists and the incoming ad has the same
            // id as the stored ad. Otherwise it stores the new ad, builds a fresh options view,
            // and replaces whatever ad_choices_container held.
            if (adOptionsView != null && nativeAdBase?.getId() == nativeAd.getId()) {
                return adOptionsView!!
            }
            nativeAdBase = nativeAd
            val optionsView = AdOptionsView(containerView.context, nativeAd, containerView.findViewById<NativeAdLayout>(R.id.native_ad_container))
            containerView.findViewById<LinearLayout>(R.id.ad_choices_container).removeAllViews()
            containerView.findViewById<LinearLayout>(R.id.ad_choices_container).addView(optionsView, 0)
            return optionsView
        }

        fun bindItem(nativeAd: NativeAd) {
            // Detaches the ad from any views it was registered with before, because
            // registerViewForInteraction at the end of this method registers it again.
            nativeAd.unregisterView()
            initAdOptionsView(nativeAd)
            containerView.findViewById<TextView>(R.id.tv_ad_title).text = nativeAd.advertiserName
            containerView.findViewById<TextView>(R.id.tv_ad_desc).text = nativeAd.adBodyText
            containerView.findViewById<TextView>(R.id.tv_ad_social).text = nativeAd.adSocialContext

            if (nativeAd.hasCallToAction()) {
                containerView.findViewById<AppCompatTextView>(R.id.btn_ad_action).visibility = View.VISIBLE
                containerView.findViewById<AppCompatTextView>(R.id.btn_ad_action).text = nativeAd.adCallToAction
            } else {
                containerView.findViewById<AppCompatTextView>(R.id.btn_ad_action).visibility = View.GONE
            }
            containerView.findViewById<TextView>(R.id.tv_sponsored).text = nativeAd.sponsoredTranslation

            containerView.findViewById<TextView>(R.id.tv_ad_close).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // absoluteAdapterPosition is negative while the holder is not tied to a
                    // position. The check skips removal then, so a stale click cannot remove the
                    // wrong row.
                    if (absoluteAdapterPosition >= 0) {
                        listItem.removeAt(absoluteAdapterPosition)
                        notifyItemRemoved(absoluteAdapterPosition)
                        onDataSizeChangeListener?.invoke()
                    }
                }
            })
            // Taps on the title, the action button or the whole ad_unit container count as ad
            // clicks.
            val clickableViews = listOf<View>(
                containerView.findViewById(R.id.tv_ad_title),
                containerView.findViewById(R.id.btn_ad_action),
                containerView.findViewById<RelativeLayout>(R.id.ad_unit)
            )
            nativeAd.registerViewForInteraction(containerView.findViewById<RelativeLayout>(R.id.ad_unit),
            containerView.findViewById<MediaView>(R.id.native_ad_media),
            containerView.findViewById<MediaView>(R.id.iv_ad_icon),
            clickableViews)

        }

        fun recycle() {
            // Unregisters the ad stored at the last bind, if there is one.
            nativeAdBase?.unregisterView()
        }
    }

    /**
     * The inflated root of ad_native_admob is cast to NativeAdView, so that layout's root must be
     * a NativeAdView.
     */
    inner class AmbViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bindItem(nativeAd: com.google.android.gms.ads.nativead.NativeAd) {

            val adView = containerView as NativeAdView

            // All asset views are assigned and filled first, and setNativeAd is called only at the
            // end of bindItem.
            adView.mediaView = adView.findViewById<com.google.android.gms.ads.nativead.MediaView>(R.id.amb_native_ad_media)
            adView.headlineView = adView.findViewById(R.id.amb_native_ad_headline)
            adView.bodyView = adView.findViewById(R.id.amb_native_ad_body)
            adView.callToActionView = adView.findViewById(R.id.amb_native_ad_call_to_action)
            adView.iconView = adView.findViewById(R.id.amb_native_ad_app_icon)
            adView.starRatingView = adView.findViewById(R.id.amb_native_ad_stars)
            adView.priceView = adView.findViewById(R.id.amb_native_ad_price)
            adView.storeView = adView.findViewById(R.id.amb_native_ad_store)
            adView.advertiserView = adView.findViewById(R.id.amb_native_ad_advertiser)
            (adView.headlineView as TextView).text = nativeAd.headline

            val mediaContent: MediaContent? = nativeAd.mediaContent

            // With no media content, the media view keeps whatever content it had before.
            if (mediaContent != null) {
                adView.mediaView?.setMediaContent(mediaContent)

            }
            // Each optional asset sets its visibility in both branches, so a recycled row never
            // keeps a field shown from an earlier ad that this ad lacks.
            if (nativeAd.body == null) {
                adView.bodyView?.visibility = View.GONE
            } else {
                adView.bodyView?.visibility = View.VISIBLE
                (adView.bodyView as TextView).text = nativeAd.body
            }
            if (nativeAd.callToAction == null) {
                adView.callToActionView?.visibility = View.GONE
            } else {
                adView.callToActionView?.visibility = View.VISIBLE
                (adView.callToActionView as AppCompatTextView).text = nativeAd.callToAction
            }
            val cvIcon = adView.findViewById<CardView>(R.id.amb_cv_ad_icon)
            // The icon card gets new RelativeLayout params on every bind: placed below
            // constraint_frame and aligned to the start. Left, top and bottom margins are copied
            // from its current params, or 0 when those are not margin params.
            val lp = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            lp.addRule(RelativeLayout.BELOW, R.id.constraint_frame)
            lp.addRule(RelativeLayout.ALIGN_PARENT_START)
            if (nativeAd.icon == null) {
                // With no icon the right margin is 0, so no gap is left beside the hidden icon.
                lp.setMargins((cvIcon.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0, (cvIcon.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0, 0, (cvIcon.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0)
                cvIcon.layoutParams = lp
                adView.iconView?.visibility = View.GONE
            } else {
                // With an icon the right margin is 12 dp, converted to pixels for this context by
                // Utility.dpToPx.
                lp.setMargins((cvIcon.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0,
                (cvIcon.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0,
                Utility.dpToPx(12, containerView.context), (cvIcon.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0)
                cvIcon.layoutParams = lp

                (adView.iconView as ImageView).setImageDrawable(nativeAd.icon?.getDrawable())
                adView.iconView?.visibility = View.VISIBLE
            }
            if (nativeAd.starRating == null) {
                adView.starRatingView?.visibility = View.GONE
            } else {
                (adView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
                adView.starRatingView?.visibility = View.VISIBLE
            }
            if (nativeAd.price == null) {
                adView.priceView?.visibility = View.GONE
            } else {
                adView.priceView?.visibility = View.VISIBLE
                (adView.priceView as TextView).text = nativeAd.price
            }
            if (nativeAd.store == null) {
                adView.storeView?.visibility = View.GONE
            } else {
                adView.storeView?.visibility = View.VISIBLE
                (adView.storeView as TextView).text = nativeAd.store
            }
            if (nativeAd.advertiser == null) {
                adView.advertiserView?.visibility = View.GONE
            } else {
                (adView.advertiserView as TextView).text = nativeAd.advertiser
                adView.advertiserView?.visibility = View.VISIBLE
            }

            adView.findViewById<TextView>(R.id.amb_tv_ad_close).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Same guarded removal as the close button of the com.facebook.ads holder.
                    if (absoluteAdapterPosition >= 0) {
                        listItem.removeAt(absoluteAdapterPosition)
                        notifyItemRemoved(absoluteAdapterPosition)
                        onDataSizeChangeListener?.invoke()
                    }
                }
            })

            adView.setNativeAd(nativeAd)
        }
    }

    inner class TransitionViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {
        /**
         * The callback runs only while isReadCompleted is false, and notifyReadWasCompleted is
         * called before it, so showing a transition is what reports the previous chapter as read.
         */
        fun bindItem(transitionData: TransitionData) {
            containerView.findViewById<TextView>(R.id.tv_transition_title).text = transitionData.title
            if (!transitionData.isReadCompleted) {
                transitionData.notifyReadWasCompleted()
                onReadCompleted.invoke(transitionData)
            }
        }
    }

    inner class InfoViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindItem(informationData : InformationData) {
            // A null text_info shows as empty text. Flag 0 selects HtmlCompat's legacy parsing
            // mode.
            containerView.findViewById<TextView>(R.id.tv_chapter_info).text = HtmlCompat.fromHtml(informationData.text_info ?: "", 0)
        }
    }

    inner class HeaderViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindItem(headerData: HeaderData) {
            // Shows the how_to_read text of the header item.
            containerView.findViewById<AppCompatTextView>(R.id.tv_how_to_read).text = headerData.how_to_read
        }
    }

}
