/*
 * Fetches the signed-in member's own comments for a view, either as a first page or as a further
 * page for load-more. Both methods follow the same steps: check the connection, send a GET with
 * the header token and the limit and page query parameters, parse the reply into
 * MyCommentResponse, then call a success or failure method on the view. They differ only in how
 * page is typed and which view methods they report to, so the view can tell a fresh list from an
 * added page.
 */
package org.selsaro.appv4.ui.profile.komentarsaya.comment

import android.content.Context

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener

import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.StatusResponse
import org.selsaro.appv4.global.EndPoints
import org.selsaro.appv4.utils.NetworkUtil

class MyCommentPresenter(private val context: Context, private val mainView: MyCommentView.MainView) :
    MyCommentView.MainPresenter {
    /**
     * Requests a page by number. For example, limit 10 and page 2 become the query
     * limit=10&page=2.
     */
    override fun getMyCommentList(limit: Int, page: Int) {
        // When offline, no request is sent, so the view gets onOffline and no failure message for
        // this call.
        if (!NetworkUtil.instance.isNetworkAvailable(context.applicationContext)) {
            mainView.onOffline()
            return
        }

        AndroidNetworking.get("https://load.comicsite.example/back-api/komentar/me")
            .setPriority(Priority.HIGH)
            .setTag("fan.get.komentar.member")
            .addHeaders(EndPoints.headerToken(context))
            .addQueryParameter("limit", "$limit")
            .addQueryParameter("page", "$page")
            .build()
            .getAsObject(MyCommentResponse::class.java, object : ParsedRequestListener<MyCommentResponse> {
                override fun onResponse(response: MyCommentResponse) {
                    // A reply that parses can still report failure with status false, and its
                    // message then goes to the view unchanged.
                    if (response.status) {
                        mainView.onMyCommentListLoaded(response)
                    } else {
                        mainView.onFailedLoadedMyCommentList(response.message)
                    }
                }

                override fun onError(anError: ANError) {
                    // A positive errorCode means the server answered with an error status, so its
                    // body is read as a StatusResponse. Otherwise no reply arrived, and
                    // errorDetail holds the library's kind of failure.
                    if (anError.errorCode > 0) {

                        // received error from server
                        val errorResponse = anError.getErrorAsObject(StatusResponse::class.java)

                        // Uses the maintenance message when the error body does not parse into a
                        // StatusResponse.
                        mainView.onFailedLoadedMyCommentList(errorResponse?.message ?: context.getString(R.string.maintenance_message))
                    } else {
                        mainView.onFailedLoadedMyCommentList(anError.errorDetail)
                    }
                }

            })
    }

    /**
     * Sends the same request as getMyCommentList, but page is sent as the given text, so "3"
     * becomes page=3. Results go to the load-more methods, so the view can add them to the list
     * instead of replacing it.
     */
    override fun loadMoreMyCommentList(limit: Int, page: String) {
        if (!NetworkUtil.instance.isNetworkAvailable(context.applicationContext)) {
            mainView.onOffline()
            return
        }

        AndroidNetworking.get("https://load.comicsite.example/back-api/komentar/me")
            .setPriority(Priority.HIGH)
            .setTag("fan.get.komentar.member")
            .addHeaders(EndPoints.headerToken(context))
            .addQueryParameter("limit", "$limit")
            .addQueryParameter("page", page)
            .build()
            .getAsObject(MyCommentResponse::class.java, object : ParsedRequestListener<MyCommentResponse> {
                override fun onResponse(response: MyCommentResponse) {
                    if (response.status) {
                        mainView.onLoadMoreMyCommentListLoaded(response)
                    } else {
                        mainView.onFailedLoadMoreMyCommentList(response.message)
                    }
                }

                override fun onError(anError: ANError) {
                    if (anError.errorCode > 0) {

                        // received error from server
                        val errorResponse = anError.getErrorAsObject(StatusResponse::class.java)

                        mainView.onFailedLoadMoreMyCommentList(errorResponse?.message ?: context.getString(R.string.maintenance_message))
                    } else {
                        mainView.onFailedLoadMoreMyCommentList(anError.errorDetail)
                    }
                }

            })
    }
}
