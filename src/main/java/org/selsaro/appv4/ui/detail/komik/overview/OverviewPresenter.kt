/*
 * Fetches a series' comment overview and sends the outcome to an OverviewView.MainView. It checks
 * connectivity first, then sends a tagged, high-priority GET with token headers and parses the
 * body into KomikOverviewResponse. Every failure, whether a false status or a request error, ends
 * in onFailedLoadKomentarListOverview.
 */
package org.selsaro.appv4.ui.detail.komik.overview

import android.content.Context
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.StatusResponse
import org.selsaro.appv4.global.EndPoints
import org.selsaro.appv4.utils.NetworkUtil

class OverviewPresenter(var context: Context, var mainView: OverviewView.MainView): OverviewView.MainPresenter {
    override fun getKomentarOverviewList(link: String, memberId: Int?) {
        // With no network, no request is made and only onOffline is called.
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)){
            // member_id is built with memberId.toString(), so a null id is sent as the text
            // "null".
            AndroidNetworking.get("https://load.mangareader.example/back-api/preview/series")
                .setPriority(Priority.HIGH)
                .setTag("fan.get.komentar.overview")
                .addHeaders(EndPoints.headerToken(context))
                .addQueryParameter("idseries",link)
                .addQueryParameter("member_id", memberId.toString())
                .build()
                .getAsObject(KomikOverviewResponse::class.java, object :
                    ParsedRequestListener<KomikOverviewResponse> {
                    override fun onResponse(komikOverviewResponse: KomikOverviewResponse) {
                        // A parsed body with status false still counts as a failure, and the
                        // response is passed along with its message.
                        if (komikOverviewResponse.status)
                            mainView.onKomentarListOverviewLoaded(komikOverviewResponse)
                        else
                            mainView.onFailedLoadKomentarListOverview(komikOverviewResponse.message, komikOverviewResponse)
                    }

                    override fun onError(anError: ANError) {
                        // A positive code means the server replied, so its body is parsed for a
                        // message, with the maintenance string as fallback. Otherwise errorDetail
                        // describes the connection or parsing failure, and no response object is
                        // passed.
                        if (anError.errorCode >0){
                            val error = anError.getErrorAsObject(StatusResponse::class.java)
                            mainView.onFailedLoadKomentarListOverview(error?.message?:context.getString(
                                R.string.maintenance_message),null)
                        }else{
                            mainView.onFailedLoadKomentarListOverview(anError.errorDetail,null)
                        }
                    }

                })
        }else{
            mainView.onOffline()
        }
    }

}
