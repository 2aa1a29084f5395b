/*
 * Describes one row of the sejarah table, keeping its column names as constants that the DAO
 * queries also use. The row is Parcelable so it can be passed between Android components.
 * writeToParcel and Creator.createFromParcel must agree on field order and on how the nullable id
 * is encoded.
 */
package org.selsaro.appv4.database.sejarah

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on name is what lets insert with REPLACE swap out an existing row that has the
 * same name.
 */
@Entity(tableName = "sejarah", indices = [Index(value = [SejarahData.NAME], unique = true)])
data class SejarahData(
  @PrimaryKey(autoGenerate = true)
  @ColumnInfo(name = ID)
  var id: Int? = null,
  @ColumnInfo(name = LINK)
  var link: String? = null,
  @ColumnInfo(name = READER_LINK)
  var readerLink: String? = null,
  @ColumnInfo(name = NAME)
  var name: String? = null,
  @ColumnInfo(name = IMG)
  var img: String? = null,
  @ColumnInfo(name = TIPE_GENRE)
  var tipeGenre: String? = null,
  @ColumnInfo(name = CHAPTER_TEXT)
  var chapterText: String? = null,
  @ColumnInfo(name = PAGE_POSITION)
  var pagePosition: Int = 0,
  @ColumnInfo(name = CHAPTER_READ)
  var chapterRead: String? = null
) : Parcelable {

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    // A nullable id is written as a presence flag followed by its value
    parcel.writeInt(if (id != null) {
      parcel.writeInt(1)
      id!!
    } else {
      0
    })
    parcel.writeString(link)
    parcel.writeString(readerLink)
    parcel.writeString(name)
    parcel.writeString(img)
    parcel.writeString(tipeGenre)
    parcel.writeString(chapterText)
    parcel.writeInt(pagePosition)
    parcel.writeString(chapterRead)
  }

  class Creator : Parcelable.Creator<SejarahData> {
    override fun createFromParcel(parcel: Parcel): SejarahData {
      // Reads fields in the order writeToParcel wrote them, reading the id only when its flag is
      // non-zero; adding a field means changing both methods together.
      return SejarahData(
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString()
      )
    }

    override fun newArray(size: Int): Array<SejarahData?> {
      return arrayOfNulls(size)
    }

  }

  companion object {
    const val TABLE_NAME = "sejarah"

    const val ID = "id"

    const val LINK = "link"

    const val READER_LINK = "reader_link"

    const val NAME = "name"

    const val IMG = "img"

    const val TIPE_GENRE = "tipe_genre"

    const val CHAPTER_TEXT = "chapter_text"

    const val PAGE_POSITION = "page_position"

    const val CHAPTER_READ = "chapter_read"

    @JvmField val CREATOR = Creator()
  }

}
