package org.selsaro.appv4.ui.home

import android.app.Activity

/**
 * Result codes a screen started through HomeFragment's review launcher returns: open the store
 * page, or the full review.
 */
object StartForResultAppReview {
    const val RESULT_CODE_IN_APP_REVIEW = Activity.RESULT_FIRST_USER + 1
    const val RESULT_CODE_FULL_REVIEW = Activity.RESULT_FIRST_USER + 2
}
