/*
 * Parsed body of the problem-list requests; note and problems may be absent.
 */
package org.selsaro.appv4.ui.laporan

data class LaporanResponse(
    val status: Boolean,
    val message: String,
    val note: String?,
    val problems: MutableList<String>?
)
