package org.selsaro.appv4.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The purchased flag, kept encrypted with SecurityUtil in its own preferences file (the Android
 * keystore isn't needed, so it also runs under Robolectric).
 */
class EncryptedPreferencesManager private constructor(val prefs: SharedPreferences) {

    companion object {
        private const val KEY_PURCHASED = "pref_purchased"

        fun init(context: Context) =
            EncryptedPreferencesManager(context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE))
    }

    /**
     * False when nothing is stored or the stored text doesn't decrypt.
     */
    var purchased: Boolean
        get() = try {
            prefs.getString(KEY_PURCHASED, null)?.let { SecurityUtil().decrypt(it) } == "true"
        } catch (e: Exception) {
            false
        }
        set(value) {
            prefs.edit().putString(KEY_PURCHASED, SecurityUtil().encrypt(value.toString())).commit()
        }
}
