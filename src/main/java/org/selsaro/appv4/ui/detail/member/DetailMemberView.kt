/*
 * Declares the contract between the member-detail screen and its presenter: MainPresenter receives
 * the update, image and logout requests, and MainView receives the progress, result, failure and
 * offline callbacks.
 */
package org.selsaro.appv4.ui.detail.member

import org.json.JSONObject
import org.selsaro.appv4.database.member.MemberData
import java.io.File

class DetailMemberView {
    interface MainView{
        fun onStartProgress()
        fun onStopProgress()
        fun onSuccessUpdate(memberData: MemberData)
        fun onFailed(message: String)
        fun onOffline()
        fun onLoggedOut()
    }

    interface MainPresenter{
        fun doUpdate(data: JSONObject)
        fun changeProfileImage(file: File)
        fun logout(data: String)
    }
}
