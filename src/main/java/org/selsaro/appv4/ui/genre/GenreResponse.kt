/*
 * Parsed genre reply; each of its three lists may be null.
 */
package org.selsaro.appv4.ui.genre

import org.selsaro.appv4.database.model.Genre

data class GenreResponse(
    val success: Boolean,
    val genres: List<Genre>?,
    val status: List<Genre>?,
    val rate: List<Genre>?
)
