/*
 * Defines one stored playlist entry, a Room row that is also Parcelable. The companion constants
 * name the table and columns, and the DAO builds its SQL from them, so a rename here reaches both
 * schema and queries.
 */
package org.selsaro.appv4.database.playlist

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.android.parcel.Parcelize

@Entity(tableName = PlaylistData.TABLE_NAME)
@Parcelize
data class PlaylistData(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = ID)
    var id          : Int? = null,

    @ColumnInfo(name = PLAYLIST_TITLE)
    var playlistTitle: String? = null,

    @ColumnInfo(name = LINK)
    var link        : String? = null,

    @ColumnInfo(name = READER_LINK)
    var readerLink  : String? = null,

    @ColumnInfo(name = NAME)
    var name        : String? = null,

    @ColumnInfo(name = IMG)
    var img         : String? = null,

    @ColumnInfo(name = TIPE_GENRE)
    var tipeGenre   : String? = null,

    @ColumnInfo(name = CHAPTER_TEXT)
    var chapterText : String? = null,

    @ColumnInfo(name = SEEK)
    var seek        : Int? = 0

) : Parcelable {
    companion object {
        /**
         * PlaylistCheck and PlaylistTitle name the same table with a literal string, not this
         * constant.
         */
        const val TABLE_NAME        = "playlist"

        const val ID                = "id"
        /**
         * Grouping key: entries sharing this value form one playlist.
         */
        const val PLAYLIST_TITLE    = "playlist_title"
        const val LINK              = "link"
        const val READER_LINK       = "reader_link"
        const val NAME              = "name"
        const val IMG               = "img"
        const val TIPE_GENRE        = "tipe_genre"
        const val CHAPTER_TEXT      = "chapter_text"
        /**
         * Summed per playlist as totalSeek and reset to 0 by resetSeek.
         */
        const val SEEK              = "seek"
    }
}
