/*
 * Binds KomikBaru entries to cards built from item_selsaro_genre and reports taps to the
 * constructor's callback. setData replaces the list and rebinds everything. onBindViewHolder first
 * sets the card's outer margins from its position and then hands the entry to the holder. The
 * holder fills in the cover image, type flag, genre, badge, name and time. Most of these views are
 * reset explicitly in the branch that does not use them, so a recycled holder carries nothing over
 * from its previous entry.
 */
package org.selsaro.appv4.adapter

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_selsaro_genre.view.*

import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.KomikBaru
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.Utility

class GenreSelsaroAdapter(private val onClickItem: (KomikBaru) -> Unit) :
    RecyclerView.Adapter<GenreSelsaroAdapter.Holder>() {
    private val listKomikBaru = mutableListOf<KomikBaru>()

    fun setData(list: List<KomikBaru>) {
        listKomikBaru.clear()
        listKomikBaru.addAll(list)
        notifyDataSetChanged()
    }

    inner class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {
        fun setData(komikBaru: KomikBaru, onClickItem: (KomikBaru) -> Unit) {
            // A null img skips loading, and iv_komik is cleared.
            if (komikBaru.img != null) ImageUtil.fromUrl(containerView.context.applicationContext,
                komikBaru.img,
                containerView.iv_komik)
            else containerView.iv_komik.setImageDrawable(null)
            // The match ignores case. Any tipe other than these three leaves the flag image empty.
            containerView.iv_flags.setImageDrawable(null)
            komikBaru.tipe?.toLowerCase()?.let {
                when (it) {
                    "manga" -> containerView.iv_flags.setImageResource(R.drawable.ic_flag_japan)
                    "manhwa" -> containerView.iv_flags.setImageResource(R.drawable.ic_flag_south_korea)
                    "manhua" -> containerView.iv_flags.setImageResource(R.drawable.ic_flag_china)
                }
            }
            containerView.tv_genre.text = komikBaru.genre ?: ""
            // The badge is shown only when other is non-empty. Its text is matched
            // case-insensitively for berwarna, hot and rekomendasi, so "Berwarna Hot" shows the
            // warna label with the red fire icon.
            if (!komikBaru.other.isNullOrEmpty()){
                if (komikBaru.other.toLowerCase().contains("berwarna")) {
                    containerView.tv_tipe_hot.text = "warna"
                    containerView.tv_tipe_hot.visibility = View.VISIBLE
                    // The label gets its margin only when it is shown. The else branch resets the
                    // margin to zero, because a recycled holder may still carry it.
                    Utility.setMargins(containerView.tv_tipe_hot, containerView.context.resources.getDimension(R.dimen._2sdp).toInt(), 0, 0, 0)
                } else {
                    Utility.setMargins(containerView.tv_tipe_hot, 0, 0, 0, 0)
                    containerView.tv_tipe_hot.text = ""
                    containerView.tv_tipe_hot.visibility = View.INVISIBLE
                }
                // hot is checked first, so when both hot and rekomendasi appear, only the fire
                // icon is shown.
                if (komikBaru.other.toLowerCase().contains("hot")) {
                    containerView.iv_tipe_hot.setImageResource(R.drawable.ic_fire)
                    containerView.iv_tipe_hot.setColorFilter(ContextCompat.getColor(containerView.context,R.color.red), PorterDuff.Mode.SRC_IN)
                    containerView.iv_tipe_hot.visibility = View.VISIBLE
                } else {
                    if (komikBaru.other.toLowerCase().contains("rekomendasi")) {
                        containerView.iv_tipe_hot.setImageResource(R.drawable.ic_heart_fully)
                        containerView.iv_tipe_hot.setColorFilter(ContextCompat.getColor(containerView.context,R.color.like_blue), PorterDuff.Mode.SRC_IN)
                        containerView.iv_tipe_hot.visibility = View.VISIBLE
                    } else {
                        // With neither icon shown, the label's margin is cleared again, even if
                        // the berwarna branch just set it.
                        Utility.setMargins(containerView.tv_tipe_hot, 0, 0, 0, 0)
                        containerView.iv_tipe_hot.visibility = View.GONE
                    }
                }
                containerView.cv_tipe_hot.visibility = View.VISIBLE
            }else {
                containerView.cv_tipe_hot.visibility = View.GONE
            }
            containerView.tv_name.text = komikBaru.name
            containerView.tv_upd.text = komikBaru.time.toString()

            // The listener is replaced on each bind, so a tap reports the entry that is currently
            // bound.
            containerView.setOnClickListener {
                onClickItem.invoke(komikBaru)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_selsaro_genre, parent, false)
        )
    }

    override fun getItemCount() = listKomikBaru.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Position 0 gets 8sdp as the first margin argument and the last position gets 8sdp as the
        // third; every other position gets zeros, which undoes margins left on a recycled holder.
        // With a single item, position 0 matches the first branch, so only the first margin is
        // applied.
        when (position) {
            0 -> Utility.setMargins(holder.containerView, holder.containerView.context.resources.getDimension(R.dimen._8sdp).toInt(), 0, 0, 0)
            listKomikBaru.size - 1 -> Utility.setMargins(holder.containerView, 0, 0, holder.containerView.context.resources.getDimension(R.dimen._8sdp).toInt(), 0)
            else -> {
                Utility.setMargins(holder.containerView, 0, 0, 0, 0)
            }
        }
        holder.setData(listKomikBaru[position], onClickItem)
    }
}
