/*
 * Finds the list item under a touch point and returns its Long-keyed selection details. Only
 * FavoritAdapter's grid and list holders supply details; any other holder gives null.
 */
package org.selsaro.appv4.adapter

import android.view.MotionEvent

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

class FavoritItemDetailsLookup(private val recyclerView: RecyclerView) :
    ItemDetailsLookup<Long>() {
    override fun getItemDetails(event: MotionEvent): ItemDetails<Long>? {
        val view = recyclerView.findChildViewUnder(event.x, event.y)
        if (view != null) {
            return when (val holder = recyclerView.getChildViewHolder(view)) {
                is FavoritAdapter.GridHolder -> holder.getItemDetails()
                is FavoritAdapter.ListHolder -> holder.getItemDetails()
                else -> null
            }
        }
        // No child view under the touch point, such as empty space between rows, means there is no
        // item.
        return null
    }
}
