package org.selsaro.appv4.ui.home

import androidx.lifecycle.ViewModel
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import kotlinx.coroutines.CompletableDeferred
import org.selsaro.appv4.utils.PreferencesManager

/**
 * Holds the in-app review request across HomeFragment's views: the ReviewInfo is asked for early
 * (preWarmReview) and handed out once (obtainReviewInfo).
 */
class ReviewViewModel(private val reviewManager: ReviewManager) : ViewModel() {

    private var reviewInfo: CompletableDeferred<ReviewInfo?>? = null
    private var askedForReview = false

    /** True after a review was asked for, or while the wait set by updatePreferences runs. */
    val alreadyAskedForReview: Boolean
        get() = askedForReview || System.currentTimeMillis() < prefs().prefs.getLong(KEY_NEXT_REQUEST, 0L)

    fun preWarmReview() {
        if (alreadyAskedForReview || reviewInfo != null) return
        val deferred = CompletableDeferred<ReviewInfo?>()
        reviewInfo = deferred
        reviewManager.requestReviewFlow().addOnCompleteListener { task ->
            deferred.complete(if (task.isSuccessful) task.result else null)
        }
    }

    /** The warmed ReviewInfo (waiting for it if needed), or null when none was asked for or it failed. */
    suspend fun obtainReviewInfo(): ReviewInfo? {
        val deferred = reviewInfo ?: return null
        reviewInfo = null
        return deferred.await()
    }

    fun notifyAskedForReview() {
        askedForReview = true
    }

    /** Stores whether a review may be asked again and waits nextRequestTime seconds before the next one. */
    fun updatePreferences(isReview: Boolean, nextRequestTime: Long) {
        val pm = prefs()
        pm.shouldLaunchReview = isReview
        pm.prefs.edit().putLong(KEY_NEXT_REQUEST, System.currentTimeMillis() + nextRequestTime * 1000L).apply()
    }

    private fun prefs() = PreferencesManager.init(MainApp.instance)

    private companion object {
        const val KEY_NEXT_REQUEST = "pref_next_review_request"
    }
}
