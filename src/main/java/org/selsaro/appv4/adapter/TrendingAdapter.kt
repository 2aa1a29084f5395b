/*
 * Binds trending entries into rows and passes the tapped entry to onClickItem. Each row shows a
 * cover, a country flag chosen by type, the rank, the name with its chapter number, and the view
 * count with the time. setData swaps in a copy of the list and redraws every row. Each bind
 * overwrites or clears every view in the row, because views are recycled.
 */
package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import kotlinx.android.extensions.LayoutContainer

import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.Trending
import org.selsaro.appv4.utils.ImageUtil

class TrendingAdapter(private val onClickItem: (Trending) -> Unit) : RecyclerView.Adapter<TrendingAdapter.Holder>() {

    private val listTrending = mutableListOf<Trending>()

    fun setData(list: List<Trending>) {
        listTrending.clear()
        listTrending.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_trending, parent, false)
        return Holder(v)
    }

    override fun getItemCount(): Int = listTrending.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bindItem(listTrending[position], onClickItem)
    }

    inner class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindItem(trending: Trending, onClickItem: (Trending) -> Unit) {
            // A null img loads nothing and clears the recycled view's image.
            trending.img?.let {
                // Everything from the first "&quality" onward is cut off: "x.jpg?w=2&quality=80"
                // loads "x.jpg?w=2", and a URL without that text loads as is.
                ImageUtil.fromUrl(containerView.context, it.split("&quality")[0], containerView.findViewById(R.id.iv_komik_trending))
            } ?: containerView.findViewById<ImageView>(R.id.iv_komik_trending).setImageDrawable(null)

            // Cleared first so a recycled row does not keep the flag from its previous entry.
            containerView.findViewById<AppCompatImageView>(R.id.iv_flags).setImageDrawable(null)
            trending.type?.let {
                // Matching ignores case. A null or unknown type leaves the flag empty.
                when (it.lowercase(Locale.getDefault())) {
                    "manga" -> containerView.findViewById<AppCompatImageView>(R.id.iv_flags).setImageResource(R.drawable.ic_flag_japan)
                    "manhwa" -> containerView.findViewById<AppCompatImageView>(R.id.iv_flags).setImageResource(R.drawable.ic_flag_south_korea)
                    "manhua" -> containerView.findViewById<AppCompatImageView>(R.id.iv_flags).setImageResource(R.drawable.ic_flag_china)
                }
            }

            // String templates print a null field as the word null, unlike chapter_text, which
            // falls back to an empty string.
            containerView.findViewById<AppCompatTextView>(R.id.tv_trending_rate).text = " ✰ ${trending.rank} "
            // Every "chapter", in any case, is removed and the rest is trimmed: name "Foo" with
            // "Chapter 12" shows "Foo 12", while a null chapter_text leaves "Foo " with a trailing
            // space.
            containerView.findViewById<AppCompatTextView>(R.id.tv_trending_name).text = "${trending.name} ${trending.chapter_text?.replace("chapter", "", true)?.trim() ?: ""}"
            containerView.findViewById<AppCompatTextView>(R.id.tv_trending_upd).text = "${trending.view} · ${trending.time}"

            containerView.setOnClickListener {
                onClickItem.invoke(trending)
            }
        }
    }
}
