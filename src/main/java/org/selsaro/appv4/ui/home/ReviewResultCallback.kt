/*
 * Does nothing if a review was already requested. Otherwise it waits until the view is resumed,
 * obtains review info and launches the in-app review flow. It then records in preferences and in
 * the view model that it asked.
 */
package org.selsaro.appv4.ui.home

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import com.google.android.play.core.ktx.launchReview
import org.selsaro.appv4.utils.PreferencesManager

class ReviewResultCallback (
    private val fragment: HomeFragment
) : ActivityResultCallback<ActivityResult>  {

    override fun onActivityResult(result: ActivityResult) {
        if (fragment.reviewViewModel.alreadyAskedForReview) return
        // In-App Review
        val viewLifecycleOwner = fragment.viewLifecycleOwner
        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            // Without review info the coroutine stops and leaves both flags unchanged, so a later
            // result can try again.
            val reviewInfo = fragment.reviewViewModel.obtainReviewInfo() ?: return@launchWhenResumed
            fragment.reviewManager.launchReview(fragment.requireActivity(), reviewInfo)
            PreferencesManager.init(fragment.requireContext()).shouldLaunchReview = false
            fragment.reviewViewModel.notifyAskedForReview()
        }
    }
}
