/*
 * Declares two callback contracts for a comment-detail screen. MainPresenter methods start the
 * reply and comment operations: loading, paging, adding, editing and deleting replies, and adding
 * or removing like actions on comments and replies. MainView methods receive each outcome as a
 * success, failure or offline callback, and also have progress start and stop hooks.
 */
package org.selsaro.appv4.ui.detail.komentar

import android.widget.LinearLayout
import org.json.JSONObject
import org.selsaro.appv4.database.model.Komentar
import org.selsaro.appv4.database.model.Reply

class DetailKomentarView {
    interface MainView {
        fun onStartProgress()
        fun onStopProgress()
        fun onReplyListLoaded(replyResponse: ReplyResponse)
        fun onLoadMoreReplyLoaded(replyResponse: ReplyResponse)
        fun onReplyAdded(reply: Reply?, komentar: Komentar?)
        fun onReplyEdited(reply: Reply?, komentar: Komentar?)
        fun onReplyDeleted(id: Int)
        fun onFailedLoadReplyList(message: String?, komentar: Komentar?)
        fun onFailedLoadMoreReply(message: String?)
        fun onFailedAddReply(message: String?)
        fun onSuccessActionKomentar(komentar: Komentar?)
        fun onFailedActionKomentar(message: String?)
        fun onSuccessActionReply(reply: Reply?)
        fun onFailedActionReply(message: String?)
        fun onOffline()
    }
    interface MainPresenter {
        fun getReplyList(komentarId: Int, limit: Int, page: Int, memberId: Int?)
        /**
         * Unlike getReplyList, page is a String here, the same type as the prev and next fields of
         * ReplyResponse.
         */
        fun loadMoreReply(komentarId: Int, limit: Int, page: String, memberId: Int?)
        fun doAddReply(data: JSONObject)
        fun doEditReply(data: JSONObject)
        fun delReply(id: Int)
        fun doActionKomentar(data: JSONObject, llLike: LinearLayout)
        fun delActionKomentar(data: JSONObject, llLike: LinearLayout)
        fun doActionReply(data: JSONObject, llLike: LinearLayout)
        fun delActionReply(data: JSONObject, llLike: LinearLayout)
        /**
         * Takes the same paging arguments as getReplyList, plus a nullable notification id.
         */
        fun getReplyListFromNotif(komentarId: Int, limit: Int, page: Int, memberId: Int?, notifikasiId: Int?)
    }
}
