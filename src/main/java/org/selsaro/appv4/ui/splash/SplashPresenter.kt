/*
 * Fetches the wording texts for the splash screen and reports the outcome to the view. Without a
 * network it calls onOffline at once. Otherwise it shows progress, sends a high-priority GET with
 * the token headers, and ends with exactly one of onWordingLoaded or onFailed.
 */
package org.selsaro.appv4.ui.splash

import android.content.Context
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.StatusResponse
import org.selsaro.appv4.global.EndPoints
import org.selsaro.appv4.utils.NetworkUtil

class SplashPresenter(private val context: Context, private val mainView: SplashView.MainView) : SplashView.MainPresenter {

    override fun getWording() {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            mainView.onStartProgress()
            AndroidNetworking.get("https://man.mangareader.example/back-api/wording").setPriority(Priority.HIGH).addHeaders(EndPoints.headerToken(context, false))
                    .build().getAsObject(SplashResponse::class.java, object : ParsedRequestListener<SplashResponse> {
                        override fun onResponse(response: SplashResponse) {
                            // A parsed reply with status false still counts as a failure, and its
                            // message is passed on.
                            if (response.status) {
                                mainView.onWordingLoaded(response)
                            } else {
                                mainView.onFailed(response.message)
                            }
                        }

                        override fun onError(anError: ANError) {
                            // A positive error code means the server answered, so its body is read
                            // as StatusResponse, falling back to the maintenance message.
                            // Otherwise the request got no reply and the error detail is passed
                            // on.
                            if (anError.errorCode > 0) {
                                val error = anError.getErrorAsObject(StatusResponse::class.java)
                                val message = error?.message ?: context.getString(R.string.maintenance_message)
                                mainView.onFailed(message)
                            } else {
                                mainView.onFailed(anError.errorDetail)
                            }
                        }
                    })
        } else {
            mainView.onOffline()
        }
    }
}
