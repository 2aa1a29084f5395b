/*
 * Sends the login payload as a high-priority form POST and reports the result to a
 * LoginView.MainView. doLogin checks connectivity first, calls onStartProgress, and posts the data
 * field with headers from EndPoints.headerToken. The reply is parsed into LoginResponse, and each
 * path ends in one of onSuccessLogin, onFailed or onOffline.
 */
package org.selsaro.appv4.ui.login

import android.content.Context
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.StatusResponse
import org.selsaro.appv4.global.EndPoints
import org.selsaro.appv4.utils.NetworkUtil

class LoginPresenter(
    var context: Context,
    var mainView: LoginView.MainView
) : LoginView.MainPresenter {

    override fun doLogin(data: String) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            mainView.onStartProgress()
            AndroidNetworking.post("https://api.comicreader.example/back-api/authory/acknowledge")
                .setPriority(Priority.HIGH)
                .setTag("fan.post.login")
                .addHeaders(EndPoints.headerToken(context, false))
                .addBodyParameter("data", data)
                .build()
                .getAsObject(LoginResponse::class.java, object : ParsedRequestListener<LoginResponse> {
                    override fun onResponse(response: LoginResponse) {
                        // Success needs both conditions, so a reply with status true but null data
                        // still goes to onFailed with the server's message.
                        if (response.status && response.data != null) {
                            mainView.onSuccessLogin(response)
                        } else {
                            mainView.onFailed(response.message)
                        }
                    }

                    override fun onError(anError: ANError) {
                        // A positive errorCode means the server answered with an HTTP error
                        // status, so its body is read as StatusResponse. When that parse or its
                        // message is null, the maintenance string is shown instead. Otherwise
                        // errorDetail describes the failure.
                        if (anError.errorCode > 0) {
                            val jsonObject = anError.getErrorAsObject(StatusResponse::class.java)
                            mainView.onFailed(jsonObject?.message  ?: context.getString(R.string.maintenance_message))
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
