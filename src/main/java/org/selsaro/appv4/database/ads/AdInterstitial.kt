/*
 * Enumerates five interstitial ad options as fixed constants.
 */
package org.selsaro.appv4.database.ads

enum class AdInterstitial {
    FAN,
    ADMOB,
    UNITY,
    MINTEGRAL,
    FAN2
}
