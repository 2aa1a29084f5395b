/*
 * Holds a title, a more string and a KomikBaru list; HomeGenre and HomeStatus nest it.
 */
package org.selsaro.appv4.database.model

data class HomeUpdate(
    val title: String?,
    val more: String?,
    val isi: List<KomikBaru>?
)
