/*
 * Draws a non-interactive overlay that fills its whole canvas with one colour, blended by a
 * PorterDuff mode chosen by number. setFilterColor changes the colour and mode and redraws.
 * setNightShield only toggles visibility.
 */
package org.selsaro.appv4.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.View

class ReaderColorFilterView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    private val colorFilterPaint = Paint()

    init {
        isClickable = false
        isFocusable = false
        // Filter mode 5 maps to DARKEN.
        setFilterColor(Color.argb(78, 115, 82, 61), 5)
    }

    fun setFilterColor(color: Int, filterMode: Int) {
        colorFilterPaint.color = color
        // Mode numbers 1 to 5 map to the listed blend modes. Any other number, including 0 or a
        // negative, falls back to SRC_OVER.
        colorFilterPaint.xfermode = PorterDuffXfermode(
            when (filterMode) {
                1 -> PorterDuff.Mode.MULTIPLY
                2 -> PorterDuff.Mode.SCREEN
                3 -> PorterDuff.Mode.OVERLAY
                4 -> PorterDuff.Mode.LIGHTEN
                5 -> PorterDuff.Mode.DARKEN
                else -> PorterDuff.Mode.SRC_OVER
            }
        )
        invalidate()
    }

    fun setNightShield(enabled: Boolean) {
        // GONE rather than INVISIBLE, so a hidden overlay takes no layout space.
        visibility = if (enabled) VISIBLE else GONE
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPaint(colorFilterPaint)
    }
}
