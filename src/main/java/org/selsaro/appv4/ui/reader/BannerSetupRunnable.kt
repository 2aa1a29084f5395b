/*
 * Starts the banner close countdown: when activity.countdown is positive, it shows the close label
 * with the remaining count and posts the first tick one second later.
 */
package org.selsaro.appv4.ui.reader

import android.view.View
import android.widget.TextView

import org.selsaro.appv4.R

internal class BannerSetupRunnable(val activity: ReaderActivity) : Runnable {

    override fun run() {
        val countDown: Int = activity.countdown
        if (countDown > 0) {
            val tvAdClose = activity.findViewById<TextView>(R.id.tv_ad_close)
            tvAdClose.visibility = View.VISIBLE
            activity.findViewById<TextView>(R.id.tv_ad_close).text = "Tutup dalam ${activity.countdown}"
        }

        val runnable = BannerCountdownRunnable(this)
        // With a countdown of zero or less, nothing is scheduled and the label is left as it was.
        if (activity.countdown > 0) {
            activity.mHandlerBanner?.postDelayed(runnable, 1000L)
        }
    }
}
