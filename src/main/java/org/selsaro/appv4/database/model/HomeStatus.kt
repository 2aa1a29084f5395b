/*
 * Holds a nullable title with two nullable HomeUpdate sections, tamat and baru.
 */
package org.selsaro.appv4.database.model

data class HomeStatus(
    val title: String?,
    val tamat: HomeUpdate?,
    val baru: HomeUpdate?
)
