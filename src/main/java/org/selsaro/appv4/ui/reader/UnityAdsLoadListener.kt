/*
 * Accepts UnityAds load results and discards them: both callbacks are empty, so neither a
 * successful nor a failed load changes anything.
 */
package org.selsaro.appv4.ui.reader

import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.UnityAds

internal class UnityAdsLoadListener : IUnityAdsLoadListener {

    override fun onUnityAdsAdLoaded(p0: String) {
    }

    override fun onUnityAdsFailedToLoad(p0: String, p1: UnityAds.UnityAdsLoadError?, p2: String) {

    }

}
