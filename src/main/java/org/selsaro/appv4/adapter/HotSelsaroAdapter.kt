/*
 * Shows a horizontal list of KomikBaru items, one card per item. `setData` replaces the adapter's
 * own list and redraws every row. `onBindViewHolder` sets the edge margins, then hands the item to
 * `Holder.setData`. That method fills the cover, flag, genre, badge, name, time, chapter label and
 * "Up" count, and wires taps to the two callbacks given at construction.
 */
package org.selsaro.appv4.adapter

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_selsaro_hot.view.*
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.KomikBaru
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.Utility

class HotSelsaroAdapter(
    private val onClickItem:(String)->Unit,
    private val onClickChapter:(KomikBaru)->Unit
) : RecyclerView.Adapter<HotSelsaroAdapter.Holder>() {
    private val listKomikBaru = mutableListOf<KomikBaru>()
    /**
     * The list is copied into the adapter's own list, so later changes to the caller's list are
     * not seen. There is no diffing: every row is rebound.
     */
    fun setData(list: List<KomikBaru>){
        listKomikBaru.clear()
        listKomikBaru.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_selsaro_hot, parent, false)
    )

    override fun getItemCount(): Int {
        return listKomikBaru.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Recycled views keep their old margins, so every position sets all four sides. With 5
        // items, position 0 gets a left margin, position 4 a right margin, and 1 to 3 get zero. A
        // one-item list hits only the first branch, so it gets no right margin.
        if (position == 0) {
            Utility.setMargins(
                holder.containerView,
                holder.containerView.context.resources.getDimension(R.dimen._8sdp).toInt(), 0, 0, 0
            )
        } else if (position == listKomikBaru.size -1){
            Utility.setMargins(
                holder.containerView,
                0, 0, holder.containerView.context.resources.getDimension(R.dimen._8sdp).toInt(), 0
            )
        } else {
            Utility.setMargins(holder.containerView, 0, 0, 0, 0)
        }
        holder.setData(listKomikBaru[position], onClickItem)
    }

    /**
     * Being inner, the holder reads the adapter's onClickChapter directly, while onClickItem is
     * passed in as a parameter.
     */
    inner class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
    LayoutContainer{
        fun setData(komikBaru: KomikBaru, onClickItem: (String) -> Unit){
            // A null image clears the drawable so a recycled card does not keep the previous
            // item's cover.
            komikBaru.img?.let {
                ImageUtil.fromUrl(
                    containerView.context.applicationContext, it, containerView.iv_komik
                )
            } ?: containerView.iv_komik.setImageDrawable(null)
            // Country flag by comic type
            containerView.iv_flags.setImageDrawable(null)
            komikBaru.tipe?.run {
                // Case-insensitive match; other type values leave the flag image empty.
                when {
                    this.toLowerCase() == "manhua" -> containerView.iv_flags.setImageResource(R.drawable.ic_flag_china)
                    this.toLowerCase() == "manhwa" -> containerView.iv_flags.setImageResource(R.drawable.ic_flag_south_korea)
                    this.toLowerCase() == "manga" -> containerView.iv_flags.setImageResource(R.drawable.ic_flag_japan)
                }
            }
            containerView.tv_genre.text = komikBaru.genre ?: ""
            // A null or empty value hides the whole badge card. Otherwise the "warna" text and the
            // icon are chosen separately. For example, "Hot Berwarna" shows both the "warna" text
            // and the red fire icon.
            komikBaru.other?.takeIf { it.isNotEmpty() }?.let{
                if (it.toLowerCase().contains("berwarna")){
                    containerView.tv_tipe_hot.text = "warna"
                    containerView.tv_tipe_hot.visibility = View.VISIBLE
                    Utility.setMargins(
                        containerView.tv_tipe_hot,
                        containerView.context.resources.getDimension(R.dimen._2sdp).toInt(), 0, 0, 0
                    )
                } else {
                    Utility.setMargins(containerView.tv_tipe_hot, 0, 0, 0, 0)
                    containerView.tv_tipe_hot.text = ""
                    containerView.tv_tipe_hot.visibility = View.INVISIBLE
                }
                when {
                    // "hot" is tested before "rekomendasi", so a value containing both shows the
                    // fire icon.
                    it.toLowerCase().contains("hot") -> {
                        containerView.iv_tipe_hot.setImageResource(R.drawable.ic_fire)
                        containerView.iv_tipe_hot.setColorFilter(
                            ContextCompat.getColor(containerView.context, R.color.red),
                            PorterDuff.Mode.SRC_IN
                        )
                        containerView.iv_tipe_hot.visibility = View.VISIBLE
                    }
                    it.toLowerCase().contains("rekomendasi") -> {
                        containerView.iv_tipe_hot.setImageResource(R.drawable.ic_heart_fully)
                        containerView.iv_tipe_hot.setColorFilter(
                            ContextCompat.getColor(containerView.context, R.color.like_blue),
                            PorterDuff.Mode.SRC_IN
                        )
                        containerView.iv_tipe_hot.visibility = View.VISIBLE
                    }
                    else ->  {
                        // With no icon, the text's left margin is reset as well. The text keeps
                        // its visibility from the branch above.
                        Utility.setMargins(containerView.tv_tipe_hot, 0, 0, 0, 0)
                        containerView.iv_tipe_hot.visibility = View.GONE
                    }
                }

                containerView.cv_tipe_hot.visibility = View.VISIBLE
            } ?: run{
                containerView.cv_tipe_hot.visibility = View.GONE
            }

            containerView.tv_name.text = komikBaru.name
            containerView.tv_upd.text = komikBaru.time.toString()
            containerView.tv_button_chapter.text = komikBaru.baru
            // A null up counts as 0, which hides the label.
            if (komikBaru.up?:0 > 0) {
                containerView.tv_up.text = "Up ${komikBaru.up}"
                containerView.tv_up.visibility = View.VISIBLE
            } else {
                containerView.tv_up.visibility = View.GONE
            }
            // The tap listener is cleared when link is null, so a recycled card does not open the
            // link of the item it showed before.
            komikBaru.link?.let { link ->
                containerView.setOnClickListener {
                    onClickItem(link)
                }
            } ?: containerView.setOnClickListener(null)
            // The chapter button always gets a listener and passes the whole item, even when link
            // is null.
            containerView.tv_button_chapter.setOnClickListener {
                onClickChapter(komikBaru)
            }

        }
    }
}
