/*
 * Defines two contracts that work as a pair: a komentar screen implements MainView, and
 * KomentarPresenter implements MainPresenter. Each MainPresenter call starts one request, and its
 * outcome arrives later through one of the MainView methods. The Komentar and count arguments are
 * nullable, so implementations must handle replies that lack them.
 */
package org.selsaro.appv4.ui.komentar

import android.widget.LinearLayout
import org.json.JSONObject
import org.selsaro.appv4.database.model.Komentar
import org.selsaro.appv4.ui.reader.ChapterInfoResponse

class KomentarView {
    interface MainView{
        fun onStartProgress()
        fun onStopProgress()
        fun onOffline()
        fun onKomentarAdded(komentar: Komentar?, totalKomentar: Int?)
        fun onFailedAddKomentar(message: String?)
        fun onFailedActionKomentar(message: String?)
        fun onSuccessActionKomentar(komentar: Komentar?)
        fun onSuccessActionKomik(chapterInfoResponse: ChapterInfoResponse)
        fun onFailedActionKomik(message: String?)
        fun onKomentarDeleted(id: Int)
        fun onKomentarEdited(komentar: Komentar?, totalKomentar: Int?)
        fun onKomentarFilterLoaded(chapterCommentsResponse: ChapterCommentsResponse, order: String)
        fun onFailedLoadKomentarFilter(message: String?)
    }
    interface MainPresenter{
        fun doAddKomentar(data: JSONObject)
        /**
         * The presenter disables this LinearLayout while the request runs and re-enables it only
         * on failure.
         */
        fun doActionKomentar(data: JSONObject, llLike: LinearLayout)
        fun doActionKomik(data: JSONObject, llLike: LinearLayout)
        fun delActionKomentar(data: JSONObject, llLike: LinearLayout)
        fun delKomentar(id: Int)
        fun doEditKomentar(data: JSONObject)
        fun getFilterKomentarKomik(idseries: String, limit: Int, page: String, memberId: Int?, order: String)
        fun getFilterKomentarChapter(idseries: String, idchapter: String, limit: Int, page: String, memberId: Int?, order: String)
        fun doAddKomentarKomik(data: JSONObject)
        fun doAddKomentarChapter(data: JSONObject)
    }
}
