/*
 * Closes the banner on tap. It releases the banner view, empties the ad frame, and hides and
 * unhooks the close label so the label cannot fire twice.
 */
package org.selsaro.appv4.ui.reader

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import org.selsaro.appv4.R

internal class BannerCloseClickListener(val countdownRunnable: BannerCountdownRunnable) : View.OnClickListener {

    override fun onClick(view: View) {
        val setup = countdownRunnable.setup
        val activity = setup.activity

        val mbb = activity.mbbBannerView
        mbb?.release()

        activity.findViewById<RelativeLayout>(R.id.frame_ads).removeAllViews()

        val tvAdClose = activity.findViewById<TextView>(R.id.tv_ad_close)
        tvAdClose.visibility = View.INVISIBLE
        activity.findViewById<TextView>(R.id.tv_ad_close).setOnClickListener(null)

        // A retry runs after 60000 ms (one minute), and only when limitRequestBanner is above 1
        // and the handler is set.
        if (activity.limitRequestBanner > 1) {
            activity.mHandlerBanner?.postDelayed(BannerRetryRunnable(this), 60000)
        }
    }
}
