/*
 * Switches the home status section to its "new" tab. It hides the end list, then shows the new
 * list and slides it in. It styles the new tab label as selected and the end tab label as
 * unselected, and points the "more" label at a MoreStatusClickListener.
 */
package org.selsaro.appv4.ui.home

import android.view.View
import android.view.animation.Animation
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.selsaro.appv4.R
import org.selsaro.appv4.utils.Utility

class NewTabClickListener (
    val fragment: HomeFragment,
    private val animSlideDown: Animation
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // INVISIBLE, unlike GONE, keeps the hidden list's space in the layout.
        fragment.requireView().findViewById<RecyclerView>(R.id.rv_status_end).visibility = View.INVISIBLE
        fragment.requireView().findViewById<RecyclerView>(R.id.rv_status_new).visibility = View.VISIBLE
        fragment.requireView().findViewById<RecyclerView>(R.id.rv_status_new).startAnimation(animSlideDown)
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_new).background = ContextCompat.getDrawable(fragment.requireContext(), R.drawable.bg_tab_genre)
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_new).setTextColor(Utility.getColorFromAttr(fragment.requireContext(), R.attr.dayNightColor))
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_end).background = null
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_tab_end).setTextColor(Utility.getColorFromAttr(fragment.requireContext(), R.attr.greyDarkColor))
        // Each tap installs a new listener, which replaces any earlier one on the label; that
        // listener reads the fragment back through this object.
        fragment.requireView().findViewById<AppCompatTextView>(R.id.tv_status_more).setOnClickListener(
            MoreStatusClickListener(this)
        )
    }
}
