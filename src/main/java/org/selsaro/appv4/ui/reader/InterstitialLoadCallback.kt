/*
 * Stores a loaded AdMob interstitial on the activity and attaches the dismissal callback before
 * any show.
 */
package org.selsaro.appv4.ui.reader

import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

internal class InterstitialLoadCallback(val activity: ReaderActivity,private val flagId: Int) : InterstitialAdLoadCallback() {

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        activity.ambInterstitialAd = interstitialAd

        activity.ambInterstitialAd?.fullScreenContentCallback = InterstitialFullScreenCallback(this)
        val flag = activity.interstitialFlag
        // The ad shows at once only if the pending interstitialFlag matches this load's flagId.
        // Clearing the flag stops a later load with the same id from showing again, and a null
        // flag means no show is waiting.
        if (flag != null) {
            if (flag == flagId) {
                activity.ambInterstitialAd?.show(activity)
                activity.interstitialFlag = null
            }
        }
    }

}
