package org.selsaro.appv4.database.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * One card of the downloads tab: a series with its number of downloaded chapters (jumlah), whether
 * one of them is downloading now, and the progress text.
 */
@Parcelize
data class DownloadComics(
    val link: String,
    val name: String,
    var jumlah: Int,
    val img: String,
    var downloading: Boolean,
    var chapterText: String?
) : Parcelable
