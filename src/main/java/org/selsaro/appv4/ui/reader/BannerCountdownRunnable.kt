/*
 * Ticks the banner close countdown once per second on the activity's banner handler, reposting
 * itself while activity.countdown is above 1. When the count ends, it turns the label into a close
 * button.
 */
package org.selsaro.appv4.ui.reader

import android.widget.TextView

import org.selsaro.appv4.R

internal class BannerCountdownRunnable(val setup: BannerSetupRunnable) : Runnable {

    override fun run() {
        val activity = setup.activity
        var countDown: Int = activity.countdown
        if (countDown > 1) {
            activity.countdown--
            countDown = activity.countdown
            activity.mHandlerBanner?.postDelayed(this, 1000L)
            val tvAdClose = activity.findViewById<TextView>(R.id.tv_ad_close)
            tvAdClose.text = "Tutup dalam $countDown"
        } else {
            activity.countdown = 0
            val tvAdClose = activity.findViewById<TextView>(R.id.tv_ad_close)
            tvAdClose.text = "Tutup"
            activity.findViewById<TextView>(R.id.tv_ad_close).setOnClickListener(BannerCloseClickListener(this))
        }
    }
}
