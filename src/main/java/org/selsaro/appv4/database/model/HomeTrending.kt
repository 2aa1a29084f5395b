/*
 * Pairs a nullable title with a nullable list of Trending entries.
 */
package org.selsaro.appv4.database.model

data class HomeTrending(
    val title: String?,
    val isi: List<Trending>?
)
