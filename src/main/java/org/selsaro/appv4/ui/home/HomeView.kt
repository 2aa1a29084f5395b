package org.selsaro.appv4.ui.home

import org.selsaro.appv4.database.member.MemberData

class HomeView {

    /**
     * What the main screen's pages ask of their host, MainActivity.
     */
    interface TabListener {
        fun visitNotification()
        fun visitDownload()
        fun getMemberData(): MemberData?
        fun getGetActivity(): MainActivity
    }

    /**
     * MainActivity's side of MainPresenter.
     */
    interface AppView {
        fun onMainConfigLoaded(response: MainResponse)
        fun onFailedGetMainConfig(message: String?)
        fun onTrackedInstallSource()
    }

    /**
     * The home feed page.
     */
    interface MainView {
        fun onStartProgress()
        fun onStopProgress()
        fun onWallLoaded(homeResponse: HomeResponse?)
        fun onFailedLoaded(message: String?)
        fun onOffline()
    }

    interface MainPresenter {
        /**
         * Reading it fetches the home feed.
         */
        val getWallHome: Unit
    }

    interface HomeListener {
        fun scrollHomeToTop()
    }

    /**
     * The library page's tabs, switched from MainActivity.
     */
    interface ActivityListener {
        fun switchToUnduhan()
        fun switchToFavorit()
        fun switchToPlaylist()
    }
}
