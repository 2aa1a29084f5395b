// Plain stand-in for Unity Ads (3.7 API): no ad ever loads; load reports NO_FILL and show NOT_READY to their listeners, on the main thread.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private UnityAds() {}

    public enum FinishState { SKIPPED, COMPLETED }

    public enum UnityAdsError { SHOW_ERROR }

    public enum UnityAdsLoadError { NO_FILL }

    public enum UnityAdsShowError { NOT_READY }

    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    public static void initialize(Context context, String gameId, boolean testMode) {}

    /** Legacy listeners hear of ads becoming ready, starting and finishing: with no fill, never. */
    public static void addListener(IUnityAdsListener listener) {}

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        MAIN.post(() -> listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill for placement " + placementId));
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        MAIN.post(() -> listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement " + placementId + " is not ready"));
    }
}
