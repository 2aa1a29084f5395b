package androidx.recyclerview.widget

import android.content.Context
import android.util.DisplayMetrics

/**
 * The reader's vertical list; its smooth scroll runs at the auto-scroll pace when one is set:
 * speedPerPixel in milliseconds per dp (8 standard, 4.5 fast; bigger is slower), null for the
 * default pace.
 */
class WebtoonLayoutManager(context: Context) : LinearLayoutManager(context) {

    private var speedPerPixel: Float? = null

    fun getScrollerSpeedPerPixel(): Float? = speedPerPixel

    fun setScrollerSpeedPerPixel(speed: Float?) {
        speedPerPixel = speed
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val scroller = object : LinearSmoothScroller(recyclerView.context) {
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
                speedPerPixel?.let { it / displayMetrics.density } ?: super.calculateSpeedPerPixel(displayMetrics)
        }
        scroller.targetPosition = position.coerceIn(0, maxOf(0, itemCount - 1))
        startSmoothScroll(scroller)
    }
}
