// Replacement for Play Core review-ktx (com.google.android.play.core.ktx): launchReview suspends on the served ReviewManager's review flow.
package com.google.android.play.core.ktx

import android.app.Activity
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun ReviewManager.launchReview(activity: Activity, reviewInfo: ReviewInfo): Unit =
    suspendCancellableCoroutine { continuation ->
        launchReviewFlow(activity, reviewInfo).addOnCompleteListener { task ->
            if (task.isSuccessful) continuation.resume(Unit)
            else continuation.resumeWithException(task.exception ?: IllegalStateException("review flow failed"))
        }
    }
