/*
 * Groups a nullable title, desc text and a nullable KomikBaru list.
 */
package org.selsaro.appv4.database.model

data class HomeRekomendasi(
    val title: String?,
    val desc: String?,
    val isi: List<KomikBaru>?
)
