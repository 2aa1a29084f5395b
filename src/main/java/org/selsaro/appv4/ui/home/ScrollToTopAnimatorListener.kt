/*
 * Acts only when the reload button's animation ends: it turns on the swipe refresh spinner and
 * asks the fragment to fetch the home feed.
 */
package org.selsaro.appv4.ui.home

import android.animation.Animator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.selsaro.appv4.R

class ScrollToTopAnimatorListener(
    private val listener: ReloadFabClickListener
) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator?) {
    }

    /**
     * ValueAnimator also calls this after a cancel, so a cancelled animation still reloads.
     */
    override fun onAnimationEnd(animation: Animator?) {
        listener.fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = true
        listener.fragment.fetchHome()
    }

    override fun onAnimationCancel(animation: Animator?) {

    }

    override fun onAnimationRepeat(animation: Animator?) {
    }
}
