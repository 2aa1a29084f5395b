/*
 * A RecyclerView adapter that shows a list of KomikBaru entries as cards, with one Holder bound
 * per visible row. setData replaces the whole list and redraws every row. Holder.setData fills the
 * cover image, type flag, genre, badge card, name, time, chapter label and "Up" count. A tap on
 * the card passes the entry's link to onClickItem, and a tap on the chapter button passes the
 * whole entry to onClickChapter.
 */
package org.selsaro.appv4.adapter

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_selsaro_terbaru.view.*
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.KomikBaru
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.Utility

/**
 * onClickItem receives only the link string, while onClickChapter receives the whole entry.
 */
class UpdateSelsaroAdapter(private val onClickItem: (url: String) -> Unit,

                          private val onClickChapter: (KomikBaru) -> Unit) : RecyclerView.Adapter<UpdateSelsaroAdapter.Holder>() {
    private val listKomikBaru = ArrayList<KomikBaru>()


    /**
     * The entries are added into the adapter's own list, so later additions to or removals from
     * the caller's list do not change the rows until setData is called again.
     */
    fun setData(list: List<KomikBaru>) {
        listKomikBaru.clear()
        listKomikBaru.addAll(list)
        notifyDataSetChanged()

    }

    // Function yang berfungsi sebagai tempat membuat list item atau view nya
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // Akuisisi view ke dalam sebuah variable untuk dimasukkan ke dalam Class Holder
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_selsaro_terbaru, parent, false)

        // Passing view nya ke dalam sebuah Class Holder
        return Holder(view)
    }

    // Method untuk menentukan jumlah dari view nya
    override fun getItemCount(): Int {
        return listKomikBaru.size
    }

    // method untuk set data saat view di eksekusi
    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.setData(listKomikBaru[position], onClickItem)
    }

    // Sebuah Class yang digunakan sebagai main UI dari recyclerview
    inner class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        /**
         * Holders are reused across positions, so each view touched here is set on both sides of
         * its condition; otherwise a row would keep the previous row's image, badges or listeners.
         */
        fun setData(komikBaru: KomikBaru, onClickItem: (url: String) -> Unit) {

            // An image is only requested when img is non-null; otherwise the image is cleared.
            if (komikBaru.img != null) ImageUtil.fromUrl(containerView.context.applicationContext, komikBaru.img, containerView.iv_komik)
            else containerView.iv_komik.setImageDrawable(null)

            // Any tipe other than these three leaves the flag image empty.
            containerView.iv_flags.setImageDrawable(null)
            komikBaru.tipe?.toLowerCase()?.let {
                when (it) {
                    "manhua" -> containerView.iv_flags.setImageResource(R.drawable.ic_flag_china)
                    "manhwa" -> containerView.iv_flags.setImageResource(R.drawable.ic_flag_south_korea)
                    "manga" -> containerView.iv_flags.setImageResource(R.drawable.ic_flag_japan)
                }
            }

            containerView.tv_genre.text = komikBaru.genre ?: ""

            // A null or empty other hides the whole badge card; otherwise matching is a
            // case-insensitive substring test, e.g. "Berwarna, HOT" shows the "warna" label and
            // the red fire icon.
            if (komikBaru.other.isNullOrEmpty()) {
                containerView.cv_tipe_hot.visibility = View.GONE
            } else {
                if (komikBaru.other!!.toLowerCase().contains("berwarna")) {
                    containerView.tv_tipe_hot.text = "warna"
                    containerView.tv_tipe_hot.visibility = View.VISIBLE

                    // The label gets a left margin of _2sdp only when it shows text.
                    Utility.setMargins(
                            containerView.tv_tipe_hot,
                            containerView.context.resources.getDimension(R.dimen._2sdp).toInt(),
                            0, 0, 0
                    )
                } else {
                    Utility.setMargins(containerView.tv_tipe_hot, 0, 0, 0, 0)
                    containerView.tv_tipe_hot.text = ""
                    // INVISIBLE keeps the label's layout space, unlike GONE, but its margin is
                    // reset to zero here.
                    containerView.tv_tipe_hot.visibility = View.INVISIBLE
                }

                // When other contains both "hot" and "rekomendasi", only the fire icon is shown
                // because "hot" is tested first.
                if (komikBaru.other!!.toLowerCase().contains("hot")) {
                    containerView.iv_tipe_hot.setImageResource(R.drawable.ic_fire)
                    containerView.iv_tipe_hot.setColorFilter(
                            ContextCompat.getColor(containerView.context, R.color.red),
                            PorterDuff.Mode.SRC_IN
                    )
                    containerView.iv_tipe_hot.visibility = View.VISIBLE
                }else if (komikBaru.other!!.toLowerCase().contains("rekomendasi")) {
                    containerView.iv_tipe_hot.setImageResource(R.drawable.ic_heart_fully)
                    containerView.iv_tipe_hot.setColorFilter(
                            ContextCompat.getColor(containerView.context, R.color.like_blue),
                            PorterDuff.Mode.SRC_IN
                    )
                    containerView.iv_tipe_hot.visibility = View.VISIBLE
                } else  {
                    // With no icon, the label's margin is cleared as well.
                    Utility.setMargins(containerView.tv_tipe_hot, 0, 0, 0, 0)
                    containerView.iv_tipe_hot.visibility = View.GONE
                }
                containerView.cv_tipe_hot.visibility = View.VISIBLE
            }

            containerView.tv_name.text = komikBaru.name
            containerView.tv_upd.text = komikBaru.time.toString()
            containerView.tv_button_chapter.text = komikBaru.baru
            // A null up counts as 0, so only a positive count shows, e.g. up = 3 gives "Up 3".
            if ((komikBaru.up ?: 0) > 0) {
                containerView.tv_up.text = "Up " + komikBaru.up
                containerView.tv_up.visibility = View.VISIBLE
            } else {
                containerView.tv_up.visibility = View.GONE
            }

            // The old listener is cleared first so that a reused holder whose entry has a null
            // link does not keep the previous entry's click action.
            containerView.setOnClickListener(null)
            komikBaru.link?.let { link ->
                containerView.setOnClickListener {
                    onClickItem(link)
                }
            }

            // The chapter button is wired whether or not the entry has a link.
            containerView.tv_button_chapter.setOnClickListener {
                onClickChapter(komikBaru)
            }
        }
    }

}
