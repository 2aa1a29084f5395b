// Plain stand-in for Mintegral (com.mbridge.msdk): a banner view; loading reports a load failure to its listener, on the main thread.
package com.mbridge.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MBBannerView extends RelativeLayout {
    private BannerAdListener listener;
    private boolean released;

    public MBBannerView(Context context) {
        super(context);
    }

    public MBBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Size, placement and unit are ignored, so no ad is ever requested, unlike the SDK's banner,
     * which sets itself up with them.
     */
    public void init(BannerSize size, String placementId, String unitId) {}

    public void setAllowShowCloseBtn(boolean allow) {}

    public void setRefreshTime(int seconds) {}

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!released && listener != null) listener.onLoadFailed("no fill");
        });
    }

    public void release() {
        released = true;
        removeAllViews();
    }
}
