/*
 * Defines how the member-comments screen and its presenter talk to each other. The presenter sends
 * results, offline state or failure text back through MainView, and the screen asks for pages
 * through MainPresenter's two fetch methods.
 */
package org.selsaro.appv4.ui.profile.komentarsaya.comment

class MyCommentView {

    interface MainView {
        fun onStartProgress()
        fun onStopProgress()

        fun onOffline()
        fun onMyCommentListLoaded(list: MyCommentResponse)
        fun onFailedLoadedMyCommentList(message: String)
        fun onLoadMoreMyCommentListLoaded(list: MyCommentResponse)
        fun onFailedLoadMoreMyCommentList(message: String)
    }

    interface MainPresenter {
        fun getMyCommentList(limit: Int, page: Int)
        fun loadMoreMyCommentList(limit: Int, page: String)
    }
}
