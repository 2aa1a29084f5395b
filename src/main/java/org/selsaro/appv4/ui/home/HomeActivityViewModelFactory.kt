/*
 * Yields the host activity's default ViewModel factory only when invoked, so the fragment must be
 * attached at that moment.
 */
package org.selsaro.appv4.ui.home

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

internal class HomeActivityViewModelFactory(private val fragment: Fragment): ()-> ViewModelProvider.Factory  {
    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
