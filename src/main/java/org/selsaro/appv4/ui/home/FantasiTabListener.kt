/*
 * Handles a tap on the Fantasi tab in the home screen's genre section. It hides the Isekai and
 * Romantis lists, then shows and animates the Fantasi list. It restyles all three tab labels and
 * rebinds the shared "more" label to a nested listener. That nested listener reads the fragment's
 * homeGenre only when "more" is tapped, and opens GenreListActivity with the Fantasi "more" data.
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

// Shows the Fantasi genre list, highlights its tab and points the "more" button at it.
internal class FantasiTabListener(
    val fragment: HomeFragment,
    private val animSlideDown: Animation
) : View.OnClickListener {
    /**
     * Every view is looked up again through requireView, which throws IllegalStateException when
     * the fragment has no view, so this must only run while the fragment's view exists. The other
     * lists are set INVISIBLE, not GONE, so they keep their layout space while hidden.
     */
    override fun onClick(v: View?) {
        fragment.requireView().findViewById<RecyclerView>(R.id.rv_genre_isekai).visibility =
            View.INVISIBLE
        fragment.requireView().findViewById<RecyclerView>(R.id.rv_genre_romantis).visibility =
            View.INVISIBLE
        fragment.requireView().findViewById<RecyclerView>(R.id.rv_genre_fantasi).visibility =
            View.VISIBLE
        fragment.requireView().findViewById<RecyclerView>(R.id.rv_genre_fantasi)
            .startAnimation(animSlideDown)
        // The chosen tab gets the bg_tab_genre drawable and the dayNightColor theme colour. The
        // other two lose their background and take greyDarkColor, so after this tap only Fantasi
        // looks selected.
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_fantasi).background =
            ContextCompat.getDrawable(fragment.requireContext(), R.drawable.bg_tab_genre)
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_fantasi)
            .setTextColor(
                Utility.getColorFromAttr(fragment.requireContext(), R.attr.dayNightColor)
            )
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_isekai).background =
            null
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_isekai)
            .setTextColor(
                Utility.getColorFromAttr(fragment.requireContext(), R.attr.greyDarkColor)
            )
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_romantis).background =
            null
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_romantis)
            .setTextColor(
                Utility.getColorFromAttr(fragment.requireContext(), R.attr.greyDarkColor)
            )
        // setOnClickListener replaces whatever listener the previous tab tap installed, so the one
        // shared "more" label opens the genre of the tab tapped last.
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_genre_more)
            .setOnClickListener(FantasiMoreListener(this))
    }

    /**
     * Keeps the outer listener only to reach its fragment.
     */
    private class FantasiMoreListener(private val listener: FantasiTabListener): View.OnClickListener {
        override fun onClick(v: View?) {
            // If homeGenre, fantasi or more is null, the tap does nothing. Otherwise the fixed
            // label "Fantasi" and the selsaroToJson result for more become the Genre handed to
            // GenreListActivity.
            listener.fragment.homeGenre?.fantasi?.more?.let {
                listener.fragment.startActivity(
                    GenreListActivity.createIntent(
                        listener.fragment.requireContext(),
                        Genre("Fantasi", Utility.selsaroToJson(it, listener.fragment.requireContext())),
                        null
                ))
            }
        }
    }
}
