/*
 * Value holding one sticker category's id, title and optional logo and special strings.
 */
package org.selsaro.appv4.ui.sticker

data class StickerCategory(
    val id: Int,
    val title: String,
    val logo: String?,
    val special: String?
)
