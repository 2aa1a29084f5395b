/*
 * Handles a tap on the Romantis tab in the home screen's genre section. It hides the Fantasi and
 * Isekai lists, then reveals and animates the Romantis list. It marks Romantis as the active tab
 * and greys out the other two. Finally, it rebinds the shared "more" label so that tapping it
 * opens GenreListActivity with the Romantis "more" data taken from the fragment's homeGenre.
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

// Shows the Romantis genre list, highlights its tab and points the "more" button at it.
internal class RomantisTabListener(
    val fragment: HomeFragment,
    private val animSlideDown: Animation
) : View.OnClickListener {

    /**
     * Each lookup goes through requireView, which throws IllegalStateException if the fragment's
     * view does not exist. Hiding with INVISIBLE leaves the other lists' space reserved in the
     * layout.
     */
    override fun onClick(v: View?) {
        fragment.requireView().findViewById<RecyclerView>(R.id.rv_genre_fantasi).visibility =
            View.INVISIBLE
        fragment.requireView().findViewById<RecyclerView>(R.id.rv_genre_isekai).visibility =
            View.INVISIBLE
        fragment.requireView().findViewById<RecyclerView>(R.id.rv_genre_romantis).visibility =
            View.VISIBLE
        fragment.requireView().findViewById<RecyclerView>(R.id.rv_genre_romantis)
            .startAnimation(animSlideDown)
        // Gives Romantis the bg_tab_genre drawable and dayNightColor. The two other tabs are reset
        // to no background and greyDarkColor.
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_romantis).background =
            ContextCompat.getDrawable(fragment.requireContext(), R.drawable.bg_tab_genre)
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_romantis).setTextColor(
            Utility.getColorFromAttr(fragment.requireContext(), R.attr.dayNightColor)
        )
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_fantasi).background =
            null
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_fantasi).setTextColor(
            Utility.getColorFromAttr(fragment.requireContext(), R.attr.greyDarkColor)
        )
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_isekai).background =
            null
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_isekai).setTextColor(
            Utility.getColorFromAttr(fragment.requireContext(), R.attr.greyDarkColor)
        )
        // Overwrites the "more" listener that a previous tab set, so the label opens the genre of
        // the tab tapped most recently.
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_genre_more).setOnClickListener(
            RomantisMoreListener(this)
        )
    }

    /**
     * Stores the outer listener solely to reach its fragment.
     */
    private class RomantisMoreListener(private val listener: RomantisTabListener) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Nothing happens unless homeGenre, romantis and more are all non-null when "more" is
            // tapped. The Genre built here combines the label "Romantis" with the selsaroToJson
            // result for more.
            listener.fragment.homeGenre?.romantis?.more?.let {
                listener.fragment.startActivity(
                    GenreListActivity.createIntent(
                        listener.fragment.requireContext(),
                        Genre("Romantis", Utility.selsaroToJson(it, listener.fragment.requireContext())),
                        null
                ))
            }
        }
    }
}
