/*
 * Sends two AndroidNetworking calls to the backend and reports their results to the AppView. Each
 * call is skipped silently when no network is available. The main config reports both success and
 * failure, and the install report reports only success.
 */
package org.selsaro.appv4.ui.home

import android.content.Context
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import org.selsaro.appv4.database.model.StatusResponse
import org.selsaro.appv4.global.EndPoints
import org.selsaro.appv4.utils.NetworkUtil

/**
 * The main screen's calls: the main config for the member (-1 for a guest) and the one-time
 * install source report.
 */
class MainPresenter(private val context: Context, private val view: HomeView.AppView) {

    /**
     * memberId is sent as id_member, and a null fcmToken is sent as an empty parameter.
     */
    fun getMainConfig(memberId: Int, fcmToken: String?) {
        // When offline, the view gets no callback at all, neither loaded nor failed.
        if (!NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) return
        // The tag set below lets this pending request be cancelled by name through
        // AndroidNetworking.
        AndroidNetworking.get("https://api.comicreader.example/back-api/main/config")
            .addQueryParameter("id_member", memberId.toString())
            .addQueryParameter("fcm_token", fcmToken.orEmpty())
            .addHeaders(EndPoints.headerToken(context))
            .setPriority(Priority.HIGH)
            .setTag("fan.get.main.config")
            .build()
            .getAsObject(MainResponse::class.java, object : ParsedRequestListener<MainResponse> {
                override fun onResponse(response: MainResponse) {
                    // A reply whose status is false counts as a failure and passes on the server's
                    // message.
                    if (response.status) view.onMainConfigLoaded(response) else view.onFailedGetMainConfig(response.message)
                }

                override fun onError(anError: ANError) {
                    // Network and parse errors reach the view as the error's detail text.
                    view.onFailedGetMainConfig(anError.errorDetail)
                }
            })
    }

    fun trackInstallSource(socialId: String) {
        if (!NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) return
        AndroidNetworking.post("https://api.comicreader.example/back-api/main/install")
            .addBodyParameter("social_id", socialId)
            .addHeaders(EndPoints.headerToken(context))
            .setPriority(Priority.LOW)
            .build()
            .getAsObject(StatusResponse::class.java, object : ParsedRequestListener<StatusResponse> {
                override fun onResponse(response: StatusResponse) {
                    // Only a true status tells the view, so a false status ends the same way as an
                    // error.
                    if (response.status) view.onTrackedInstallSource()
                }

                // Errors are ignored, and the view hears nothing.
                override fun onError(anError: ANError) = Unit
            })
    }
}
