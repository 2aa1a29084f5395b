/*
 * Groups the release screen's contracts: MainPresenter issues loads, MainView receives their
 * results, and ParentListener lets MangakuFragment's button check refresh state, scroll to top and
 * start a refresh.
 */
package org.selsaro.appv4.ui.mangaku

class MangakuView {
    interface MainView {
        fun onStartProgress()
        fun onStopProgress()

        fun onKomikReleaseLoaded(mangakuResponse: MangakuResponse)
        fun onFailedLoadedKomikRelease(message: String?)

        fun onLoadMoreKomikReleaseLoaded(mangakuResponse: MangakuResponse)
        fun onFailedLoadMoreKomikRelease(message: String?)
        fun onOffline()
    }

    interface MainPresenter {
        fun getKomikRelease(category: String?, ids: String? = null)
        fun loadMoreKomikRelease(url: String)
    }

    interface ParentListener {
        fun computeScrollTop()
        fun isRefreshing(): Boolean
        fun refreshRelease()
    }
}
