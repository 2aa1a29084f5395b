/*
 * Contract in which the presenter fetches wording and the view reacts to progress, success,
 * failure or being offline.
 */
package org.selsaro.appv4.ui.splash

class SplashView {
    interface MainPresenter {
        fun getWording()
    }

    interface MainView {
        fun onStartProgress()

        fun onStopProgress()

        fun onWordingLoaded(response: SplashResponse)

        fun onFailed(message: String)

        fun onOffline()
    }
}
