/*
 * Backs a reader screen: it fetches reader pages, chapter lists and chapter overviews over HTTP,
 * posts reactions and favourite changes, and reports each outcome to the view through callbacks.
 * Every method first asks NetworkUtil whether a network is available, and it sends no request when
 * there is none. Requests go through AndroidNetworking at HIGH priority, and each JSON body is
 * parsed into a response class. Authenticated endpoints add the headers from
 * EndPoints.headerToken. A reaction that posts successfully is stored through PreferencesManager,
 * and getChapterOverview reads it back when the server leaves komik_liked null.
 */
package org.selsaro.appv4.ui.reader

import android.content.Context
import android.widget.Toast

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener

import org.json.JSONObject
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.DataResponse
import org.selsaro.appv4.database.model.LocalReaction
import org.selsaro.appv4.database.model.StatusResponse
import org.selsaro.appv4.global.EndPoints
import org.selsaro.appv4.ui.detail.komik.DetailFavoritResponse
import org.selsaro.appv4.ui.detail.komik.DetailKomikResponse
import org.selsaro.appv4.utils.NetworkUtil
import org.selsaro.appv4.utils.PreferencesManager

/**
 * The context serves the network check, auth headers, preferences, string resources and the
 * offline toast. mainView receives every success, failure and offline signal, and each request
 * ends in exactly one of them.
 */
