/*
 * Contract between the comment overview screen and its presenter: one load request, answered by an
 * offline, success or failure callback.
 */
package org.selsaro.appv4.ui.detail.komik.overview

class OverviewView {
    interface MainView{
        fun onStartProgress()
        fun onStopProgress()
        fun onOffline()
        fun onKomentarListOverviewLoaded(komikOverviewResponse: KomikOverviewResponse)
        fun onFailedLoadKomentarListOverview(message: String,komikOverviewResponse: KomikOverviewResponse?)
    }

    interface MainPresenter{
        fun getKomentarOverviewList(link: String, memberId: Int?)
    }
}
