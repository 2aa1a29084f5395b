/*
 * Immutable record of ten nullable String fields plus an optional Int that defaults to null.
 */
package org.selsaro.appv4.database.model

data class KomikBaru(
	val name: String?,
	val link: String?,
	val img: String?,
	val deskripsi: String?,
	val baru: String?,
	val linkbaru: String?,
	val tipe: String?,
	val time: String?,
	val other: String?,
	val genre: String?,
	val up: Int? = null
)