class ReaderPresenter(
    var context: Context,
    var mainView: ReaderView.MainView
) : ReaderView.MainPresenter {

    /**
     * Fetches readerLink without auth headers. A parsed body whose data is null is reported as a
     * failure with a fixed message, and transport or parse errors pass the library's errorDetail.
     */
    override fun getReaderSource(readerLink: String) {
        if (NetworkUtil.instance.isNetworkAvailable(context.applicationContext)) {
            AndroidNetworking.get(readerLink)
                .setPriority(Priority.HIGH)
                .build()
                .getAsObject(DataResponse::class.java, object : ParsedRequestListener<DataResponse> {
                    override fun onResponse(response: DataResponse) {
                        if (response.data != null) {
                            mainView.onReaderLoaded(response)
                        } else {
                            mainView.onFailedLoaded("Kesalahan")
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

    /**
     * Runs the same request and sends the same callbacks as getReaderSource, so the view cannot
     * tell which of the two produced a result.
     */
    override fun getReaderSourceInside(readerLink: String) {
        if (NetworkUtil.instance.isNetworkAvailable(context.applicationContext)) {
            AndroidNetworking.get(readerLink)
                .setPriority(Priority.HIGH)
                .build()
                .getAsObject(DataResponse::class.java, object : ParsedRequestListener<DataResponse> {
                    override fun onResponse(response: DataResponse) {
                        if (response.data != null) {
                            mainView.onReaderLoaded(response)
                        } else {
                            mainView.onFailedLoaded("Kesalahan")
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

    /**
     * The tag identifies this request inside AndroidNetworking. The overview is scoped to one
     * series and chapter, plus the member when memberId is given.
     */
    override fun getChapterOverview(idseries: String, idchapter: String, memberId: Int?) {
        if (NetworkUtil.instance.isNetworkAvailable(context.applicationContext)) {
            AndroidNetworking.get("https://api.reader-service.example/back-api/preview/chapter")
                .setPriority(Priority.HIGH)
                .setTag("fan.get.chapter.overview")
                .addHeaders(EndPoints.headerToken(context))
                .addQueryParameter("idseries", idseries)
                .addQueryParameter("idchapter", idchapter)
                .addQueryParameter("member_id", memberId?.toString())
                .build()
                .getAsObject(ChapterOverviewResponse::class.java, object : ParsedRequestListener<ChapterOverviewResponse> {
                    override fun onResponse(response: ChapterOverviewResponse) {
                        if (response.status) {
                            // Fallback: baca status reaction dari local storage jika server tidak kirim data
                            val finalResponse = if (response.komik_liked == null) {
                                // The lookup keys are the same idseries and idchapter strings that
                                // doActionKomik stores. For example, if the server sends
                                // komik_liked null and an action "a" is stored for this chapter,
                                // the view receives komik_liked = 1 and komik_action = "a". If
                                // nothing is stored, the response passes through unchanged.
                                val localReaction = PreferencesManager.init(context).getLocalReaction(idseries, idchapter)
                                if (localReaction != null) {
                                    response.copy(komik_liked = 1, komik_action = localReaction.action)
                                } else {
                                    response
                                }
                            } else {
                                response
                            }
                            // The chapter id is handed to the view as an Int, and a non-numeric
                            // idchapter such as "abc" becomes 0.
                            mainView.onChapterOverviewLoaded(finalResponse, idchapter.toIntOrNull() ?: 0)
                        } else {
                            mainView.onFailedLoadChapterOverview(response.message)
                        }
                    }

                    override fun onError(anError: ANError) {
                        // AndroidNetworking sets errorCode to the HTTP status when the server
                        // answered, so a positive code means there is an error body to parse as
                        // StatusResponse. If that parse yields null, the maintenance string is
                        // shown instead. A code of 0 means no response, and the library's
                        // errorDetail is passed on.
                        if (anError.errorCode > 0) {
                            val statusResponse = anError.getErrorAsObject(StatusResponse::class.java)
                            mainView.onFailedLoadChapterOverview(statusResponse?.message ?: context.getString(R.string.maintenance_message))
                        } else {
                            mainView.onFailedLoadChapterOverview(anError.errorDetail)
                        }
                    }
                })
        } else {
            mainView.onOffline()
        }
    }

    /**
     * onStartAction is called only after the network check passes. Both the response and error
     * paths call onStopAction first, so each start is paired with exactly one stop.
     */
    override fun doActionKomik(data: JSONObject) {
        if (NetworkUtil.instance.isNetworkAvailable(context.applicationContext)) {
            mainView.onStartAction()
            AndroidNetworking.post("https://api.reader-service.example/back-api/komik_action/insert")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context))
                .addJSONObjectBody(data)
                .build()
                .getAsObject(ChapterInfoResponse::class.java, object : ParsedRequestListener<ChapterInfoResponse> {
                    override fun onResponse(response: ChapterInfoResponse) {
                        mainView.onStopAction()
                        if (response.status) {
                            var idSeries = 0
                            var idChapter = 0
                            var action = ""
                            // Each field is read in its own try, so a missing or non-integer key
                            // only falls back to its default while the others are still read.
                            // JSONObject.getInt also accepts numeric strings. For example,
                            // {"idseries":"12","idchapter":34} stores 12 and 34, while a body
                            // without "action" stores an empty action.
                            try {
                                idSeries = data.getInt("idseries")
                            } catch (e: Exception) {}
                            try {
                                idChapter = data.getInt("idchapter")
                            } catch (e: Exception) {}
                            try {
                                action = data.getString("action")
                            } catch (e: Exception) {}

                            // The ids are stored as the decimal form of the parsed Ints. An
                            // idseries sent as "012" is therefore stored as "12" and would not
                            // match a later lookup made with "012". A missing idchapter is both
                            // stored and reported as 0.
                            PreferencesManager.init(context).addLocalReaction(
                                LocalReaction(idSeries.toString(), idChapter.toString(), action)
                            )
                            mainView.onSuccessActionKomik(response, idChapter)
                        } else {
                            mainView.onFailedActionKomik(response.message)
                        }
                    }

                    override fun onError(anError: ANError) {
                        mainView.onStopAction()
                        if (anError.errorCode > 0) {
                            val statusResponse = anError.getErrorAsObject(StatusResponse::class.java)
                            mainView.onFailedActionKomik(statusResponse?.message ?: context.getString(R.string.maintenance_message))
                        } else {
                            mainView.onFailedActionKomik(anError.errorDetail)
                        }
                    }
                })
        } else {
            // Offline here both shows a toast and calls onOffline. The start/stop pair is never
            // triggered in this case.
            Toast.makeText(context, "Tidak ada koneksi internet", Toast.LENGTH_SHORT).show()
            mainView.onOffline()
        }
    }

    /**
     * Success is judged by the response's success flag, and a false flag gets a fixed message.
     * Offline uses onOfflineChapters rather than onOffline, so the chapter list can handle it
     * separately from the reader content.
     */
    override fun getChapters(url: String) {
        if (NetworkUtil.instance.isNetworkAvailable(context.applicationContext)) {
            AndroidNetworking.get(url)
                .setPriority(Priority.HIGH)
                .setTag("fan.get.detail")
                .build()
                .getAsObject(DetailKomikResponse::class.java, object : ParsedRequestListener<DetailKomikResponse> {
                    override fun onResponse(response: DetailKomikResponse) {
                        if (response.success) {
                            mainView.onChaptersLoaded(response)
                        } else {
                            mainView.onFailedChaptersLoaded("Failed")
                        }
                    }

                    override fun onError(anError: ANError) {
                        mainView.onFailedChaptersLoaded(anError.errorDetail)
                    }
                })
        } else {
            mainView.onOfflineChapters()
        }
    }

    /**
     * Posts the favourite as a JSON body and reports the server's data on success. Offline is
     * reported through onFailedAdd with a fixed message instead of onOffline.
     */
    override fun doAddFavorit(data: JSONObject) {
        if (NetworkUtil.instance.isNetworkAvailable(context.applicationContext)) {
            AndroidNetworking.post("https://api.reader-service.example/back-api/favorit/insert")
                .setPriority(Priority.HIGH)
                .setTag("fan.post.insert.favorit")
                .addHeaders(EndPoints.headerToken(context))
                .addJSONObjectBody(data)
                .build()
                .getAsObject(DetailFavoritResponse::class.java, object : ParsedRequestListener<DetailFavoritResponse> {
                    override fun onResponse(responseDetail: DetailFavoritResponse) {
                        if (responseDetail.status) {
                            mainView.onSuccessAddFavorit(responseDetail.data!!)
                        } else {
                            mainView.onFailedAdd(responseDetail.message)
                        }
                    }

                    override fun onError(anError: ANError) {
                        // Uses the same error split as the other authenticated requests: server
                        // error bodies are parsed for a message, and connection failures fall back
                        // to errorDetail.
                        if (anError.errorCode > 0) {
                            val statusResponse = anError.getErrorAsObject(StatusResponse::class.java)
                            mainView.onFailedAdd(statusResponse?.message ?: context.getString(R.string.maintenance_message))
                        } else {
                            mainView.onFailedAdd(anError.errorDetail)
                        }
                    }
                })
        } else {
            mainView.onFailedAdd("Anda Sedang Offline")
        }
    }

    /**
     * Unlike the insert, the id is sent as a form body parameter rather than JSON. Success carries
     * no data, only onSuccessRemoveFavorit.
     */
    override fun doRemoveFavorit(id: Int) {
        if (NetworkUtil.instance.isNetworkAvailable(context.applicationContext)) {
            AndroidNetworking.post("https://api.reader-service.example/back-api/favorit/delete")
                .setPriority(Priority.HIGH)
                .setTag("fan.post.delete.favorit")
                .addHeaders(EndPoints.headerToken(context))
                .addBodyParameter("id", id.toString())
                .build()
                .getAsObject(StatusResponse::class.java, object : ParsedRequestListener<StatusResponse> {
                    override fun onResponse(responseDetail: StatusResponse) {
                        if (responseDetail.status) {
                            mainView.onSuccessRemoveFavorit()
                        } else {
                            mainView.onFailedRemove(responseDetail.message)
                        }
                    }

                    override fun onError(anError: ANError) {
                        // A positive errorCode means the server replied, so its StatusResponse
                        // message is used. The maintenance string is the fallback when that body
                        // cannot be parsed.
                        if (anError.errorCode > 0) {
                            val statusResponse = anError.getErrorAsObject(StatusResponse::class.java)
                            mainView.onFailedRemove(statusResponse?.message ?: context.getString(R.string.maintenance_message))
                        } else {
                            mainView.onFailedRemove(anError.errorDetail)
                        }
                    }
                })
        } else {
            // Offline goes through onFailedRemove with the same fixed message as doAddFavorit, so
            // the view handles it like any other failed removal.
            mainView.onFailedRemove("Anda Sedang Offline")
        }
    }
}
