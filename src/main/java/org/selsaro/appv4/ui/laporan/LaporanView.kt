/*
 * Defines the contract between the report screen and its presenter. MainPresenter starts loads and
 * sends, and MainView receives the progress, result and failure callbacks.
 */
package org.selsaro.appv4.ui.laporan

import org.json.JSONObject

class LaporanView {

    interface MainPresenter {
        fun getChapterProblems()
        fun getKomentarProblems()
        fun kirimLaporan(data: JSONObject)
    }

    interface MainView {
        fun onStartProgress()
        fun onStopProgress()
        fun onStartSending()
        fun onStopSending()
        fun onProblemsLoaded(response: LaporanResponse)
        fun onLaporanSent()
        fun onFailedKirimLaporan(message: String)
        fun onFailed(message: String)
        /**
         * Called when sending is attempted without a network.
         */
        fun onOffline()
    }
}
