/*
 * Pairs an untyped ad object with a flag recording whether it was used.
 */
package org.selsaro.appv4.database.ads

data class AdUsage(
    var contentAd: Any? = null,
    var isUsed: Boolean = false
)
