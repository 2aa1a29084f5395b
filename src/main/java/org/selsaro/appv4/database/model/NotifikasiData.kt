/*
 * Notification record with every field nullable and no defaults, so every argument must be passed
 * explicitly.
 */
package org.selsaro.appv4.database.model

data class NotifikasiData(
    val id: Int?,
    val member_id: Int?,
    val from_id: Int?,
    val message: String?,
    val type: String?,
    val refferal: String?,
    val seen: Int?,
    val accessed: Int?,
    val from_img: String?,
    val show_update: String?,
)
