/*
 * Sets an app bar behavior's top-and-bottom offset to the integer value of each animation frame.
 */
package org.selsaro.appv4.ui.home

import android.animation.ValueAnimator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

class BehaviorOffsetUpdateListener (
    private val behavior: CoordinatorLayout.Behavior<*>
) : ValueAnimator.AnimatorUpdateListener {

    /**
     * The casts require an AppBarLayout.Behavior and an animator that produces Int values.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        (behavior as AppBarLayout.Behavior).setTopAndBottomOffset(animation.animatedValue as Int)
    }
}
