/*
 * Accepts callbacks for a shown UnityAds ad and does nothing with them. All four overrides,
 * including failure and completion, have empty bodies, so no reader state or ad count changes.
 */
package org.selsaro.appv4.ui.reader

import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

internal class UnityAdsShowListener : IUnityAdsShowListener {

    override fun onUnityAdsShowFailure(
        p0: String,
        p1: UnityAds.UnityAdsShowError,
        p2: String
    ) {
    }

    override fun onUnityAdsShowStart(p0: String) {
    }

    override fun onUnityAdsShowClick(p0: String) {
    }

    override fun onUnityAdsShowComplete(p0: String, p1: UnityAds.UnityAdsShowCompletionState) {

    }

}
