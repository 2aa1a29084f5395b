/*
 * Contract for the genre list screen: a first load with an optional category and a load-more by
 * URL, each with its own loaded and failure callbacks, plus shared progress and offline signals.
 */
package org.selsaro.appv4.ui.detail.genre

import org.selsaro.appv4.ui.mangaku.MangakuResponse

class GenreListView {

    interface MainPresenter {
        fun getGenreList(url: String?, category: String?)
        fun loadMoreGenreList(url: String)
    }

    interface MainView {
        fun onStartProgress()
        fun onStopProgress()
        fun onOffline()
        fun onFailedLoadedGenreList(message: String?)
        fun onGenreListLoaded(mangakuResponse: MangakuResponse)
        fun onLoadMoreGenreListLoaded(mangakuResponse: MangakuResponse)
        fun onFailedLoadMoreGenreList(message: String?)
    }
}
