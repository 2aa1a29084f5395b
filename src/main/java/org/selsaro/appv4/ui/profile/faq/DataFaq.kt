/*
 * Holds one FAQ entry: a question and its answer.
 */
package org.selsaro.appv4.ui.profile.faq

data class DataFaq(
	val question: String,
	val answer: String
)
