/*
 * Fetches genre listings as MangakuResponse objects. getGenreList loads the first page, optionally
 * narrowed to one category by appending a query parameter, and loadMoreGenreList fetches a further
 * page from a ready-made URL. Both check connectivity first. Both send a success=false body and a
 * network error to the same failure callback. Each method has its own pair of result callbacks, so
 * the view can tell a first load from a page append.
 */
package org.selsaro.appv4.ui.detail.genre

import android.content.Context
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import org.selsaro.appv4.ui.mangaku.MangakuResponse
import org.selsaro.appv4.utils.NetworkUtil

class GenreListPresenter(
    private val context: Context,
    private val mainView: GenreListView.MainView,
) : GenreListView.MainPresenter {

    override fun getGenreList(url: String?, category: String?) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            var newUrl = url
            // Only "manhwa", "manga" and "manhua" change the URL; any other value, including null,
            // leaves it as given. Because the parameter is appended with "&", url must already
            // carry a query string. For example, "...?genre=x" with "manga" becomes
            // "...?genre=x&category_name=manga".
            when (category) {
                "manhwa" -> {
                    newUrl = newUrl?.plus("&category_name=manhwa")
                }
                "manga" -> {
                    newUrl = newUrl?.plus("&category_name=manga")
                }
                "manhua" -> {
                    newUrl = newUrl?.plus("&category_name=manhua")
                }
            }
            AndroidNetworking.get(newUrl)
                .setPriority(Priority.HIGH)
                .setTag("fan.get.genre.list")
                .build()
                .getAsObject(
                    MangakuResponse::class.java,
                    object : ParsedRequestListener<MangakuResponse> {
                        override fun onResponse(response: MangakuResponse) {
                            if (response.success) {
                                mainView.onGenreListLoaded(response)
                            } else {
                                mainView.onFailedLoadedGenreList(response.message)
                            }
                        }

                        // Unlike the comic list presenter, cancellation is not filtered out here,
                        // so a cancelled request reaches the failure callback.
                        override fun onError(anError: ANError) {
                            mainView.onFailedLoadedGenreList(anError.errorDetail)
                        }
                    }
                )
        } else {
            mainView.onOffline()
        }
    }

    override fun loadMoreGenreList(url: String) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            // This uses the same tag as the first-page request, so anything acting on that tag
            // covers both kinds of request.
            AndroidNetworking.get(url)
                .setPriority(Priority.HIGH)
                .setTag("fan.get.genre.list")
                .build()
                .getAsObject(
                    MangakuResponse::class.java,
                    object : ParsedRequestListener<MangakuResponse> {
                        override fun onResponse(response: MangakuResponse) {
                            if (response.success) {
                                mainView.onLoadMoreGenreListLoaded(response)
                            } else {
                                mainView.onFailedLoadMoreGenreList(response.message)
                            }
                        }

                        override fun onError(anError: ANError) {
                            mainView.onFailedLoadMoreGenreList(anError.errorDetail)
                        }
                    }
                )
        } else {
            // Going offline during paging is reported through the load-more failure callback with
            // a fixed message rather than through onOffline.
            mainView.onFailedLoadMoreGenreList("Koneksi Internet Offline")
        }
    }
}
