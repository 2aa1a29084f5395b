/*
 * Response body with a status flag, a message and an optional notification count.
 */
package org.selsaro.appv4.service.firebase

data class MemberNotifikasiResponse(
    val status : Boolean,
    val message : String,
    val total_notifikasi : Int?
)
