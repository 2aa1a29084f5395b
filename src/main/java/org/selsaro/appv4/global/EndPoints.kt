package org.selsaro.appv4.global

import android.content.Context
import org.selsaro.appv4.utils.PreferencesManager

/**
 * Headers of every call to the app's backend.
 */
object EndPoints {

    const val HEADER_APP = "X-Selsaro-App"
    const val HEADER_VERSION = "X-Selsaro-Version"
    const val HEADER_TOKEN = "X-Selsaro-Token"

    /**
     * The app's package and version code; with withMember, also the member's token (the stored
     * FCM token, else the "ALT:<social_id>" token), by which the server knows the member.
     */
    fun headerToken(context: Context, withMember: Boolean = true): Map<String, String> {
        val headers = linkedMapOf(HEADER_APP to context.packageName, HEADER_VERSION to "25")
        if (withMember) {
            val token = PreferencesManager.init(context).fcmToken
            if (!token.isNullOrEmpty()) headers[HEADER_TOKEN] = token
        }
        return headers
    }
}
