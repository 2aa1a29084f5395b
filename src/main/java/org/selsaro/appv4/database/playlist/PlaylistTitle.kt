/*
 * Holds one row of getAllTitle's per-playlist summary. The column names must match the query's
 * aliases, title, img, totalName, totalChapter and totalSeek, for Room to fill the fields.
 */
package org.selsaro.appv4.database.playlist

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import kotlinx.android.parcel.Parcelize

@Entity(tableName = "playlist")
@Parcelize
data class PlaylistTitle(
    @ColumnInfo(name = "title")
    var title : String? = null,

    @ColumnInfo(name = "img")
    var img : String? = null,

    @ColumnInfo(name = "totalName")
    var totalName : Int? = 0,

    @ColumnInfo(name = "totalChapter")
    var totalChapter : Int? = 0,

    @ColumnInfo(name = "totalSeek")
    var totalSeek : Int? = 0
) : Parcelable
