/*
 * Shows reading-history rows in a RecyclerView, with row selection handled by a SelectionTracker
 * keyed by Long ids. setData replaces the whole list and redraws it, while getData returns the
 * live backing list. Nothing is bound until tracker is set. Once it is, each row gets a name, a
 * cover image, chapter text, spacing by position and its selected state. Holder.getItemDetails
 * gives the tracker the position and key of a touched row.
 */
package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import kotlinx.android.extensions.LayoutContainer

import org.selsaro.appv4.R
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.Utility

class SejarahAdapter(private val onItemClick: (SejarahData) -> Unit, private val onDetailClick: (link: String) -> Unit)
    : RecyclerView.Adapter<SejarahAdapter.Holder>() {

    /**
     * getData returns this same mutable instance, so changes made through it send no change
     * notification to the view.
     */
    private val sejarahList = mutableListOf<SejarahData>()
    var tracker: SelectionTracker<Long>? = null
    /**
     * When this is non-empty, each image URL is passed through Utility.replaceHost with this value
     * before loading.
     */
    var hostImage: String? = null

    init {
        setHasStableIds(true)
    }

    fun getData() = sejarahList

    fun setData(list: List<SejarahData>) {
        sejarahList.clear()
        sejarahList.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_komik_sejarah, parent, false)
        return Holder(v)
    }

    override fun getItemCount() = sejarahList.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // While tracker is null nothing is bound, so rows keep whatever their views last showed.
        tracker?.let { track ->
            if (position == 0) {
                // The first row gets a top margin and the last row a bottom margin. With a single
                // item, position 0 is also the last, but the first branch wins, so only the top
                // margin is set.
                Utility.setMargins(holder.containerView, 0, Utility.dimenPx(holder.containerView, R.dimen._6sdp), 0, 0)
            } else if (position == sejarahList.size - 1) {
                Utility.setMargins(holder.containerView, 0, 0, 0, Utility.dimenPx(holder.containerView, R.dimen._6sdp))
            } else {
                // Middle rows are reset to zero because a recycled view may still carry a margin
                // from an earlier position.
                Utility.setMargins(holder.containerView, 0, 0, 0, 0)
            }

            holder.bindItem(sejarahList[position], onItemClick, onDetailClick, track.isSelected(position.toLong()))
        }
    }

    /**
     * The id is the row position, so after setData a key held by the tracker refers to whatever
     * item now sits at that position.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    inner class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindItem(
            sejarahData: SejarahData,
            onItemClick: (SejarahData) -> Unit,
            onDetailClick: (String) -> Unit,
            isSelected: Boolean
        ) {
            containerView.findViewById<TextView>(R.id.tv_name).text = sejarahData.name ?: ""

            ImageUtil.fromUrlForLocal(
                containerView.context.applicationContext,
                if (hostImage.isNullOrEmpty()) {
                    sejarahData.img ?: ""
                } else {
                    Utility.replaceHost(sejarahData.img ?: "", hostImage ?: "")
                },
                containerView.findViewById(R.id.iv_komik)
            )

            containerView.findViewById<TextView>(R.id.tv_tipe_genre).text = sejarahData.tipeGenre

            // Example: chapterText "Chapter 5" with pagePosition 2 gives "Baca chapter 5 gambar ke
            // 3"; a pagePosition of -1 or below drops the page part.
            containerView.findViewById<TextView>(R.id.tv_chapter_text).text = "Baca ${sejarahData.chapterText?.lowercase(Locale.getDefault()) ?: ""}${if (sejarahData.pagePosition + 1 > 0) " gambar ke ${sejarahData.pagePosition + 1}" else ""}"

            containerView.findViewById<RelativeLayout>(R.id.rl_item).setOnClickListener {
                onItemClick.invoke(sejarahData)
            }

            containerView.findViewById<ImageView>(R.id.iv_komik).setOnClickListener {
                onDetailClick.invoke(sejarahData.link ?: "")
            }

            containerView.isActivated = isSelected
        }

        fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> =
            object : ItemDetailsLookup.ItemDetails<Long>() {
                override fun getPosition(): Int = absoluteAdapterPosition
                override fun getSelectionKey(): Long = itemId
            }
    }
}
