/*
 * Shows playlist titles as checkboxes and writes each toggle straight back into the PlaylistCheck
 * it was bound from, so the caller reads the choices from the same objects afterwards. setData
 * replaces the whole list and redraws every row. getData returns the adapter's own list rather
 * than a copy, so changes made through it reach the adapter.
 */
package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_playlist_check.*
import org.selsaro.appv4.R
import org.selsaro.appv4.database.playlist.PlaylistCheck

class PlaylistCheckAdapter : RecyclerView.Adapter<PlaylistCheckAdapter.Holder>() {

    private val listPlaylistTitle: MutableList<PlaylistCheck> = mutableListOf()

    fun setData(
        list: List<PlaylistCheck>
    ) {
        listPlaylistTitle.clear()
        listPlaylistTitle.addAll(list)
        notifyDataSetChanged()
    }

    fun getData(): MutableList<PlaylistCheck> = listPlaylistTitle

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_playlist_check, parent, false)
        )
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bindItem(listPlaylistTitle[position])
    }

    override fun getItemCount(): Int = listPlaylistTitle.size

    inner class Holder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bindItem(playlistCheck: PlaylistCheck) {

            checkbox_title.text = playlistCheck.title

            // The listener is removed first because a recycled holder still carries the previous
            // item's listener, and setting isChecked would otherwise write into that old item.
            checkbox_title.setOnCheckedChangeListener(null)
            // A null value counts as unchecked; any positive value, for example 2, counts as
            // checked.
            checkbox_title.isChecked = (playlistCheck.checked ?: 0) > 0

            checkbox_title.setOnCheckedChangeListener { _, isChecked ->
                playlistCheck.checked = if (isChecked) 1 else 0
            }

            // Tapping anywhere on the row flips the checkbox, which fires the listener above and
            // updates checked.
            containerView.setOnClickListener {
                checkbox_title.isChecked = !checkbox_title.isChecked
            }

        }

    }


}
