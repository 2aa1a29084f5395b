/*
 * Holds one page of the member's comments as parsed from the reply. status picks the success or
 * failure path, and the total, prev, next and data fields may be null.
 */
package org.selsaro.appv4.ui.profile.komentarsaya.comment

import org.selsaro.appv4.database.model.Komentar

data class MyCommentResponse(val status: Boolean,
                             val message: String,
                             val total_komentar: Int?,
                             val prev: String?,
                             val next: String?,
                             val data: List<Komentar>?)
