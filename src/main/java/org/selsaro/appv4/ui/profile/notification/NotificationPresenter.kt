/*
 * Loads, pages, deletes and clears the signed-in user's notifications and reports each result to a
 * NotificationView.MainView. Each method first checks the connection, then sends a request with
 * the header token and parses the reply as NotificationResponse. When status is true the method's
 * success callback runs; in every other case a failure callback gets a message. The list calls
 * report failures, including being offline, through their own list callbacks, while delete and
 * clear share onOffline and onFailed.
 */
package org.selsaro.appv4.ui.profile.notification

import android.content.Context

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener

import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.StatusResponse
import org.selsaro.appv4.global.EndPoints
import org.selsaro.appv4.utils.NetworkUtil

class NotificationPresenter(private val context: Context, private val mainView: NotificationView.MainView) :
    NotificationView.MainPresenter {

    /**
     * Fetches a numbered page. For example, limit 20 and page 1 send limit=20&page=1, and the
     * whole reply goes to onNotifikasiListLoaded so the view can read both the data and the paging
     * fields.
     */
    override fun getNotifikasiList(limit: Int, page: Int) {

        // Being offline is reported here as a load failure with a fixed message instead of
        // onOffline, so the view shows it the same way as a server failure.
        if (!NetworkUtil.instance.isNetworkAvailable(context.applicationContext)) {
            mainView.onFailedLoadNotifikasiList("Koneksi Internet Offline")
            return
        }

        AndroidNetworking.get("https://load.comicsite.example/back-api/notifikasi/seen")
            .setPriority(Priority.HIGH)
            .addHeaders(EndPoints.headerToken(context))
            .addQueryParameter("limit", "$limit")
            .addQueryParameter("page", "$page")
            .build()
            .getAsObject(NotificationResponse::class.java, object : ParsedRequestListener<NotificationResponse> {
                override fun onResponse(response: NotificationResponse) {
                    if (response.status) {
                        mainView.onNotifikasiListLoaded(response)
                    } else {
                        mainView.onFailedLoadNotifikasiList(response.message)
                    }
                }

                override fun onError(anError: ANError) {
                    // errorCode is positive only when the server replied with an error status. The
                    // body is then parsed as StatusResponse, and if it does not parse, the
                    // maintenance text is used instead.
                    if (anError.errorCode > 0) {

                        // received error from server
                        val errorResponse = anError.getErrorAsObject(StatusResponse::class.java)

                        mainView.onFailedLoadNotifikasiList(errorResponse?.message ?: context.getString(R.string.maintenance_message))
                    } else {
                        // No reply from the server reached the app, so the library's errorDetail
                        // is used as the message.
                        mainView.onFailedLoadNotifikasiList(anError.errorDetail)
                    }
                }

            })
    }

    /**
     * Works like getNotifikasiList, but sends page as the given text and reports through the
     * load-more callbacks, so the view can add to the list instead of replacing it.
     */
    override fun loadMoreNotifikasi(limit: Int, page: String) {
        if (!NetworkUtil.instance.isNetworkAvailable(context.applicationContext)) {
            mainView.onFailedLoadMoreNotifikasi("Koneksi Internet Offline")
            return
        }

        AndroidNetworking.get("https://load.comicsite.example/back-api/notifikasi/seen")
            .setPriority(Priority.HIGH)
            .addHeaders(EndPoints.headerToken(context))
            .addQueryParameter("limit", "$limit")
            .addQueryParameter("page", page)
            .build()
            .getAsObject(NotificationResponse::class.java, object : ParsedRequestListener<NotificationResponse> {
                override fun onResponse(response: NotificationResponse) {
                    if (response.status) {
                        mainView.onLoadMoreNotifikasiLoaded(response)
                    } else {
                        mainView.onFailedLoadMoreNotifikasi(response.message)
                    }
                }

                override fun onError(anError: ANError) {
                    if (anError.errorCode > 0) {

                        // received error from server
                        val errorResponse = anError.getErrorAsObject(StatusResponse::class.java)

                        mainView.onFailedLoadMoreNotifikasi(errorResponse?.message ?: context.getString(R.string.maintenance_message))
                    } else {
                        mainView.onFailedLoadMoreNotifikasi(anError.errorDetail)
                    }
                }

            })
    }

    /**
     * Sends the id as a form body field in a POST. On success the view gets back the same id it
     * passed in, not one read from the reply, so it can remove that item from its own list.
     */
    override fun deleteNotifikasi(id: Int) {
        if (!NetworkUtil.instance.isNetworkAvailable(context.applicationContext)) {
            // Unlike the list calls, delete and clear report a missing connection through
            // onOffline.
            mainView.onOffline()
            return
        }

        AndroidNetworking.post("https://load.comicsite.example/back-api/notifikasi/delete")
            .setPriority(Priority.HIGH)
            .addHeaders(EndPoints.headerToken(context))
            .addBodyParameter("id", "$id")
            .build()
            .getAsObject(NotificationResponse::class.java, object : ParsedRequestListener<NotificationResponse> {
                override fun onResponse(response: NotificationResponse) {
                    if (response.status) {
                        mainView.onNotifikasiDeleted(id)
                    } else {
                        // Delete and clear both use onFailed, so the message alone does not tell
                        // the view which action failed.
                        mainView.onFailed(response.message)
                    }
                }

                override fun onError(anError: ANError) {
                    if (anError.errorCode > 0) {

                        // received error from server
                        val errorResponse = anError.getErrorAsObject(StatusResponse::class.java)

                        mainView.onFailed(errorResponse?.message ?: context.getString(R.string.maintenance_message))
                    } else {
                        mainView.onFailed(anError.errorDetail)
                    }
                }

            })
    }

    /**
     * Posts with no body parameters, so only the headers are sent. On success it calls
     * onClearNotifikasi, which carries no data.
     */
    override fun clearNotifikasi() {
        if (!NetworkUtil.instance.isNetworkAvailable(context.applicationContext)) {
            mainView.onOffline()
            return
        }

        AndroidNetworking.post("https://load.comicsite.example/back-api/notifikasi/clear")
            .setPriority(Priority.HIGH)
            .addHeaders(EndPoints.headerToken(context))
            .build()
            .getAsObject(NotificationResponse::class.java, object : ParsedRequestListener<NotificationResponse> {
                override fun onResponse(response: NotificationResponse) {
                    if (response.status) {
                        mainView.onClearNotifikasi()
                    } else {
                        mainView.onFailed(response.message)
                    }
                }

                override fun onError(anError: ANError) {
                    if (anError.errorCode > 0) {

                        // received error from server
                        val errorResponse = anError.getErrorAsObject(StatusResponse::class.java)

                        mainView.onFailed(errorResponse?.message ?: context.getString(R.string.maintenance_message))
                    } else {
                        mainView.onFailed(anError.errorDetail)
                    }
                }

            })
    }
}
