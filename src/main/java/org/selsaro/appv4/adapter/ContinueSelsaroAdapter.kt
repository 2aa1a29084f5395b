/*
 * Feeds a RecyclerView of KomikBaru cards, each inflated from item_selsaro_continue. setData
 * replaces the whole list and redraws it. onBindViewHolder sets the card's edge margins, then
 * Holder.setData fills the image, type flag, texts and two click targets. Tapping the card sends
 * its link to onClickItem, while the chapter button sends the whole KomikBaru to onClickChapter.
 * hostImage, when set, rewrites image URLs before they load.
 */
package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.KomikBaru
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.Utility

class ContinueSelsaroAdapter(private val onClickItem: (String) -> Unit,private val onClickChapter: (KomikBaru) -> Unit) : RecyclerView.Adapter<ContinueSelsaroAdapter.Holder>() {
    private val listKomikBaru  = mutableListOf<KomikBaru>()
    /**
     * Read only at bind time; nothing here calls notify, so a change affects only rows bound
     * afterwards.
     */
    var hostImage :String? = null

    fun setData(list:List<KomikBaru>){
        listKomikBaru.clear()
        listKomikBaru.addAll(list)
        notifyDataSetChanged()
    }

    inner class Holder(override val containerView: View) :RecyclerView.ViewHolder(containerView),LayoutContainer {
        fun setData(komikBaru: KomikBaru,onClickItem: (String) -> Unit){
            // A null img skips loading and clears the recycled view's image.
            komikBaru.img?.let {
                // When hostImage is null or empty the img URL is used as given; otherwise
                // Utility.replaceHost builds the URL from img and hostImage.
                ImageUtil.fromUrlForLocal(containerView.context.applicationContext,if (hostImage.isNullOrEmpty()) komikBaru.img else Utility.replaceHost(komikBaru.img ?: "",hostImage ?: ""),containerView.findViewById<AppCompatImageView>(R.id.iv_komik))
            } ?: containerView.findViewById<AppCompatImageView>(R.id.iv_komik).setImageDrawable(null)
            // Cleared first so a recycled card doesn't keep the previous row's flag when tipe is
            // null or unmatched.
            containerView.findViewById<AppCompatImageView>(R.id.iv_flags).setImageDrawable(null)
            komikBaru.tipe?.let {
                // Matching is case-insensitive. Any other tipe leaves the flag empty.
                when(it.lowercase()) {
                    "manhua" -> {
                        containerView.findViewById<AppCompatImageView>(R.id.iv_flags).setImageResource(R.drawable.ic_flag_china)
                    }
                    "manhwa" -> {
                        containerView.findViewById<AppCompatImageView>(R.id.iv_flags).setImageResource(R.drawable.ic_flag_south_korea)
                    }
                    "manga" -> {
                        containerView.findViewById<AppCompatImageView>(R.id.iv_flags).setImageResource(R.drawable.ic_flag_japan)
                    }
                }
            }
            // A null genre becomes empty text, so the recycled view's old genre is overwritten.
            containerView.findViewById<AppCompatTextView>(R.id.tv_genre).text = komikBaru.genre ?: ""
            containerView.findViewById<AppCompatTextView>(R.id.tv_name).text = komikBaru.name
            containerView.findViewById<AppCompatTextView>(R.id.tv_button_chapter).text = komikBaru.baru
            // A null link clears the click listener the recycled view had.
            komikBaru.link?.let {
                containerView.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        onClickItem(it)
                    }
                })
            } ?: containerView.setOnClickListener(null)
            // Set on every bind whatever the link, capturing this row's KomikBaru.
            containerView.findViewById<AppCompatTextView>(R.id.tv_button_chapter).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    onClickChapter(komikBaru)
                }
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_selsaro_continue,parent,false)
        return Holder(view)
    }


    override fun getItemCount(): Int {
       return listKomikBaru.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Uses _8sdp margins: only the first card gets a left margin and only the last gets a
        // right one. With a single card, position 0 takes the first branch, so it gets only the
        // left margin.
        if (position == 0){
            Utility.setMargins(holder.containerView,holder.containerView.context.resources.getDimension(R.dimen._8sdp).toInt(),0,0,0)
        } else if (position == listKomikBaru.size - 1){
            Utility.setMargins(holder.containerView,0,0,holder.containerView.context.resources.getDimension(R.dimen._8sdp).toInt(),0)
        } else {
            // Middle cards are reset to zero because a recycled view may still carry an edge
            // margin.
            Utility.setMargins(holder.containerView,0,0,0,0)
        }
        holder.setData(listKomikBaru[position],onClickItem)
    }
}
