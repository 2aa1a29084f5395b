/*
 * Defines the contract between the popular screen and its presenter: the two fetch methods take a
 * request URL, and the view's callbacks receive progress changes, parsed pages, failures and
 * offline notices.
 */
package org.selsaro.appv4.ui.popular

import org.selsaro.appv4.ui.mangaku.MangakuResponse

class PopularView {

    interface MainView {
        fun onStartProgress()
        fun onStopProgress()
        fun onPopularMangaLoaded(response: MangakuResponse)
        fun onMorePopularMangaLoaded(response: MangakuResponse)
        fun onFailed(message: String)
        fun onFailedLoadMore(message: String)
        fun onOffline()
    }

    interface MainPresenter {
        fun getPopularManga(sourceUrl: String)
        fun getMorePopularManga(sourceUrl: String)
    }
}
