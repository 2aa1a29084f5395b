/*
 * Reports the dismissal of an AdMob interstitial to the activity through resolveAdCount(true).
 */
package org.selsaro.appv4.ui.reader

import com.google.android.gms.ads.FullScreenContentCallback

internal class InterstitialFullScreenCallback(private val loadCallback: InterstitialLoadCallback) : FullScreenContentCallback() {

    override fun onAdDismissedFullScreenContent() {
        loadCallback.activity.resolveAdCount(true)
    }
}
