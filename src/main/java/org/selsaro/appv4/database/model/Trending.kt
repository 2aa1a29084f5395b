/*
 * Describes one trending entry; every field is nullable, so any may be absent.
 */
package org.selsaro.appv4.database.model

data class Trending(
    val name: String?,
    val link: String?,
    val chapter_text: String?,
    val link_series: String?,
    val rank: Int?,
    val img: String?,
    val type: String?,
    val time: String?,
    val view: String?
)
