/*
 * Lists the series saved in a playlist as rows with a cover, name, type text and country flag, and
 * passes row taps and popup-menu choices to the three callbacks given at construction. setData
 * replaces the list and redraws every row. hostImage and setDayNight trigger no redraw, so they
 * only affect rows bound after they change. getData hands back the adapter's own list. The first
 * row gets extra top margin and the last row gets extra bottom margin.
 */
package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_playlist_chapter.*
import org.selsaro.appv4.R
import org.selsaro.appv4.database.playlist.PlaylistData
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.Utility
import java.util.Locale

class PlaylistSeriesAdapter(
    private val onClickItem: (PlaylistData) -> Unit,
    private val onDeletePlaylist: (PlaylistData) -> Unit,
    private val onSharePlaylist: (PlaylistData) -> Unit
) : RecyclerView.Adapter<PlaylistSeriesAdapter.Holder>() {

    /**
     * Picks the name colour for rows whose seek is not positive: white_light when true and
     * grey_dark when false.
     */
    private var isDayNight: Boolean = false
    /**
     * When this is neither null nor empty, each cover URL has its host swapped for this value
     * before loading.
     */
    var hostImage: String? = null

    private val listPlaylistData: MutableList<PlaylistData> = mutableListOf()

    fun setData(
        list: List<PlaylistData>
    ) {
        listPlaylistData.clear()
        listPlaylistData.addAll(list)
        notifyDataSetChanged()
    }

    fun getData(): MutableList<PlaylistData> = listPlaylistData

    fun setDayNight(isNight: Boolean) {
        isDayNight = isNight
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_playlist_chapter, parent, false)
        )
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Margins are set on every bind, including the zero case, so a recycled view does not keep
        // a margin from an earlier position. With one item, position 0 is also the last, and
        // because the first branch wins it gets only the top margin.
        if (position == 0) {
            Utility.setMargins(holder.containerView, 0, Utility.dpToPx(6, holder.containerView.context), 0 , 0)
        } else if (position == listPlaylistData.size-1) {
            Utility.setMargins(holder.containerView, 0, 0, 0 , Utility.dpToPx(6, holder.containerView.context))
        } else {
            Utility.setMargins(holder.containerView, 0, 0, 0 , 0)
        }
        holder.bindItem(listPlaylistData[position])
    }

    override fun getItemCount(): Int = listPlaylistData.size

    inner class Holder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bindItem(playlistData: PlaylistData) {

            ImageUtil.fromUrlForLocal(
                containerView.context.applicationContext,
                if (hostImage.isNullOrEmpty()) {
                    // A null image path is passed to the loader as an empty string.
                    playlistData.img ?: ""
                } else {
                    Utility.replaceHost(playlistData.img ?: "", hostImage ?: "")
                },
                iv_cover
            )

            tv_name.text = playlistData.name

            // A positive seek gets the primary colour, while a null seek is treated as 0.
            if ((playlistData.seek ?: 0) > 0) {
                tv_name.setTextColor(
                    ContextCompat.getColor(
                        containerView.context,
                        R.color.colorPrimary
                    )
                )
            } else {
                tv_name.setTextColor(
                    ContextCompat.getColor(
                        containerView.context,
                        if (isDayNight) R.color.white_light else R.color.grey_dark
                    )
                )
            }

            // A null tipeGenre leaves the flag empty. Any type containing neither manga nor manhua
            // gets the South Korea flag.
            iv_flags.setImageDrawable(null)
            // Matching is done on the lower-cased type, so "Manga" still gives the Japan flag.
            // "manga" is tested before "manhua", so a type containing both words gets the Japan
            // flag.
            playlistData.tipeGenre?.toLowerCase(Locale.getDefault())?.let { tipe ->
                if (tipe.contains("manga")) {
                    iv_flags.setImageResource(R.drawable.ic_flag_japan)
                } else if (tipe.contains("manhua")) {
                    iv_flags.setImageResource(R.drawable.ic_flag_china)
                } else {
                    iv_flags.setImageResource(R.drawable.ic_flag_south_korea)
                }
            }

            tv_tipe_genre.text = playlistData.tipeGenre

            // A fresh menu is built on each tap. Ids 1 and 2 are matched below, and the first
            // item's label includes the playlist title.
            iv_options.setOnClickListener {
                val popup = PopupMenu(containerView.context, it)
                popup.menu.add(0, 1, 1, "Hapus dari ${playlistData.playlistTitle}")
                popup.menu.add(0, 2, 2, "Bagikan")
                // Returning true marks the choice as handled, and any other id falls through to
                // false.
                popup.setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        1 -> {
                            onDeletePlaylist.invoke(
                                playlistData
                            )
                            return@setOnMenuItemClickListener true
                        }
                        2 -> {
                            onSharePlaylist.invoke(
                                playlistData
                            )
                            return@setOnMenuItemClickListener true
                        }
                        else -> return@setOnMenuItemClickListener false
                    }
                }
                popup.show()
            }

            // Click listeners are reassigned on every bind, so a recycled row always reports the
            // item it currently shows.
            containerView.setOnClickListener {
                onClickItem.invoke(
                    playlistData
                )
            }

        }

    }


}
