/*
 * Enumerates three banner ad options as fixed constants.
 */
package org.selsaro.appv4.database.ads

enum class AdBanner {
    FAN,
    ADMOB,
    MINTEGRAL
}
