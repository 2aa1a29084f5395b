/*
 * Adapter that shows the user's favorite comics either as a one-column list or as a three-column
 * grid, with selection checkmarks and "Up" badges. Callers pass FavoritData through setData,
 * setDataAZ or setDataZA, which sort it into favoritList. The setUpcomics variants replace
 * upcomicDataMap and then re-sort the current favoritList through the matching setData call. The
 * view type is read from the attached RecyclerView's GridLayoutManager span count, and
 * changeViewType changes that span and rebinds every row. A tracker must be assigned before rows
 * are bound, and each holder's getItemDetails gives the selection library a position and a row-id
 * key.
 */
package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import kotlinx.android.extensions.LayoutContainer

import org.selsaro.appv4.R
import org.selsaro.appv4.database.favorit.FavoritData
import org.selsaro.appv4.ui.rakbuku.favorit.UpcomicData
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.Utility

/**
 * Selection keys are the favorites' row ids from getItemId, so a selected key keeps naming the
 * same FavoritData when the list is re-sorted.
 */
class FavoritAdapter(val onItemClick: (String) ->
Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        // Stable ids let RecyclerView tie each holder to a favorite's row id across
        // notifyDataSetChanged, and the selection keys rely on these ids.
        setHasStableIds(true)
    }

    /**
     * When not null or empty, both holders pass every image URL through Utility.replaceHost with
     * this host; otherwise the stored img URL is used unchanged.
     */
    var hostImage: String? = null

    /**
     * onBindViewHolder returns early while this is null, so rows are bound only after a tracker is
     * assigned.
     */
    var tracker: SelectionTracker<Long>? = null

    /**
     * Ordinals are the view-type ints: GRID is 0 and LIST is 1.
     */
    enum class ViewType {
        GRID, LIST
    }

    /**
     * Set in onAttachedToRecyclerView. While it is null, changeViewType does nothing and
     * getItemViewType falls back to GRID.
     */
    private var mRecyclerView: RecyclerView? = null
    private val favoritList = mutableListOf<FavoritData>()
    /**
     * Keyed by idseries. Because associateBy keeps the last entry for each key, duplicate idseries
     * in an input list keep only the last one.
     */
    private val upcomicDataMap = mutableMapOf<Int, UpcomicData>()

    /**
     * Fungsi untuk mengupdate data, diurutkan dari upcomic terbaru (yang tanpa upcomic di akhir)
     */
    fun setData(list: List<FavoritData>){
        // Ranks series by upcomic timestamp, newest first. For example, A (ts 30), B (ts 10) and C
        // (ts 20) give A→0, C→1 and B→2.
        val upcomicSortMap = upcomicDataMap.values
            .toList()
            .sortedByDescending { it.timestamp }
            .withIndex()
            .associateBy({ it.value.idseries }) { it.index }

        // nullsLast puts favorites with no upcomic after the ranked ones, and the stable sort
        // keeps their incoming order. With the ranks above, [B, X, A] becomes [A, B, X].
        val sortedList = list.sortedWith(compareBy(nullsLast()) { upcomicSortMap[it.idseries] })
        // setUpcomics passes favoritList itself as the list. sortedList is a new list built before
        // this clear, so no items are lost.
        favoritList.clear()
        favoritList.addAll(sortedList)
        notifyDataSetChanged()
    }

    /**
     * Fungsi untuk mengupdate data dengan sorting a-Z
     */
    fun setDataAZ(list: List<FavoritData>) {
        // Names are compared lowercased and trimmed, so leading spaces and case are ignored. Null
        // names sort first here and last in setDataZA.
        val sortedList = list.sortedBy { it.name?.lowercase(Locale.getDefault())?.trim() }
        favoritList.clear()
        favoritList.addAll(sortedList)
        notifyDataSetChanged()
    }

    /**
     * Fungsi untuk mengupdate data dengan sorting Z-a
     */
    fun setDataZA(list: List<FavoritData>) {
        val sortedList = list.sortedByDescending{ it.name?.lowercase(Locale.getDefault())?.trim() }
        favoritList.clear()
        favoritList.addAll(sortedList)
        notifyDataSetChanged()
    }

    /**
     * Fungsi untuk mengupdate data upcomic dan mengurutkan ulang
     */
    fun setUpcomics(list: List<UpcomicData>) {
        // Replaces all upcomic data, then re-sorts the current favorites by upcomic recency.
        upcomicDataMap.clear()
        upcomicDataMap.putAll(list.associateBy { it.idseries })
        setData(favoritList)
    }

    /**
     * Fungsi untuk mengupdate data upcomic (A-Z)
     */
    fun setUpcomicsAZ(list: List<UpcomicData>) {
        // The order here is by name only; the map is still used for the "Up" badges during
        // binding.
        upcomicDataMap.clear()
        upcomicDataMap.putAll(list.associateBy { it.idseries })
        setDataAZ(favoritList)
    }

    /**
     * Fungsi untuk mengupdate data upcomic (Z-a)
     */
    fun setUpcomicsZA(list: List<UpcomicData>) {
        upcomicDataMap.clear()
        upcomicDataMap.putAll(list.associateBy { it.idseries })
        setDataZA(favoritList)
    }

    /**
     * Returns the live backing list, so changes made through it do not notify the RecyclerView.
     */
    fun getData(): MutableList<FavoritData> = favoritList

    /**
     * Fungsi untuk mengubah item view type (grid / list)
     */
    fun changeViewType(spanCount: Int) {
        // Does nothing until the adapter is attached.
        val recyclerView = mRecyclerView ?: return
        val recyclerViewLayoutManager =
            recyclerView.layoutManager as? androidx.recyclerview.widget.GridLayoutManager
        // Any value other than 1 selects three columns; for example, 2 also gives 3. If the layout
        // manager is not a GridLayoutManager, the span is left unchanged but the rows are still
        // rebound.
        if (spanCount == 1) { //ChangeList/Grid View
            recyclerViewLayoutManager?.spanCount = 1
            // A full rebind makes RecyclerView ask getItemViewType again, so holders switch to the
            // matching layout.
            notifyDataSetChanged()
        } else {
            recyclerViewLayoutManager?.spanCount = 3 //3 Grid
            notifyDataSetChanged()
        }
    }

    /**
     * Return nilai Enum ViewType
     */
    override fun getItemViewType(position: Int): Int {
        // Follows the live span count: 3 gives GRID and 1 gives LIST. Any other span, a non-grid
        // layout manager or no attached RecyclerView gives GRID.
        return when (
            (mRecyclerView?.layoutManager as? androidx.recyclerview.widget.GridLayoutManager)
                ?.spanCount
        ) {
            3 -> ViewType.GRID.ordinal
            1 -> ViewType.LIST.ordinal
            else ->  ViewType.GRID.ordinal
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    /**
     * Menginflate layout berdasarkan ViewType Enum
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Only the LIST ordinal inflates the list layout; every other view type gets the grid
        // layout.
        return if (viewType == ViewType.LIST.ordinal) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_komik_favorit, parent, false)
            ListHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_komik_favorit_grid, parent, false)
            GridHolder(view)
        }
    }

    /**
     * Return total data
     */
    override fun getItemCount(): Int {
        return favoritList.size
    }

    /**
     * Melakukan bind dan set margin berdasarkan posisi
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Without a tracker the holder is left as it is.
        val currentTracker = tracker ?: return

        // The row id from getItemId is the selection key.
        val isSelected = currentTracker.isSelected(getItemId(position))

        if (holder is ListHolder) {
            // The first row gets a 6sdp top margin and the last a 6sdp bottom margin. With a
            // single item, position 0 matches the first branch only, so that row gets just the top
            // margin.
            when (position) {
                0 -> {
                    //Menambahkan margin di posisi pertama
                    Utility.setMargins(
                        holder.containerView,
                        0,
                        Utility.dimenPx(
                            holder.containerView,
                            R.dimen._6sdp
                        ),
                        0,
                        0
                    )
                }
                favoritList.size - 1 -> {
                    //Menambahkan margin di posisi terakhir
                    Utility.setMargins(
                        holder.containerView,
                        0,
                        0,
                        0,
                        Utility.dimenPx(
                            holder.containerView,
                            R.dimen._6sdp
                        )
                    )
                }
                else -> {
                    // Recycled holders may still carry a first- or last-row margin, so middle rows
                    // reset all four margins to zero.
                    Utility.setMargins(holder.containerView, 0, 0, 0, 0)
                }
            }
            holder.bindItem(favoritList[position], onItemClick, isSelected)
        } else if (holder is GridHolder) {
            // The column is position % 3, which matches the three-column span. Column 0 has a 6sdp
            // left margin, column 2 has a 6sdp right margin, and inner sides have 2sdp; every cell
            // has 8sdp top and 2sdp bottom. For example, position 7 gives 1, a middle cell.
            when (position % 3) {
                0 -> {
                    //Menambahkan margin di kolom pertama
                    Utility.setMargins(
                        holder.containerView,
                        Utility.dimenPx(
                            holder.containerView,
                            R.dimen._6sdp
                        ),
                        Utility.dimenPx(
                            holder.containerView,
                            R.dimen._8sdp
                        ),
                        Utility.dimenPx(
                            holder.containerView,
                            R.dimen._2sdp
                        ),
                        Utility.dimenPx(
                            holder.containerView,
                            R.dimen._2sdp
                        )
                    )
                }
                2 -> {
                    //Menambahkan margin di kolom terakhir
                    Utility.setMargins(
                        holder.containerView,
                        Utility.dimenPx(
                            holder.containerView,
                            R.dimen._2sdp
                        ),
                        Utility.dimenPx(
                            holder.containerView,
                            R.dimen._8sdp
                        ),
                        Utility.dimenPx(
                            holder.containerView,
                            R.dimen._6sdp
                        ),
                        Utility.dimenPx(
                            holder.containerView,
                            R.dimen._2sdp
                        )
                    )
                }
                else -> {
                    Utility.setMargins(
                        holder.containerView,
                        Utility.dimenPx(
                            holder.containerView,
                            R.dimen._2sdp
                        ),
                        Utility.dimenPx(
                            holder.containerView,
                            R.dimen._8sdp
                        ),
                        Utility.dimenPx(
                            holder.containerView,
                            R.dimen._2sdp
                        ),
                        Utility.dimenPx(
                            holder.containerView,
                            R.dimen._2sdp
                        )
                    )
                }
            }
            holder.bindItem(favoritList[position], onItemClick, isSelected)
        }
    }

    /**
     * The id is the favorite's row id, so it follows the item when the list is re-sorted.
     */
    override fun getItemId(position: Int): Long = favoritList[position].id?.toLong() ?: RecyclerView.NO_ID

    /**
     * Inner class so binding can read the adapter's hostImage and upcomicDataMap.
     */
    inner class ListHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * Fungsi untuk bind data
         */
        fun bindItem(
            favoritData: FavoritData,
            onItemClick: (String) -> Unit,
            isSelected: Boolean
        ) {
            val context = containerView.context.applicationContext

            // The image URL is the stored img, with its host swapped when hostImage is set. A null
            // img becomes an empty string.
            val loadUrlImage = if (hostImage.isNullOrEmpty()) {
                favoritData.img.orEmpty()
            } else {
                Utility.replaceHost(
                    favoritData.img.orEmpty(),
                    hostImage.orEmpty()
                )
            }

            ImageUtil.fromUrlForLocal(
                context,
                loadUrlImage,
                containerView.findViewById(R.id.iv_komik)
            )

            containerView.findViewById<androidx.appcompat.widget.AppCompatTextView>(
                R.id.tv_name
            ).text = favoritData.name

            containerView.findViewById<androidx.appcompat.widget.AppCompatTextView>(
                R.id.tv_tipe_genre
            ).text = favoritData.tipeGenre

            // The flag is cleared first because holders are reused; if tipeGenre is null, the flag
            // stays empty.
            containerView.findViewById<androidx.appcompat.widget.AppCompatImageView>(
                R.id.iv_flags
            ).setImageDrawable(null)
            favoritData.tipeGenre?.let { tipeGenre ->
                val lowerCaseUp = tipeGenre.lowercase(Locale.getDefault())
                // "manga" is checked before "manhua". Any other non-null genre text, including
                // text with neither word, gets the South Korea flag.
                if (lowerCaseUp.contains("manga")) {
                    containerView.findViewById<androidx.appcompat.widget.AppCompatImageView>(
                        R.id.iv_flags
                    ).setImageResource(R.drawable.ic_flag_japan)
                } else if (lowerCaseUp.contains("manhua")) {
                    containerView.findViewById<androidx.appcompat.widget.AppCompatImageView>(
                        R.id.iv_flags
                    ).setImageResource(R.drawable.ic_flag_china)
                } else {
                    containerView.findViewById<androidx.appcompat.widget.AppCompatImageView>(
                        R.id.iv_flags
                    ).setImageResource(R.drawable.ic_flag_south_korea)
                }
            }

            // A null link is passed to onItemClick as an empty string.
            containerView.setOnClickListener {
                onItemClick(favoritData.link ?: "")
            }

            // The activated state of the checkmark view reflects whether this row's id is selected
            // in the tracker.
            containerView.findViewById<View>(R.id.checkmark).isActivated = isSelected

            val upIdSeries = favoritData.idseries
            val upcomic = upcomicDataMap[upIdSeries]

            // Shows the upcomic total followed by " Up", for example total 5 gives "5 Up". The
            // badge is hidden when the series has no entry, so a reused row does not keep an
            // earlier badge.
            if (upcomic != null) {
                containerView.findViewById<TextView>(R.id.tv_up).text = "${upcomic.total} Up"
                containerView.findViewById<TextView>(R.id.tv_up).visibility = View.VISIBLE
            } else {
                containerView.findViewById<TextView>(R.id.tv_up).visibility = View.GONE
            }
        }

        /**
         * Gives the selection library the holder's absoluteAdapterPosition and its itemId. The id
         * is RecyclerView.NO_ID when the favorite's id is null.
         */
        fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> =
            object : ItemDetailsLookup.ItemDetails<Long>() {
                override fun getPosition(): Int = absoluteAdapterPosition
                // The key is itemId, the favorite's row id.
                override fun getSelectionKey(): Long? = itemId
            }
    }

    /**
     * Same binding flow as ListHolder but with the grid view ids and without the genre text or
     * flag.
     */
    inner class GridHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * Fungsi untuk bind data
         */
        fun bindItem(
            favoritData: FavoritData,
            onItemClick: (String) -> Unit,
            isSelected: Boolean
        ) {
            val context = containerView.context.applicationContext

            // Same host replacement as in ListHolder.
            val loadUrlImage = if (hostImage.isNullOrEmpty()) {
                favoritData.img.orEmpty()
            } else {
                Utility.replaceHost(
                    favoritData.img.orEmpty(),
                    hostImage.orEmpty()
                )
            }

            ImageUtil.fromUrlForLocal(
                context,
                loadUrlImage,
                containerView.findViewById(R.id.iv_komik_grid)
            )

            containerView.findViewById<androidx.appcompat.widget.AppCompatTextView>(
                R.id.tv_name_grid
            ).text = favoritData.name

            // A null link is passed to onItemClick as an empty string.
            containerView.setOnClickListener {
                onItemClick(favoritData.link ?: "")
            }

            // The activated state of the grid checkmark reflects the selection computed in
            // onBindViewHolder.
            containerView.findViewById<View>(R.id.checkmark_grid).isActivated = isSelected

            val upIdSeries = favoritData.idseries
            val upcomic = upcomicDataMap[upIdSeries]

            // The grid badge shows the same "total Up" text and is hidden when the series has no
            // upcomic entry.
            if (upcomic != null) {
                containerView.findViewById<TextView>(R.id.tv_up_grid).text =
                    "${upcomic.total} Up"
                containerView.findViewById<TextView>(R.id.tv_up_grid).visibility = View.VISIBLE
            } else {
                containerView.findViewById<TextView>(R.id.tv_up_grid).visibility = View.GONE
            }
        }

        /**
         * Same position and key pair as ListHolder.getItemDetails, so selection works in both
         * layouts.
         */
        fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> =
            object : ItemDetailsLookup.ItemDetails<Long>() {
                override fun getPosition(): Int = absoluteAdapterPosition
                // The key is itemId, the favorite's row id.
                override fun getSelectionKey(): Long? = itemId
            }
    }
}
