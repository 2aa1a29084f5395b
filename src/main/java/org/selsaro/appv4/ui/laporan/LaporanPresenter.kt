/*
 * Fetches the problems a user can pick for chapter or comment reports and posts the chosen report,
 * passing each outcome to the MainView. Every call checks connectivity first, signals that work
 * has started, and then sends a request that carries the token headers. A reply whose status is
 * false, or any network error, ends in a failure callback with a message. Loads report failures
 * through onFailed and sending reports them through onFailedKirimLaporan, so the view knows which
 * indicator to reset. The two load methods differ only in their endpoint path.
 */
package org.selsaro.appv4.ui.laporan

import android.content.Context

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener

import org.json.JSONObject
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.StatusResponse
import org.selsaro.appv4.global.EndPoints
import org.selsaro.appv4.utils.NetworkUtil

class LaporanPresenter(private val context: Context, private val mainView: LaporanView.MainView):
    LaporanView.MainPresenter {

    /**
     * Without a network, onFailed is called without onStartProgress, so the view shows the reload
     * control straight away.
     */
    override fun getChapterProblems() {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            mainView.onStartProgress()
            AndroidNetworking.get("https://load.comicreader.example/back-api/laporan/chapter")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context))
                .build()
                .getAsObject(LaporanResponse::class.java, object: ParsedRequestListener<LaporanResponse> {
                    override fun onResponse(response: LaporanResponse) {
                        // The server can answer with status false, and its message is then passed
                        // on as a failure.
                        if (response.status) mainView.onProblemsLoaded(response)
                        else mainView.onFailed(response.message)
                    }
                    override fun onError(anError: ANError) {
                        // A positive errorCode means the server answered with an HTTP error, so
                        // its body is parsed as a StatusResponse. If no object can be parsed, the
                        // maintenance string is used. A code of zero means no response arrived,
                        // and the library's errorDetail is passed on instead.
                        if (anError.errorCode > 0) {
                            val errorResponse = anError.getErrorAsObject(StatusResponse::class.java)
                            mainView.onFailed(errorResponse?.message ?: context.getString(R.string.maintenance_message))
                        } else mainView.onFailed(anError.errorDetail)
                    }
                })
        } else mainView.onFailed("Koneksi internet offline")
    }

    /**
     * Follows the same flow as getChapterProblems but loads the comment list. It serves both
     * comment reports and reply reports.
     */
    override fun getKomentarProblems() {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            mainView.onStartProgress()
            AndroidNetworking.get("https://load.comicreader.example/back-api/laporan/komentar")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context))
                .build()
                .getAsObject(LaporanResponse::class.java, object: ParsedRequestListener<LaporanResponse> {
                    override fun onResponse(response: LaporanResponse) {
                        if (response.status) mainView.onProblemsLoaded(response)
                        else mainView.onFailed(response.message)
                    }
                    override fun onError(anError: ANError) {
                        if (anError.errorCode > 0) {
                            val errorResponse = anError.getErrorAsObject(StatusResponse::class.java)
                            mainView.onFailed(errorResponse?.message ?: context.getString(R.string.maintenance_message))
                        } else mainView.onFailed(anError.errorDetail)
                    }
                })
        } else mainView.onFailed("Koneksi internet offline")
    }

    /**
     * Unlike the loads, being offline here calls onOffline. That shows a toast and leaves the
     * screen open with the selection kept.
     */
    override fun kirimLaporan(data: JSONObject) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            mainView.onStartSending()
            AndroidNetworking.post("https://load.comicreader.example/back-api/laporan/insert")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context))
                .addJSONObjectBody(data)
                .build()
                .getAsObject(StatusResponse::class.java, object: ParsedRequestListener<StatusResponse> {
                    // Only a true status counts as sent, and the view then closes the screen.
                    override fun onResponse(response: StatusResponse) {
                        if (response.status) mainView.onLaporanSent()
                        else mainView.onFailedKirimLaporan(response.message)
                    }
                    override fun onError(anError: ANError) {
                        if (anError.errorCode > 0) {
                            val errorResponse = anError.getErrorAsObject(StatusResponse::class.java)
                            mainView.onFailedKirimLaporan(errorResponse?.message ?: context.getString(R.string.maintenance_message))
                        } else mainView.onFailedKirimLaporan(anError.errorDetail)
                    }
                })
        } else mainView.onOffline()
    }
}
