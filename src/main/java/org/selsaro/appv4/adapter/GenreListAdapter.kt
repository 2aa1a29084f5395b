/*
 * Shows genres as clickable rows and passes the tapped Genre to the callback given at
 * construction. Data comes in two ways: setData replaces everything and rebinds all rows, while
 * addRangeData appends and notifies only the new range, so existing rows are not rebound. When a
 * row is bound, the first two positions get a tinted icon (a red fire, then a blue filled like)
 * and every other row hides the icon.
 */
package org.selsaro.appv4.adapter

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_genre_list.view.*

import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.Genre

class GenreListAdapter(private val onClickItem: (Genre) -> Unit) :
    RecyclerView.Adapter<GenreListAdapter.Holder>() {
    private val genreList = mutableListOf<Genre>()

    fun setData(list: List<Genre>) {
        genreList.clear()
        genreList.addAll(list)
        notifyDataSetChanged()
    }

    fun addRangeData(list: List<Genre>) {
        // The start is read before appending. For example, 10 existing genres plus 5 new ones
        // notifies positions 10 to 14.
        val positionStart = genreList.size
        genreList.addAll(genreList.size, list)
        notifyItemRangeInserted(positionStart, list.size)
    }

    inner class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {
        fun bindItem(genre: Genre, onClickItem: (Genre) -> Unit) {
            containerView.tv_komik_genre.text = genre.text
            // The listener is replaced on every bind, so a recycled holder always reports the
            // genre it currently shows.
            containerView.ll_item.setOnClickListener {
                onClickItem(genre)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_genre_list, parent, false)
        return Holder(view)
    }

    override fun getItemCount() = genreList.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val imgGenre = holder.containerView.findViewById<ImageView>(R.id.iv_genre)
        // Icon visibility is set on every bind because holders are recycled. Without the GONE
        // branch, a holder reused from position 0 or 1 would keep its icon on a later row.
        when (position) {
            0 -> {
                imgGenre.setImageResource(R.drawable.ic_fire)
                imgGenre.setColorFilter(
                    ContextCompat.getColor(
                        holder.containerView.context,
                        R.color.red
                    ), PorterDuff.Mode.SRC_IN
                )
                imgGenre.visibility = View.VISIBLE
            }
            1 -> {
                imgGenre.setImageResource(R.drawable.selsaro_like_filled)
                imgGenre.setColorFilter(
                    ContextCompat.getColor(
                        holder.containerView.context,
                        R.color.like_blue
                    ), PorterDuff.Mode.SRC_IN
                )
                imgGenre.visibility = View.VISIBLE
            }
            else -> {
                imgGenre.visibility = View.GONE
            }
        }
        holder.bindItem(genreList[position], onClickItem)
    }
}
