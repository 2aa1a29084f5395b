/*
 * Lists a comic's chapter downloads with each chapter's state, image progress and a retry button,
 * and works with a SelectionTracker keyed by row id. The owner must assign tracker before rows are
 * bound, because binding does nothing without it. setData replaces the rows, setMarked supplies
 * chapter texts to highlight, and setDayNight picks the text color for unmarked chapters. getState
 * and the bind step both branch on getAbsoluteState. The selection key in Holder.getItemDetails is
 * withheld for state 3, so those rows cannot be selected.
 */
package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_unduhan_chapter.view.*
import org.selsaro.appv4.R
import org.selsaro.appv4.database.download.DownloadData
import org.selsaro.appv4.utils.Utility

class UnduhanChapterAdapter(
    private val onClickItem: (DownloadData) -> Unit,
    private val onClickRetry: (DownloadData) -> Unit
) : RecyclerView.Adapter<UnduhanChapterAdapter.Holder>() {
    /**
     * Each marked chapter text maps to itself. Only the presence of a key is checked, so
     * duplicates passed to setMarked collapse into one entry.
     */
    private val mapChapterText = mutableMapOf<String, String>()
    private var isDayNight = false
    private val listDownloadData = mutableListOf<DownloadData>()
    var tracker: SelectionTracker<Long>? = null

    fun setData(list: List<DownloadData>) {
        listDownloadData.clear()
        listDownloadData.addAll(list)
        notifyDataSetChanged()
    }

    fun setMarked(list: List<String>) {
        mapChapterText.clear()
        mapChapterText.putAll(list.associateBy { it })
        notifyDataSetChanged()
    }

    /**
     * No redraw is requested, so the new color shows only on rows bound after this call.
     */
    fun setDayNight(value: Boolean) {
        isDayNight = value
    }

    init {
        // The selection library needs stable ids for Long keys, and getItemId below supplies them.
        setHasStableIds(true)
    }

    /**
     * Returns the backing list itself rather than a copy, so changes made through it skip the
     * notify calls.
     */
    val data get() = listDownloadData

    // Maps the absolute download state to its label resource
    fun getState(task: DownloadData): Int {
        // Any state outside 0 to 6 falls back to the pause label.
        return when (task.getAbsoluteState()) {
            3 -> R.string.task_dowloading
            2 -> R.string.task_parse
            1 -> R.string.task_pause
            4 -> R.string.task_wait
            5 -> R.string.task_error
            6 -> R.string.task_imgerr
            0 -> R.string.task_finish
            else -> R.string.task_pause
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_unduhan_chapter, parent, false)
        )
    }

    override fun getItemCount(): Int = listDownloadData.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // With no tracker, the holder is left untouched and keeps whatever it showed before.
        tracker?.let { holder.setData(listDownloadData[position], it.isSelected(getItemId(position))) }
    }

    /**
     * The id is the chapter's row id, so a selection key keeps naming the same chapter when the
     * order is flipped.
     */
    override fun getItemId(position: Int): Long = listDownloadData[position].id

    inner class Holder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun setData(downloadData: DownloadData, isSelected: Boolean) {
            containerView.tv_chapter.text = downloadData.chapterText
            containerView.tv_state.text = containerView.context.getString(getState(downloadData))
            containerView.tv_state.setTextColor(
                when (downloadData.getAbsoluteState()) {
                    3 -> ContextCompat.getColor(
                        containerView.context, R.color.green
                    )
                    4 -> ContextCompat.getColor(containerView.context, R.color.yellow_dark)
                    5 -> ContextCompat.getColor(containerView.context, R.color.red)
                    6 -> ContextCompat.getColor(containerView.context, R.color.pink)
                    else -> Utility.getColorFromAttr(containerView.context, R.attr.highlightNavColor)
                }
            )
            // The percent is computed as a float and then truncated: progress 7 of max 9 gives
            // 77.7, which shows as 77%. If both max and progress are 0, the division gives NaN,
            // and toInt turns that into 0%.
            containerView.tv_progress.text =
                "[${((downloadData.progress.toFloat() / downloadData.max.toFloat()) * 100).toInt()}%] ${downloadData.progress} dari ${downloadData.max} gambar"
            containerView.rl_item.setOnClickListener { onClickItem.invoke(downloadData) }

            // A chapter that is still downloading is never shown as selected
            if (downloadData.getAbsoluteState() != 3)
                containerView.isActivated = isSelected
            else containerView.isActivated = false

            // Marked chapters use the primary color. Unmarked ones use white_light or grey_dark
            // depending on isDayNight.
            if (mapChapterText[downloadData.chapterText] != null)
                containerView.tv_chapter.setTextColor(
                    ContextCompat.getColor(
                        containerView.context.applicationContext,
                        R.color.colorPrimary
                    )
                )
            else containerView.tv_chapter.setTextColor(
                ContextCompat.getColor(
                    containerView.context.applicationContext, if (isDayNight) R.color.white_light
                    else R.color.grey_dark
                )
            )

            when {
                // Retry appears only when the raw state field, not the absolute state, equals 6.
                // Otherwise the listener is cleared, so a recycled row cannot retry an earlier
                // item.
                downloadData.state == 6 -> {
                    containerView.iv_retry.setOnClickListener { onClickRetry.invoke(downloadData) }
                    containerView.iv_retry.visibility = View.VISIBLE
                }
                else -> {
                    containerView.iv_retry.setOnClickListener(null)
                    containerView.iv_retry.visibility = View.GONE
                }
            }
        }

        fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> = object : ItemDetailsLookup.ItemDetails<Long>() {
            override fun getSelectionKey(): Long? {
                // A null key tells the selection library that this row cannot be selected. Here
                // that test uses the raw state field.
                val state = listDownloadData[absoluteAdapterPosition].state
                return when {
                    state == 3 -> null
                    else -> itemId
                }
            }

            override fun getPosition(): Int = absoluteAdapterPosition
        }
    }
}
