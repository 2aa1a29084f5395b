/*
 * Holds sticker entries with a timestamp; data defaults to an empty list but also accepts null.
 */
package org.selsaro.appv4.database.model

import org.selsaro.appv4.ui.sticker.StickerData

data class StickerDrive(
  val timestamp: String? = null,
  val data: List<StickerData>? = listOf()
)
