/*
 * Fetches release listings with AndroidNetworking and reports each outcome to MainView.
 * getKomikRelease builds its address from the category and ids, at low priority, while
 * loadMoreKomikRelease requests a caller-supplied address at high priority. Both check
 * connectivity before any request. A parsed body with success false goes to the matching failure
 * callback with its message, and a transport or parse error goes there with the error detail.
 */
package org.selsaro.appv4.ui.mangaku

import android.content.Context
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import org.selsaro.appv4.utils.NetworkUtil
import org.selsaro.appv4.utils.Utility

class MangakuPresenter(
    var context: Context,
    var mainView: MangakuView.MainView
): MangakuView.MainPresenter {

    override fun getKomikRelease(category: String?, ids: String?) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            val categoryTypes = listOf("all", "manga", "manhwa", "manhua")
            // The /manga/ address is chosen only for a category outside the four listed values
            // with non-empty ids; for example "favorit" with "12,34" picks it, while "favorit"
            // with no ids falls through to the plain pustaka address.
            val url = if(!categoryTypes.contains(category) && !ids.isNullOrEmpty()) {
                Utility.selsaroToJson("https://www.reader-app.example/manga/")
            } else {
                Utility.selsaroToJson(
                    when (category) {
                        "manga" -> {
                            "https://library.reader-app.example/pustaka/?category_name=manga"
                        }
                        "manhwa" -> {
                            "https://library.reader-app.example/pustaka/?category_name=manhwa"
                        }
                        "manhua" -> {
                            "https://library.reader-app.example/pustaka/?category_name=manhua"
                        }
                        else -> { // "all" and any other category
                            "https://library.reader-app.example/pustaka/"
                        }
                    },
                    context
                )
            }

            // Whenever ids is non-empty, id is appended on every branch, so "manga" with "5"
            // requests the manga listing plus id=5.
            val anJo = if (ids.isNullOrEmpty()) {
                AndroidNetworking.get(url)
            } else {
                AndroidNetworking.get(url)
                    .addQueryParameter("id", ids)
            }

            anJo.setPriority(Priority.LOW)
                .build()
                .getAsObject(MangakuResponse::class.java, object: ParsedRequestListener<MangakuResponse> {
                    override fun onResponse(response: MangakuResponse) {
                        if (response.success) {
                            mainView.onKomikReleaseLoaded(response)
                        } else {
                            mainView.onFailedLoadedKomikRelease(response.message)
                        }
                    }

                    override fun onError(anError: ANError) {
                        mainView.onFailedLoadedKomikRelease(anError.errorDetail)
                    }

                })
        } else {
            // When offline, no request is made and only onOffline is called, not the failure
            // callback.
            mainView.onOffline()
        }
    }

    /**
     * The url is requested exactly as given; unlike getKomikRelease, it is not passed through
     * Utility.selsaroToJson.
     */
    override fun loadMoreKomikRelease(url: String) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {

            AndroidNetworking.get(url)
                .setPriority(Priority.HIGH)
                .build()
                .getAsObject(MangakuResponse::class.java, object: ParsedRequestListener<MangakuResponse> {
                    override fun onResponse(response: MangakuResponse) {
                        if (response.success) {
                            mainView.onLoadMoreKomikReleaseLoaded(response)
                        } else {
                            mainView.onFailedLoadMoreKomikRelease(response.message)
                        }
                    }

                    override fun onError(anError: ANError) {
                        mainView.onFailedLoadMoreKomikRelease(anError.errorDetail)
                    }

                })
        } else {
            // Unlike the initial load, a load-more while offline goes to the failure callback with
            // a fixed message instead of onOffline.
            mainView.onFailedLoadMoreKomikRelease("Koneksi Internet Offline")
        }
    }
}
