/*
 * Loads the home feed. When the device is online, it sends one immediate GET and parses the body
 * into a HomeResponse. It then gives the view either the feed, the server's failure message or the
 * network error detail. When offline, it calls onOffline and sends no request.
 */
package org.selsaro.appv4.ui.home

import android.content.Context
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import org.selsaro.appv4.utils.NetworkUtil
import org.selsaro.appv4.utils.Utility

class HomePresenter(
    var context: Context,
    var mainView: HomeView.MainView
) : HomeView.MainPresenter {

    /**
     * This property getter acts as a command: each read starts a new load, so reading it twice
     * sends two requests.
     */
    override val getWallHome: Unit
        get() {
            if (NetworkUtil.instance.isNetworkAvailable(context.applicationContext)) {
                AndroidNetworking.get(Utility.selsaroToJson("https://home-feed.example/", context))
                    .setPriority(Priority.IMMEDIATE)
                    .setTag("fan.get.wall.home")
                    .build()
                    .getAsObject(HomeResponse::class.java, object : ParsedRequestListener<HomeResponse> {
                        override fun onResponse(response: HomeResponse) {
                            // A parsed response with success false still takes the failure path
                            // and carries the server's message.
                            if (response.success) {
                                mainView.onWallLoaded(response)
                            } else {
                                mainView.onFailedLoaded(response.message)
                            }
                        }
                        override fun onError(anError: ANError) {
                            mainView.onFailedLoaded(anError.errorDetail)

                        }
                    })
            } else {
                mainView.onOffline()
            }

        }


}
