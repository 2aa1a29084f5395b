/*
 * Loads the favorite list and bulk-deletes favorites over HTTP, reporting each outcome to a
 * FavoritView.MainView. Both calls check connectivity first and report onOffline instead of
 * sending when no network is available. Responses are parsed into FavoritResponse. A false status
 * routes the server message to the failure callback, and network errors reach the same callback
 * with a message picked from the error.
 */
package org.selsaro.appv4.ui.rakbuku.favorit

import android.content.Context
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import org.json.JSONObject
import org.selsaro.appv4.R
import org.selsaro.appv4.database.favorit.FavoritData
import org.selsaro.appv4.database.model.StatusResponse
import org.selsaro.appv4.global.EndPoints
import org.selsaro.appv4.utils.NetworkUtil

class FavoritPresenter(var context: Context, var mainView: FavoritView.MainView):
    FavoritView.MainPresenter {
    override fun getFavoritList(memberId: Int?) {
        // With no member id, no request is made, and the view gets a successful response with an
        // empty list.
        if (memberId != null) {
            if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
                AndroidNetworking.get("https://load.comicreader.example/back-api/favorit/list")
                    .setPriority(Priority.MEDIUM)
                    .addHeaders(EndPoints.headerToken(context))
                    .build()
                    .getAsObject(
                        FavoritResponse::class.java,
                        object : ParsedRequestListener<FavoritResponse> {
                            override fun onResponse(response: FavoritResponse) {
                                if (response.status) {
                                    mainView.onFavoritListLoaded(response)
                                } else {
                                    mainView.onFailedLoaded(response.message)
                                }
                            }

                            override fun onError(anError: ANError) {
                                // A positive error code means the server answered with an error
                                // status, so its body is read as a StatusResponse. If that gives
                                // no message, the maintenance string is shown.
                                if (anError.errorCode > 0) {
                                    val errorResponse =
                                        anError.getErrorAsObject(StatusResponse::class.java)
                                    mainView.onFailedLoaded(
                                        errorResponse?.message
                                            ?: context.getString(R.string.maintenance_message)
                                    )
                                } else {
                                    // A zero code comes with no server body, so the library's
                                    // error detail is passed on.
                                    mainView.onFailedLoaded(anError.errorDetail)
                                }
                            }

                        })
            } else {
                mainView.onOffline()
            }
        } else {
            mainView.onFavoritListLoaded(FavoritResponse(true, "", listOf()))
        }
    }

    /**
     * The JSON body is sent unchanged. selected is not sent, but it is handed back on success so
     * the view gets the same items it asked to delete.
     */
    override fun doBulkDeleteFavorit(data: JSONObject, selected: List<FavoritData>) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)){
            AndroidNetworking.post("https://load.comicreader.example/back-api/favorit/bulkdelete")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context))
                .addJSONObjectBody(data)
                .build()
                .getAsObject(FavoritResponse::class.java, object :  ParsedRequestListener<FavoritResponse>{
                    override fun onResponse(response: FavoritResponse) {
                        if (response.status){
                            mainView.onSuccessBulkDeleteFavorit(selected)
                        } else {
                            mainView.onFailedBulkDeleteFavorit(response.message)
                        }
                    }

                    // The error handling matches getFavoritList, but results go to the bulk-delete
                    // failure callback.
                    override fun onError(anError: ANError) {
                        if (anError.errorCode > 0){
                            val errorResponse = anError.getErrorAsObject(StatusResponse::class.java)
                            mainView.onFailedBulkDeleteFavorit(errorResponse?.message ?: context.getString(R.string.maintenance_message))
                        } else {
                            mainView.onFailedBulkDeleteFavorit(anError.errorDetail)
                        }
                    }

                })
        } else {
            mainView.onOffline()
        }
    }

}
