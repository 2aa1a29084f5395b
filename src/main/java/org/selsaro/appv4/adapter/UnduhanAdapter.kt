/*
 * Binds a list of downloaded comics into RecyclerView rows that show a cover, a title and chapter
 * text. The owner passes a full replacement list through setData and may set hostImage so cover
 * URLs are rewritten. onBindViewHolder first sets the row's outer margins by position, then
 * Holder.bindItem fills the views and sends clicks to the constructor callback.
 */
package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_unduhan.view.*
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.DownloadComics
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.Utility

class UnduhanAdapter(private val onClickItem: (DownloadComics) -> Unit) : RecyclerView.Adapter<UnduhanAdapter.Holder>() {
    /**
     * The adapter's own copy of the data. setData replaces it in full and redraws every row, so
     * later changes to the caller's list do not show.
     */
    private val listDownloadComics: MutableList<DownloadComics> = mutableListOf()

    fun setData(list: List<DownloadComics>) {
        listDownloadComics.clear()
        listDownloadComics.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * When null or empty, each cover loads from the item's own URL. Otherwise Utility.replaceHost
     * swaps this host into the URL on every bind.
     */
    var hostImage: String? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_unduhan, parent, false)
        )
    }

    override fun getItemCount(): Int = listDownloadComics.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Only the first row gets a top margin and only the last row a bottom margin. With a
        // single item, position 0 matches first, so that row gets only the top margin. The other
        // rows get zero margins because a recycled view keeps its old margins.
        when (position) {
            0 -> Utility.setMargins(
                holder.containerView,
                0,
                Utility.dimenPx(holder.containerView, R.dimen._6sdp), 0, 0
            )
            (listDownloadComics.size - 1) -> Utility.setMargins(
                holder.containerView,
                0, 0, 0,
                Utility.dimenPx(holder.containerView, R.dimen._6sdp)
            )
            else -> Utility.setMargins(holder.containerView, 0, 0, 0, 0)
        }
        holder.bindItem(listDownloadComics[position])
    }

    inner class Holder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindItem(downloadComics: DownloadComics) {
            // A null img becomes an empty string on both paths.
            val img =
                if (hostImage.isNullOrEmpty()) downloadComics.img ?: "" else Utility.replaceHost(
                    downloadComics.img ?: "", hostImage ?: ""
                )
            ImageUtil.fromUrlForLocal(containerView.context, img, containerView.iv_komik)
            containerView.tv_title.text = downloadComics.name
            // Both branches set the color because a recycled view would otherwise keep the
            // previous row's green.
            if (downloadComics.downloading) {
                containerView.tv_progress.setTextColor(
                    ContextCompat.getColor(
                        containerView.context,
                        R.color.green
                    )
                )
            } else {
                containerView.tv_progress.setTextColor(
                    Utility.getColorFromAttr(
                        containerView.context,
                        R.attr.greyMedDarkColor
                    )
                )
            }
            containerView.tv_progress.text = downloadComics.chapterText
            containerView.setOnClickListener { onClickItem(downloadComics) }
        }
    }
}
