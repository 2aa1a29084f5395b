/*
 * Keeps a list of search terms, newest first, with at most 30 entries, and shows each one in an
 * item_search_history row. addData and removeData pass the whole updated list to onItemChanged
 * before telling RecyclerView about the change. setData replaces the list without calling
 * onItemChanged. Each row passes its term to onClickItem on a tap and to onLongClickItem on a long
 * press.
 */
package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer

import org.selsaro.appv4.R

class SearchHistoryAdapter(
    private val onClickItem: (String) -> Unit,
    private val onLongClickItem: (String) -> Unit,
    private val onItemChanged: (List<String>) -> Unit
) : RecyclerView.Adapter<SearchHistoryAdapter.Holder>() {

    private val listSearchName = mutableListOf<String>()

    fun setData(list: List<String>) {
        listSearchName.clear()
        listSearchName.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Empty terms are ignored. A term already in the list moves to the front with a full refresh,
     * so ["a","b","c"] plus "b" becomes ["b","a","c"]. A new term is inserted at position 0.
     */
    fun addData(searchName: String) {
        if (searchName.isEmpty()) return
        val index = listSearchName.indexOf(searchName)
        if (index >= 0) {
            listSearchName.removeAt(index)
            listSearchName.add(0, searchName)
            if (listSearchName.size > 30) {
                val result = listSearchName.take(30)
                listSearchName.clear()
                listSearchName.addAll(result)
            }
            onItemChanged(listSearchName)
            notifyDataSetChanged()
        } else {
            // With 30 terms stored, the new one makes 31, and take(30) drops the oldest, which sat
            // at position 29 after the insert.
            listSearchName.add(0, searchName)
            if (listSearchName.size > 30) {
                val result = listSearchName.take(30)
                listSearchName.clear()
                listSearchName.addAll(result)
                // The dropped last row is removed before the insertion below is announced.
                notifyItemRemoved(29)
            }
            onItemChanged(listSearchName)
            notifyItemInserted(0)
        }
    }

    /**
     * The position is found before removal because remove(searchName) deletes the first equal
     * entry, the same index that notifyItemRemoved reports.
     */
    fun removeData(searchName: String) {
        val index = listSearchName.indexOf(searchName)
        if (index >= 0) {
            listSearchName.remove(searchName)
            onItemChanged(listSearchName)
            notifyItemRemoved(index)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_search_history, parent, false))
    }

    override fun getItemCount(): Int = listSearchName.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bindItem(listSearchName[position])
    }

    inner class Holder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {
        /**
         * Listeners are set again on every bind so a recycled row reports its current term. The
         * long-click listener returns true so that press counts as handled.
         */
        fun bindItem(searchName: String) {
            containerView.findViewById<TextView>(R.id.tv_search_name).text = searchName

            containerView.setOnClickListener {
                onClickItem(searchName)
            }

            containerView.setOnLongClickListener {
                onLongClickItem(searchName)
                true
            }
        }
    }
}
