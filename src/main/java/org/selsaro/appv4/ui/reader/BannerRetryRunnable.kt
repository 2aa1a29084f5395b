/*
 * Reloads the banner after a delayed close, then resets the countdown to 5 seconds and uses up one
 * retry.
 */
package org.selsaro.appv4.ui.reader

internal class BannerRetryRunnable(private val click: BannerCloseClickListener) : Runnable {

    override fun run() {
        val setup = click.countdownRunnable.setup
        val activity = setup.activity
        activity.refreshAd()

        with(activity) {
            countdown = 5
            limitRetryBanner--
        }
    }
}
