/*
 * Lets the selection library find the chapter row under a touch point, returning that row's
 * details, or null when no child is there.
 */
package org.selsaro.appv4.adapter

import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

class UnduhanChapterItemDetailsLookup(private val recyclerView: RecyclerView) :
    ItemDetailsLookup<Long>() {

    override fun getItemDetails(event: MotionEvent): ItemDetails<Long>? {
        recyclerView.findChildViewUnder(event.x, event.y)?.let {
            // Assumes every child holder is an UnduhanChapterAdapter.Holder; any other holder type
            // makes this cast throw.
            return (recyclerView.getChildViewHolder(it) as UnduhanChapterAdapter.Holder).getItemDetails()
        }

        return null
    }
}
