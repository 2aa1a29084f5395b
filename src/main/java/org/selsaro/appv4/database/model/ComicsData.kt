package org.selsaro.appv4.database.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A series with the chapters offered for download.
 */
@Parcelize
data class ComicsData(
    val name: String,
    val img: String,
    val tipe_genre: String,
    val chapter: List<Chapter>
) : Parcelable
