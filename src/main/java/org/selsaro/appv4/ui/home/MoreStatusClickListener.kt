/*
 * Handles taps on the status "more" label. It opens GenreListActivity with a Genre built from the
 * fragment's homeStatus.baru.more link, passed through Utility.selsaroToJson.
 */
package org.selsaro.appv4.ui.home

import android.view.View
import org.selsaro.appv4.database.model.Genre
import org.selsaro.appv4.ui.detail.genre.GenreListActivity
import org.selsaro.appv4.utils.Utility

class MoreStatusClickListener (
    private val tabListener: NewTabClickListener
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val fragment = tabListener.fragment
        // If homeStatus, baru or more is null, the tap does nothing.
        fragment.homeStatus?.baru?.more?.let { more ->
            fragment.startActivity(
                GenreListActivity.createIntent(fragment.requireContext(),
                    Genre(
                        "Komik Baru",
                        Utility.selsaroToJson(more, fragment.requireContext())
                    ),
                    null
                )
            )
        }
    }
}
