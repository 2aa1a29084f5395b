/*
 * Holds nullable next, previous and current link strings, none with defaults.
 */
package org.selsaro.appv4.database.model

data class Pages (
    val next_link: String?,
    val prev_link: String?,
    val current_link: String?
)
