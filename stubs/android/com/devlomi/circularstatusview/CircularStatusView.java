// Replacement for CircularStatusView (com.devlomi.circularstatusview): a ring around the view split into equal
// portions with small gaps; a portion given its own colour (e.g. "seen") is drawn in it, the rest in the default colour.
package com.devlomi.circularstatusview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;

public class CircularStatusView extends View {
    private static final float GAP_DEGREES = 8;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SparseIntArray colors = new SparseIntArray();
    private final RectF ring = new RectF();
    private int portionsCount;
    private final int defaultColor = Color.parseColor("#26A69A");

    public CircularStatusView(Context context) {
        this(context, null);
    }

    public CircularStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** Starts a new ring of this many portions, all in the default colour. */
    public void setPortionsCount(int portionsCount) {
        this.portionsCount = portionsCount;
        colors.clear();
        invalidate();
    }

    public void setPortionColorForIndex(int index, int color) {
        if (index < 0 || index >= portionsCount) {
            throw new IllegalArgumentException("index " + index + " is not below the portions count " + portionsCount);
        }
        colors.put(index, color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (portionsCount <= 0) return;
        float half = paint.getStrokeWidth() / 2;
        ring.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        float sweep = 360f / portionsCount;
        float gap = portionsCount == 1 ? 0 : Math.min(GAP_DEGREES, sweep / 2);
        for (int i = 0; i < portionsCount; i++) {
            paint.setColor(colors.get(i, defaultColor));
            canvas.drawArc(ring, -90 + i * sweep + gap / 2, sweep - gap, false, paint);
        }
    }
}
