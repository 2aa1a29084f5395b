/*
 * Enumerates two native ad options as fixed constants.
 */
package org.selsaro.appv4.database.ads

enum class AdNative {
    FAN,
    ADMOB
}
