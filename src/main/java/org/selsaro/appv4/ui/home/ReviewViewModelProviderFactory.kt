/*
 * Creates view models by reflection, passing each one the ReviewManager held by this factory.
 */
package org.selsaro.appv4.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.android.play.core.review.ReviewManager

class ReviewViewModelProviderFactory (private val manager: ReviewManager) : ViewModelProvider.Factory{

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws NoSuchMethodException unless modelClass has a public constructor taking a single
        // ReviewManager.
        return modelClass.getConstructor(ReviewManager::class.java).newInstance(manager)
    }
}
