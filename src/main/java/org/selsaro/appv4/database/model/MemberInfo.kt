/*
 * Member status record whose numeric fields default to zero and whose string fields default to
 * null.
 */
package org.selsaro.appv4.database.model

data class MemberInfo (
    val alive: Int? = 0,
    val active: String? = null,
    val inactive: String? = null,
    val active_as: Int? = 0,
)
