/*
 * Loads genres for a GenreView.MainView: if the network check passes, it sends one high-priority
 * GET, AndroidNetworking parses the JSON body into GenreResponse, and the listener reports the
 * result back to the view; otherwise the view is told it is offline.
 */
package org.selsaro.appv4.ui.genre

import android.content.Context

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener

import org.selsaro.appv4.utils.NetworkUtil
import org.selsaro.appv4.utils.Utility

class GenrePresenter(
    private val context: Context,
    private val mainView: GenreView.MainView
) : GenreView.MainPresenter {

    override fun getGenres() {
        if (NetworkUtil.instance.isNetworkAvailable(context.applicationContext)) {
            AndroidNetworking.get(Utility.selsaroToJson("https://manga-site.example/daftar-genre/"))
                .setPriority(Priority.HIGH)
                .build()
                .getAsObject(
                    GenreResponse::class.java,
                    object : ParsedRequestListener<GenreResponse> {
                        override fun onResponse(response: GenreResponse) {
                            // A body that parsed but has success set to false goes to the same
                            // failure callback as network errors, with a fixed message.
                            if (response.success) {
                                mainView.onGenresLoaded(response)
                            } else {
                                mainView.onFailedLoadedGenres("Server Error")
                            }
                        }

                        override fun onError(anError: ANError) {
                            // The library's error detail is passed on as the failure message.
                            mainView.onFailedLoadedGenres(anError.errorDetail)
                        }
                    }
                )
        } else {
            mainView.onOffline()
        }
    }
}
