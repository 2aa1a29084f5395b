package org.selsaro.appv4.ui.reader.viewer.webtoon

import android.annotation.SuppressLint
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * The webtoon page list. A single tap that no item consumed (a page, not a button) goes to the
 * tap listener; drags and flings do not.
 */
class WebtoonRecyclerView(context: Context) : RecyclerView(context) {
    private var tapListener: ((MotionEvent) -> Unit)? = null

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            tapListener?.invoke(e)
            return tapListener != null
        }
    })

    fun setTapListener(listener: (MotionEvent) -> Unit) {
        tapListener = listener
    }

    // The list handles the event first: its ACTION_UP stops any scroll, so a tap that starts one
    // must come after.
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        val handled = super.onTouchEvent(e)
        detector.onTouchEvent(e)
        return handled
    }
}
