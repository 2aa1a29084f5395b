/*
 * Shows KomikBaru entries as recommendation cards in a RecyclerView and reports taps back through
 * the onItemClick callback. setData replaces the whole list and addRangeData appends a page, and
 * both notify the adapter so row positions stay in step with the backing list. Each row is filled
 * by Holder.bindItem, which sets or clears every view it touches so a recycled row never shows
 * data left over from an earlier item. A tap passes the item's link string to the callback, and
 * items without a link are not clickable.
 */
package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_selsaro_rekomendasi.view.*

import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.KomikBaru
import org.selsaro.appv4.utils.ImageUtil

class RekomendasiSelsaroAdapter(
    private val onItemClick: (String) -> Unit
):RecyclerView.Adapter<RekomendasiSelsaroAdapter.Holder>() {

    /**
     * Single backing list read by getItemCount and onBindViewHolder; it changes only through
     * setData and addRangeData, which send the matching notify calls.
     */
    private val komikBaruList = mutableListOf<KomikBaru>()

    fun setData(list:List<KomikBaru>) {
        komikBaruList.clear()
        komikBaruList.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Appends after the current last item, so the inserted range starts at the old size, e.g. 10
     * rows plus 5 new ones notifies positions 10 to 14; an empty list notifies a range of zero.
     */
    fun addRangeData(list:List<KomikBaru>) {
        val start = komikBaruList.size
        komikBaruList.addAll(start, list)
        notifyItemRangeInserted(start, list.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_selsaro_rekomendasi,parent,false))
    }

    override fun getItemCount(): Int = komikBaruList.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bindItem(komikBaruList[position], onItemClick)
    }

    inner class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView),LayoutContainer {

        fun bindItem(komikBaru: KomikBaru, onItemClick: (String) -> Unit) {
            // A null img clears the backdrop, because otherwise a recycled holder would keep the
            // previous item's picture.
            komikBaru.img?.let {
                containerView.context.applicationContext.let { context ->
                    ImageUtil.fromUrl(
                        context, it, containerView.iv_backdrop
                    )
                }
            } ?: containerView.iv_backdrop.setImageDrawable(null)

            // Matching on the lowercased tipe ignores case; a null or unknown tipe falls to else
            // and removes the flag.
            when(komikBaru.tipe?.toLowerCase()) {
                "manhua" -> {
                    containerView.iv_flags.setImageResource(R.drawable.ic_flag_china)
                }
                "manhwa" -> {
                    containerView.iv_flags.setImageResource(R.drawable.ic_flag_south_korea)
                }
                "manga" -> {
                    containerView.iv_flags.setImageResource(R.drawable.ic_flag_japan)
                }
                else -> containerView.iv_flags.setImageDrawable(null)
            }

            containerView.tv_name.text = komikBaru.name

            containerView.tv_desc.text = komikBaru.deskripsi?.trim()


            komikBaru.other?.let {
                // Drops the word "berwarna" and normalises the rest, e.g. "Hot Berwarna" becomes
                // "hot " and then "HOT"; an other value of only "Berwarna" ends up empty and hides
                // the badge.
                val con = it.toString().toLowerCase().replace("berwarna","").toUpperCase().trim()
                if (con.isNotEmpty()) {
                    containerView.tv_tipe_hot.text = con
                    containerView.cv_tipe_hot.visibility = View.VISIBLE
                    // Only "HOT" and "REKOMENDASI" get a tinted icon; any other label still shows
                    // as text, with the icon gone.
                    when(con) {
                        "HOT" -> {
                            containerView.iv_hot.setImageResource(R.drawable.ic_fire)
                            containerView.iv_hot.setColorFilter(
                                ContextCompat.getColor(containerView.context, R.color.red),
                                android.graphics.PorterDuff.Mode.SRC_IN)
                            containerView.iv_hot.visibility = View.VISIBLE
                        }
                        "REKOMENDASI" -> {
                            containerView.iv_hot.setImageResource(R.drawable.ic_heart_fully)
                            containerView.iv_hot.setColorFilter(
                                ContextCompat.getColor(containerView.context, R.color.like_blue),
                                android.graphics.PorterDuff.Mode.SRC_IN)
                            containerView.iv_hot.visibility = View.VISIBLE
                        }
                        else -> containerView.iv_hot.visibility = View.GONE
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the badge's space, so the card layout does
                    // not shift.
                    containerView.cv_tipe_hot.visibility = View.INVISIBLE
                }
            } ?: run {
                containerView.cv_tipe_hot.visibility = View.INVISIBLE
            }

            containerView.tv_tipe_genre.text = "${komikBaru.tipe} ${komikBaru.genre}"

            // Appends a "Berwarna" (coloured) marker when the comic is tagged as such
            containerView.tv_upd.text = "${komikBaru.time}${
                komikBaru.other?.let {
                    it.toLowerCase().contains("berwarna").let {
                        return@let if (it) " \u00B7 Berwarna" else ""
                    }
                } ?: ""
            }"

            // With no link the listener is removed, so a recycled card cannot open the link of the
            // item it showed before.
            komikBaru.link?.let { link ->
                containerView.cv_item.setOnClickListener {
                    onItemClick.invoke(link)
                }
            } ?: containerView.cv_item.setOnClickListener(null)
        }
    }
}
