// Plain stand-in for Facebook Audience Network: a native banner ad; none ever loads.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import java.util.List;

public class NativeBannerAd extends NativeAdBase {
    public NativeBannerAd(Context context, String placementId) {
        super(context, placementId);
    }

    /** Nothing loaded, so no view is bound. */
    public void registerViewForInteraction(View view, MediaView iconView, List<View> clickableViews) {}
}
