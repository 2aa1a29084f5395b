/*
 * Shows one scrolling feed that mixes comic release rows, a load-more row, and native ads from
 * Facebook Audience Network and Google Mobile Ads. getItemViewType picks a view type from each
 * entry's runtime class, onCreateViewHolder turns that type into a layout and holder, and
 * onBindViewHolder uses the same class checks to cast the holder back and bind it. Every holder
 * works on the single shared listItem list, and the ad close buttons remove entries from it
 * directly. Taps are passed to the caller through the three constructor callbacks.
 */
package org.selsaro.appv4.adapter

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.facebook.ads.AdOptionsView
import com.facebook.ads.AdView
import com.facebook.ads.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.ad_native_fbaudience.view.*
import kotlinx.android.synthetic.main.item_komik_release.view.*
import kotlinx.android.synthetic.main.item_loadmore.view.*

import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.Komik
import org.selsaro.appv4.database.model.KomikShow
import org.selsaro.appv4.database.model.LoadMoreData
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.Utility

/**
 * onItemClick receives the row's link string, onReaderClick receives a Komik built from the tapped
 * row, and onLoadmoreClick receives the LoadMoreData instance that was bound to the load-more row.
 */
class KomikReleaseAdapter(
    val onItemClick: (String) -> Unit,
    val onReaderClick: (Komik) -> Unit,
    val onLoadmoreClick: (LoadMoreData) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder. UNKNOWN_TYPE
     * covers any entry whose class matches none of the four checks.
     */
    companion object {
        const val UNKNOWN_TYPE = -1
        const val COMICS_TYPE = 0
        const val LOADMORE_TYPE = 1
        const val FAN_TYPE = 2
        const val AMB_TYPE = 3
    }

    /**
     * Entries of mixed classes, kept in display order. An entry's class alone decides how it is
     * shown.
     */
    private val listItem: MutableList<Any> = mutableListOf()

    /**
     * Replaces the whole list, then calls notifyDataSetChanged so every visible row rebinds.
     */
    fun setData (list: List<Any>){
        listItem.clear()
        listItem.addAll(list)
        notifyDataSetChanged()
    }

    fun addRangeData(list: List<Any>){
        // The size is read before addAll so the inserted range starts at the old end. For example,
        // 10 existing entries plus 5 new ones notifies positions 10 to 14.
        val currentDataSize = listItem.size
        listItem.addAll(currentDataSize,list)
        notifyItemRangeInserted(currentDataSize,list.size)
    }

    // Inserts the item unless an ad already occupies the given position
    fun addDataAdNative(item: Any, position: Int = listItem.size): Boolean {
        // getOrNull returns null at position == size, which is the default, so appending always
        // inserts. Only a Facebook AdView or NativeAd already at that index blocks the insert. A
        // position larger than the size makes add throw IndexOutOfBoundsException.
        val currentItem = listItem.getOrNull(position)
        return if (currentItem != null && (currentItem is AdView || currentItem is NativeAd)){
            false
        }else{
            listItem.add(position, item)
            notifyItemInserted(position)
            true
        }
    }

    fun clearData(){
        listItem.clear()
        notifyDataSetChanged()
    }

    /**
     * Changes the flag on the existing LoadMoreData object in place, then notifyItemChanged
     * rebinds that row so LoadMoreHolder switches between its text and its progress bar. Nothing
     * happens when the list has no load-more entry.
     */
    fun setLoadingLoadMore(loading: Boolean){
        val index = listItem.indexOfFirst { it is LoadMoreData }
        if (index >= 0){
            val loadMoreData = listItem[index] as LoadMoreData
            loadMoreData.isLoading = loading
            notifyItemChanged(index)
        }
    }

    /**
     * Removes only the first LoadMoreData found. When none is present, nothing happens.
     */
    fun removeLoadMore(){
        val index = listItem.indexOfFirst { it is LoadMoreData }
        if (index >= 0){
            listItem.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * Facebook's NativeAd is imported, so the Google native ad class has to be written out in full
     * to tell the two ad types apart.
     */
    override fun getItemViewType(position: Int): Int {
        val item = listItem[position]

        return when{
            item is KomikShow -> COMICS_TYPE
            item is LoadMoreData -> LOADMORE_TYPE
            item is NativeAd -> FAN_TYPE
            item is com.google.android.gms.ads.nativead.NativeAd -> AMB_TYPE
            else -> UNKNOWN_TYPE
        }
    }

    /**
     * Every value getItemViewType can return has a branch here, so the else branch is reached only
     * for other codes.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType){
            COMICS_TYPE -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_komik_release, parent, false)
                ReleaseHolder(v)
            }
            LOADMORE_TYPE -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_loadmore,parent,false)
                LoadMoreHolder(v)
            }
            FAN_TYPE -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.ad_native_fbaudience,parent,false)
                FanViewHolder(v)
            }
            AMB_TYPE -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.ad_native_admob,parent,false)
                AmbViewHolder(v)
            }
            UNKNOWN_TYPE -> {
                // An empty FrameLayout acts as a placeholder. onBindViewHolder has no branch for
                // these entries, so nothing is ever bound to it.
                val v = FrameLayout(parent.context)
                object : RecyclerView.ViewHolder(v) {}
            }
            else -> throw IllegalStateException("Tipe View tidak diketahui")
        }
    }

    override fun getItemCount(): Int {
        return listItem.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts are sound only because the class checks here match the ones in
        // getItemViewType.
        when(val item = listItem[position]){
            is KomikShow -> {
                (holder as ReleaseHolder).bindItem(item)
            }
            is LoadMoreData -> {
                (holder as LoadMoreHolder).bindItem(item)
            }
            is NativeAd -> {
                (holder as FanViewHolder).bindItem(item)
            }
            is com.google.android.gms.ads.nativead.NativeAd -> {
                (holder as  AmbViewHolder).bindItem(item)
            }
        }
    }

    /**
     * Holders are recycled, so bindItem sets or resets every view on each bind. Otherwise a row
     * could keep values from a comic it showed earlier.
     */
    inner class ReleaseHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer{
        fun bindItem(komikShow: KomikShow){

            // With no image URL the drawable is cleared, so a recycled row does not keep the
            // previous cover.
            komikShow.img?.let {
                ImageUtil.fromUrl(
                    containerView.context.applicationContext,
                    it,
                    containerView.iv_backdrop
                )
            } ?: containerView.iv_backdrop.setImageDrawable(null)
            containerView.tv_name.text = komikShow.name

            containerView.tv_desc.text = komikShow.desc?.trim()

            // A non-null up value is shown as, for example, "Up 3". Without one the view is
            // removed from the layout.
            if (komikShow.up != null) {
                val upText = "Up ${komikShow.up}"
                containerView.tv_up.text = upText
                containerView.tv_up.visibility = View.VISIBLE
            } else {
                containerView.tv_up.visibility = View.GONE
            }

            // Example: "Hot Berwarna" becomes "hot berwarna", then "hot " after the removal, then
            // "HOT " in upper case, and "HOT" after trim, so the badge shows HOT with a red fire
            // icon. A label of just "Berwarna" trims to empty and the badge is set INVISIBLE,
            // which keeps its space in the layout.
            komikShow.label?.let { komikLabel ->
                if (komikLabel.isNotEmpty()){
                    // The "berwarna" marker is shown in the update line instead of the badge
                    val lbl = komikLabel.toLowerCase().replace("berwarna", "").toUpperCase().trim()
                    if (lbl.isNotEmpty()){
                        containerView.tv_tipe_hot.text = lbl
                        containerView.cv_tipe_hot.visibility = View.VISIBLE

                        // Only the exact strings HOT and REKOMENDASI get an icon. Any other label
                        // shows its text with the icon removed.
                        when(lbl){
                            "HOT" -> {
                                containerView.iv_hot.setImageResource(R.drawable.ic_fire)
                                containerView.iv_hot.setColorFilter(ContextCompat.getColor(containerView.context,R.color.red), PorterDuff.Mode.SRC_IN)
                                containerView.iv_hot.visibility = View.VISIBLE
                            }
                            "REKOMENDASI" -> {
                                containerView.iv_hot.setImageResource(R.drawable.selsaro_like_filled)
                                containerView.iv_hot.setColorFilter(ContextCompat.getColor(containerView.context,R.color.like_blue), PorterDuff.Mode.SRC_IN)
                                containerView.iv_hot.visibility = View.VISIBLE
                            }
                            else -> {
                                containerView.iv_hot.visibility = View.GONE
                            }
                        }
                    }else{
                        containerView.cv_tipe_hot.visibility = View.INVISIBLE
                    }
                }else{
                    containerView.cv_tipe_hot.visibility = View.INVISIBLE
                }
            } ?: kotlin.run {
                containerView.cv_tipe_hot.visibility = View.INVISIBLE
            }

            komikShow.tipe_genre?.let {
                // Only the first comma-separated genre is shown. "Action, Comedy" becomes
                // "Action", and a string with no comma is shown whole after trimming.
                containerView.tv_tipe_genre.text = it.split(",")[0].trim()
            } ?: kotlin.run {
                containerView.tv_tipe_genre.text = ""
            }

            // Reads the raw label in lower case, so "berwarna" in any letter case adds the " ·
            // Berwarna" suffix after the update time and hot count.
            val labelKomik = komikShow.label?.toLowerCase() ?: ""
            containerView.tv_upd.text = "${komikShow.upd} · ${komikShow.hot_total}${if (labelKomik.contains("berwarna")) " · Berwarna" else ""}"

            val chapt = komikShow.chapter
            containerView.tv_chp_end.visibility = View.VISIBLE
            // chapter.text must be non-null here, because !! throws otherwise. Arrow characters
            // are stripped before display.
            containerView.tv_chp_end.text = chapt.text!!.replace("→", "").trim()

            // Without a link the listener is cleared, so a recycled card does not open the link of
            // a comic it showed before.
            komikShow.link?.let { link ->
                containerView.cv_item.setOnClickListener {
                    onItemClick(link)
                }
            } ?: kotlin.run {
                containerView.cv_item.setOnClickListener(null)
            }
            containerView.tv_chp_end.setOnClickListener {
                // Copies the displayed fields into a Komik for the reader callback. The chapter
                // text and reader link come from the same chapter object.
                val komik = Komik(
                    komikShow.name,
                    "",
                    komikShow.img,
                    komikShow.tipe_genre,
                    komikShow.upd,
                    komikShow.chapter.text,
                    komikShow.chapter.reader_link,
                    komikShow.label,
                    komikShow.hot_total,
                    komikShow.link
                )
                onReaderClick(komik)
            }
        }
    }

    inner class LoadMoreHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer{
        /**
         * While loading, the text is INVISIBLE rather than GONE, so the row keeps its height while
         * the progress bar shows.
         */
        fun bindItem(data: LoadMoreData){
            containerView.tv_loadmore.setOnClickListener {
                onLoadmoreClick(data)
            }
            if (data.isLoading){
                containerView.tv_loadmore.visibility = View.INVISIBLE
                containerView.progress_bar_loadmore.visibility = View.VISIBLE
            }else{
                containerView.progress_bar_loadmore.visibility = View.GONE
                containerView.tv_loadmore.visibility = View.VISIBLE
            }
        }
    }

    inner class FanViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer{
        fun bindItem(nativeAd: NativeAd) {
            // Detaches the ad from whatever views it was registered with before, since
            // registerViewForInteraction at the end registers it again for this holder.
            nativeAd.unregisterView()

            val fanAdChoicesView = AdOptionsView(containerView.context, nativeAd, containerView.native_ad_container)
            // Clearing the container first stops repeated binds of a recycled holder from stacking
            // several AdOptionsView instances.
            containerView.ad_choices_container.removeAllViews()
            containerView.ad_choices_container.addView(fanAdChoicesView, 0);

            containerView.tv_ad_title.text = nativeAd.advertiserName
            containerView.tv_ad_desc.text = nativeAd.adBodyText
            containerView.tv_ad_social.text = nativeAd.adSocialContext
            if (nativeAd.hasCallToAction()) {
                containerView.btn_ad_action.visibility = View.VISIBLE
                containerView.btn_ad_action.text = nativeAd.adCallToAction
            } else {
                containerView.btn_ad_action.visibility = View.GONE
            }

            containerView.tv_sponsored.text = nativeAd.sponsoredTranslation

            containerView.tv_ad_close.setOnClickListener {
                // The position is read when the click happens, not when the row is bound, because
                // earlier inserts or removals may have shifted it. NO_POSITION means the holder is
                // no longer tied to an entry.
                val position = absoluteAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    listItem.removeAt(position)
                    notifyItemRemoved(position)
                }
            }

            // Only the title, the action button and the ad unit are passed as clickable areas for
            // the ad.
            val facebookClickable: MutableList<View> = mutableListOf()
            facebookClickable.add(containerView.tv_ad_title)
            facebookClickable.add(containerView.btn_ad_action)
            facebookClickable.add(containerView.ad_unit)
            nativeAd.registerViewForInteraction(
                containerView.ad_unit,
                containerView.native_ad_media,
                containerView.iv_ad_icon,
                facebookClickable
            )
        }
    }

    inner class AmbViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer{
        fun bindItem(nativeAd: com.google.android.gms.ads.nativead.NativeAd) {
            // The root of ad_native_admob must be a NativeAdView, or this cast throws
            // ClassCastException.
            val adView: NativeAdView = containerView as NativeAdView

            // Maps media view
            adView.mediaView = adView.findViewById(R.id.amb_native_ad_media)
            // Maps headline view
            adView.headlineView = adView.findViewById(R.id.amb_native_ad_headline)
            // Maps body view
            adView.bodyView = adView.findViewById(R.id.amb_native_ad_body)
            // Maps cta view
            adView.callToActionView = adView.findViewById(R.id.amb_native_ad_call_to_action)
            // Maps icon view
            adView.iconView = adView.findViewById(R.id.amb_native_ad_app_icon)
            // Maps star rating
            adView.starRatingView = adView.findViewById(R.id.amb_native_ad_stars)
            // Maps price
            adView.priceView = adView.findViewById(R.id.amb_native_ad_price)
            // Maps store
            adView.storeView = adView.findViewById(R.id.amb_native_ad_store)
            // Maps advertiser
            adView.advertiserView = adView.findViewById(R.id.amb_native_ad_advertiser)

            (nativeAd.headline.let { adView.headlineView!! as TextView }).text = nativeAd.headline
            // Media content is assigned only when the ad provides it.
            nativeAd.mediaContent?.let {
                adView.mediaView?.mediaContent = it
            }

            // Each optional asset follows the same pattern: when its value is null its view is
            // GONE, otherwise it is made visible and filled in.
            if (nativeAd.body == null){
                adView.bodyView?.visibility = View.GONE
            }else{
                adView.bodyView?.visibility = View.VISIBLE
                (adView.bodyView!! as TextView).text = nativeAd.body
            }

            if (nativeAd.callToAction == null){
                adView.callToActionView?.visibility = View.GONE
            }else{
                adView.callToActionView?.visibility = View.VISIBLE
                (adView.callToActionView!! as AppCompatTextView).text = nativeAd.callToAction
            }

            // Right margin of the icon card only leaves room when an icon is shown
            val containerIcon: CardView = adView.findViewById(R.id.amb_cv_ad_icon)
            // Builds fresh layout params on each bind. The left, top and bottom margins are copied
            // from the card's current params, or 0 if they are not margin params. The BELOW and
            // ALIGN_PARENT_START rules are added back by hand, since new params start with no
            // rules.
            val containerIconParam = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            containerIconParam.addRule(RelativeLayout.BELOW, R.id.constraint_frame)
            containerIconParam.addRule(RelativeLayout.ALIGN_PARENT_START)
            if (nativeAd.icon == null){
                containerIconParam.setMargins((containerIcon.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0, (containerIcon.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0, 0, (containerIcon.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0)
                containerIcon.layoutParams = containerIconParam

                adView.iconView?.visibility = View.GONE
            }else{
                // With an icon the right margin is 12 dp, converted with Utility.dpToPx. Without
                // one it is 0.
                containerIconParam.setMargins((containerIcon.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0, (containerIcon.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0, Utility.dpToPx(12,containerView.context), (containerIcon.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0)
                containerIcon.layoutParams = containerIconParam

                (adView.iconView!! as ImageView).setImageDrawable(nativeAd.icon?.drawable)
                adView.iconView?.visibility = View.VISIBLE
            }

            // starRating is a Double, while RatingBar takes a Float.
            if (nativeAd.starRating == null){
                adView.starRatingView?.visibility = View.GONE
            }else{
                (adView.starRatingView!! as RatingBar).rating = nativeAd.starRating!!.toFloat()
                adView.starRatingView?.visibility = View.VISIBLE
            }

            if (nativeAd.price == null){
                adView.priceView?.visibility = View.GONE
            }else{
                adView.priceView?.visibility = View.VISIBLE
                (adView.priceView!! as TextView).text = nativeAd.price
            }
            if (nativeAd.store == null){
                adView.storeView?.visibility = View.GONE
            }else{
                adView.storeView?.visibility = View.VISIBLE
                (adView.storeView!! as TextView).text = nativeAd.store
            }
            if (nativeAd.advertiser == null){
                adView.advertiserView?.visibility = View.GONE
            }else{
                (adView.advertiserView!! as TextView).text = nativeAd.advertiser
                adView.advertiserView?.visibility = View.VISIBLE
            }

            // Removes the ad by its position at the time of the click, the same way the Facebook
            // close button does.
            adView.findViewById<TextView>(R.id.amb_tv_ad_close).setOnClickListener {
                val position = absoluteAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    listItem.removeAt(position)
                    notifyItemRemoved(position)
                }
            }

            // Called after all asset views are mapped and filled, so the SDK attaches the ad to a
            // view that is already fully set up.
            adView.setNativeAd(nativeAd)
        }
    }
}
