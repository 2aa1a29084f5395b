/*
 * Lists chapters in a RecyclerView and hands the tapped Chapter to the onItemClick callback.
 * setData replaces the contents, and setIndicator stores a reader link so the row whose chapter
 * has that link shows an indicator. Both setters redraw every row.
 */
package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_reader_chapters.view.*

import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.Chapter

class ReaderChaptersAdapter(private val onItemClick: (Chapter) -> Unit) : RecyclerView.Adapter<ReaderChaptersAdapter.Holder>(){

    private val chapterList: MutableList<Chapter> = mutableListOf()

    /**
     * Stays null until setIndicator is first called, and while it is null bindItem does not touch
     * v_indicator.
     */
    private var indicatorChapter: String? = null

    fun setData(list: List<Chapter>){
        chapterList.clear()
        chapterList.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Returns the backing list itself, not a copy, so a later setData also changes what the caller
     * holds.
     */
    fun getData(): List<Chapter> {
        return chapterList
    }

    fun setIndicator(readerLink: String){
        indicatorChapter = readerLink
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_reader_chapters, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return chapterList.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = chapterList[position]
        // Passes the adapter's callback in explicitly, even though the inner Holder could reach it
        // directly.
        holder.bindItem(item, onItemClick)
    }


    inner class Holder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindItem(chapter: Chapter, onItemClick: (Chapter) -> Unit){
            // The leading space is part of the displayed title text.
            containerView.tv_chapter_judul.text = " ${chapter.judul}"

            containerView.ll_item.setOnClickListener {
                onItemClick(chapter)
            }

            // Marks the chapter currently open in the reader
            indicatorChapter?.let {
                // Only an exact match of reader_link shows the indicator, and every other row
                // hides it, which also clears the mark from a recycled row.
                if (chapter.reader_link.equals(it)){
                    containerView.v_indicator.visibility = View.VISIBLE
                }else{
                    containerView.v_indicator.visibility = View.GONE
                }
            }

        }

    }
}
