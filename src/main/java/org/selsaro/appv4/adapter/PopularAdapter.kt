/*
 * Shows a ranked list of KomikShow rows followed by footer rows, where each footer is a String
 * source URL for loading the next page. Both kinds share one mixed list, and getItemViewType picks
 * a holder from each item's runtime type. setData replaces the whole list, and addRangeData drops
 * the old String footers and appends a new page. setStateFetchFailed switches the footer between a
 * clickable text and a spinner. Taps on a row go to onClickItem, and taps on a footer pass its URL
 * to onClickLoadMore.
 */
package org.selsaro.appv4.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.KomikShow
import org.selsaro.appv4.utils.ImageUtil

class PopularAdapter(
    private val onClickItem: (KomikShow) -> Unit,
    private val onClickLoadMore: (String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds KomikShow and String entries in display order; an entry of any other type gets an
     * empty holder and is never bound.
     */
    private var listKomikShow: MutableList<Any> = arrayListOf()
    /**
     * True shows the footer text and hides the spinner, and false does the reverse; it starts
     * true, and setData and addRangeData reset it to true.
     */
    private var isFetchFailed: Boolean = true

    fun setData(list: List<Any>){
        listKomikShow.clear()
        listKomikShow.addAll(list)
        isFetchFailed = true
        notifyDataSetChanged()
    }

    /**
     * Expects every String entry to sit at the tail, because the removed range starts at the size
     * left after removal. For example, 20 shows plus 1 URL gives oldSize 21 and start 20, so one
     * row is removed at 20 and the new page is inserted from 20.
     */
    fun addRangeData(list: List<Any>){
        val oldSize = listKomikShow.size
        listKomikShow.removeAll { it is String }
        val start = listKomikShow.size
        notifyItemRangeRemoved(start, oldSize - start)
        listKomikShow.addAll(start, list)
        isFetchFailed = true
        notifyItemRangeInserted(start, list.size)
    }

    fun clearData(){
        listKomikShow.clear()
        notifyDataSetChanged()
    }

    /**
     * Returns the last String entry, or null when none is held, as after clearData.
     */
    fun getLastSourceUrl(): String? {
        val list = listKomikShow.filterIsInstance<String>()
        return list.lastOrNull()
    }

    /**
     * Scans backward for the last String; after previous(), nextIndex() is that element's own
     * index, so only that row is rebound, and with no footer the whole list is refreshed.
     */
    fun setStateFetchFailed(isFailed: Boolean){
        isFetchFailed = isFailed
        var mIndexProgressFooter = -1
        val i = listKomikShow.listIterator(listKomikShow.size)
        while (i.hasPrevious()) {
            val value = i.previous()
            if (value is String) {
                mIndexProgressFooter = i.nextIndex()
                break
            }
        }
        if (mIndexProgressFooter >= 0) {
            notifyItemChanged(mIndexProgressFooter)
        } else {
            notifyDataSetChanged()
        }
    }

    fun getStateFetchFailed(): Boolean{
        return isFetchFailed
    }

    override fun getItemViewType(position: Int): Int {
        val item = listKomikShow[position]
        return when {
            item is KomikShow -> TYPE_MANGA
            item is String -> TYPE_PROGRESS
            else -> TYPE_UNKNOWN
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType){
            // TYPE_UNKNOWN gets a bare FrameLayout holder, while a view type outside the three
            // constants throws IllegalStateException through error.
            TYPE_UNKNOWN -> {
                object : RecyclerView.ViewHolder(
                    FrameLayout(
                        parent.context
                    )
                ) {}
            }
            TYPE_MANGA -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_popular, parent, false)
                MangaHolder(
                    view
                )
            }
            TYPE_PROGRESS -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_loadmore, parent, false)
                // Both footer views are hidden until bindItem picks one by isFetchFailed.
                view.findViewById<TextView>(R.id.tv_loadmore)?.setVisibility(View.INVISIBLE)
                view.findViewById<ProgressBar>(R.id.progress_bar_loadmore)?.setVisibility(View.INVISIBLE)
                ProgressHolder(view)
            }
            else -> {
                error("Tipe View tidak diketahui")
            }
        }
    }

    /**
     * The casts rely on getItemViewType having chosen the matching holder for the same position;
     * entries of other types are skipped.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = listKomikShow[position]
        when(item){
            is KomikShow -> {
                (holder as MangaHolder).bindItem(item)
            }
            is String -> {
                (holder as ProgressHolder).bindItem(item)
            }
        }
    }

    override fun getItemCount(): Int {
        return listKomikShow.size
    }

    inner class MangaHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindItem(komikShow: KomikShow){
            // The rank is the 1-based adapter position, so the first row shows 1.
            containerView.findViewById<TextView>(R.id.tv_rank).text = (absoluteAdapterPosition.plus(1)).toString()
            containerView.findViewById<TextView>(R.id.tv_name).text = komikShow.name
            containerView.findViewById<TextView>(R.id.tv_read).text = "${komikShow.hot_total} pembaca"

            // A null or empty img clears the ImageView so that a recycled holder does not keep the
            // previous cover.
            if(!komikShow.img.isNullOrEmpty()){
                ImageUtil.fromUrlWithFallback(containerView.context.applicationContext, komikShow.img, containerView.findViewById(R.id.iv_komik))
            } else containerView.findViewById<ImageView>(R.id.iv_komik).setImageDrawable(null)

            containerView.setOnClickListener {
                onClickItem(komikShow)
            }
        }
    }

    inner class ProgressHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindItem(sourceUrl: String){
            // In the failed state the spinner is GONE, while in the other state the text is only
            // INVISIBLE and keeps its layout space.
            if(isFetchFailed){
                containerView.findViewById<ProgressBar>(R.id.progress_bar_loadmore).setVisibility(View.GONE)
                containerView.findViewById<TextView>(R.id.tv_loadmore).setVisibility(View.VISIBLE)
            } else {
                containerView.findViewById<TextView>(R.id.tv_loadmore).setVisibility(View.INVISIBLE)
                containerView.findViewById<ProgressBar>(R.id.progress_bar_loadmore).setVisibility(View.VISIBLE)
            }

            // Each bind captures its own URL, so a tap requests the page that this footer stands
            // for.
            containerView.findViewById<TextView>(R.id.tv_loadmore).setOnClickListener {
                onClickLoadMore(sourceUrl)
            }
        }
    }

    companion object {
        private const val TYPE_MANGA = 0
        private const val TYPE_PROGRESS = 1
        private const val TYPE_UNKNOWN = -1
    }
}
