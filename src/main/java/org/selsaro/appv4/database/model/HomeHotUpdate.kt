/*
 * Pairs a nullable title with a nullable list of KomikBaru entries.
 */
package org.selsaro.appv4.database.model

data class HomeHotUpdate(
    val title: String?,
    val isi: List<KomikBaru>?
)
