/*
 * Sets an app bar behavior's top-and-bottom offset to the integer value of each animation frame,
 * the same way BehaviorOffsetUpdateListener does.
 */
package org.selsaro.appv4.ui.home

import android.animation.ValueAnimator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

class ScrollHomeToTopUpdateListener (
    private val behavior: CoordinatorLayout.Behavior<*>
) : ValueAnimator.AnimatorUpdateListener {

    /**
     * Requires an AppBarLayout.Behavior and an animator that produces Int values.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        (behavior as AppBarLayout.Behavior).setTopAndBottomOffset(animation.animatedValue as Int)
    }

}
