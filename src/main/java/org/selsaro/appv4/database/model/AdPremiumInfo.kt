/*
 * Bundles a nullable AdConfig with nullable MemberInfo in one value.
 */
package org.selsaro.appv4.database.model

data class AdPremiumInfo(
    val adconfig: AdConfig?,
    val premium: MemberInfo?
)
