/*
 * Handles a tap on the finished tab of the home screen's status section. It hides the new-comics
 * list, then shows and animates the finished list. It marks the finished tab active and the new
 * tab inactive, and binds the separate status "more" label. That label opens GenreListActivity
 * with the "tamat" data from the fragment's homeStatus.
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

// Shows the finished-comics list, highlights its tab and points the status "more" button at it.
internal class StatusEndTabListener(
    val fragment: HomeFragment,
    private val animSlideDown: Animation
) : View.OnClickListener {
    /**
     * requireView throws IllegalStateException without a fragment view, so this may run only while
     * the view exists. The new-comics list is set INVISIBLE and keeps its layout space.
     */
    override fun onClick(v: View?) {
        fragment.requireView().findViewById<RecyclerView>(R.id.rv_status_new).visibility =
            View.INVISIBLE
        fragment.requireView().findViewById<RecyclerView>(R.id.rv_status_end).visibility =
            View.VISIBLE
        fragment.requireView().findViewById<RecyclerView>(R.id.rv_status_end)
            .startAnimation(animSlideDown)
        // The tapped tab gets bg_tab_genre and dayNightColor. The new tab loses its background and
        // turns greyDarkColor, so only "end" looks selected.
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_end).background =
            ContextCompat.getDrawable(fragment.requireContext(), R.drawable.bg_tab_genre)
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_end).setTextColor(
            Utility.getColorFromAttr(fragment.requireContext(), R.attr.dayNightColor)
        )
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_new).background = null
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_new).setTextColor(
            Utility.getColorFromAttr(fragment.requireContext(), R.attr.greyDarkColor)
        )
        // This is tv_status_more, not the genre section's "more" label. Each tap here replaces
        // that label's previous listener.
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_status_more)
            .setOnClickListener(EndMoreListener(this))
    }

    /**
     * Keeps the outer listener only to reach its fragment.
     */
    private class EndMoreListener(private val listener: org.selsaro.appv4.ui.home.StatusEndTabListener) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            // homeStatus is read at tap time. If homeStatus, tamat or more is null, the tap is
            // ignored. Otherwise the label "Komik Tamat" and the selsaroToJson result for more
            // form the Genre sent to GenreListActivity.
            listener.fragment.homeStatus?.tamat?.more?.let {
                listener.fragment.startActivity(
                    GenreListActivity.createIntent(
                        listener.fragment.requireContext(),
                        Genre(
                            "Komik Tamat",
                            Utility.selsaroToJson(it, listener.fragment.requireContext())
                        ),
                        null
                    )
                )
            }
        }
    }
}
