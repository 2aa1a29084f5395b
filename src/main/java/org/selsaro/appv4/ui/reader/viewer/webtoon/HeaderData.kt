/*
 * Four optional header strings, each defaulting to "-" when omitted.
 */
package org.selsaro.appv4.ui.reader.viewer.webtoon

data class HeaderData(
    val how_to_read: String? = "-",
    val img_hd: String? = "-",
    val img_normal: String? = "-",
    val img_irit: String? = "-"
)
