/*
 * Listens to a Facebook interstitial for the reader. It shows the ad on load when the activity is
 * still waiting for this flagId, and it reports dismissal through resolveAdCount(true).
 */
package org.selsaro.appv4.ui.reader

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener

internal class ReaderInterstitialAdListener(
    private val interstitialAd: InterstitialAd,
    private val activity: ReaderActivity,
    private val flagId: Int
) : InterstitialAdListener {

    override fun onAdLoaded(ad: Ad) {
        val flag = activity.interstitialFlag
        // Clearing the flag after the show stops another load with the same id from showing twice;
        // a null or different flag leaves the ad loaded but unshown.
        if (flag != null) {
            if (flag == flagId) {
                interstitialAd.show()
                activity.interstitialFlag = null
            }
        }
    }

    override fun onAdClicked(ad: Ad) {}

    /**
     * Errors are ignored, so a failed load neither shows anything nor calls resolveAdCount.
     */
    override fun onError(ad: Ad, adError: AdError) {}

    override fun onInterstitialDisplayed(ad: Ad) {}

    override fun onInterstitialDismissed(ad: Ad) {
        activity.resolveAdCount(true)
    }

    override fun onLoggingImpression(ad: Ad) {}

}
