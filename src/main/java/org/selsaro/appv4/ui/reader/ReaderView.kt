/*
 * Defines the reader screen's two contracts. Presenter methods start loading, favorite and chapter
 * actions. View callbacks report progress, results, failures or offline state back to the screen.
 */
package org.selsaro.appv4.ui.reader

import org.json.JSONObject
import org.selsaro.appv4.database.model.DataResponse
import org.selsaro.appv4.database.model.Favorit
import org.selsaro.appv4.ui.detail.komik.DetailKomikResponse

class ReaderView {
    /**
     * Progress and action callbacks come in start and stop pairs around work.
     */
    interface MainView{
        fun onReaderLoaded(data:DataResponse)
        fun onFailedLoaded(message:String)
        fun onOffline()
        fun onStartProgress()
        fun onStopProgress()
        fun onStartAction()
        fun onFailedAdd(message: String)
        fun onFailedRemove(message: String)
        fun onFailedActionKomik(message:String)
        /**
         * The chapter id is passed alongside the response so the view knows which chapter it
         * concerns.
         */
        fun onSuccessActionKomik(data: ChapterInfoResponse, idchapter:Int)
        fun onFailedLoadChapterOverview(message:String)
        fun onOfflineChapters()
        fun onChapterOverviewLoaded(data:ChapterOverviewResponse, idchapter:Int)
        fun onStopAction()
        fun onFailedChaptersLoaded(message:String)
        fun onSuccessAddFavorit(data: Favorit)
        fun onSuccessRemoveFavorit()
        fun onChaptersLoaded(data: DetailKomikResponse)
    }

    interface MainPresenter{
        fun getReaderSource(readerLink:String)
        fun getReaderSourceInside(readerLink: String)
        fun doAddFavorit(payload:JSONObject)
        fun doRemoveFavorit(id:Int)
        fun doActionKomik(payload: JSONObject)
        /**
         * The series and chapter ids are passed as strings here, and memberId may be null.
         */
        fun getChapterOverview(idseries:String, idchapter:String, memberId:Int?)
        fun getChapters(url:String)
    }
}
