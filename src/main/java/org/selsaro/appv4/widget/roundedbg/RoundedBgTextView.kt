/*
 * Draws dark rounded boxes behind annotated text, then lets the normal text drawing run on top of
 * them. onDraw first shifts the canvas into the layout's coordinates. For every span whose value
 * is "rounded", it walks each line the span covers and boxes the part of that line inside the
 * span. Text that isn't Spanned, or a view not yet laid out, gets plain drawing only.
 */
package org.selsaro.appv4.widget.roundedbg

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Annotation
import android.text.Spanned
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView that paints a dark rounded background behind each line of text spans annotated
 * with the value "rounded", so light text stays readable over a picture.
 */
class RoundedBgTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    /**
     * Alpha 160 of 255 leaves the box partly see-through.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(160, 0, 0, 0) }
    /**
     * Six dp in pixels: it widens each box on both sides and is also the corner radius.
     */
    private val padding = 6 * resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        val text = text as? Spanned
        val layout = layout
        if (text != null && layout != null) {
            canvas.save()
            // Layout offsets are relative to the text area, so the canvas moves by the total
            // padding; restore undoes this before the text is drawn.
            canvas.translate(totalPaddingLeft.toFloat(), totalPaddingTop.toFloat())
            text.getSpans(0, text.length, Annotation::class.java).filter { it.value == "rounded" }.forEach { span ->
                val start = text.getSpanStart(span)
                val end = text.getSpanEnd(span)
                for (line in layout.getLineForOffset(start)..layout.getLineForOffset(end)) {
                    val left = layout.getPrimaryHorizontal(maxOf(start, layout.getLineStart(line)))
                    val right = if (line == layout.getLineForOffset(end)) layout.getPrimaryHorizontal(end) else layout.getLineRight(line)
                    val rect = RectF(left - padding, layout.getLineTop(line).toFloat(), right + padding, layout.getLineBottom(line).toFloat())
                    canvas.drawRoundRect(rect, padding, padding, paint)
                }
            }
            canvas.restore()
        }
        // Called last so the glyphs land over the boxes.
        super.onDraw(canvas)
    }
}
