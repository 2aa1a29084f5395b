/*
 * Sends komentar, komentar_action and komik_action requests to the backend and reports each
 * outcome to a KomentarView.MainView. Every public method first checks connectivity through
 * NetworkUtil. If that check fails, the method calls onOffline and sends nothing. Otherwise it
 * builds a HIGH priority request with EndPoints.headerToken headers and parses the reply into a
 * response class. The reply's status flag chooses between a success callback and a failure
 * callback that carries the server message, and transport errors are split on errorCode into the
 * same failure callbacks. The three action methods also switch off a LinearLayout's clickability
 * while their request is pending.
 */
package org.selsaro.appv4.ui.komentar

import android.content.Context
import android.widget.LinearLayout
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import org.json.JSONObject
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.StatusResponse
import org.selsaro.appv4.global.EndPoints
import org.selsaro.appv4.ui.reader.ChapterInfoResponse
import org.selsaro.appv4.utils.NetworkUtil

/**
 * Holds the Context used for connectivity checks, header tokens and the fallback string, and the
 * view that receives every result. Both are var, and the listeners read mainView when they fire,
 * so replacing it redirects callbacks of requests already in flight.
 */
class KomentarPresenter(
    var context: Context,
    var mainView: KomentarView.MainView
) : KomentarView.MainPresenter {
    /**
     * Posts data as the JSON body. On status true the view gets the returned Komentar and the
     * total_komentar count. Otherwise the server message goes to onFailedAddKomentar.
     */
    override fun doAddKomentar(data: JSONObject) {
        // When this returns false, no request is built and only onOffline runs.
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            AndroidNetworking.post("https://backend.example/back-api/komentar/insert")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context))
                .addJSONObjectBody(data)
                .build()
                .getAsObject(AddKomentarResponse::class.java, object :
                    ParsedRequestListener<AddKomentarResponse> {
                    // The library delivers parsed responses on the main thread by default, which
                    // lets these view callbacks touch the UI directly.
                    override fun onResponse(response: AddKomentarResponse) {
                        if (response.status) {
                            mainView.onKomentarAdded(response.data, response.total_komentar)
                        } else {
                            mainView.onFailedAddKomentar(response.message)
                        }
                    }

                    override fun onError(anError: ANError) {
                        // errorCode is above zero when the server answered with an HTTP error
                        // status, such as 401 or 500, so the body is read as a StatusResponse. At
                        // 0 no response arrived, so the library's errorDetail text is passed on
                        // instead.
                        if (anError.errorCode > 0) {
                            val err = anError.getErrorAsObject(StatusResponse::class.java)
                            // Falls back to the maintenance_message string when the error body did
                            // not yield a StatusResponse or its message is null.
                            mainView.onFailedAddKomentar(err?.message ?: context.getString(R.string.maintenance_message))
                        } else {
                            mainView.onFailedAddKomentar(anError.errorDetail)
                        }
                    }
                })
        } else {
            mainView.onOffline()
        }
    }

    /**
     * Posts a komentar_action insert and expects an AddKomentarResponse. On success llLike is left
     * unclickable, so turning it back on rests with whatever onSuccessActionKomentar does.
     */
    override fun doActionKomentar(data: JSONObject, llLike: LinearLayout) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            // Set before the request goes out, so taps during the round trip cannot send a second
            // request.
            llLike.isClickable = false
            AndroidNetworking.post("https://backend.example/back-api/komentar_action/insert")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context))
                .addJSONObjectBody(data)
                .build().getAsObject(
                    AddKomentarResponse::class.java,
                    object : ParsedRequestListener<AddKomentarResponse> {
                        override fun onResponse(response: AddKomentarResponse) {
                            if (response.status) {
                                mainView.onSuccessActionKomentar(response.data)
                            } else {
                                // Re-enabled only on the failure paths, which lets the user retry.
                                llLike.isClickable = true
                                mainView.onFailedActionKomentar(response.message)
                            }
                        }

                        override fun onError(anError: ANError) {
                            // Re-enabled before the errorCode split, so both error branches
                            // restore it.
                            llLike.isClickable = true
                            if (anError.errorCode > 0) {
                                val err = anError.getErrorAsObject(StatusResponse::class.java)
                                mainView.onFailedActionKomentar(err?.message ?: context.getString(R.string.maintenance_message))
                            } else {
                                mainView.onFailedActionKomentar(anError.errorDetail)
                            }
                        }

                    })
        } else {
            mainView.onOffline()
        }
    }

    /**
     * Uses the same lock-and-post flow as doActionKomentar, but against komik_action. The reply is
     * parsed into ChapterInfoResponse, and the whole object goes to onSuccessActionKomik rather
     * than a single Komentar.
     */
    override fun doActionKomik(data: JSONObject, llLike: LinearLayout) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            llLike.isClickable = false
            AndroidNetworking.post("https://backend.example/back-api/komik_action/insert")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context))
                .addJSONObjectBody(data)
                .build().getAsObject(
                    ChapterInfoResponse::class.java,
                    object : ParsedRequestListener<ChapterInfoResponse> {
                        override fun onResponse(response: ChapterInfoResponse) {
                            if (response.status) {
                                mainView.onSuccessActionKomik(response)
                            } else {
                                llLike.isClickable = true
                                mainView.onFailedActionKomik(response.message)
                            }
                        }

                        override fun onError(anError: ANError) {
                            llLike.isClickable = true
                            if (anError.errorCode > 0) {
                                val err = anError.getErrorAsObject(StatusResponse::class.java)
                                mainView.onFailedActionKomik(err?.message ?: context.getString(R.string.maintenance_message))
                            } else {
                                mainView.onFailedActionKomik(anError.errorDetail)
                            }
                        }

                    })
        } else {
            mainView.onOffline()
        }
    }

    /**
     * Removes a komentar_action through the delete endpoint. Success and failure reuse
     * doActionKomentar's callbacks, so the view cannot tell an insert result from a delete by the
     * callback alone.
     */
    override fun delActionKomentar(data: JSONObject, llLike: LinearLayout) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            llLike.isClickable = false
            AndroidNetworking.post("https://backend.example/back-api/komentar_action/delete")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context))
                .addJSONObjectBody(data)
                .build().getAsObject(
                    AddKomentarResponse::class.java,
                    object : ParsedRequestListener<AddKomentarResponse> {
                        override fun onResponse(response: AddKomentarResponse) {
                            if (response.status) {
                                mainView.onSuccessActionKomentar(response.data)
                            } else {
                                llLike.isClickable = true
                                mainView.onFailedActionKomentar(response.message)
                            }
                        }

                        override fun onError(anError: ANError) {
                            llLike.isClickable = true
                            if (anError.errorCode > 0) {
                                val err = anError.getErrorAsObject(StatusResponse::class.java)
                                mainView.onFailedActionKomentar(err?.message ?: context.getString(R.string.maintenance_message))
                            } else {
                                mainView.onFailedActionKomentar(anError.errorDetail)
                            }
                        }

                    })
        } else {
            mainView.onOffline()
        }
    }

    /**
     * Sends id as a form body parameter rather than JSON and parses only a StatusResponse. On
     * success onKomentarDeleted gets the caller's own id back: delKomentar(42) reports 42, because
     * the reply carries no Komentar.
     */
    override fun delKomentar(id: Int) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            AndroidNetworking.post("https://backend.example/back-api/komentar/delete")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context))
                .addBodyParameter("id", id.toString())
                .build().getAsObject(
                    StatusResponse::class.java,
                    object : ParsedRequestListener<StatusResponse> {
                        override fun onResponse(response: StatusResponse) {
                            if (response.status) {
                                mainView.onKomentarDeleted(id)
                            } else {
                                // A refused delete is reported through onFailedActionKomentar, not
                                // through a delete-specific callback.
                                mainView.onFailedActionKomentar(response.message)
                            }
                        }

                        override fun onError(anError: ANError) {
                            if (anError.errorCode > 0) {
                                val err = anError.getErrorAsObject(StatusResponse::class.java)
                                mainView.onFailedActionKomentar(err?.message ?: context.getString(R.string.maintenance_message))
                            } else {
                                mainView.onFailedActionKomentar(anError.errorDetail)
                            }
                        }

                    })
        } else {
            mainView.onOffline()
        }
    }

    /**
     * Mirrors doAddKomentar against the update endpoint. A refused or failed edit goes to
     * onFailedActionKomentar rather than onFailedAddKomentar.
     */
    override fun doEditKomentar(data: JSONObject) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            AndroidNetworking.post("https://backend.example/back-api/komentar/update")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context))
                .addJSONObjectBody(data)
                .build()
                .getAsObject(AddKomentarResponse::class.java, object :
                    ParsedRequestListener<AddKomentarResponse> {
                    override fun onResponse(response: AddKomentarResponse) {
                        if (response.status) {
                            mainView.onKomentarEdited(response.data, response.total_komentar)
                        } else {
                            mainView.onFailedActionKomentar(response.message)
                        }
                    }

                    override fun onError(anError: ANError) {
                        if (anError.errorCode > 0) {
                            val err = anError.getErrorAsObject(StatusResponse::class.java)
                            mainView.onFailedActionKomentar(err?.message ?: context.getString(R.string.maintenance_message))
                        } else {
                            mainView.onFailedActionKomentar(anError.errorDetail)
                        }
                    }
                })
        } else {
            mainView.onOffline()
        }
    }

    /**
     * GETs one page of komentar for a series. limit is converted to text for the query, so limit
     * 10 and page "2" go out as limit=10 and page=2. order is sent and also handed back with the
     * result, so the view learns which ordering the page belongs to.
     */
    override fun getFilterKomentarKomik(idseries: String, limit: Int, page: String, memberId: Int?, order: String) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            // The header builder receives memberId != null as its flag: 7 gives true and null
            // gives false. Only the presence of the id reaches the request.
            AndroidNetworking.get("https://backend.example/back-api/komentar_filter/series")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context, memberId != null))
                .addQueryParameter("idseries", idseries)
                .addQueryParameter("limit", limit.toString())
                .addQueryParameter("page", page)
                .addQueryParameter("order", order)
                .build()
                .getAsObject(ChapterCommentsResponse::class.java, object : ParsedRequestListener<ChapterCommentsResponse> {
                    override fun onResponse(response: ChapterCommentsResponse) {
                        if (response.status) {
                            mainView.onKomentarFilterLoaded(response, order)
                        } else {
                            mainView.onFailedLoadKomentarFilter(response.message)
                        }
                    }

                    override fun onError(anError: ANError) {
                        if (anError.errorCode > 0) {
                            val err = anError.getErrorAsObject(StatusResponse::class.java)
                            mainView.onFailedLoadKomentarFilter(err?.message ?: context.getString(R.string.maintenance_message))
                        } else {
                            mainView.onFailedLoadKomentarFilter(anError.errorDetail)
                        }
                    }
                })
        } else {
            mainView.onOffline()
        }
    }

    /**
     * Works like getFilterKomentarKomik but adds idchapter to the query, which narrows the page to
     * one chapter. It reports through the same onKomentarFilterLoaded and
     * onFailedLoadKomentarFilter callbacks.
     */
    override fun getFilterKomentarChapter(idseries: String, idchapter: String, limit: Int, page: String, memberId: Int?, order: String) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            AndroidNetworking.get("https://backend.example/back-api/komentar_filter/chapter")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context, memberId != null))
                .addQueryParameter("idseries", idseries)
                .addQueryParameter("idchapter", idchapter)
                .addQueryParameter("limit", limit.toString())
                .addQueryParameter("page", page)
                .addQueryParameter("order", order)
                .build()
                .getAsObject(ChapterCommentsResponse::class.java, object : ParsedRequestListener<ChapterCommentsResponse> {
                    override fun onResponse(response: ChapterCommentsResponse) {
                        if (response.status) {
                            mainView.onKomentarFilterLoaded(response, order)
                        } else {
                            mainView.onFailedLoadKomentarFilter(response.message)
                        }
                    }

                    override fun onError(anError: ANError) {
                        if (anError.errorCode > 0) {
                            val err = anError.getErrorAsObject(StatusResponse::class.java)
                            mainView.onFailedLoadKomentarFilter(err?.message ?: context.getString(R.string.maintenance_message))
                        } else {
                            mainView.onFailedLoadKomentarFilter(anError.errorDetail)
                        }
                    }
                })
        } else {
            mainView.onOffline()
        }
    }

    /**
     * Posts a new series-level komentar and expects a ChapterCommentsResponse back. Success
     * therefore goes through onKomentarFilterLoaded rather than onKomentarAdded, while failures
     * still use onFailedAddKomentar.
     */
    override fun doAddKomentarKomik(data: JSONObject) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            AndroidNetworking.post("https://backend.example/back-api/komentar_filter/insertkomik")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context))
                .addJSONObjectBody(data)
                .build()
                .getAsObject(ChapterCommentsResponse::class.java, object : ParsedRequestListener<ChapterCommentsResponse> {
                    override fun onResponse(response: ChapterCommentsResponse) {
                        if (response.status) {
                            // The literal "add" fills the order argument. The view receives "add"
                            // here, whereas filter loads pass the order value that was requested.
                            mainView.onKomentarFilterLoaded(response, "add")
                        } else {
                            mainView.onFailedAddKomentar(response.message)
                        }
                    }

                    override fun onError(anError: ANError) {
                        if (anError.errorCode > 0) {
                            val err = anError.getErrorAsObject(StatusResponse::class.java)
                            mainView.onFailedAddKomentar(err?.message ?: context.getString(R.string.maintenance_message))
                        } else {
                            mainView.onFailedAddKomentar(anError.errorDetail)
                        }
                    }
                })
        } else {
            mainView.onOffline()
        }
    }

    /**
     * Chapter counterpart of doAddKomentarKomik: it posts to insertchapter and reports the same
     * way, with "add" as the order argument.
     */
    override fun doAddKomentarChapter(data: JSONObject) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            AndroidNetworking.post("https://backend.example/back-api/komentar_filter/insertchapter")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context))
                .addJSONObjectBody(data)
                .build()
                .getAsObject(ChapterCommentsResponse::class.java, object : ParsedRequestListener<ChapterCommentsResponse> {
                    override fun onResponse(response: ChapterCommentsResponse) {
                        if (response.status) {
                            mainView.onKomentarFilterLoaded(response, "add")
                        } else {
                            mainView.onFailedAddKomentar(response.message)
                        }
                    }

                    override fun onError(anError: ANError) {
                        if (anError.errorCode > 0) {
                            val err = anError.getErrorAsObject(StatusResponse::class.java)
                            mainView.onFailedAddKomentar(err?.message ?: context.getString(R.string.maintenance_message))
                        } else {
                            mainView.onFailedAddKomentar(anError.errorDetail)
                        }
                    }
                })
        } else {
            mainView.onOffline()
        }
    }

}
