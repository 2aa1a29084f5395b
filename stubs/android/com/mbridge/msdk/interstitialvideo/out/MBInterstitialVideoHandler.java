// Plain stand-in for Mintegral (com.mbridge.msdk): an interstitial video that never loads; load reports a load failure and show a show failure, on the main thread.
package com.mbridge.msdk.interstitialvideo.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MBInterstitialVideoHandler {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private InterstitialVideoListener listener;

    public MBInterstitialVideoHandler(Context context, String placementId, String unitId) {}

    public void playVideoMute(int mute) {}

    public void setInterstitialVideoListener(InterstitialVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        InterstitialVideoListener l = listener;
        if (l != null) MAIN.post(() -> l.onVideoLoadFail("no fill"));
    }

    public boolean isReady() {
        return false;
    }

    public void show() {
        InterstitialVideoListener l = listener;
        if (l != null) MAIN.post(() -> l.onShowFail("no ad is ready"));
    }
}
