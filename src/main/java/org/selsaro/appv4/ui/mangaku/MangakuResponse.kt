/*
 * Parsed release response; success decides which view callback receives the body or the message.
 */
package org.selsaro.appv4.ui.mangaku

import org.selsaro.appv4.database.model.KomikShow
import org.selsaro.appv4.database.model.Pages

data class MangakuResponse (
    val success: Boolean,
    val message: String?,
    val pages: Pages?,
    val komik: List<KomikShow>?
)
