/*
 * Pairs the genre contracts: a MainPresenter's getGenres returns nothing and reports its outcome
 * only through MainView callbacks.
 */
package org.selsaro.appv4.ui.genre

class GenreView {

    interface MainView {
        fun onStartProgress()
        fun onGenresLoaded(response: GenreResponse)
        fun onFailedLoadedGenres(message: String)
        fun onStopProgress()
        fun onOffline()
    }

    interface MainPresenter {
        fun getGenres()
    }
}
