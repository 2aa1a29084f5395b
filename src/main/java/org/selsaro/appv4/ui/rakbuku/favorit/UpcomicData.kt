/*
 * Pairs a series id with a mutable total and an optional timestamp.
 */
package org.selsaro.appv4.ui.rakbuku.favorit

data class UpcomicData(
    val idseries: Int,
    var total: Int,
    var timestamp: Long? = null
)
