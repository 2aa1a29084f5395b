package org.selsaro.appv4.utils

import androidx.core.widget.NestedScrollView

/**
 * Tells the scroll direction and asks for more when the content's end comes into view.
 */
abstract class EndlessOnNestedScrollListener : NestedScrollView.OnScrollChangeListener {

    abstract fun onScrollUp()

    abstract fun onScrollDown()

    abstract fun onLoadMore()

    override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        if (scrollY > oldScrollY) onScrollDown() else if (scrollY < oldScrollY) onScrollUp()
        val child = v.getChildAt(v.childCount - 1) ?: return
        if (scrollY > oldScrollY && scrollY >= child.measuredHeight - v.measuredHeight) onLoadMore()
    }
}
