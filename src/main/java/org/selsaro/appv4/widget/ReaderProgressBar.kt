/*
 * Draws a stroked arc whose sweep follows progress, and every change of progress redraws it.
 * completeAndFadeOut fills the ring, fades it out, then hides it and restores alpha so the view
 * can be shown again.
 */
package org.selsaro.appv4.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A ring that fills with a page's load progress (0..100) and fades out when the page is shown.
 */
class ReaderProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val stroke = 4 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        color = Color.rgb(0xE5, 0x39, 0x35)
    }
    private val oval = RectF()

    var progress: Int = 0
        set(value) {
            field = value.coerceIn(0, 100)
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        // Inset by the stroke width so the stroke isn't clipped at the view's edges. For example,
        // 4dp at density 2 is 8px on each side.
        oval.set(stroke, stroke, width - stroke, height - stroke)
        // Starts at -90 degrees, which is the top, and sweeps clockwise. A progress of 25 gives a
        // sweep of 90 degrees.
        canvas.drawArc(oval, -90f, 360f * progress / 100, false, paint)
    }

    fun completeAndFadeOut() {
        progress = 100
        // Alpha goes back to 1 after the view is GONE, so setting it VISIBLE later shows an opaque
        // ring.
        animate().alpha(0f).setDuration(300).withEndAction { visibility = GONE; alpha = 1f }.start()
    }
}
