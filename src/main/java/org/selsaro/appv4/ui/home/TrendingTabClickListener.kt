/*
 * Selects one trending tab. Every tab button is reset to the plain style, and every trending page
 * except the matching one is hidden. The matching page is shown with a slide-right animation, and
 * the tapped view gets the enabled style.
 */
package org.selsaro.appv4.ui.home

import android.graphics.Typeface
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.Trending
import org.selsaro.appv4.utils.Utility

class TrendingTabClickListener (
    private val numHelper: Int,
    private val index: Int,
    private val divideCount: Int,
    private val listTrending: List<Trending>,
    private val fontStyle: Typeface,
    private val fragment: HomeFragment,
    private val homeResponse: HomeResponse
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Both containers must hold at least divideCount children, because getChildAt returns null
        // past the end.
        for (j in 0 until divideCount) {
            fragment.requireView().findViewById<LinearLayout>(R.id.ll_trending_button).getChildAt(j).background = ContextCompat.getDrawable(fragment.requireContext(),R.drawable.ripple_tab)
            (fragment.requireView().findViewById<LinearLayout>(R.id.ll_trending_button).getChildAt(j) as AppCompatTextView).setTextColor(Utility.getColorFromAttr(fragment.requireContext(), R.attr.greyDarkColor))

            // Tabs are laid out in reverse order relative to the trending pages
            if (j != divideCount - (index + 1)) {
                // Example: with divideCount 3, index 0 shows page 2 and index 2 shows page 0; all
                // other pages become GONE.
                fragment.requireView().findViewById<FrameLayout>(R.id.frame_trending).getChildAt(j).visibility = View.GONE
            } else {
                val aniSlideRight = AnimationUtils.loadAnimation(fragment.requireContext(),
                    R.anim.slide_right)
                fragment.requireView().findViewById<FrameLayout>(R.id.frame_trending).getChildAt(j).visibility = View.VISIBLE
                fragment.requireView().findViewById<FrameLayout>(R.id.frame_trending).getChildAt(j).startAnimation(aniSlideRight)
            }
        }
        // This runs after the loop, so if the tapped view is one of the buttons, its enabled style
        // overrides the reset. v must be a non-null AppCompatTextView.
        v!!.background = ContextCompat.getDrawable(fragment.requireContext(),R.drawable.ripple_tab_enabled)
        (v as AppCompatTextView).setTextColor(Utility.getColorFromAttr(fragment.requireContext(), R.attr.dayNightColor))
    }
}
