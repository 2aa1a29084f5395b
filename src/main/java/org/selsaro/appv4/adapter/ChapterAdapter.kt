/*
 * Feeds a RecyclerView of chapter rows, each inflated from item_chapter and filled in by
 * Holder.bindItem. setData replaces the chapter list and addAllData appends to it. Two side maps
 * decorate the rows: read marks keyed by adapter position, and download states keyed by
 * chapter.judul. Each map is replaced wholesale by its setter, which redraws every row. Taps go
 * out through the ChapterCallback given to setChapterCallback, and with none set they do nothing.
 * setChapterRead and setDayNight only store values that later binds or taps read.
 */
package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.Chapter
import org.selsaro.appv4.database.model.ChapterRead
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity

class ChapterAdapter :
    RecyclerView.Adapter<ChapterAdapter.Holder>() {
    private val listChapter = mutableListOf<Chapter>()
    /**
     * Keys are row positions, not chapter identities, so the map must be built against the current
     * order of listChapter; a mark at key 3 decorates whatever chapter sits at row 3.
     */
    private val listPositionMarked = mutableMapOf<Int, ChapterRead>()
    /**
     * Each chapter.judul has one of three states: true, false or no entry, and bindItem shows a
     * different icon for each.
     */
    private val mapChapterTextDownloaded = mutableMapOf<String, Boolean>()
    private var chapterRead: String? = null
    private var isDayNight: Boolean = false
    /**
     * Only addAllData reads this, to post its change onto the UI thread.
     */
    var activity: DetailKomikActivity? = null
    private var chapterCallback: ChapterCallback? = null

    interface ChapterCallback {
        /**
         * The position argument carries the saved page position of the tapped row (0 when
         * unmarked), not its adapter index.
         */
        fun onItemClick(chapter:Chapter,position: Int, chapterRead: String?)
        fun onOptionsClick(chapter: Chapter,marked:Boolean)
        fun openUnduhanChooser(chapter: Chapter)
    }

    fun setChapterCallback(callback: ChapterCallback) {
        this.chapterCallback = callback
    }

    fun setData(list: List<Chapter>){
        listChapter.clear()
        listChapter.addAll(list)
        notifyDataSetChanged()
    }

    fun addAllData(list: MutableList<Chapter>){
        activity?.runOnUiThread(object :Runnable{
            override fun run() {
                // The rows change on the UI thread, with the notify, as the list may be laid out.
                listChapter.addAll(list)
                // The start index is computed after addAll. For example, 20 existing rows plus 5
                // new ones gives size 25, so the insert starts at 20 with count 5. If activity is
                // null, nothing is added.
                notifyItemRangeInserted(listChapter.size - list.size,list.size)
            }

        })
    }

    /**
     * Returns the live backing list, so a caller sees later setData and addAllData changes through
     * it.
     */
    fun getData():List<Chapter>{
        return listChapter
    }

    fun setMarked(list: MutableMap<Int,ChapterRead>){
        listPositionMarked.clear()
        listPositionMarked.putAll(list)
        notifyDataSetChanged()
    }

    /**
     * Edits made through the returned map skip the notify calls, so rows stay stale until they are
     * bound again.
     */
    fun getMarked(): MutableMap<Int, ChapterRead> {
        return listPositionMarked
    }

    fun setMarkedDownload(map: MutableMap<String, Boolean>) {
        mapChapterTextDownloaded.clear()
        mapChapterTextDownloaded.putAll(map)
        notifyDataSetChanged()
    }

    fun getMarkedDownload(): MutableList<Boolean> {
        // Drops the keys and keeps the values in the map's insertion order; for example {A=true,
        // B=false} gives [true, false].
        return mapChapterTextDownloaded.toList().map { it.second }.toMutableList()
    }

    fun setChapterRead(penanda: String?) {
        // Only stored; the value is read when a row is tapped and handed to onItemClick, so no
        // redraw is needed.
        this.chapterRead = penanda
    }

    fun setDayNight(value: Boolean) {
        // Nothing is notified here; the unmarked title colour changes only as rows are bound
        // again.
        this.isDayNight = value
    }

    inner class Holder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindItem(chapter: Chapter,position: Int){
            containerView.findViewById<TextView>(R.id.tv_chapter_judul).text = chapter.judul.toString()
            // For a marked row with pagePosition 4 and pageCount 12 the text reads "gambar 5 dari
            // 12". Unmarked rows fall back to 0 and still get text, but the branch below hides
            // tv_read.
            if ((listPositionMarked[position]?.pagePosition ?: 0) + 1 >= 0){
                containerView.findViewById<TextView>(R.id.tv_read).text = "gambar ${(listPositionMarked[position]?.pagePosition ?: 0) + 1} dari ${listPositionMarked[position]?.pageCount ?: 0}"
            } else {
                containerView.findViewById<TextView>(R.id.tv_read).text = ""
            }

            if (listPositionMarked[position] != null){
                containerView.findViewById<TextView>(R.id.tv_chapter_judul).setTextColor(ContextCompat.getColor(containerView.context.applicationContext,R.color.colorPrimary))
                containerView.findViewById<TextView>(R.id.tv_read).visibility = View.VISIBLE
                containerView.findViewById<ImageView>(R.id.iv_read).visibility = View.VISIBLE
                // Listeners are set again on every bind because holders are recycled; the flag
                // sent to onOptionsClick matches the branch that drew the row.
                containerView.findViewById<AppCompatImageView>(R.id.iv_options).setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        chapterCallback?.onOptionsClick(chapter,true)
                    }
                })
            } else {
                containerView.findViewById<TextView>(R.id.tv_chapter_judul).setTextColor(ContextCompat.getColor(containerView.context.applicationContext,if(isDayNight)R.color.white_light else R.color.grey_dark))
                containerView.findViewById<TextView>(R.id.tv_read).visibility = View.GONE
                containerView.findViewById<ImageView>(R.id.iv_read).visibility = View.GONE
                containerView.findViewById<AppCompatImageView>(R.id.iv_options).setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        chapterCallback?.onOptionsClick(chapter,false)
                    }
                })
            }
            // The trailing space is part of the shown text.
            containerView.findViewById<TextView>(R.id.tv_tanggal).text = "${chapter.tanggal} "

            containerView.findViewById<RelativeLayout>(R.id.rl_item).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // listPositionMarked and chapterRead are read at tap time, so later setMarked
                    // or setChapterRead values reach the callback, while position stays the one
                    // captured at bind.
                    chapterCallback?.onItemClick(chapter,listPositionMarked[position]?.pagePosition ?: 0,chapterRead)
                }
            })
            // A true entry shows a check and false shows pending. Both remove the old listener, so
            // only chapters with no entry can start a download.
            if (mapChapterTextDownloaded[chapter.judul] == true) {
                containerView.findViewById<AppCompatImageView>(R.id.iv_unduh).setImageResource(R.drawable.ic_check)
                containerView.findViewById<AppCompatImageView>(R.id.iv_unduh).setOnClickListener(null)
            } else if (mapChapterTextDownloaded[chapter.judul] == false) {
                containerView.findViewById<AppCompatImageView>(R.id.iv_unduh).setImageResource(R.drawable.ic_pending)
                containerView.findViewById<AppCompatImageView>(R.id.iv_unduh).setOnClickListener(null)
            } else {
                containerView.findViewById<AppCompatImageView>(R.id.iv_unduh).setImageResource(R.drawable.ic_download)
                containerView.findViewById<AppCompatImageView>(R.id.iv_unduh).setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        chapterCallback?.openUnduhanChooser(chapter)
                    }
                })
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view  = LayoutInflater.from(parent.context).inflate(R.layout.item_chapter,parent,false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return listChapter.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The adapter position is passed along so bindItem can look up listPositionMarked by row
        // index.
        holder.bindItem(listChapter[position],position)
    }
}
