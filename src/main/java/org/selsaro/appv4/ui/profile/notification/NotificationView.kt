/*
 * Defines how the notification screen and NotificationPresenter talk to each other. The presenter
 * reports list, load-more, delete, clear and offline results through MainView, and the screen
 * drives it through MainPresenter's four calls.
 */
package org.selsaro.appv4.ui.profile.notification

class NotificationView {
    interface MainView {
        fun onStartProgress()
        fun onStopProgress()

        fun onOffline()
        fun onNotifikasiListLoaded(list: NotificationResponse)
        fun onFailedLoadNotifikasiList(message: String)
        fun onLoadMoreNotifikasiLoaded(list: NotificationResponse)
        fun onFailedLoadMoreNotifikasi(message: String)
        fun onNotifikasiDeleted(id: Int)
        fun onClearNotifikasi()
        fun onFailed(message: String)
    }

    interface MainPresenter {

        fun getNotifikasiList(limit: Int, page: Int)
        fun loadMoreNotifikasi(limit: Int, page: String)
        fun deleteNotifikasi(id: Int)
        fun clearNotifikasi()
    }
}
