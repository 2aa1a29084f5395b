package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_unduhan_chooser.view.*
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.Chapter

/**
 * Rows hold Switcher wrappers whose enable and downloaded flags are changed in place. Clicks
 * report the wrapper and its bound position to onClickItem.
 */
class UnduhanChooserAdapter(
    private val onClickItem: (data: Switcher<Chapter>, position: Int) -> Unit
) : RecyclerView.Adapter<UnduhanChooserAdapter.Holder>() {
    private val listChapter = ArrayList<Switcher<Chapter>>()


    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list do
     * not show here.
     */
    var data: List<Switcher<Chapter>>
        get() = listChapter // the backing list itself, not a copy
        set(list) {
        listChapter.clear()
        listChapter.addAll(list)
        notifyDataSetChanged()

    }

    /**
     * Only rows that are still enabled and not yet downloaded count as selected.
     */
    val selectedData: List<Switcher<Chapter>>
        get() = listChapter.filter { it.downloaded.not() && it.enable }


    /**
     * indexOf matches by data-class equality over all three fields, not by identity. This method
     * does not notify the adapter.
     */
    fun setDownloaded(switcher: Switcher<Chapter>) {
        listChapter[listChapter.indexOf(switcher)].downloaded = true
        listChapter[listChapter.indexOf(switcher)].enable = false
    }

    // Function yang berfungsi sebagai tempat membuat list item atau view nya
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // Akuisisi view ke dalam sebuah variable untuk dimasukkan ke dalam Class Holder
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_unduhan_chooser, parent, false)

        // Passing view nya ke dalam sebuah Class Holder
        return Holder(view)
    }

    // Method untuk menentukan jumlah dari view nya
    override fun getItemCount(): Int {
        return listChapter.size
    }

    // method untuk set data saat view di eksekusi
    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.setData(listChapter[position], position)
    }

    // Sebuah Class yang digunakan sebagai main UI dari recyclerview
    inner class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun setData(chapter: Switcher<Chapter>, position: Int) {
            // For example, a judul of "Chapter 12" shows as "12". A null judul leaves the text
            // null.
            containerView.tv_chapter_text.text = chapter.element.judul?.toLowerCase()?.replace("chapter", "")?.trim()

            // A downloaded row is disabled and never shown as activated, whatever its enable flag
            // says.
            if (chapter.downloaded) {
                containerView.iv_downloaded.visibility = View.VISIBLE
                containerView.isEnabled = false
                containerView.tv_chapter_text.isActivated = false
            } else {
                containerView.iv_downloaded.visibility = View.GONE
                containerView.isEnabled = true
                containerView.tv_chapter_text.isActivated = chapter.enable
            }


            // The position is captured at bind time.
            containerView.setOnClickListener {
                onClickItem(chapter, position)
            }

        }
    }


    /**
     * Because the fields are var, toggling them changes equals and hashCode.
     */
    data class Switcher<T>(var element: T, var enable: Boolean, var downloaded: Boolean) {
        fun switchEnable() {
            enable = !enable
        }
    }


}
