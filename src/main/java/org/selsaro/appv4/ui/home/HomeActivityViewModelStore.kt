/*
 * Yields the host activity's ViewModelStore when invoked, so view models kept there are shared
 * with that activity.
 */
package org.selsaro.appv4.ui.home

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class HomeActivityViewModelStore(private val fragment: Fragment): () -> ViewModelStore  {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
