/*
 * Parcelable login reply, which LoginPresenter treats as a success only when status is true and
 * data is non-null.
 */
package org.selsaro.appv4.ui.login

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import org.selsaro.appv4.database.member.MemberData

@Parcelize
data class LoginResponse(
    val status: Boolean,
    val message: String,
    val data: MemberData?,
    val login_state: Int?,
    val active_as: Int? = 0
) : Parcelable
