/*
 * Groups the login contract: the view gets progress, success, failure and offline callbacks, and
 * the presenter takes doLogin.
 */
package org.selsaro.appv4.ui.login

class LoginView {
    interface MainView {
        fun onStartProgress()
        fun onStopProgress()
        fun onSuccessLogin(response: LoginResponse)
        fun onFailed(message: String?)
        fun onOffline()
    }

    interface MainPresenter {
        fun doLogin(data: String)
    }
}
