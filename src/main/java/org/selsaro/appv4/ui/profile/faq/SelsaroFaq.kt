/*
 * Top-level FAQ JSON shape: header text plus its list of entries.
 */
package org.selsaro.appv4.ui.profile.faq

data class SelsaroFaq(
	val faq_info: String,
	val data: List<DataFaq>
)
