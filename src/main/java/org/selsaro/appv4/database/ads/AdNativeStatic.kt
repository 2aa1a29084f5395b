/*
 * Enumerates two static native ad options as fixed constants.
 */
package org.selsaro.appv4.database.ads

enum class AdNativeStatic {
    FAN,
    ADMOB
}
