/*
 * Fetches the sticker catalogue from the backend and reports the result to the attached view.
 * getAllSticker checks connectivity, signals the start, sends an authenticated GET parsed into
 * StickerResponse, and routes success, server-declared failure and transport errors to the view.
 */
package org.selsaro.appv4.ui.sticker

import android.content.Context
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.StatusResponse
import org.selsaro.appv4.global.EndPoints
import org.selsaro.appv4.utils.NetworkUtil

class StickerPresenter(
    var context: Context,
    var mainView: StickerView.MainView
): StickerView.MainPresenter{

    override fun getAllSticker() {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            mainView.onStartGetSticker()
            AndroidNetworking.get("https://load.comicapp.example/back-api/sticker/list")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context))
                .setTag("fan.get.sticker.list")
                .build()
                .getAsObject(StickerResponse::class.java, object : ParsedRequestListener<StickerResponse> {
                    override fun onResponse(response: StickerResponse?) {
                        // A reply can parse yet carry status false, and its message then becomes
                        // the failure text.
                        if (response!!.status) {
                            mainView.onAllStickerLoaded(response)
                        } else {
                            mainView.onFailedGetSticker(response.message)
                        }
                    }

                    override fun onError(anError: ANError?) {
                        // A positive errorCode is the HTTP status of a server reply, so the body
                        // is read as StatusResponse, with the maintenance string as fallback.
                        if (anError!!.errorCode > 0) {
                            val errorResponse: StatusResponse? =
                                anError.getErrorAsObject(StatusResponse::class.java)
                            mainView.onFailedGetSticker(
                                (errorResponse?.message ?: context.getString(
                                    R.string.maintenance_message
                                ))
                            )
                        } else {
                            // Code 0 means no HTTP status was received, so the library's
                            // errorDetail text is shown.
                            mainView.onFailedGetSticker(anError.errorDetail)
                        }
                    }
                })
        } else {
            // Offline, no request is sent and the view gets a null message without a prior
            // onStartGetSticker.
            mainView.onFailedGetSticker(null)
        }
    }

    override fun getSticker() {

    }

}
