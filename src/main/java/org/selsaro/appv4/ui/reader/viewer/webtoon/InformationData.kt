/*
 * Wraps one optional info text, defaulting to empty when omitted.
 */
package org.selsaro.appv4.ui.reader.viewer.webtoon

data class InformationData(
    val text_info: String? = ""
)
