/*
 * Groups the callback contracts for the shelf tabs. TabListener lets a tab update the floating
 * button icon, selection count, menu options, empty state and loading indicator, and read the
 * pager position. The other listeners let a caller ask a tab to refresh; two also support
 * select-all, clearing and a delete dialog.
 */
package org.selsaro.appv4.ui.rakbuku

class RakbukuView {
    interface TabListener {
        fun setImageResourceFabViewType(imageResourceId: Int)
        fun setOnNumItemSelected(numItemSelected: Int)
        fun getPagerPosition(): Int
        fun getMenuOptionsVisibility(): Boolean
        fun showMenuOptions()
        fun hideMenuOptions()
        fun setOnEmptyItems(isEmptyResult: Boolean)
        fun showOnLoad()
        fun hideOnLoad()
    }

    interface UnduhanListener {
        fun refreshState()
    }

    interface SejarahListener {
        fun refreshState()
        fun selectAll()
        fun clearSelection()
        fun showDialogDelete()
    }

    interface FavoritListener {
        fun refreshState()
        fun selectAll()
        fun clearSelection()
        fun showDialogDelete()
    }

    interface PlaylistListener {
        fun refreshState()
    }
}
