/*
 * Runs the network calls of a comic-detail screen through AndroidNetworking and reports each
 * outcome to the held view. Each method first checks connectivity; if there is none, it calls
 * onOffline and sends nothing. Responses arrive in listener callbacks already parsed into typed
 * objects. A false success or status flag goes to the matching failure callback, and request
 * errors are turned into a message. The presenter keeps no state beyond the context and view it
 * was built with.
 */
package org.selsaro.appv4.ui.detail.komik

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

class DetailKomikPresenter(
    var context: Context,
    var mainView: DetailKomikView.MainView
) : DetailKomikView.MainPresenter {
    /**
     * The caller supplies the full URL, and unlike the favorite calls no token headers are added.
     */
    override fun getDetail(url: String) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            val req = AndroidNetworking.get(url)
                .setPriority(Priority.HIGH)
                .setTag("fan.get.detail")
                .build()
            req.getAsObject(DetailKomikResponse::class.java, object: ParsedRequestListener<DetailKomikResponse> {
                override fun onResponse(response: DetailKomikResponse) {
                    if (response.success) {
                        mainView.onDetailLoaded(response)
                    } else {
                        // The server's own message is not passed on; a rejected response always
                        // reports the fixed text Failed.
                        mainView.onFailedLoaded("Failed")
                    }
                }

                override fun onError(anError: ANError) {
                    // Errors here pass errorDetail straight through, without parsing the error
                    // body.
                    mainView.onFailedLoaded(anError.errorDetail)
                }
            })
        } else {
            mainView.onOffline()
        }
    }

    override fun doAddFavorit(data: JSONObject) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            // Sends data as a JSON body, with the token headers that EndPoints.headerToken builds
            // from the context.
            AndroidNetworking.post("https://api.app.example/back-api/favorit/insert")
                .setPriority(Priority.HIGH)
                .setTag("fan.post.insert.favorit")
                .addHeaders(EndPoints.headerToken(context))
                .addJSONObjectBody(data)
                .build()
                .getAsObject(DetailFavoritResponse::class.java, object : ParsedRequestListener<DetailFavoritResponse> {
                    override fun onResponse(responseDetail: DetailFavoritResponse) {
                        if (responseDetail.status) {
                            // Assumes a true status always comes with data; the !! throws if data
                            // is null.
                            mainView.onSuccessAddFavorit(responseDetail.data!!)
                        } else {
                            mainView.onFailedAdd(responseDetail.message)
                        }
                    }

                    override fun onError(anError: ANError) {
                        // A positive errorCode means the server answered with an HTTP error
                        // status, so its body is parsed as StatusResponse. If that yields nothing
                        // or a null message, the maintenance string is shown instead. A code of 0
                        // means no HTTP status was received, so errorDetail is used.
                        if (anError.errorCode > 0) {
                            val error = anError.getErrorAsObject(StatusResponse::class.java)
                            mainView.onFailedAdd(
                                error?.message ?: context.getString(R.string.maintenance_message)
                            )
                        } else {
                            mainView.onFailedAdd(anError.errorDetail)
                        }
                    }
                })
        } else {
            mainView.onOffline()
        }
    }

    override fun doRemoveFavorit(id: Int) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            // Unlike the insert call, the id goes as a form body parameter rather than JSON, and
            // the reply is read as a plain StatusResponse.
            AndroidNetworking.post("https://api.app.example/back-api/favorit/delete")
                .setPriority(Priority.HIGH)
                .setTag("fan.post.delete.favorit")
                .addHeaders(EndPoints.headerToken(context))
                .addBodyParameter("id", id.toString())
                .build()
                .getAsObject(StatusResponse::class.java, object : ParsedRequestListener<StatusResponse> {
                    override fun onResponse(response: StatusResponse) {
                        if (response.status) {
                            mainView.onSuccessRemoveFavorit()
                        } else {
                            mainView.onFailedRemove(response.message)
                        }
                    }

                    override fun onError(anError: ANError) {
                        if (anError.errorCode > 0) {
                            val error = anError.getErrorAsObject(StatusResponse::class.java)
                            mainView.onFailedRemove(
                                error?.message ?: context.getString(R.string.maintenance_message)
                            )
                        } else {
                            mainView.onFailedRemove(anError.errorDetail)
                        }
                    }
                })
        } else {
            mainView.onOffline()
        }
    }
}
