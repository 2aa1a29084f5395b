package org.selsaro.appv4.ui.reader.viewer.webview

import android.annotation.SuppressLint
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.WebView

/**
 * The Turbo reader's WebView. It reports a confirmed single tap (not part of a double tap), every
 * scroll, and each scroll down that reaches the end of the page.
 */
class WebViewProcessor(context: Context) : WebView(context) {
    var tapListener: ((MotionEvent) -> Unit)? = null
    var bottomListener: (() -> Unit)? = null
    var scrollListener: (() -> Unit)? = null

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            tapListener?.invoke(e)
            return tapListener != null
        }
    })

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        detector.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        scrollListener?.invoke()
        // The bottom listener runs after the scroll listener, so it may show the menu again.
        if (t > oldt && !canScrollVertically(1)) bottomListener?.invoke()
    }
}
