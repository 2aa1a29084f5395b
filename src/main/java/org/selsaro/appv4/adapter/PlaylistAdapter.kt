/*
 * Lists playlist titles in a RecyclerView, keeping pinned titles at the top. The pinned-title list
 * is state shared by all methods. setData orders rows by it, so it should be filled through
 * setPinnedTitle first. Each row reads it for its pin icon and its menu. The row menu never
 * reorders anything: it only reports through the callbacks. addPinToTitle and removePinFromTitle
 * move rows and keep both lists in step.
 */
package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_playlist.view.*

import org.selsaro.appv4.R
import org.selsaro.appv4.database.playlist.PlaylistTitle
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.Utility

class PlaylistAdapter(val onClickItem : (PlaylistTitle) -> Unit, val onDeletePlaylist : (PlaylistTitle) -> Unit, val onSharePlaylist : (PlaylistTitle) -> Unit, val onPinPlaylist : (PlaylistTitle, Boolean, Int) -> Unit) : RecyclerView.Adapter<PlaylistAdapter.Holder>() {
    private val listPlaylistTitle = mutableListOf<PlaylistTitle>()
    val listPinnedTitle = mutableListOf<String>()
    var hostImage : String? = null
    private var isDayNight = false

    // Pinned titles come first, in pin order, followed by the rest
    fun setData(data : List<PlaylistTitle>){
        listPlaylistTitle.clear()
        // Pinned titles missing from data are dropped. find keeps only the first row with a title,
        // while the filter below excludes all of them. Example: pins [B], data [A,B,C] gives
        // [B,A,C].
        val mapPin = listPinnedTitle.mapNotNull { title -> data.find { it.title == title } }
        val mapUnPin = data.filter { !listPinnedTitle.contains(it.title) }
        listPlaylistTitle.addAll(mapPin)
        listPlaylistTitle.addAll(mapUnPin)
        notifyDataSetChanged()
    }

    /**
     * Returns the adapter's own mutable list rather than a copy, so callers' changes affect
     * ordering and pin icons directly.
     */
    val pinnedTitleData get() = listPinnedTitle

    /**
     * Sends no notification; rows keep their order and pin icons until setData or a rebind.
     */
    fun setPinnedTitle(data : List<String>){
        listPinnedTitle.clear()
        listPinnedTitle.addAll(data)
    }

    /**
     * Only rows bound after this call pick up the new read-portion color; nothing is refreshed
     * here.
     */
    fun setDayNight(isNight : Boolean) {
        isDayNight = isNight
    }

    /**
     * A negative index, such as a holder with no position, is ignored. A null title is stored in
     * the pins as an empty string.
     */
    fun addPinToTitle(index: Int, playlistTitle : PlaylistTitle) {
        if(index >= 0) {
            listPinnedTitle.removeAll { it == playlistTitle.title}
            listPinnedTitle.add(0, playlistTitle.title.orEmpty())
            notifyItemChanged(index)
            // The row moves to the front of the list and is announced as a move, so the view
            // animates it instead of rebuilding everything.
            listPlaylistTitle.removeAll { it.title == playlistTitle.title}
            listPlaylistTitle.add(0, playlistTitle)
            notifyItemMoved(index, 0)
        }
    }

    fun removePinFromTitle(index: Int, playlistTitle : PlaylistTitle) {
        if(index >= 0) {
            listPinnedTitle.removeAll { it == playlistTitle.title }
            notifyItemChanged(index)
            listPlaylistTitle.removeAll { it.title == playlistTitle.title }
            // The unpinned title goes to the start of the unpinned section
            val unPinned = listPlaylistTitle.indexOfFirst { !listPinnedTitle.contains(it.title) }
            if(unPinned >= 0) {
                listPlaylistTitle.add(unPinned, playlistTitle)
            } else {
                listPlaylistTitle.add(listPlaylistTitle.size, playlistTitle)
            }
            if(unPinned >= 0) {
                notifyItemMoved(index, unPinned)
            } else {
                notifyItemMoved(index, listPlaylistTitle.size - 1)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bindItem(listPlaylistTitle[position])
    }

    override fun getItemCount(): Int = listPlaylistTitle.size

    inner class Holder(override val containerView : View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindItem(playlistTitle: PlaylistTitle) {
            // When hostImage is set, the cover URL's host is swapped for it; otherwise the stored
            // URL is used as is.
            val url = if(hostImage.isNullOrEmpty()) playlistTitle.img.orEmpty()
            else Utility.replaceHost(playlistTitle.img.orEmpty(), hostImage.orEmpty())

            val img = containerView.iv_cover
            ImageUtil.fromUrlForLocal( containerView.context.applicationContext, url, img)
            // One portion is drawn per chapter, and a null chapter count draws none.
            containerView.csv_cover.setPortionsCount(playlistTitle.totalChapter ?: 0)
            val colorStatusRead = if(isDayNight) R.color.white_med_alternate else R.color.white_med_light
            // The first totalSeek portions are painted as read, at most one per portion; a null count paints none.
            for(index in 0 until minOf(playlistTitle.totalSeek ?: 0, playlistTitle.totalChapter ?: 0)) {
                containerView.csv_cover.setPortionColorForIndex(index, ContextCompat.getColor(containerView.context, colorStatusRead))
            }
            containerView.tv_title.text = playlistTitle.title
            containerView.tv_describe.text = "${playlistTitle.totalName} series · ${playlistTitle.totalChapter} chapter"
            containerView.iv_pin.visibility = if(listPinnedTitle.contains(playlistTitle.title)) View.VISIBLE else View.GONE
            containerView.iv_options.setOnClickListener {
                val popupMenu = PopupMenu(containerView.context, it)
                popupMenu.inflate(R.menu.playlist)
                if(!listPinnedTitle.contains(playlistTitle.title)) {
                    // Pinning is offered only while at most three titles are already pinned. A
                    // pinned title can always be unpinned.
                    if (listPinnedTitle.size <= 3) {
                        popupMenu.menu.findItem(R.id.pin_playlist).isVisible = true
                        popupMenu.menu.findItem(R.id.pin_playlist).title = "Pasang pin"
                    } else {
                        popupMenu.menu.findItem(R.id.pin_playlist).isVisible = false
                    }
                } else {
                    popupMenu.menu.findItem(R.id.pin_playlist).isVisible = true
                    popupMenu.menu.findItem(R.id.pin_playlist).title = "Lepaskan pin"
                }
                popupMenu.setOnMenuItemClickListener { item ->
                    when(item.itemId) {
                        R.id.delete_playlist -> {
                            // The pin is removed here before the host is told. The row itself
                            // stays in the list until the host updates the data.
                            listPinnedTitle.removeAll { it == playlistTitle.title }
                            onDeletePlaylist(playlistTitle)
                            true
                        }
                        R.id.pin_playlist -> {
                            if(!listPinnedTitle.contains(playlistTitle.title)){
                                // The flag tells the host whether the title is currently pinned.
                                // The position may be negative, which addPinToTitle and
                                // removePinFromTitle ignore.
                                onPinPlaylist(playlistTitle, false, absoluteAdapterPosition)
                            } else {
                                onPinPlaylist(playlistTitle, true, absoluteAdapterPosition)
                            }
                            true
                        }
                        R.id.share_playlist -> {
                            onSharePlaylist(playlistTitle)
                            true
                        }
                        else -> {
                            false
                        }
                    }
                }
                popupMenu.show()
            }
            containerView.setOnClickListener {
                onClickItem(playlistTitle)
            }
        }
    }

}
