/*
 * Opens the first trending entry by mapping it into a KomikBaru and passing that to the fragment's
 * gotoChapter.
 */
package org.selsaro.appv4.ui.home

import android.view.View
import org.selsaro.appv4.database.model.KomikBaru
import org.selsaro.appv4.database.model.Trending

class TrendingItemClickListener (
    private val listTrending: List<Trending>,
    private val fragment: HomeFragment,
    private val homeResponse: HomeResponse
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Always uses index 0 whichever view was tapped, so the list must not be empty;
        // description, other and genre are sent as empty strings.
        fragment.gotoChapter(
            KomikBaru(
                name = listTrending[0].name,
                link = listTrending[0].link_series,
                img = listTrending[0].img,
                deskripsi = "",
                baru = listTrending[0].chapter_text,
                linkbaru = listTrending[0].link,
                tipe = listTrending[0].type,
                time = listTrending[0].time,
                other = "",
                genre = ""
            )
        )
    }
}
