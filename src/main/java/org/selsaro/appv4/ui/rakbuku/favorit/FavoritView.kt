/*
 * Declares the favorites contract: MainPresenter starts loading or bulk deletion, and MainView
 * receives progress, success, failure and offline results.
 */
package org.selsaro.appv4.ui.rakbuku.favorit

import org.json.JSONObject
import org.selsaro.appv4.database.favorit.FavoritData

class FavoritView {
    interface MainView {
        fun onStartProgress()
        fun onStopProgress()
        fun onFavoritListLoaded(favoritResponse: FavoritResponse)
        fun onFailedLoaded(message: String)
        fun onOffline()
        fun onSuccessBulkDeleteFavorit(selected: List<FavoritData>)
        fun onFailedBulkDeleteFavorit(message: String)
    }

    interface MainPresenter {
        fun getFavoritList(memberId: Int?)
        fun doBulkDeleteFavorit(data: JSONObject, selected: List<FavoritData>)
    }
}
