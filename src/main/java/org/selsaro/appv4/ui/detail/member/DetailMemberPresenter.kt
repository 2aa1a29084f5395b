/*
 * Sends the member-detail screen's three account actions to the back end with AndroidNetworking
 * and reports each result to the MainView it was built with. Every action follows the same path.
 * It checks connectivity and, if there is none, calls onOffline and stops. Otherwise it calls
 * onStartProgress and queues an asynchronous request, whose listener maps the reply to
 * onSuccessUpdate, onLoggedOut or onFailed. The profile update and the image upload parse a
 * LoginResponse and pass its member data to the view, while logout parses a StatusResponse.
 */
package org.selsaro.appv4.ui.detail.member

import android.content.Context
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import org.json.JSONObject
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.StatusResponse
import org.selsaro.appv4.global.EndPoints
import org.selsaro.appv4.ui.login.LoginResponse
import org.selsaro.appv4.utils.NetworkUtil
import java.io.File

/**
 * Keeps the context for connectivity checks, auth headers and string lookups, and the view that
 * receives every callback; both are vars read when a reply arrives, so reassigning mainView
 * redirects callbacks of requests still in flight.
 */
class DetailMemberPresenter(
    var context: Context,
    var mainView: DetailMemberView.MainView
) : DetailMemberView.MainPresenter {
    /**
     * Posts the given JSON object as the body with the token headers from
     * EndPoints.headerToken(context); a true status passes response.data to onSuccessUpdate,
     * otherwise the server's message goes to onFailed.
     */
    override fun doUpdate(data: JSONObject) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)){
            mainView.onStartProgress()
            AndroidNetworking.post("https://api.mangasite.example/back-api/member/update")
                .setPriority(Priority.HIGH)
                .setTag("fan.post.member.update")
                .addHeaders(EndPoints.headerToken(context))
                .addJSONObjectBody(data)
                .build()
                .getAsObject(LoginResponse::class.java, object : ParsedRequestListener<LoginResponse> {
                    override fun onResponse(response: LoginResponse) {
                        if (response.status) mainView.onSuccessUpdate(response.data!!)
                        else mainView.onFailed(response.message)
                    }

                    // A positive errorCode means the server answered with an HTTP error, so its
                    // body is parsed as a StatusResponse for a message, falling back to the
                    // maintenance string when that yields null; a code of 0 means no response
                    // arrived, and errorDetail is shown instead.
                    override fun onError(anError: ANError) {
                        if (anError.errorCode > 0) mainView.onFailed(anError.getErrorAsObject(StatusResponse::class.java)?.message ?: context.getString(R.string.maintenance_message))
                        else mainView.onFailed(anError.errorDetail)
                    }

                })
        }else{
            // No request is queued and onStartProgress is not called, so the view is never put
            // into a loading state here.
            mainView.onOffline()
        }
    }

    /**
     * Uploads the image as the multipart part named filefoto; the reply is handled as in doUpdate,
     * so the refreshed member data reaches the view through onSuccessUpdate.
     */
    override fun changeProfileImage(file: File) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)){
            mainView.onStartProgress()
            AndroidNetworking.upload("https://api.mangasite.example/back-api/member/image")
                .setPriority(Priority.HIGH)
                .setTag("fan.post.member.change.image")
                .addHeaders(EndPoints.headerToken(context))
                .addMultipartFile("filefoto", file)
                .build()
                .getAsObject(LoginResponse::class.java,object : ParsedRequestListener<LoginResponse> {
                    override fun onResponse(response: LoginResponse) {
                        if (response.status) mainView.onSuccessUpdate(response.data!!)
                        else mainView.onFailed(response.message)
                    }

                    override fun onError(anError: ANError) {
                        if (anError.errorCode > 0) mainView.onFailed(anError.getErrorAsObject(StatusResponse::class.java)?.message ?: context.getString(R.string.maintenance_message))
                        else mainView.onFailed(anError.errorDetail)
                    }
                })
        }else{
            mainView.onOffline()
        }
    }

    /**
     * Sends data as a form field, and headerToken is called with false here, unlike the other two
     * requests; success is signalled only through onLoggedOut, carrying no member data.
     */
    override fun logout(data: String) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)){
            mainView.onStartProgress()
            AndroidNetworking.post("https://api.mangasite.example/back-api/authory/logout")
                .setPriority(Priority.HIGH)
                .setTag("fan.post.member.logout")
                .addHeaders(EndPoints.headerToken(context, false))
                .addBodyParameter("data", data)
                .build()
                .getAsObject(StatusResponse::class.java, object : ParsedRequestListener<StatusResponse> {
                    override fun onResponse(response: StatusResponse) {
                        if (response.status) mainView.onLoggedOut()
                        else mainView.onFailed(response.message)
                    }

                    // Same error mapping as doUpdate: server message when the server answered,
                    // otherwise errorDetail.
                    override fun onError(anError: ANError) {
                        if (anError.errorCode > 0) mainView.onFailed(anError.getErrorAsObject(StatusResponse::class.java)?.message ?: context.getString(R.string.maintenance_message))
                        else mainView.onFailed(anError.errorDetail)
                    }

                })
        }else{
            mainView.onOffline()
        }
    }
}
