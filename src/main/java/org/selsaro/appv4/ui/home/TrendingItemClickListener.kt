package org.selsaro.appv4.ui.home

import android.view.View
import org.selsaro.appv4.database.model.KomikBaru
import org.selsaro.appv4.database.model.Trending

class TrendingItemClickListener (
    private val listTrending: List<Trending>,
    private val fragment: HomeFragment,
    private val homeResponse: HomeResponse
) : View.OnClickListener {

    /**
     * Always opens the first trending entry, whichever view was clicked. An empty list throws
     * IndexOutOfBoundsException. Fields with no trending counterpart are passed as empty strings.
     */
    override fun onClick(v: View?) {
        fragment.gotoChapter(
            KomikBaru(
                nama = listTrending[0].name,
                slug = listTrending[0].link_series,
                thumb = listTrending[0].img,
                imgClass = "",
                chapter = listTrending[0].chapter_text,
                linkChapter = listTrending[0].link,
                type = listTrending[0].type,
                time = listTrending[0].time,
                tag = "",
                nsfw = ""
            )
        )
    }
}
