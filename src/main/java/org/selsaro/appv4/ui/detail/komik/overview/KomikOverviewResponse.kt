/*
 * Parsed comment preview for a series: a status flag with a message, optional totals and the
 * comment list, parcelable.
 */
package org.selsaro.appv4.ui.detail.komik.overview

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import org.selsaro.appv4.database.model.Komentar

@Parcelize
data class KomikOverviewResponse(
    val status: Boolean,
    val message: String,
    val total_komentar: Int?,
    val total_komik_action: Int?,
    val data: List<Komentar>?
) : Parcelable
