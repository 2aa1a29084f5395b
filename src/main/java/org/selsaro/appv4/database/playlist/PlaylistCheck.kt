/*
 * Holds one row of per-playlist counts from the series and chapter queries, matched by the title
 * and checked aliases.
 */
package org.selsaro.appv4.database.playlist

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import kotlinx.android.parcel.Parcelize

@Entity(tableName = "playlist")
@Parcelize
data class PlaylistCheck(
    @ColumnInfo(name = "title")
    var title : String? = null,

    @ColumnInfo(name = "checked")
    var checked :Int? = 0
) : Parcelable
