/*
 * Keeps each page's Fragment.SavedState in a map keyed by an Int. saveState captures it through
 * the FragmentManager while the fragment is added, and restoreState applies it before the fragment
 * is added again. saveHelperState and restoreHelperState carry the whole map through a Bundle,
 * writing the keys as strings and parsing them back.
 */
package org.selsaro.appv4.utils

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Keeps each page's Fragment.SavedState by its key, so a page rebuilt later starts where it was.
 */
class FragmentStateHelper(private val fragmentManager: FragmentManager) {

    private val fragmentSavedStates = mutableMapOf<Int, Fragment.SavedState?>()

    fun restoreState(fragment: Fragment, key: Int) {
        // setInitialSavedState only works on a fragment that isn't added yet, so a fragment that
        // is already added is left as it is. An unknown key changes nothing.
        fragmentSavedStates[key]?.let { if (!fragment.isAdded) fragment.setInitialSavedState(it) }
    }

    fun saveState(fragment: Fragment, key: Int) {
        if (fragment.isAdded) fragmentSavedStates[key] = fragmentManager.saveFragmentInstanceState(fragment)
    }

    fun saveHelperState(): Bundle = Bundle().apply {
        fragmentSavedStates.forEach { (key, state) -> putParcelable(key.toString(), state) }
    }

    fun restoreHelperState(savedState: Bundle) {
        // Cleared first, so keys that aren't in the bundle don't survive from earlier.
        fragmentSavedStates.clear()
        savedState.keySet().forEach { key ->
            fragmentSavedStates[key.toInt()] = savedState.getParcelable(key)
        }
    }
}
