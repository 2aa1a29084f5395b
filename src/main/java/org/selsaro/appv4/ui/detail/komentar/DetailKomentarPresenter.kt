/*
 * Presents the reply thread of one comment and sends the user's reply and like actions to the
 * comic app's back-end API. Each method first checks network availability, and reports offline to
 * the view if there is none. Otherwise it fires one asynchronous AndroidNetworking request and
 * returns at once. The listener parses the JSON into a typed response and calls exactly one
 * `mainView` callback: a success callback when `status` is true, or the matching failure callback
 * with a message. Like and unlike requests also disable the tapped `LinearLayout` until the
 * request finishes. The presenter keeps no state of its own apart from the context and the view.
 */
package org.selsaro.appv4.ui.detail.komentar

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
import org.selsaro.appv4.ui.komentar.AddKomentarResponse
import org.selsaro.appv4.utils.NetworkUtil

/**
 * Every result goes back through `mainView`; nothing is returned to the caller. `context` is used
 * for the network check, the auth headers and the fallback error text.
 */
class DetailKomentarPresenter(
    var context: Context,
    var mainView: DetailKomentarView.MainView
) : DetailKomentarView.MainPresenter {
    /**
     * Loads one page of replies to comment `komentarId`. `memberId` is only tested for null; a
     * non-null value asks `EndPoints.headerToken` for the variant flagged true.
     */
    override fun getReplyList(komentarId: Int, limit: Int, page: Int, memberId: Int?) {
        // The check runs before anything else, so when offline no request is built and the only
        // callback is `onOffline`.
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            AndroidNetworking.get("https://load.comicapp.example/back-api/reply")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context, memberId!=null))
                .addQueryParameter("komentar_id", komentarId.toString())
                .addQueryParameter("limit", limit.toString())
                .addQueryParameter("page", page.toString())
                .build().getAsObject(ReplyResponse::class.java, object :
                    ParsedRequestListener<ReplyResponse> {
                    override fun onResponse(response: ReplyResponse) {
                        response?.let {
                            // A parsed body with `status` false still counts as a response and not
                            // an error, so the server's own message is shown. The `komentar` it
                            // carries is passed along with that message.
                            if (it.status){
                                mainView.onReplyListLoaded(response)
                            } else {
                                mainView.onFailedLoadReplyList(it.message, it.komentar) }
                        }
                    }

                    override fun onError(anError: ANError) {
                        // A positive error code means the server answered with an error status and
                        // a body may be present. Zero or below means no usable HTTP response
                        // arrived, so only the library's error detail is available.
                        if (anError.errorCode > 0) {
                            // The error body is parsed with the shared `StatusResponse` shape. If
                            // that parse gives null, the elvis operator below falls back to the
                            // localized maintenance message.
                            val d = anError.getErrorAsObject(
                                StatusResponse::class.java
                            )
                            // Error paths have no comment object to give, so they always pass null
                            // as the second argument, unlike the `status` false branch above.
                            mainView.onFailedLoadReplyList(
                                d?.let {
                                    d.message
                                } ?: context.getString(R.string.maintenance_message),
                                null)
                        } else {
                            // Used for failures where no HTTP status arrived, for example a
                            // connection or parse failure.
                            mainView.onFailedLoadReplyList(
                                anError.errorDetail,
                                null
                            )
                        }
                    }
                })
        } else {
            // Nothing is queued for later; the caller has to request the page again once the
            // connection is back.
            mainView.onOffline()
        }
    }

    /**
     * Same as `getReplyList` but aimed at the notification endpoint, with `notifikasiId` sent as
     * well. Results and failures arrive on the same view callbacks, so the view cannot tell which
     * of the two endpoints produced them.
     */
    override fun getReplyListFromNotif(komentarId: Int, limit: Int, page: Int, memberId: Int?, notifikasiId:Int?) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            // `notifikasiId.toString()` on a null value produces the text "null", so that text is
            // what the server receives in that case.
            AndroidNetworking.get("https://load.comicapp.example/back-api/reply/notif")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context, memberId!=null))
                .addQueryParameter("komentar_id", komentarId.toString())
                .addQueryParameter("limit", limit.toString())
                .addQueryParameter("page", page.toString())
                .addQueryParameter("notifikasi_id", notifikasiId.toString())
                .build().getAsObject(ReplyResponse::class.java, object :
                    ParsedRequestListener<ReplyResponse> {
                    override fun onResponse(response: ReplyResponse) {
                        response?.let {
                            if (it.status){
                                // Success is reported through `onReplyListLoaded`, the same
                                // callback as a normal first-page load.
                                mainView.onReplyListLoaded(response)
                            } else {
                                mainView.onFailedLoadReplyList(it.message, it.komentar) }
                        }
                    }

                    // Error handling mirrors `getReplyList`: a server body message, or the
                    // maintenance text, when the error code is positive, and otherwise the error
                    // detail, always with a null comment.
                    override fun onError(anError: ANError) {
                        if (anError.errorCode > 0) {
                            val d = anError.getErrorAsObject(
                                StatusResponse::class.java
                            )
                            mainView.onFailedLoadReplyList(
                                d?.let {
                                    d.message
                                } ?: context.getString(R.string.maintenance_message),
                                null)
                        } else {
                            mainView.onFailedLoadReplyList(
                                anError.errorDetail,
                                null
                            )
                        }
                    }
                })
        } else {
            mainView.onOffline()
        }

    }

    /**
     * Fetches a later page of the same reply list. `page` is a String and is sent exactly as
     * given, without conversion. Results go to the load-more callbacks, so the view can add them
     * to the list instead of replacing it.
     */
    override fun loadMoreReply(komentarId: Int, limit: Int, page: String, memberId: Int?) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            AndroidNetworking.get("https://load.comicapp.example/back-api/reply")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context, memberId!=null))
                .addQueryParameter("komentar_id", komentarId.toString())
                .addQueryParameter("limit", limit.toString())
                .addQueryParameter("page", page)
                .build().getAsObject(ReplyResponse::class.java, object :
                    ParsedRequestListener<ReplyResponse> {
                    // Load-more failures carry only a message, because `onFailedLoadMoreReply`
                    // takes no comment object.
                    override fun onResponse(response: ReplyResponse) {
                        response?.let {
                            if (it.status){
                                mainView.onLoadMoreReplyLoaded(response)
                            } else {
                                mainView.onFailedLoadMoreReply(it.message)
                            }
                        }
                    }

                    override fun onError(anError: ANError) {
                        if (anError.errorCode > 0) {
                            val d = anError.getErrorAsObject(
                                StatusResponse::class.java
                            )
                            mainView.onFailedLoadMoreReply(
                                d?.let {
                                    d.message
                                } ?: context.getString(R.string.maintenance_message))
                        } else {
                            mainView.onFailedLoadMoreReply(
                                anError.errorDetail
                            )
                        }
                    }
                })
        } else {
            mainView.onOffline()
        }
    }

    /**
     * Posts a new reply, with `data` as the raw JSON body. The caller builds that body, and this
     * method adds no fields. The headers use the one-argument `headerToken`, without the member
     * flag used by the list requests.
     */
    override fun doAddReply(data: JSONObject) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            AndroidNetworking.post("https://load.comicapp.example/back-api/reply/insert")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context))
                .addJSONObjectBody(data)
                .build().getAsObject(AddReplyResponse::class.java, object :
                    ParsedRequestListener<AddReplyResponse> {
                    // `AddReplyResponse` supplies both the created reply (`data`) and a
                    // `komentar`. Both reach `onReplyAdded` so the view can refresh the reply and
                    // its parent together.
                    override fun onResponse(response: AddReplyResponse) {
                        response?.let {
                            if (it.status){
                                mainView.onReplyAdded(it.data, it.komentar)
                            } else {
                                mainView.onFailedAddReply(it.message)
                            }
                        }
                    }

                    override fun onError(anError: ANError) {
                        if (anError.errorCode > 0) {
                            val d = anError.getErrorAsObject(
                                StatusResponse::class.java
                            )
                            mainView.onFailedAddReply(
                                d?.let {
                                    d.message
                                } ?: context.getString(R.string.maintenance_message))
                        } else {
                            mainView.onFailedAddReply(
                                anError.errorDetail
                            )
                        }
                    }
                })
        } else {
            mainView.onOffline()
        }
    }

    /**
     * Sends a like or other action on a reply. `llLike` is disabled before the request so repeated
     * taps cannot send duplicate actions while one is in flight.
     */
    override fun doActionReply(data: JSONObject, llLike: LinearLayout) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            // The view is disabled only after the network check passes, so an offline tap leaves
            // it clickable.
            llLike.setClickable(false);
            AndroidNetworking.post("https://load.comicapp.example/back-api/reply_action/insert")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context))
                .addJSONObjectBody(data)
                .build().getAsObject(AddReplyResponse::class.java, object :
                    ParsedRequestListener<AddReplyResponse> {
                    override fun onResponse(response: AddReplyResponse) {
                        response?.let {
                            if (it.status){
                                // Here the view is re-enabled inside each branch rather than once
                                // before them. The effect is the same: every outcome, success or
                                // server-reported failure, restores clickability before the view
                                // is notified.
                                llLike.setClickable(true);
                                mainView.onSuccessActionReply(it.data)
                            } else {
                                llLike.setClickable(true);
                                mainView.onFailedActionReply(it.message)
                            }
                        }
                    }

                    override fun onError(anError: ANError) {
                        // Re-enabled first on the error path too, so a network or HTTP failure
                        // never leaves the like control stuck.
                        llLike.setClickable(true);
                        if (anError.errorCode > 0) {
                            val d = anError.getErrorAsObject(
                                StatusResponse::class.java
                            )
                            mainView.onFailedActionReply(
                                d?.let {
                                    d.message
                                } ?: context.getString(R.string.maintenance_message))
                        } else {
                            mainView.onFailedActionReply(
                                anError.errorDetail
                            )
                        }
                    }
                })
        } else {
            mainView.onOffline()
        }
    }

    /**
     * Same pattern as `doActionReply`, but for an action on the parent comment. It uses the
     * `komentar_action` endpoint and parses `AddKomentarResponse`.
     */
    override fun doActionKomentar(data: JSONObject, llLike: LinearLayout) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            llLike.setClickable(false);
            AndroidNetworking.post("https://load.comicapp.example/back-api/komentar_action/insert")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context))
                .addJSONObjectBody(data)
                .build().getAsObject(AddKomentarResponse::class.java, object :
                    ParsedRequestListener<AddKomentarResponse> {
                    override fun onResponse(response: AddKomentarResponse) {
                        // Clickability is restored once, before the status check, which covers
                        // both branches below.
                        llLike.setClickable(true);
                        response?.let {
                            if (it.status){
                                // On success the updated comment object goes to the view, which
                                // can then update its like state.
                                mainView.onSuccessActionKomentar(it.data)
                            } else {
                                mainView.onFailedActionKomentar(it.message)
                            }
                        }
                    }

                    // As in the other action methods, re-enabling comes before the error is
                    // classified, so it happens on both error paths.
                    override fun onError(anError: ANError) {
                        llLike.setClickable(true);
                        if (anError.errorCode > 0) {
                            val d = anError.getErrorAsObject(
                                StatusResponse::class.java
                            )
                            mainView.onFailedActionKomentar(
                                d?.let {
                                    d.message
                                } ?: context.getString(R.string.maintenance_message))
                        } else {
                            mainView.onFailedActionKomentar(
                                anError.errorDetail
                            )
                        }
                    }
                })
        } else {
            mainView.onOffline()
        }
    }

    /**
     * Removes an action from a reply by posting to the `reply_action` delete endpoint. The body is
     * parsed as `AddReplyResponse` and reported through the same success and failure callbacks as
     * `doActionReply`, so the view handles adding and removing a like alike.
     */
    override fun delActionReply(data: JSONObject, llLike: LinearLayout) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            llLike.setClickable(false);
            AndroidNetworking.post("https://load.comicapp.example/back-api/reply_action/delete")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context))
                .addJSONObjectBody(data)
                .build().getAsObject(AddReplyResponse::class.java, object :
                    ParsedRequestListener<AddReplyResponse> {
                    override fun onResponse(response: AddReplyResponse) {
                        // The safe call has no effect here, because `llLike` is a non-null
                        // parameter, and the view is re-enabled the same way as in the other
                        // branches.
                        llLike?.setClickable(true);
                        response?.let {
                            if (it.status){
                                mainView.onSuccessActionReply(it.data)
                            } else {
                                mainView.onFailedActionReply(it.message)
                            }
                        }
                    }

                    override fun onError(anError: ANError) {
                        llLike.setClickable(true);
                        if (anError.errorCode > 0) {
                            val d = anError.getErrorAsObject(
                                StatusResponse::class.java
                            )
                            mainView.onFailedActionReply(
                                d?.let {
                                    d.message
                                } ?: context.getString(R.string.maintenance_message))
                        } else {
                            mainView.onFailedActionReply(
                                anError.errorDetail
                            )
                        }
                    }
                })
        } else {
            mainView.onOffline()
        }
    }

    /**
     * Removes an action from the parent comment. It mirrors `doActionKomentar`, using the delete
     * endpoint and the same success and failure callbacks.
     */
    override fun delActionKomentar(data: JSONObject, llLike: LinearLayout) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            llLike.setClickable(false);
            AndroidNetworking.post("https://load.comicapp.example/back-api/komentar_action/delete")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context))
                .addJSONObjectBody(data)
                .build().getAsObject(AddKomentarResponse::class.java, object :
                    ParsedRequestListener<AddKomentarResponse> {
                    override fun onResponse(response: AddKomentarResponse) {
                        // Re-enabled before the response is examined, so the control is clickable
                        // again whatever `status` says.
                        llLike.setClickable(true);
                        response?.let {
                            if (it.status){
                                mainView.onSuccessActionKomentar(it.data)
                            } else {
                                mainView.onFailedActionKomentar(it.message)
                            }
                        }
                    }

                    override fun onError(anError: ANError) {
                        llLike.setClickable(true);
                        if (anError.errorCode > 0) {
                            val d = anError.getErrorAsObject(
                                StatusResponse::class.java
                            )
                            mainView.onFailedActionKomentar(
                                d?.let {
                                    d.message
                                } ?: context.getString(R.string.maintenance_message))
                        } else {
                            mainView.onFailedActionKomentar(
                                anError.errorDetail
                            )
                        }
                    }
                })
        } else {
            mainView.onOffline()
        }
    }

    /**
     * Deletes reply `id`. Unlike the other posts, it sends a form body parameter rather than a
     * JSON object, and it expects only a status and a message back.
     */
    override fun delReply(id: Int) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            AndroidNetworking.post("https://load.comicapp.example/back-api/reply/delete")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context))
                .addBodyParameter("id", id.toString())
                .build().getAsObject(StatusResponse::class.java, object :
                    ParsedRequestListener<StatusResponse> {
                    override fun onResponse(response: StatusResponse) {
                        response?.let {
                            if (it.status){
                                // The response has no reply object, so the view is told which
                                // reply to remove using the `id` that was requested.
                                mainView.onReplyDeleted(id)
                            } else {
                                // Delete failures reuse `onFailedActionReply` rather than having a
                                // callback of their own.
                                mainView.onFailedActionReply(it.message)
                            }
                        }
                    }

                    override fun onError(anError: ANError) {
                        if (anError.errorCode > 0) {
                            val d = anError.getErrorAsObject(
                                StatusResponse::class.java
                            )
                            mainView.onFailedActionReply(
                                d?.let {
                                    d.message
                                } ?: context.getString(R.string.maintenance_message))
                        } else {
                            mainView.onFailedActionReply(
                                anError.errorDetail
                            )
                        }
                    }
                })
        } else {
            mainView.onOffline()
        }
    }

    /**
     * Updates an existing reply with the caller-built JSON in `data`. The edited reply and its
     * `komentar` come back in an `AddReplyResponse`, the same shape the insert endpoint returns.
     */
    override fun doEditReply(data: JSONObject) {
        if (NetworkUtil.getInstance().isNetworkAvailable(context.applicationContext)) {
            AndroidNetworking.post("https://load.comicapp.example/back-api/reply/update")
                .setPriority(Priority.HIGH)
                .addHeaders(EndPoints.headerToken(context))
                .addJSONObjectBody(data)
                .build().getAsObject(AddReplyResponse::class.java, object :
                    ParsedRequestListener<AddReplyResponse> {
                    override fun onResponse(response: AddReplyResponse) {
                        response?.let {
                            if (it.status){
                                // On success the view receives the server's version of the reply
                                // together with the parent comment. This mirrors `onReplyAdded`,
                                // so the view can put the returned data in place of the old entry.
                                mainView.onReplyEdited(it.data, it.komentar)
                            } else {
                                // Edit failures, like delete and action failures, share
                                // `onFailedActionReply`. The view therefore sees the same message
                                // display whichever of those requests failed.
                                mainView.onFailedActionReply(it.message)
                            }
                        }
                    }

                    // No control was disabled for an edit, so this error path only reports the
                    // message, using the same positive error code rule as the other requests.
                    override fun onError(anError: ANError) {
                        if (anError.errorCode > 0) {
                            val d = anError.getErrorAsObject(
                                StatusResponse::class.java
                            )
                            mainView.onFailedActionReply(
                                d?.let {
                                    d.message
                                } ?: context.getString(R.string.maintenance_message))
                        } else {
                            mainView.onFailedActionReply(
                                anError.errorDetail
                            )
                        }
                    }
                })
        } else {
            mainView.onOffline()
        }
    }
}
