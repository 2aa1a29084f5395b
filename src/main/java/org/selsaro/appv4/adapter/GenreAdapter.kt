/*
 * Shows genres as plain text labels built from item_genre. setData replaces the whole list and
 * rebinds every row. Each holder writes only the genre's text and sets no click handling.
 */
package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_genre.view.*

import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.Genre

class GenreAdapter : RecyclerView.Adapter<GenreAdapter.Holder>() {
    private val genreList = mutableListOf<Genre>()

    /**
     * The elements are copied into the adapter's own list, so later changes to the caller's list
     * are not seen until setData runs again.
     */
    fun setData(list: List<Genre>) {
        genreList.clear()
        genreList.addAll(list)
        notifyDataSetChanged()
    }

    inner class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {
        fun bindItem(genre: Genre) {
            containerView.tv_komik_genre.text = genre.text
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_genre, parent, false)
        return Holder(view)
    }

    override fun getItemCount() = genreList.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bindItem(genreList[position])
    }
}
