/*
 * Handles a tap on the Isekai tab of the home screen's genre section. It swaps the visible list to
 * Isekai with the slide-down animation and restyles the three tab labels so only Isekai appears
 * active. It then points the shared "more" label at a nested listener that opens GenreListActivity
 * with the Isekai "more" data.
 */
package org.selsaro.appv4.ui.home

import android.view.View
import android.view.animation.Animation
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.Genre
import org.selsaro.appv4.ui.detail.genre.GenreListActivity
import org.selsaro.appv4.utils.Utility

// Shows the Isekai genre list, highlights its tab and points the "more" button at it.
internal class IsekaiTabListener(
    val fragment: HomeFragment,
    private val animSlideDown: Animation
) : View.OnClickListener {

    /**
     * requireView throws IllegalStateException once the fragment's view is gone, so this handler
     * relies on being called only while that view is alive. Hidden lists use INVISIBLE, which
     * keeps their layout space.
     */
    override fun onClick(v: View?) {
        fragment.requireView().findViewById<RecyclerView>(R.id.rv_genre_fantasi).visibility =
            View.INVISIBLE
        fragment.requireView().findViewById<RecyclerView>(R.id.rv_genre_romantis).visibility =
            View.INVISIBLE
        fragment.requireView().findViewById<RecyclerView>(R.id.rv_genre_isekai).visibility =
            View.VISIBLE
        fragment.requireView().findViewById<RecyclerView>(R.id.rv_genre_isekai)
            .startAnimation(animSlideDown)
        // Active styling is the bg_tab_genre background plus dayNightColor text. Inactive tabs get
        // a null background and greyDarkColor text.
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_isekai).background =
            ContextCompat.getDrawable(fragment.requireContext(), R.drawable.bg_tab_genre)
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_isekai).setTextColor(
            Utility.getColorFromAttr(fragment.requireContext(), R.attr.dayNightColor)
        )
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_fantasi).background =
            null
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_fantasi).setTextColor(
            Utility.getColorFromAttr(fragment.requireContext(), R.attr.greyDarkColor)
        )
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_romantis).background =
            null
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_romantis).setTextColor(
            Utility.getColorFromAttr(fragment.requireContext(), R.attr.greyDarkColor)
        )
        // Replaces the listener installed by any earlier tab tap, so the shared label follows
        // whichever genre tab was tapped last.
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_genre_more).setOnClickListener(
            IsekaiMoreListener(this)
        )
    }

    /**
     * The outer listener is held only for access to its fragment.
     */
    private class IsekaiMoreListener(private val listener: IsekaiTabListener): View.OnClickListener {
        override fun onClick(v: View?) {
            // Data is read at tap time, so a homeGenre that arrives after the tab was chosen is
            // still used. A null homeGenre, isekai or more makes the tap a no-op. The Genre passed
            // on pairs the label "Isekai" with the selsaroToJson result.
            listener.fragment.homeGenre?.isekai?.more?.let {
                listener.fragment.startActivity(
                    GenreListActivity.createIntent(
                        listener.fragment.requireContext(),
                        Genre("Isekai", Utility.selsaroToJson(it, listener.fragment.requireContext())),
                        null
                ))
            }
        }
    }
}
