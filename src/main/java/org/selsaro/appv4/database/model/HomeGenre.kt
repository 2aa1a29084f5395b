/*
 * Holds a nullable title and three nullable HomeUpdate sections: fantasi, isekai, romantis.
 */
package org.selsaro.appv4.database.model

data class HomeGenre(
    val title: String?,
    val fantasi: HomeUpdate?,
    val isekai: HomeUpdate?,
    val romantis: HomeUpdate?
)
