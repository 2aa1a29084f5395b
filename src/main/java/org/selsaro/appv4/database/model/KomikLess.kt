/*
 * Immutable record of seven nullable String fields, with data-class equality and copy.
 */
package org.selsaro.appv4.database.model

data class KomikLess(
	val name: String?,
	val link: String?,
	val gambar: String?,
	val tipe: String?,
	val genre: String?,
	val status: String?,
	val update: String?
)
