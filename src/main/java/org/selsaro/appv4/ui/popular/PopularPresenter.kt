/*
 * Fetches comic list pages for the popular screen and reports the results to MainView. Both
 * methods check connectivity, show progress, then send a GET tagged fan.get.popular.list and parse
 * the body into MangakuResponse. The shared tag lets the activity cancel either kind of request
 * with one call. They differ only in their callbacks: first pages go to onPopularMangaLoaded or
 * onFailed, further pages go to onMorePopularMangaLoaded or onFailedLoadMore, and being offline is
 * reported differently for each.
 */
package org.selsaro.appv4.ui.popular

import android.content.Context
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import org.selsaro.appv4.ui.mangaku.MangakuResponse
import org.selsaro.appv4.utils.NetworkUtil

class PopularPresenter(
    private val context: Context,
    private val mainView: PopularView.MainView
) : PopularView.MainPresenter {

    override fun getPopularManga(sourceUrl: String) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            mainView.onStartProgress()
            AndroidNetworking.get(sourceUrl)
                .setPriority(Priority.HIGH)
                .setTag("fan.get.popular.list")
                .build()
                .getAsObject(MangakuResponse::class.java,
                    object : ParsedRequestListener<MangakuResponse> {

                        override fun onResponse(response: MangakuResponse) {
                            // A parsed body with success false counts as a failure, and a null
                            // message is passed on as an empty string.
                            if (response.success) {
                                mainView.onPopularMangaLoaded(response)
                            } else {
                                mainView.onFailed(response.message ?: "")
                            }
                        }

                        override fun onError(anError: ANError) {
                            // Network, cancellation and parse errors pass on the library's error
                            // detail, which the view compares with requestCancelledError.
                            mainView.onFailed(anError.errorDetail)
                        }
                    })
        } else {
            mainView.onOffline()
        }
    }

    override fun getMorePopularManga(sourceUrl: String) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            mainView.onStartProgress()
            AndroidNetworking.get(sourceUrl)
                .setPriority(Priority.HIGH)
                .setTag("fan.get.popular.list")
                .build()
                .getAsObject(MangakuResponse::class.java,
                    object : ParsedRequestListener<MangakuResponse> {

                        override fun onResponse(response: MangakuResponse) {
                            if (response.success) {
                                mainView.onMorePopularMangaLoaded(response)
                            } else {
                                mainView.onFailedLoadMore(response.message ?: "")
                            }
                        }

                        override fun onError(anError: ANError) {
                            mainView.onFailedLoadMore(anError.errorDetail)
                        }
                    })
        } else {
            // An offline load-more is reported as a failed fetch, not as onOffline, so no toast
            // appears and the view's retry on scroll can request the page again later.
            mainView.onFailedLoadMore("")
        }
    }
}
