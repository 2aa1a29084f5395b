/*
 * Parsed sticker list reply: status flag, message, and optional categories and sticker groups.
 */
package org.selsaro.appv4.ui.sticker

data class StickerResponse(
    val status: Boolean,
    val message: String,
    val category: List<StickerCategory>?,
    val data: List<StickerData>?
)
