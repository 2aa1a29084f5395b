/*
 * Groups the contracts for the comic detail screen. A presenter loads the details and adds or
 * removes favourites, then reports through MainView callbacks. Tab listeners receive the loaded
 * DetailKomikResponse to render the overview and chapter lists.
 */
package org.selsaro.appv4.ui.detail.komik

import org.json.JSONObject
import org.selsaro.appv4.database.download.DownloadData
import org.selsaro.appv4.database.member.MemberData
import org.selsaro.appv4.database.model.Chapter
import org.selsaro.appv4.database.model.ChapterRead
import org.selsaro.appv4.database.model.Favorit

class DetailKomikView {
    /**
     * The detail load and the favourite add and remove each have a success callback and a failure
     * callback.
     */
    interface MainView{
        fun onOffline()
        fun onStartProgress()
        fun onStopProgress()
        fun onDetailLoaded(detailKomikResponse: DetailKomikResponse?)
        fun onFailedLoaded(message: String)
        fun onSuccessAddFavorit(favorit: Favorit)
        fun onFailedAdd(message: String)
        fun onSuccessRemoveFavorit()
        fun onFailedRemove(message: String)
    }
    interface MainPresenter{
        fun getDetail(url: String)
        fun doAddFavorit(data: JSONObject)
        fun doRemoveFavorit(id:Int)
    }

    interface OverviewListener{
        fun setupView(detailKomikResponse: DetailKomikResponse)
    }

    /**
     * memberId may be null, which matches the nullable memberData on TabListener.
     */
    interface ChaptersListener{
        fun getStateSort(): Int
        fun setupView(detailKomikResponse: DetailKomikResponse, memberId: Int?)
        fun setPenanda(penanda: String?)
        fun chapterMarker(listChapterRead: List<ChapterRead>)
        fun downloadMarker(listDownloadData: List<DownloadData>)
    }

    /**
     * Gives tabs access to the host activity, the link and the member data.
     */
    interface TabListener{
        val getLink: String
        val getActivity: DetailKomikActivity
        val memberData: MemberData?
        fun showOptionsMenu(idseries: String,seriesName: String,chapter: Chapter, isMarked: Boolean)
    }
}
