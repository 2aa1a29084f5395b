/*
 * Handles the reload button. It hides both floating buttons, scrolls the content to the top, and
 * runs a 400 ms animation on the app bar behavior; the animation's end listener starts the reload.
 */
package org.selsaro.appv4.ui.home

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.selsaro.appv4.R

class ReloadFabClickListener (
    val fragment: HomeFragment,
) : View.OnClickListener {


    override fun onClick(v: View?) {
        fragment.requireView().findViewById<FloatingActionButton>(R.id.fab_reload)?.run { hide() }
        fragment.requireView().findViewById<FloatingActionButton>(R.id.fab_dark_mode)?.run { hide() }

        fragment.requireView().findViewById<NestedScrollView>(R.id.scroll_view).smoothScrollTo(0, 0)
        // If the app bar has no behavior, no animation runs and so no reload starts.
        val behavior = (fragment.requireView().findViewById<AppBarLayout>(R.id.app_bar).layoutParams as CoordinatorLayout.LayoutParams).behavior
        behavior?.let {
            ValueAnimator.ofInt().apply {
                interpolator = DecelerateInterpolator()
                addUpdateListener(
                    BehaviorOffsetUpdateListener(it)
                )
                // Both ends are 0, so every frame sets the offset to 0 and keeps the app bar fully
                // expanded while the animation runs.
                setIntValues(0, 0)
                duration = 400
                addListener(ScrollToTopAnimatorListener(this@ReloadFabClickListener))
            }.start()
        }
    }
}
