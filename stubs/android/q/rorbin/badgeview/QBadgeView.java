// Replacement for BadgeView's QBadgeView (q.rorbin.badgeview): draws a red rounded badge with white text in a corner of
// the bound target view, through the target's overlay.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

public class QBadgeView extends View implements Badge {
    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable overlay = new BadgeDrawable();
    private View target;
    private String badgeText;
    private int gravity = Gravity.END | Gravity.TOP;
    private float offset = dp(1);

    public QBadgeView(Context context) {
        super(context);
        background.setColor(Color.parseColor("#E53935"));
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
        background.setShadowLayer(dp(1), 0, dp(1), 0x55000000);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Unlike the library, which moves the target into a new container view that also holds the
     * badge, this stub leaves the view tree as it is and adds its drawable to the target's
     * overlay, so the QBadgeView itself is never attached or drawn.
     */
    @Override
    public Badge bindTarget(View targetView) {
        if (target != null) target.getOverlay().remove(overlay);
        target = targetView;
        overlay.setBounds(0, 0, targetView.getWidth(), targetView.getHeight());
        targetView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> overlay.setBounds(0, 0, r - l, b - t));
        targetView.getOverlay().add(overlay);
        return this;
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        this.gravity = gravity;
        return refresh();
    }

    @Override
    public Badge setGravityOffset(float offset, boolean isDpValue) {
        this.offset = isDpValue ? dp(offset) : offset;
        return refresh();
    }

    @Override
    public Badge setBadgeTextSize(float size, boolean isSpValue) {
        text.setTextSize(isSpValue ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()) : size);
        return refresh();
    }

    @Override
    public Badge setShowShadow(boolean showShadow) {
        if (showShadow) background.setShadowLayer(dp(1), 0, dp(1), 0x55000000);
        else background.clearShadowLayer();
        return refresh();
    }

    @Override
    public Badge setBadgeText(String badgeText) {
        this.badgeText = badgeText;
        return refresh();
    }

    @Override
    public String getBadgeText() {
        return badgeText;
    }

    private Badge refresh() {
        overlay.invalidateSelf();
        if (target != null) target.invalidate();
        return this;
    }

    private final class BadgeDrawable extends Drawable {
        @Override
        public void draw(Canvas canvas) {
            if (badgeText == null || badgeText.isEmpty()) return;
            Paint.FontMetrics fm = text.getFontMetrics();
            float height = fm.descent - fm.ascent + dp(2);
            float width = Math.max(height, text.measureText(badgeText) + dp(8));
            int absolute = Gravity.getAbsoluteGravity(gravity, target.getLayoutDirection());
            float left = (absolute & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT
                    ? offset : getBounds().width() - offset - width;
            float top = (absolute & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM
                    ? getBounds().height() - offset - height : offset;
            RectF box = new RectF(left, top, left + width, top + height);
            canvas.drawRoundRect(box, height / 2, height / 2, background);
            canvas.drawText(badgeText, box.centerX(), box.centerY() - (fm.ascent + fm.descent) / 2, text);
        }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter colorFilter) {}

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
