// Replacement for BadgeView's Badge (q.rorbin.badgeview): a small count badge drawn over a target view.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {
    Badge bindTarget(View targetView);

    Badge setBadgeGravity(int gravity);

    Badge setGravityOffset(float offset, boolean isDpValue);

    Badge setBadgeTextSize(float size, boolean isSpValue);

    Badge setShowShadow(boolean showShadow);

    /** Null or empty hides the badge. */
    Badge setBadgeText(String badgeText);

    String getBadgeText();
}
