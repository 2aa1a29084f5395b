/*
 * Maps a touch to the row under it, so the selection library gets that row's position and key;
 * over empty space it returns null. Each child holder found is cast to SejarahAdapter.Holder.
 */
package org.selsaro.appv4.adapter

import android.view.MotionEvent

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

class SejarahItemDetailsLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<Long>() {
    override fun getItemDetails(event: MotionEvent): ItemDetails<Long>? {
        recyclerView.findChildViewUnder(event.x, event.y)?.apply {
            return (recyclerView.getChildViewHolder(this) as SejarahAdapter.Holder).getItemDetails()
        }

        return null
    }
}
