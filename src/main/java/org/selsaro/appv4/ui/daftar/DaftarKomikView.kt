/*
 * Contract between the comic-list screen and its presenter: one request by source URL and filter
 * position, answered through progress, offline, loaded and failure callbacks.
 */
package org.selsaro.appv4.ui.daftar

import org.selsaro.appv4.database.model.KomikLess

class DaftarKomikView {
    interface MainPresenter {
        fun getListKomik(sourceUrl: String, positionFilter: Int)
    }

    interface MainView {
        fun onStartProgress()
        fun onStopProgress()
        fun onOffline()
        fun onListKomikLoaded(
            allKomik: Map<String, List<KomikLess>>,
            positionFilter: Int
        )
        fun onFailedGetListKomik(message: String)
    }
}
