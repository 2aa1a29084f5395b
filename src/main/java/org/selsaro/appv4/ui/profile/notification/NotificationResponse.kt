/*
 * Holds one page of notifications as parsed from the reply. status picks the success or failure
 * path, and the count, prev, next and data fields may be null.
 */
package org.selsaro.appv4.ui.profile.notification

import org.selsaro.appv4.database.model.NotifikasiData

data class NotificationResponse(val status: Boolean,
                                val message: String,
                                val total_notifikasi: Int?,
                                val prev: String?,
                                val next: String?,
                                val data: List<NotifikasiData>?)
